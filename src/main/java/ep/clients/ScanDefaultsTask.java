/*
 * Logs and then runs the native scanner-defaults call on the worker thread, keeping it off the
 * event dispatch thread; the worker finishes when that call returns.
 */
package ep.clients;

import javax.swing.SwingWorker;

//////////////////////////////////////////////
//!!! Lets the user set the scanner defaults !!!//
//////////////////////////////////////////////

public class ScanDefaultsTask extends SwingWorker<Void, Void>
{
	DebugFrame m_debug;

	public ScanDefaultsTask(DebugFrame debug)
	{
		m_debug = debug;
	}

	@Override
	protected Void doInBackground() throws Exception
	{
		m_debug.append("setting scanner defaults");
		// Blocks this worker until the native call returns.
		ScannerInterface.setDefaults();
		return null;
	}
}
