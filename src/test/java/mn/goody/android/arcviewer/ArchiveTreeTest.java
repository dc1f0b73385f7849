/*
 * Checks how ArchiveTree places archive entries into a folder tree as they are inserted one by
 * one, and what each node reports as parent, name, total size and size string. JUnit makes a new
 * instance for each test method, so each test starts with an empty tree.
 */
package mn.goody.android.arcviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.junit.Test;

public class ArchiveTreeTest {
	private final ArchiveTree tree = new ArchiveTree();

	/**
	 * Wraps a name and size in a zip entry and returns the node the tree made for it. A trailing
	 * slash marks a folder.
	 */
	private ArchiveTree.Node insert(String name, long size) {
		ZipArchiveEntry entry = new ZipArchiveEntry(name);
		entry.setSize(size);
		return tree.insert(entry);
	}

	@Test
	public void insertPlacesEntriesBelowTheirDeepestFolder() {
		ArchiveTree.Node docs = insert("docs/", 0);
		ArchiveTree.Node sub = insert("docs/sub/", 0);
		ArchiveTree.Node deep = insert("docs/sub/deep.txt", 5);
		ArchiveTree.Node file = insert("docs/a.txt", 7);
		// A file is never descended into, even where its name prefixes the entry's.
		ArchiveTree.Node backup = insert("docs/a.txt.bak", 1);
		// An entry inserted before its folder stays a root.
		ArchiveTree.Node early = insert("lost/x.txt", 1);
		ArchiveTree.Node lost = insert("lost/", 0);

		assertSame(docs, sub.getParent());
		assertSame(sub, deep.getParent());
		assertSame(docs, file.getParent());
		assertSame(docs, backup.getParent());
		assertEquals(Arrays.asList(docs, early, lost), tree.getRoots());
		// A node's name is the last path segment without its slash, so docs/sub/ gives sub.
		assertEquals("deep.txt", deep.getNodeName());
		assertEquals("sub", sub.getNodeName());
		// Only leaves count: docs holds 5 + 7 + 1 bytes.
		assertEquals(13, docs.getNodeSize());
	}

	@Test
	public void sizeStringTruncatesToTheLargestUnit() {
		// Sizes are divided by 1024 and the rest is dropped: 1536 bytes is 1.5 KB and shows as 1
		// KB. Zero shows nothing, and under 1024 shows bare bytes.
		assertEquals("", insert("empty", 0).getSizeString());
		assertEquals("512", insert("small", 512).getSizeString());
		assertEquals("1 KB", insert("kilo", 1536).getSizeString());
		assertEquals("5 MB", insert("mega", 5L * 1024 * 1024 + 1).getSizeString());
		assertEquals("3 GB", insert("giga", 3L * 1024 * 1024 * 1024).getSizeString());
	}
}
