// Stand-in for JAI's DisplayJAI (JAI is served by no registry here): a panel that paints its source image
// at its insets plus the image's minX/minY.
package com.sun.media.jai.widget;

import java.awt.Graphics;
import java.awt.image.RenderedImage;

import javax.media.jai.PlanarImage;
import javax.swing.JPanel;

public class DisplayJAI extends JPanel {
	private static final long serialVersionUID = 1L;
	protected RenderedImage source = null;

	public DisplayJAI() {
		super();
	}

	public void set(RenderedImage im) {
		source = im;
		repaint();
	}

	public RenderedImage getSource() {
		return source;
	}

	@Override
	public synchronized void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (source == null) return;
		PlanarImage image = PlanarImage.wrapRenderedImage(source);
		g.drawImage(image.getAsBufferedImage(), getInsets().left + image.getMinX(), getInsets().top + image.getMinY(), null);
	}
}
