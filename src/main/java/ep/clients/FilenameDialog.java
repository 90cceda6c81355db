/*
 * A modal dialog that asks for a file name to save under. When exists is true it shows the name
 * and offers Overwrite, or a new name with Save as; otherwise it shows a name field with OK.
 * Cancel is offered in both cases. After the dialog closes, the caller reads m_success,
 * m_overwrite and getFilename.
 */
package ep.clients;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/////////////////////////////////////////////////////////////////////////////////////
//!!! Modal dialog asking the name to save as; for an existing name: overwrite or save as !!!//
/////////////////////////////////////////////////////////////////////////////////////

public class FilenameDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * m_success stays false when the dialog is cancelled; m_overwrite is set only by Overwrite.
	 */
	boolean m_success = false;
	boolean m_overwrite = false;
	JPanel m_saveAsPanel = new JPanel();
	JTextField m_filenameField = new JTextField(25);

	public FilenameDialog(boolean exists, String name)
	{
		setModal(true);
		setTitle(ButtonsPanel.NAME_SAVE);
		getContentPane().setLayout(new BorderLayout());

		JPanel buttons = new JPanel();
		if (exists)
		{
			getContentPane().add(new JLabel(" " + name + " already exists. "), BorderLayout.NORTH);
			addButton(buttons, "Overwrite");
			m_saveAsPanel.add(new JLabel("New name:"));
			m_saveAsPanel.add(m_filenameField);
			addButton(m_saveAsPanel, "Save as");
		}
		else
		{
			m_saveAsPanel.add(new JLabel("File name:"));
			m_saveAsPanel.add(m_filenameField);
			addButton(buttons, "OK");
		}
		m_filenameField.setActionCommand("OK"); // Enter in the field: OK / Save as
		m_filenameField.addActionListener(this);
		getContentPane().add(m_saveAsPanel, BorderLayout.CENTER);
		addButton(buttons, "Cancel");
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	private void addButton(JPanel panel, String text)
	{
		JButton button = new JButton(text);
		button.addActionListener(this);
		panel.add(button);
	}

	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		// Overwrite ignores the text field, so the name to use is the one the caller passed in.
		if ("Overwrite".equals(command))
		{
			m_success = true;
			m_overwrite = true;
		}
		else if (!"Cancel".equals(command))
		{
			// Cancel skips this branch and closes with m_success false. OK, Save as and Enter in
			// the field all come here. A blank name returns before dispose, so the dialog stays
			// open.
			if (getFilename().length() == 0) return; // a name is needed
			m_success = true;
		}
		dispose();
	}

	public String getFilename()
	{
		return m_filenameField.getText().trim();
	}
}
