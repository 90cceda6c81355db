/*
 * Logs and then runs the native source-selection call on the worker thread rather than the event
 * dispatch thread; completion marks the end of the selection.
 */
package ep.clients;

import javax.swing.SwingWorker;

//////////////////////////////////////////
//!!! Lets the user select the scanner source !!!//
//////////////////////////////////////////

public class ScanSourceTask extends SwingWorker<Void, Void>
{
	DebugFrame m_debug;

	public ScanSourceTask(DebugFrame debug)
	{
		m_debug = debug;
	}

	@Override
	protected Void doInBackground() throws Exception
	{
		m_debug.append("selecting scanner source");
		// Blocks this worker until the native call returns.
		ScannerInterface.selectSource();
		return null;
	}
}
