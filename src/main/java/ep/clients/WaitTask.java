package ep.clients;

import javax.swing.SwingWorker;

////////////////////////////////////////////////////////////////
//!!! Only waits; its DONE state tells the listener the time is up !!!//
////////////////////////////////////////////////////////////////

public class WaitTask extends SwingWorker<Void, Void>
{
	long m_millis;

	public WaitTask(long millis)
	{
		m_millis = millis;
	}

	@Override
	protected Void doInBackground() throws Exception
	{
		Thread.sleep(m_millis);
		return null;
	}
}
