package ep.clients;

import com.sun.media.jai.codec.FileSeekableStream;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.swing.SwingWorker;

///////////////////////////////////////////////////////////
//!!! Loads the scanned (or test) pages for editing !!!//
///////////////////////////////////////////////////////////

public class LoadImagesTask extends SwingWorker<PlanarImage[], Void>
{
	DebugFrame m_debug;
	boolean m_test;
	String m_fileName, m_ext;
	int m_pages;

	/**
	 * @param fileName the first page without extension, ending _<n>
	 */
	public LoadImagesTask(DebugFrame debug, boolean test, String fileName, String ext, int pages)
	{
		m_debug = debug;
		m_test = test;
		m_fileName = fileName;
		m_ext = ext;
		m_pages = pages;
	}

	/** the file of a page: the last _<n> of fileName made _<page>, plus the extension */
	public static String pageFileName(String fileName, int page, String ext)
	{
		// For example, "scan_0", page 2 and "JPG" give "scan_2.JPG". With no '_' the prefix is
		// empty, giving "2.JPG".
		return fileName.substring(0, fileName.lastIndexOf('_') + 1) + page + "." + ext;
	}

	@Override
	protected PlanarImage[] doInBackground() throws Exception
	{
		setProgress(0);
		// m_test only changes this log line; the same files are loaded.
		if (m_test) m_debug.append("loading test images");
		// Pages load from _0 through _(m_pages-1). A count of 0 returns an empty array.
		PlanarImage[] images = new PlanarImage[m_pages];
		for (int i = 0; i < m_pages; i++)
		{
			String name = pageFileName(m_fileName, i, m_ext);
			m_debug.append("loading image:" + name);
			FileSeekableStream stream = new FileSeekableStream(name);
			try
			{
				images[i] = PlanarImage.wrapRenderedImage(JAI.create("stream", stream).getAsBufferedImage()); // read before the stream closes
			}
			finally
			{
				stream.close();
			}
			// With 4 pages, progress after the first is 1*100/4 = 25.
			setProgress((i + 1) * 100 / m_pages);
		}
		return images;
	}
}
