/*
 * Unpacks every entry of a zip file into a target folder on a SwingWorker background thread. It
 * reports progress by entry count and records each step in a text log that getDebug returns. It
 * returns false instead of throwing when anything fails, and the log then ends with the details of
 * the failure.
 */
package ep.clients;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingWorker;

//////////////////////////////////////////////////
//!!! Unzips a file into a folder in background !!!//
//////////////////////////////////////////////////

public class ExtractTask extends SwingWorker<Boolean, Void>	// false when extracting failed
{
	File m_zip;
	File m_folder;
	/**
	 * StringBuffer is synchronized, so the worker thread can append while another thread reads the
	 * log through getDebug.
	 */
	StringBuffer m_debug = new StringBuffer();

	public ExtractTask(File zip, File folder)
	{
		m_zip = zip;
		m_folder = folder;
	}

	@Override
	protected Boolean doInBackground()
	{
		setProgress(0);
		try
		{
			ZipFile zip = new ZipFile(m_zip);
			try
			{
				int count = 0;
				for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); )
				{
					ZipEntry entry = entries.nextElement();
					File target = new File(m_folder, entry.getName());
					m_debug.append("extracting " + entry.getName() + "\n");
					// Both paths are made canonical before the comparison. An entry named ../x.dcm
					// resolves outside m_folder, and the IOException thrown here makes the task
					// return false.
					if (!target.getCanonicalFile().toPath().startsWith(m_folder.getCanonicalFile().toPath()))
						throw new IOException("entry outside the folder: " + entry.getName());
					if (entry.isDirectory())
						target.mkdirs();
					else
					{
						// The parent folders are created here because a zip may hold no directory
						// entries for the folders of its files.
						target.getParentFile().mkdirs();
						try (InputStream is = zip.getInputStream(entry); OutputStream os = new FileOutputStream(target))
						{
							is.transferTo(os);
						}
					}
					// zip.size() counts every entry, directories included. With 4 entries progress
					// reads 25, 50, 75 and 100.
					setProgress(++count * 100 / zip.size());
				}
			}
			finally
			{
				zip.close();
			}
			return true;
		}
		catch (Exception e)
		{
			// Every exception ends here, whether from opening the zip, the folder check or a
			// write. Entries already written before the failure stay on disk.
			m_debug.append("Extract failed: " + Helper.throwable2String(e));
			return false;
		}
	}

	public String getDebug()
	{
		return m_debug.toString();
	}
}
