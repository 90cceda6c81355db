/*
 * Panel that stacks a top-aligned label above a restyled button in a BorderLayout, with an
 * optional combo box below. The constructor uses the given button directly and changes its colours
 * and painting; setLabel later updates the label text and colour.
 */
package ep.clients;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class TitledButtonPanel extends JPanel{
	private static final long serialVersionUID = 1L;
	JLabel label;
	JButton button;
	JComboBox<String> targetHub;

	TitledButtonPanel(String label, JButton button, JComboBox<String> targetHub){
	  super();
	  setLayout(new BorderLayout());
	  this.label = new JLabel(label, SwingConstants.LEFT);
	  this.label.setHorizontalAlignment(SwingConstants.LEFT);
	  this.label.setVerticalAlignment(SwingConstants.TOP);
	  this.button = button;
	  this.button.setForeground(Color.WHITE);
	  this.button.setBackground(new Color(109, 197, 219));
	  this.button.setBorderPainted(false);
	  this.button.setFocusPainted(false);
	  this.button.setAlignmentX(JButton.CENTER_ALIGNMENT);
	  this.targetHub = targetHub;
	  add(this.label, BorderLayout.PAGE_START);
	  add(this.button, BorderLayout.CENTER);
	  // The bottom slot stays empty when no combo box is passed.
	  if(targetHub != null)
		  add(this.targetHub, BorderLayout.PAGE_END);
	}
	void setLabel(String label, Color foreColor){
	  this.label.setText(label);
	  this.label.setBackground(this.getBackground());
	  // A null colour falls back to the panel's own foreground colour.
	  if (foreColor != null) this.label.setForeground(foreColor);
	  else this.label.setForeground(getForeground());
	}
	void setLabel(String label){
		setLabel(label, null);
	}
}
