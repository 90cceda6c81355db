/*
 * Places the same PropertyHandler controls directly in this panel, with no OK listener of its own.
 * The owner calls check and fill itself, as PropertyDialog does on OK, before reading the values.
 */
package ep.clients;

import java.awt.BorderLayout;

import javax.swing.JPanel;

//////////////////////////////////////////////////////////////////
//!!! The editable properties of a document type, in the window !!!//
//////////////////////////////////////////////////////////////////

public class PropertyPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	PropertyHandler m_handler;

	public PropertyPanel(DoctypeData docTypeData, String scheduledDate, String scheduledTime, boolean isOrder)
	{
		setLayout(new BorderLayout());
		m_handler = new PropertyHandler(docTypeData, scheduledDate, scheduledTime, isOrder);
		// The handler adds its controls into this panel, using the BorderLayout set just above.
		m_handler.createGUI(this, false, null);
	}

	boolean check() { return m_handler.check(); }
	void fill() { m_handler.fill(); }
	public String getModality() { return m_handler.getModality(); }
	public String getHub() { return m_handler.getHub(); }
	public String getStudyDate() { return m_handler.getStudyDate(); }
	public String getStudyTime() { return m_handler.getStudyTime(); }
}
