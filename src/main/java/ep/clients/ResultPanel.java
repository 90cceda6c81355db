/*
 * Shows one centred message with optional buttons stacked vertically below it. Each setResult call
 * replaces all earlier content.
 */
package ep.clients;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/////////////////////////////////////////////////////
//!!! Shows the result text of a job and its buttons !!!//
/////////////////////////////////////////////////////

public class ResultPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	JLabel m_label;

	public ResultPanel()
	{
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		// The label is created once and added again on each setResult call.
		m_label = new JLabel("", JLabel.CENTER);
		m_label.setAlignmentX(Component.CENTER_ALIGNMENT);
	}

	void setResult(String text, JButton[] buttons)
	{
		// Without removeAll, each call would add another label, set of buttons and glue.
		// revalidate and repaint are needed for the changed children to appear in a container that
		// is already shown.
		removeAll();
		m_label.setText(text);
		// Glue above and below pushes the label and buttons to the vertical middle.
		add(Box.createVerticalGlue());
		add(m_label);
		if (buttons != null)
			for (int i = 0; i < buttons.length; i++)
				add(buttons[i]);
		add(Box.createVerticalGlue());
		revalidate();
		repaint();
	}
}
