package ep.clients;

import java.awt.Dimension;

import javax.swing.JScrollPane;

//////////////////////////////////////////////////
//!!! Horizontal scrolling for the thumbnails !!!//
//////////////////////////////////////////////////

public class ThumbnailsScrollPane extends JScrollPane
{
	private static final long serialVersionUID = 1L;

	public ThumbnailsScrollPane(ThumbnailsPanel panel)
	{
		super(panel, VERTICAL_SCROLLBAR_NEVER, HORIZONTAL_SCROLLBAR_AS_NEEDED);
		setBorder(null);
		// room for a row of thumbnails and the scroll bar
		setMinimumSize(new Dimension(0, ThumbnailsPanel.THUMB_HEIGHT + 30));
		setPreferredSize(getMinimumSize());
	}
}
