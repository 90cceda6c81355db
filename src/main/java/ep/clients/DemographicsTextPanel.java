/*
 * Builds one transparent, left-aligned row showing the label in bold and then the value in the
 * normal font.
 */
package ep.clients;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

//////////////////////////////////////////////
//!!! One row of the demographics: label, value !!!//
//////////////////////////////////////////////

public class DemographicsTextPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public DemographicsTextPanel(String label, String value)
	{
		setLayout(new FlowLayout(FlowLayout.LEFT));
		setOpaque(false);
		// X alignment 0 makes the row line up on its left edge when a BoxLayout parent stacks
		// rows.
		setAlignmentX(0.0f);
		JLabel labelLabel = new JLabel(label);
		labelLabel.setFont(labelLabel.getFont().deriveFont(Font.BOLD));
		add(labelLabel);
		add(new JLabel(value));
	}
}
