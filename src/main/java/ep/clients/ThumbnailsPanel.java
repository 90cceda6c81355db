/*
 * Shows one thumbnail per page in a left-aligned row. The child component at position i of the
 * panel is page i, and each is named ThumbnailComponent plus its page index. All mouse events go
 * to listeners passed in from outside. Selection is shown only by a red border instead of a white
 * one, and every method that changes pages addresses them by child index.
 */
package ep.clients;

import com.sun.media.jai.widget.DisplayJAI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.media.jai.PlanarImage;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

///////////////////////////////////////////////////////////////////////////////
//!!! Thumbnails of the pages, named ThumbnailComponent<i>, with the Scanner's mouse listeners !!!//
///////////////////////////////////////////////////////////////////////////////

public class ThumbnailsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	public static final String COMPONENT_NAME = "ThumbnailComponent";
	public static final int THUMB_HEIGHT = 80;
	/**
	 * The width comes from the fixed height and Scanner.ASPECT_RATIO, so every thumbnail has the
	 * same box.
	 */
	public static final int THUMB_WIDTH = (int) (THUMB_HEIGHT / Scanner.ASPECT_RATIO);
	private static final int BORDER = 2;

	MouseListener m_listener;
	MouseMotionListener m_motionListener;

	public ThumbnailsPanel(MouseListener listener, MouseMotionListener motionListener)
	{
		setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		m_listener = listener;
		m_motionListener = motionListener;
	}

	/**
	 * Adds the thumbnails of images as the pages from firstIndex on;
	 * selectedIndex is selected if it is one of them.
	 */
	public void initImages(PlanarImage[] images, int firstIndex, int selectedIndex) throws Exception
	{
		for (int i = 0; i < images.length; i++)
		{
			DisplayJAI thumb = new DisplayJAI();
			// The listeners can read the page number back from this name. deleteImage leaves the
			// names unchanged.
			thumb.setName(COMPONENT_NAME + (firstIndex + i));
			thumb.setPreferredSize(new Dimension(THUMB_WIDTH + 2 * BORDER, THUMB_HEIGHT + 2 * BORDER));
			thumb.setBackground(Color.WHITE);
			thumb.addMouseListener(m_listener);
			thumb.addMouseMotionListener(m_motionListener);
			add(thumb);
			// changeImage looks the new thumbnail up by panel position, so firstIndex must equal
			// the number of thumbnails already present; the new pages are then appended at the
			// end.
			changeImage(images[i], firstIndex + i, firstIndex + i == selectedIndex);
		}
		revalidate();
		repaint();
	}

	public void changeImage(PlanarImage image, int index, boolean selected) throws Exception
	{
		// The index is a child position. An index outside 0..getComponentCount()-1 throws from
		// getComponent.
		DisplayJAI thumb = (DisplayJAI) getComponent(index);
		thumb.set(Scanner.zoomImageToSize(image, THUMB_WIDTH, THUMB_HEIGHT));
		setSelection(index, selected);
	}

	/**
	 * Both states use a border of the same width, so selecting a page does not change its size.
	 */
	public void setSelection(int index, boolean selected)
	{
		((JPanel) getComponent(index)).setBorder(BorderFactory.createLineBorder(selected ? Color.RED : Color.WHITE, BORDER));
	}

	/**
	 * The old selection is cleared first, so when from equals to that page ends up selected.
	 */
	public void changeSelection(int from, int to)
	{
		setSelection(from, false);
		setSelection(to, true);
	}

	/** Removes the thumbnail at index; the pages after it are not renamed (the Scanner deletes the last one). */
	public void deleteImage(int index)
	{
		// Removing a child moves every later thumbnail down one position, so later indexes now
		// address the next page.
		remove(index);
		revalidate();
		repaint();
	}

	public void deleteAllImages()
	{
		removeAll();
		revalidate();
		repaint();
	}
}
