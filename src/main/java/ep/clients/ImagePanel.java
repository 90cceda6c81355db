/*
 * Shows a scanned page through JAI's DisplayJAI at a fixed size fitted to the page aspect ratio,
 * with a crop rectangle drawn in moving dashes on top. The caller's mouse listeners drive it.
 * drawRect takes a drag rectangle in panel coordinates, makes it relative to the image and clips
 * it to the image, then starts a timer; stopRect clears it. The timer advances the dash phase
 * every 100 ms and repaints, and paintComponent maps the stored rectangle back to panel
 * coordinates. calcSize fixes the size, and setImage applies it again after each image change.
 */
package ep.clients;

import com.sun.media.jai.widget.DisplayJAI;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.media.jai.PlanarImage;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.Timer;

public class ImagePanel extends DisplayJAI {
	private static final long serialVersionUID = 3933382358533841432L;
	public static final String COMPONENT_NAME = "ImageComponent";
	/**
	 * Crop rectangle relative to the image's top-left corner, already normalized and clipped; null
	 * while none is shown.
	 */
	private Rectangle m_curRect = null;
	private float m_dashPhase = 0.0f;
	private Timer m_rectTimer = null;
	private int m_compWidth;
	private int m_compHeight;
	
	
	public int getCompWidth() {
		return m_compWidth;
	}



	public void setCompWidth(int mCompWidth) {
		m_compWidth = mCompWidth;
	}



	public int getCompHeight() {
		return m_compHeight;
	}



	public void setCompHeight(int mCompHeight) {
		m_compHeight = mCompHeight;
	}



