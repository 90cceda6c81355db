/*
 * A background worker that downloads a URL into a new temporary file and returns that file. It
 * opens the connection with the given HTTP headers through UploadTask.getConnection and copies the
 * body in 8 KB reads. Progress is reported in percent when the content length is known. Cancelling
 * ends the copy loop before the next read.
 */
package ep.clients;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.swing.SwingWorker;

////////////////////////////////////////////////////////////
//!!! Downloads a URL into a temporary file in background !!!//
////////////////////////////////////////////////////////////

public class DownloadTask extends SwingWorker<File, Void>	// result is the downloaded file
{
	public static final String TEMPFILE_PREFIX = "temp_eRadDownload";

	String m_url;
	Properties m_httpHeaders;
	String m_tempFilePrefix;

	public DownloadTask(String url, Properties httpHeaders)
	{
		this(url, httpHeaders, TEMPFILE_PREFIX);
	}

	public DownloadTask(String url, Properties httpHeaders, String tempFilePrefix)
	{
		m_url = url;
		m_httpHeaders = httpHeaders;
		m_tempFilePrefix = tempFilePrefix;
	}

	@Override
	protected File doInBackground() throws Exception
	{
		setProgress(0);
		URL url = new URL(m_url);
		// getContentLengthLong returns -1 when the server sends no length; the progress step below
		// checks for that.
		URLConnection conn = UploadTask.getConnection(url, m_httpHeaders);
		long length = conn.getContentLengthLong();

		// keep the extension: the file may be opened by the desktop
		String ext = Helper.getExtensionFromFileName(new File(url.getPath()).getName());
		// For example, a URL path ending in scan.pdf gives a temporary name ending in .pdf. With
		// no extension the suffix is null, and Java then uses .tmp.
		File file = File.createTempFile(m_tempFilePrefix, ext == null ? null : "." + ext);

		InputStream is = conn.getInputStream();
		OutputStream os = new FileOutputStream(file);
		try
		{
			byte[] buffer = new byte[8192];
			long total = 0;
			int r;
			while (!isCancelled() && (r = is.read(buffer)) != -1)
			{
				os.write(buffer, 0, r);
				total += r;
				// Without a positive length, progress stays at 0 until the final 100. For example,
				// 4096 of 16384 bytes gives 25. Math.min caps the value at 100 if more bytes
				// arrive than announced.
				if (length > 0)
					setProgress((int)Math.min(100, total * 100 / length));
			}
		}
		finally
		{
			os.close();
			is.close();
		}
		setProgress(100);
		return file;
	}
}
