/*
 * Runs ArchiveViewer under Robolectric for listing, folder navigation, opening entries in other
 * apps, extraction and removal of temporary copies. Each test writes an archive with archive() and
 * starts the viewer through ViewArchive.open, which returns once the loading dialog has closed.
 * The test then clicks rows and buttons and reads the results back from the list rows, toasts,
 * started intents and extracted files.
 */
package mn.goody.android.arcviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The viewer's jobs, each started as Android starts it: ACTION_VIEW with the archive's Uri and type. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveViewerTest {
	/**
	 * Folders end in a slash and get no data. Each file holds "data of " plus its full name, so
	 * its size follows from the name's length: top.cfg is 8 + 7 = 15 bytes, and docs/sub/deep.txt
	 * is 8 + 17 = 25.
	 */
	static final String[] ENTRIES = { "docs/", "docs/sub/", "docs/sub/deep.txt", "docs/a.html",
			"top.cfg", "b.png", "c.zip", "d.mp3" };

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards, so archives and
	 * extraction targets never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Writes an archive of the kind that its name ends with; each file holds "data of " and its name. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private File archive(String fileName, String... names) throws IOException {
		File file = new File(folder.getRoot(), fileName);
		ArchiveOutputStream archive;
		// The suffix picks the format: .zip and .jar write a zip, .gz writes a tar inside gzip,
		// and anything else writes a plain tar.
		if (fileName.endsWith(".zip") || fileName.endsWith(".jar")) {
			// A jar is a zip; written to a file, each entry's size stands in its local header.
			archive = new ZipArchiveOutputStream(file);
		} else {
			OutputStream out = new FileOutputStream(file);
			archive = new TarArchiveOutputStream(fileName.endsWith(".gz") ? new GzipCompressorOutputStream(out) : out);
		}
		for (String name : names) {
			byte[] data = name.endsWith("/") ? new byte[0] : ("data of " + name).getBytes();
			// A tar header holds the size ahead of the data, so the size must be set before the
			// entry is put.
			if (archive instanceof TarArchiveOutputStream) {
				TarArchiveEntry entry = new TarArchiveEntry(name);
				entry.setSize(data.length);
				archive.putArchiveEntry(entry);
			} else {
				archive.putArchiveEntry(new ZipArchiveEntry(name));
			}
			archive.write(data);
			archive.closeArchiveEntry();
		}
		// Closing finishes the archive, writing the zip central directory or the tar end blocks,
		// and closes the streams beneath it.
		archive.close();
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	private static void click(ArchiveViewer viewer, int position) {
		shadowOf(viewer.getListView()).performItemClick(position);
	}

	/**
	 * Presses extract, fills the folder field of the dialog that opens, confirms, then runs the
	 * main looper until the extraction dialog closes. Files and toast are in place on return.
	 */
	private static void extract(ArchiveViewer viewer, String path) throws InterruptedException {
		viewer.findViewById(R.id.btn_extract).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.to_folder)).setText(path);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ViewArchive.waitForDialog();
	}

	@Test
	public void listsZipJarTarAndTarGz() throws Exception {
		for (String name : new String[] { "a.zip", "a.jar", "a.tar", "a.tar.gz" }) {
			ArchiveViewer viewer = ViewArchive.open(archive(name, ENTRIES)).get();
			assertFalse(name, ShadowDialog.getLatestDialog().isShowing());
			// The folder comes first and shows no size, though docs sorts after d.mp3 by name. The
			// files follow in name order.
			assertEquals(name, Arrays.asList("[folder] docs ", "[image_x_generic] b.png 13", "[package_x_generic] c.zip 13",
					"[audio_x_generic] d.mp3 13", "[text_x_generic] top.cfg 15"), ViewArchive.rows(viewer));
		}
	}

	@Test
	public void fileOfUnknownOrNoTypeIsNoArchive() throws Exception {
		// Both files are empty. Each open ends with an empty list and one toast, which gives the
		// count of two below.
		for (String name : new String[] { "notes.txt", "notes" }) {
			ArchiveViewer viewer = ViewArchive.open(folder.newFile(name)).get();
			assertEquals(0, viewer.getListAdapter().getCount());
		}
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("This is no archive that can be opened", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void foldersOpenAndUpAndTopGoBack() throws Exception {
		ArchiveViewer viewer = ViewArchive.open(archive("a.zip", ENTRIES)).get();
		click(viewer, 0);
		assertEquals(Arrays.asList("[folder] sub ", "[text_html] a.html 19"), ViewArchive.rows(viewer));
		click(viewer, 0);
		assertEquals(Arrays.asList("[text_x_generic] deep.txt 25"), ViewArchive.rows(viewer));
		viewer.findViewById(R.id.btn_up).performClick();
		assertEquals(2, viewer.getListAdapter().getCount());
		viewer.findViewById(R.id.btn_up).performClick();
		assertEquals(5, viewer.getListAdapter().getCount());
		// Two clicks on row 0 reach docs/sub, and the root button returns straight to the five top
		// rows.
		click(viewer, 0);
		click(viewer, 0);
		viewer.findViewById(R.id.btn_root).performClick();
		assertEquals(5, viewer.getListAdapter().getCount());
	}

	@Test
	public void fileOpensInAnotherAppWithItsType() throws Exception {
		ArchiveViewer viewer = ViewArchive.open(archive("a.zip", ENTRIES)).get();
		// Row 4 is top.cfg, the last of the five top rows.
		click(viewer, 4);
		Intent view = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// .cfg is known from res/raw/mime only.
		assertEquals("text/plain", view.getType());
		// The Uri names a file the viewer wrote out with the entry's content.
		assertEquals("data of top.cfg", read(new File(view.getData().getPath())));

		// With activity checks on, Robolectric fails to start an intent that no activity resolves.
		shadowOf(viewer.getApplication()).checkActivities(true);
		click(viewer, 4);
		assertEquals("No app found to open this file", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void extractsTheArchiveOrTheCurrentFolder() throws Exception {
		ArchiveViewer viewer = ViewArchive.open(archive("a.zip", ENTRIES)).get();
		File whole = new File(folder.getRoot(), "whole");
		extract(viewer, whole.getPath());
		assertEquals("Extracted to " + whole.getPath(), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("data of docs/sub/deep.txt", read(new File(whole, "docs/sub/deep.txt")));
		assertEquals("data of top.cfg", read(new File(whole, "top.cfg")));

		// Entering docs makes the next extraction take only that folder, with entries written
		// relative to docs.
		click(viewer, 0);
		File part = new File(folder.getRoot(), "part");
		extract(viewer, part.getPath());
		assertEquals("data of docs/sub/deep.txt", read(new File(part, "sub/deep.txt")));
		assertEquals(Arrays.asList("a.html", "sub"), Arrays.asList(part.list()).stream().sorted().toList());

		// Many archivers write no folder entries; the folders are made for the files.
		viewer = ViewArchive.open(archive("flat.zip", "docs/sub/deep.txt")).get();
		File flat = new File(folder.getRoot(), "flat");
		extract(viewer, flat.getPath());
		assertEquals("data of docs/sub/deep.txt", read(new File(flat, "docs/sub/deep.txt")));
	}

	@Test
	public void extractWritesNothingOutsideTheFolder() throws Exception {
		ArchiveViewer viewer = ViewArchive.open(archive("evil.zip", "../evil.txt", "good.txt")).get();
		// plain is a regular file, so no folder can be made beneath it, and the target must stay
		// absent.
		File below = new File(folder.newFile("plain"), "out");
		extract(viewer, below.getPath());
		assertEquals("Cannot create the folder", ShadowToast.getTextOfLatestToast());
		assertFalse(below.exists());

		File out = new File(folder.getRoot(), "out");
		extract(viewer, out.getPath());
		assertEquals("data of good.txt", read(new File(out, "good.txt")));
		// Joined to the target as written, ../evil.txt would land here beside out. good.txt still
		// arrives, though it follows that entry in the archive.
		assertFalse(new File(folder.getRoot(), "evil.txt").exists());
	}

	@Test
	public void tempCopiesGoWithTheActivity() throws Exception {
		ActivityController<ArchiveViewer> controller = ViewArchive.open(archive("a.zip", ENTRIES));
		click(controller.get(), 4);
		File temp = new File(shadowOf(controller.get()).getNextStartedActivity().getData().getPath());
		assertTrue(temp.exists());
		// Runs the activity through pause, stop and destroy in the order Android does. The
		// temporary copy must be gone after destroy.
		controller.pause().stop().destroy();
		assertFalse(temp.exists());
	}
}
