/*
 * Scans the pages through the native library into the Java temporary folder, under a base name
 * made from eRadScan_ and the current day-time string. It logs the base path and the page count.
 * It returns a ScanResult with the first page's file name, the temporary extension and the number
 * of pages.
 */
package ep.clients;

import java.io.File;
import java.util.GregorianCalendar;

import javax.swing.SwingWorker;

//////////////////////////////////////////////////////////////////////
//!!! Scans the pages into the temp folder through the scanner library !!!//
//////////////////////////////////////////////////////////////////////

public class ScanTask extends SwingWorker<ScanResult, Void>
{
	public static final String SCAN_FILE_PREFIX = "eRadScan_";

	boolean m_interfaceVisible;
	DebugFrame m_debug;

	public ScanTask(boolean interfaceVisible, DebugFrame debug)
	{
		m_interfaceVisible = interfaceVisible;
		m_debug = debug;
	}

	@Override
	protected ScanResult doInBackground() throws Exception
	{
		// The base has no page number or extension; the native scan adds both to each page.
		String base = new File(System.getProperty("java.io.tmpdir"),
				SCAN_FILE_PREFIX + Helper.calcDayTimeStr(new GregorianCalendar())).getAbsolutePath();
		m_debug.append("scanning to:" + base + " interface visible:" + m_interfaceVisible);
		int pages = ScannerInterface.scan(base, m_interfaceVisible);
		m_debug.append("pages scanned:" + pages);
		// Pages are written as base_0, base_1 and so on, so base plus "_0" names the first page.
		return new ScanResult(base + "_0", Scanner.EXTENSION_TEMP, pages);
	}
}
