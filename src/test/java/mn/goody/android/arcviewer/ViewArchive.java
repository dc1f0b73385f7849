package mn.goody.android.arcviewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: opens the archive named by -Darchive in ArchiveViewer, run by Robolectric,
 * and prints what the list screen shows. Its name keeps it out of the default test run:
 * mvn -q test -Dtest=ViewArchive -Darchive=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class ViewArchive {

	/** Starts ArchiveViewer as a file manager does, with the type its map gives the file's extension, and waits for the load. */
	static ActivityController<ArchiveViewer> open(File archive) throws InterruptedException {
		String name = archive.getName();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(archive),
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
		ActivityController<ArchiveViewer> controller = Robolectric.buildActivity(ArchiveViewer.class, intent).setup();
		waitForDialog();
		return controller;
	}

	/** Runs the main looper until the latest dialog (loading or extracting) has closed. */
	static void waitForDialog() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		} while (ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end);
	}

	/** The rows of the list screen as it shows them: icon, name and size. */
	static List<String> rows(ArchiveViewer viewer) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < viewer.getListAdapter().getCount(); i++) {
			View v = viewer.getListAdapter().getView(i, null, viewer.getListView());
			int icon = shadowOf(((ImageView) v.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
			rows.add("[" + viewer.getResources().getResourceEntryName(icon) + "] "
					+ ((TextView) v.findViewById(R.id.text)).getText() + " " + ((TextView) v.findViewById(R.id.size)).getText());
		}
		return rows;
	}

	@Test
	public void view() throws Exception {
		ArchiveViewer viewer = open(new File(System.getProperty("archive"))).get();
		for (String row : rows(viewer))
			System.out.println(row);
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}
}
