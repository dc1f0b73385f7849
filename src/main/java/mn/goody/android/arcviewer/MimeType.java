/*
 * Maps file names to MIME types by their last dot-separated part. The platform's MimeTypeMap is
 * checked first, and pairs loaded from a type list are the fallback. One shared instance holds
 * that fallback map, which addMimeTypeFile fills and getType reads.
 */
package mn.goody.android.arcviewer;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;

public class MimeType
{

	private static MimeType _mimetypes = new MimeType();
	private HashMap<String,String> _extras = new HashMap<String, String>();

	/**
	 * Each line is a type followed by its extensions, so "text/x-foo foo bar" maps foo and bar. A
	 * line with only one token adds nothing, and later lines replace earlier ones.
	 */
	public void addMimeTypeFile(InputStream is) throws IOException
	{
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is));
			while (true) {
				String s = reader.readLine();
				if (s == null)
					break;
				StringTokenizer st = new StringTokenizer(s);
				String type = null;
				if (st.hasMoreTokens()) {
					type = st.nextToken();
				}
				while (st.hasMoreElements()) {
					add(st.nextToken(), type);
				}
			}
		} finally {
			if (reader != null) {
				try { reader.close(); } catch(Exception e) {}
			}
			if (is != null) {
				try { is.close(); } catch(Exception e) {}
			}
		}
	}

	public static MimeType getInstance()
	{
		return _mimetypes;
	}

	public void add(String ext, String type)
	{
		_extras.put(ext, type);
	}

	/* extension to MIME types */
	public String getType(String fname)
	{
		// "a.tar.gz" yields "gz". A name without a dot, such as "README", is its own suffix.
		String suffix = null;
		StringTokenizer st = new StringTokenizer(fname, ".");
		while (st.hasMoreTokens())
		{
			suffix = st.nextToken();
		}
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
		if(mime == null && suffix != null) {
			mime = _extras.get(suffix);
		}
		return mime;
	}

	public String getType(File file)
	{
		return getType(file.getName());
	}

	private String[] _zipTypes =
		{ "application/java-archive", "application/zip" };

	/**
	 * Exact match against the two types below.
	 */
	public boolean isZipType(String mimetype)
	{
        for (int i = 0; i < _zipTypes.length; i++)
        {
        	if (_zipTypes[i].equals(mimetype))
        		return true;
        }
        return false;
	}

	public boolean isZipFile(String file)
	{
		return isZipType(getType(file));
	}

}