	public ImagePanel(MouseListener listener,MouseMotionListener motionListener,int fullWidth,int fullHeight) {
		super();
		setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEmptyBorder(), LocalizedHandler
				.getSimpleMessage("SCANNER_APPLET_IMAGE")));
		setName(COMPONENT_NAME);
		addMouseListener(listener);
		addMouseMotionListener(motionListener);
		setAlignmentY(JComponent.TOP_ALIGNMENT);
		calcSize(fullWidth,fullHeight);

	    // animates the dashed crop rectangle
	    m_rectTimer = new Timer(100, null);
	    m_rectTimer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				m_dashPhase = m_dashPhase + 1;
				repaint();
			}
	    });

	}
	
	/**
	 * Starts from the full height and derives the width from Scanner.ASPECT_RATIO. If that leaves
	 * less than MINLEFTSIZE beside the image, the width comes from the remaining space instead,
	 * never below MINIMAGEWIDTH, and the height is derived back from it. Preferred, minimum,
	 * maximum and actual size are all set to the result so layouts cannot resize the panel.
	 */
	public void calcSize(int fullWidth,int fullHeight) {
		m_compHeight = fullHeight;
		m_compWidth = (int)(m_compHeight / Scanner.ASPECT_RATIO); // page ratio: height / sqrt(2)
		if(fullWidth-m_compWidth<Scanner.MINLEFTSIZE) {
			m_compWidth = fullWidth - Scanner.MINLEFTSIZE; // fixed by width
			if(m_compWidth <Scanner.MINIMAGEWIDTH) m_compWidth = Scanner.MINIMAGEWIDTH;
			m_compHeight = (int)(m_compWidth * Scanner.ASPECT_RATIO);
		}
		setPreferredSize(new Dimension(m_compWidth,m_compHeight)); 
		setMinimumSize(new Dimension(m_compWidth,m_compHeight));
		setMaximumSize(new Dimension(m_compWidth,m_compHeight));
		setSize(new Dimension(m_compWidth,m_compHeight)); // own invalidation
		revalidate();

		Scanner.m_debugFrame.append("image W:"+m_compWidth+" H:"+m_compHeight + " R:"+((float)m_compWidth / (float)m_compHeight));
	}

	@Override
	public synchronized void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		if(m_curRect == null) return;
		Scanner.m_debugFrame.append("drawing crop rect X:"+m_curRect.x+" Y:"+m_curRect.y+" W:"+m_curRect.width+" H:"+m_curRect.height);
		Graphics2D g2 = (Graphics2D) graphics;

		// Two passes, black then white with different dash patterns, keep the outline visible over
		// both light and dark parts of the image. Sharing m_dashPhase makes both move together.
		Stroke stroke = new BasicStroke(1.0f,
				    BasicStroke.CAP_BUTT,
				    BasicStroke.JOIN_BEVEL,
				    0.0f, new float[] {4.0f,2.0f,6.0f,2.0f}, m_dashPhase);
		g2.setStroke(stroke);
		g2.setColor(Color.BLACK);
		// Adding the insets and the image origin turns the image-relative rectangle back into
		// panel coordinates.
		g2.drawRect(m_curRect.x + getInsets().left+getSource().getMinX(), m_curRect.y + getInsets().top + getSource().getMinY(), m_curRect.width, m_curRect.height);
	    
		Stroke strokeW = new BasicStroke(1.0f,
			    BasicStroke.CAP_BUTT,
			    BasicStroke.JOIN_BEVEL,
			    0.0f, new float[] {2.0f,6.0f,2.0f,4.0f}, m_dashPhase);
		g2.setStroke(strokeW);
		g2.setColor(Color.WHITE);
		g2.drawRect(m_curRect.x + getInsets().left+getSource().getMinX(), m_curRect.y + getInsets().top + getSource().getMinY(), m_curRect.width, m_curRect.height);

		// Restores a plain solid stroke so that later painting with this Graphics is not dashed.
		stroke = new BasicStroke();
		g2.setStroke(stroke);
	 }

	/**
	 * set comes from DisplayJAI. The sizes from calcSize are applied again after it, so a new
	 * image keeps the panel's size.
	 */
	public void setImage(PlanarImage image) { 
		set(image);
		setPreferredSize(new Dimension(m_compWidth,m_compHeight)); 
		setMinimumSize(new Dimension(m_compWidth,m_compHeight));
		setMaximumSize(new Dimension(m_compWidth,m_compHeight));
		setSize(new Dimension(m_compWidth,m_compHeight)); // own invalidation
	}
	
	/**
	 * Tests a point in panel coordinates against the image bounds, inclusive on the left and top
	 * and exclusive on the right and bottom.
	 */
	public boolean isOnTheImage(int xPos,int yPos) {
		int imageLeftX = getInsets().left+getSource().getMinX(); 
		int imagetopY = getInsets().top + getSource().getMinY();
		return (xPos >= imageLeftX &&
				xPos < imageLeftX + getSource().getWidth() &&
			    yPos >= imagetopY &&
			    yPos < imagetopY + getSource().getHeight());
	}

	
	public Rectangle getRelCropRect() {
		return m_curRect;
	}

	/**
	 * rect is in panel coordinates and may have a negative width or height when the drag went left
	 * or up.
	 */
	public void drawRect(Rectangle rect) {
		Rectangle relRect = new Rectangle(rect);
		relRect.x -= getInsets().left+getSource().getMinX();
		relRect.y -= getInsets().top + getSource().getMinY();
		Scanner.m_debugFrame.append("rel rectx:"+relRect.x+" y:"+relRect.y);

		Dimension d = new Dimension(getSource().getWidth(),getSource().getHeight());
		m_curRect = getDrawableRect(relRect, d);
		
		Scanner.m_debugFrame.append("cur rectx:"+m_curRect.x+" y:"+m_curRect.y);

		repaint();
	    if(m_rectTimer != null) m_rectTimer.start();
	}
	
	public void stopRect() {
		m_curRect = null;
	    if(m_rectTimer != null) m_rectTimer.stop();
		repaint();
	}
	
  /**
   * Makes negative extents positive and clips the right and bottom edges to drawingArea. With x=10
   * and width=-30 the span is -20..10, so x becomes 0 and width 10. With an area 100 wide, x=90
   * and width=20, width is cut to 10.
   */
  private Rectangle getDrawableRect(Rectangle originalRect, Dimension drawingArea) {
    int x = originalRect.x;
    int y = originalRect.y;
    int width = originalRect.width;
    int height = originalRect.height;

    if (width < 0) {
      width = 0 - width;
      x = x - width;
      if (x < 0) {
        width = width + x;
        x = 0;
      }
    }

    if (height < 0) {
      height = 0 - height;
      y = y - height;
      if (y < 0) {
        height = height + y;
        y = 0;
      }
    }

    if ((x + width) > drawingArea.width) {
      width = drawingArea.width - x;
    }

    if ((y + height) > drawingArea.height) {
      height = drawingArea.height - y;
    }

    return new Rectangle(x, y, width, height);
  }
}
