/*
 * Builds a multipart/form-data request body from text fields and file parts. Each addParam call
 * stores one part header and its content in two parallel lists. getBodyLength computes the exact
 * byte count from those lists, and writeMultipartBodyTo writes the same parts in the same order,
 * so the length can be sent before the body.
 */
package ep.clients;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

///////////////////////////////////////////////////////////////////////
//!!! multipart/form-data body: text fields and file parts, exact length !!!//
///////////////////////////////////////////////////////////////////////

public class MultipartRequest
{
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_FILE = 1;
	private static final String CRLF = "\r\n";

	/**
	 * The boundary is built from the clock and random bits so that it is unlikely to appear inside
	 * a file part. It is fixed once per instance and used by both the headers and getContentType.
	 */
	String m_boundary = "----eRadBoundary" + Long.toHexString(System.nanoTime()) + Long.toHexString(Double.doubleToLongBits(Math.random()));
	List<byte[]> m_headers = new ArrayList<byte[]>();
	/**
	 * Index i of m_contents belongs to index i of m_headers; addParam adds exactly one item to
	 * each list.
	 */
	List<Object> m_contents = new ArrayList<Object>(); // byte[] for a text field, File for a file part

	/**
	 * @param type 1: value is a file path sent as a file part, 0: value is the text of a field
	 */
	public void addParam(String name, String value, int type)
	{
		String header = "--" + m_boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"";
		if (type == TYPE_FILE)
		{
			File file = new File(value);
			header += "; filename=\"" + file.getName() + "\"" + CRLF + "Content-Type: application/octet-stream";
			m_contents.add(file);
		}
		else
			m_contents.add(value.getBytes(StandardCharsets.UTF_8));
		// The header ends with an empty line, which separates it from the part's content.
		m_headers.add((header + CRLF + CRLF).getBytes(StandardCharsets.UTF_8));
	}

	public String getContentType()
	{
		return "multipart/form-data; boundary=" + m_boundary;
	}

	private byte[] getClosing()
	{
		return ("--" + m_boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8);
	}

	public long getBodyLength()
	{
		// The length has to match what writeMultipartBodyTo writes byte for byte. A file's length
		// is read now, so the file must not change before the body is written. Example: a single
		// text field with value ab gives header bytes + 2 + 2 + the closing line.
		long length = getClosing().length;
		for (int i = 0; i < m_headers.size(); i++)
		{
			Object content = m_contents.get(i);
			// CRLF is ASCII, so its character count equals its UTF-8 byte count.
			length += m_headers.get(i).length + CRLF.length()
				+ (content instanceof File ? ((File)content).length() : ((byte[])content).length);
		}
		return length;
	}

	public void writeMultipartBodyTo(OutputStream os) throws IOException
	{
		for (int i = 0; i < m_headers.size(); i++)
		{
			os.write(m_headers.get(i));
			Object content = m_contents.get(i);
			if (content instanceof File)
			{
				try (InputStream is = new FileInputStream((File)content))
				{
					is.transferTo(os);
				}
			}
			else
				os.write((byte[])content);
			// Each part's content is followed by CRLF, and getBodyLength counts exactly that.
			os.write(CRLF.getBytes(StandardCharsets.UTF_8));
		}
		os.write(getClosing());
	}
}
