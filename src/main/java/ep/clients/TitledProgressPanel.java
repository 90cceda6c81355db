/*
 * Combines a caption label above a borderless progress bar that prints its own percentage. The
 * constructor builds both parts once; setLabel and setProgress later change the caption, its
 * colour and the bar value.
 */
package ep.clients;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//!!! A wrapper for JProgressBar to combine progressbar and label together !!!//
/////////////////////////////////////////////////////////////////////////////////////////////////////////

public class TitledProgressPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	JLabel label;
	JProgressBar progressBar;

	/////////////////// CONSTRUCTOR ///////////////////
	TitledProgressPanel(String label, int min, int max, Color bgColor)
	{
		setLayout(new BorderLayout());
		
		this.label = new JLabel(label, JLabel.LEFT);
		this.label.setHorizontalAlignment(JLabel.LEFT);
		this.label.setVerticalAlignment(JLabel.CENTER);

		// UIManager holds global look-and-feel defaults, so these colours are put before the
		// JProgressBar is created, and they also apply to any progress bar the application creates
		// afterwards.
		UIManager.put("ProgressBar.background", bgColor);
		UIManager.put("ProgressBar.foreground", new Color(109, 197, 219));
		UIManager.put("ProgressBar.selectionBackground", new Color(109, 197, 219));
		UIManager.put("ProgressBar.selectionForeground", Color.WHITE);

		// Progress bar with min..max range
		this.progressBar = new JProgressBar(min, max);
		this.progressBar.setValue(0);
		this.progressBar.setBorderPainted(false); // progressbar without border
		this.progressBar.setStringPainted(true);

		this.add(this.label, BorderLayout.PAGE_START);
		this.add(this.progressBar, BorderLayout.CENTER);
	}

	void setLabel(String label, Color foreColor)
	{
		this.label.setText(label);
		this.label.setBackground(getBackground());
		
		// A null foreColor falls back to the panel's own foreground, so a colour set by an earlier
		// call is reset rather than kept.
		if (foreColor != null)
			this.label.setForeground(foreColor);
		else
			this.label.setForeground(getForeground());
	}

	void setLabel(String label)
	{
		setLabel(label, null);
	}

	/**
	 * JProgressBar clamps values outside the min..max range given to the constructor.
	 */
	void setProgress(int progress)
	{
		this.progressBar.setValue(progress);
	}
	
}
