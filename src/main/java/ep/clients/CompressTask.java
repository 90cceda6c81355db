/*
 * Zips the files listed one per line in a string, all relative to one folder, into a new temporary
 * file on a SwingWorker background thread, and returns that file's absolute path. Names that are
 * not regular files are logged to the DebugFrame and skipped. Progress goes from 0 to 100, rising
 * after each file added.
 */
package ep.clients;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingWorker;

///////////////////////////////////////////////////////////////////
//!!! Zips the named files of a folder into a temporary file !!!//
///////////////////////////////////////////////////////////////////

public class CompressTask extends SwingWorker<String, Void>	// result is the zip file path
{
	String m_dir;
	DebugFrame m_debug;
	String m_names;

	/**
	 * @param names newline-separated file names, relative to dir
	 */
	public CompressTask(String dir, DebugFrame debug, String names)
	{
		m_dir = dir;
		m_debug = debug;
		m_names = names;
	}

	@Override
	protected String doInBackground() throws Exception
	{
		setProgress(0);
		// A null result is allowed: the names != null test in the loop then writes an empty zip
		// holding no entries.
		String[] names = Helper.splitNonEmptyLines(m_names);
		File zipFile = File.createTempFile("eRadCompress", ".zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try
		{
			for (int i = 0; names != null && i < names.length; i++)
			{
				File file = new File(m_dir, names[i]);
				if (!file.isFile())
				{
					m_debug.append("not a file, left out of the zip:" + file.getAbsolutePath());
					continue;
				}
				m_debug.append("compressing:" + file.getAbsolutePath());
				// Zip entry names use forward slashes, so a Windows-style name such as sub\a.dcm
				// is stored as sub/a.dcm.
				zos.putNextEntry(new ZipEntry(names[i].replace('\\', '/')));
				try (InputStream is = new FileInputStream(file))
				{
					is.transferTo(zos);
				}
				zos.closeEntry();
				// Progress counts listed names, not files written. With 3 names it reads 33, 66
				// and 100. A skipped name leaves it unchanged until the next file that is added.
				setProgress((i + 1) * 100 / names.length);
			}
		}
		finally
		{
			// The stream is closed even when reading a file throws; the exception then reaches the
			// caller of get().
			zos.close();
		}
		setProgress(100);
		return zipFile.getAbsolutePath();
	}
}
