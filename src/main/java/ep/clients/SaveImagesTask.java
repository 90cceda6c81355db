/*
 * A background worker that writes each image as JPEG through JAI's encode operation. Each page
 * goes to the file name that LoadImagesTask.pageFileName builds from the base name, the page index
 * and the extension. Each name is logged, progress is reported after each page, and the result is
 * the number of pages.
 */
package ep.clients;

import com.sun.media.jai.codec.JPEGEncodeParam;

import java.io.FileOutputStream;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.swing.SwingWorker;

//////////////////////////////////////////////////////////////////////
//!!! Writes the edited pages under the scanned names, as JPEG !!!//
//////////////////////////////////////////////////////////////////////

public class SaveImagesTask extends SwingWorker<Integer, Void>	// result is the number of pages written
{
	DebugFrame m_debug;
	String m_fileName, m_ext;
	PlanarImage[] m_images;
	int m_jpegQuality;

	public SaveImagesTask(DebugFrame debug, String fileName, String ext, PlanarImage[] images, int jpegQuality)
	{
		m_debug = debug;
		m_fileName = fileName;
		m_ext = ext;
		m_images = images;
		m_jpegQuality = jpegQuality;
	}

	@Override
	protected Integer doInBackground() throws Exception
	{
		setProgress(0);
		JPEGEncodeParam param = new JPEGEncodeParam();
		// Quality is given as 0 to 100 and scaled to 0 to 1; for example, 85 becomes 0.85.
		param.setQuality(m_jpegQuality / 100.0f);
		for (int i = 0; i < m_images.length; i++)
		{
			String name = LoadImagesTask.pageFileName(m_fileName, i, m_ext);
			m_debug.append("saving image:" + name);
			// The stream is closed even if encoding throws, and an exception stops the remaining
			// pages.
			FileOutputStream fos = new FileOutputStream(name);
			try
			{
				JAI.create("encode", m_images[i], fos, "JPEG", param);
			}
			finally
			{
				fos.close();
			}
			// Integer division; three pages give 33, 66 and 100. With no images the loop is
			// skipped, progress stays 0 and the result is 0.
			setProgress((i + 1) * 100 / m_images.length);
		}
		return m_images.length;
	}
}
