/*
 * A modal dialog whose controls are built by a PropertyHandler from the document type and
 * scheduled date and time. The handler gets an OK listener: when check passes, the values are
 * filled in, m_ok is set and the dialog closes. The caller then tests isOK and reads the modality,
 * hub, study date and study time through the handler.
 */
package ep.clients;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;

///////////////////////////////////////////////////////////////////////////
//!!! Modal dialog with the editable properties; OK keeps them if they are valid !!!//
///////////////////////////////////////////////////////////////////////////

public class PropertyDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	PropertyHandler m_handler;
	/**
	 * Stays false when the dialog is closed without a successful OK.
	 */
	boolean m_ok = false;

	public PropertyDialog(DoctypeData docTypeData, String scheduledDate, String scheduledTime, boolean isOrder)
	{
		setModal(true);
		setTitle(ButtonsPanel.NAME_PROPERTY);
		JPanel panel = new JPanel(new BorderLayout());
		getContentPane().add(panel);
		m_handler = new PropertyHandler(docTypeData, scheduledDate, scheduledTime, isOrder);
		// Passes true and a listener here, where PropertyPanel passes false and null.
		m_handler.createGUI(panel, true, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_handler.check()) { // invalid time fields are cleared and the dialog stays
					// fill runs only after check has passed.
					m_handler.fill();
					m_ok = true;
					dispose();
				}
			}
		});
	}

	public boolean isOK() { return m_ok; }
	public String getModality() { return m_handler.getModality(); }
	public String getHub() { return m_handler.getHub(); }
	public String getStudyDate() { return m_handler.getStudyDate(); }
	public String getStudyTime() { return m_handler.getStudyTime(); }
}
