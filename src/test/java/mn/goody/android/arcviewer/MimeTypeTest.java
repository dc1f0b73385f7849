/*
 * Checks that MimeType reads a table of lines, each a type followed by extensions, and looks up a
 * name's last extension in the platform map before the table.
 */
package mn.goody.android.arcviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeTypeTest {
	@Test
	public void tableFillsWhatThePlatformMapLacks() throws Exception {
		MimeType types = new MimeType();
		// Blank lines and a type with no extension add nothing. frob is listed twice, and the
		// later line wins.
		types.addMimeTypeFile(new ByteArrayInputStream(
				"text/x-frob frob  zork\n\nlonely/type\ntext/x-new frob\ntext/x-mine txt\n".getBytes()));

		assertEquals("text/x-new", types.getType("docs/a.b.frob"));
		assertEquals("text/x-frob", types.getType("x.zork"));
		// The platform map comes first.
		assertEquals("text/plain", types.getType("a.txt"));
		assertNull(types.getType("a.nothing"));
		assertNull(types.getType("..."));
	}
}
