/*
 * A debug log window with a read-only text area of 30 rows by 80 columns inside a scroll pane;
 * each append call adds the text as one line.
 */
package ep.clients;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/////////////////////////////////////////////////////////////
//!!! Frame with the debug log; append may come from any thread !!!//
/////////////////////////////////////////////////////////////

public class DebugFrame extends JFrame
{
	private static final long serialVersionUID = 1L;

	JTextArea m_textArea;

	public DebugFrame()
	{
		super("Debug");
		m_textArea = new JTextArea(30, 80);
		m_textArea.setEditable(false);
		getContentPane().add(new JScrollPane(m_textArea), BorderLayout.CENTER);
		// Closing only hides the frame, so the logged text survives and the same frame can be
		// shown again.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
	}

	public void append(final String text)
	{
		// Swing components may only be changed on the event dispatch thread, so a call from any
		// other thread queues the append with invokeLater. Lines queued from one thread keep their
		// order.
		if (SwingUtilities.isEventDispatchThread())
			m_textArea.append(text + "\n");
		else
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					m_textArea.append(text + "\n");
				}
			});
	}
}
