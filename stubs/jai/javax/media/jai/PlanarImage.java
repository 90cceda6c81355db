// Stand-in for JAI's PlanarImage (JAI is served by no registry here): a BufferedImage placed at minX/minY.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * Serves a held BufferedImage as one tile whose rasters are moved to minX/minY.
 */
public class PlanarImage implements RenderedImage {
	private final BufferedImage m_image;
	private final int m_minX, m_minY;

	PlanarImage(BufferedImage image, int minX, int minY) {
		m_image = image;
		m_minX = minX;
		m_minY = minY;
	}

	public static PlanarImage wrapRenderedImage(RenderedImage image) {
		if (image instanceof PlanarImage) return (PlanarImage) image;
		if (image instanceof BufferedImage) return new PlanarImage((BufferedImage) image, 0, 0);
		ColorModel cm = image.getColorModel();
		// Copies the pixels once, while JAI's wrapper reads through to the source image.
		WritableRaster raster = image.copyData(null).createWritableTranslatedChild(0, 0);
		return new PlanarImage(new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null), image.getMinX(), image.getMinY());
	}

	/**
	 * Gives the held image itself, so writes reach it; JAI returns a new copy.
	 */
	public BufferedImage getAsBufferedImage() { return m_image; }

	public int getMinX() { return m_minX; }
	public int getMinY() { return m_minY; }
	public int getWidth() { return m_image.getWidth(); }
	public int getHeight() { return m_image.getHeight(); }

	public Vector<RenderedImage> getSources() { return null; }
	public Object getProperty(String name) { return m_image.getProperty(name); }
	public String[] getPropertyNames() { return m_image.getPropertyNames(); }
	public ColorModel getColorModel() { return m_image.getColorModel(); }
	public SampleModel getSampleModel() { return m_image.getSampleModel(); }
	public int getNumXTiles() { return 1; }
	public int getNumYTiles() { return 1; }
	public int getMinTileX() { return 0; }
	public int getMinTileY() { return 0; }
	public int getTileWidth() { return getWidth(); }
	public int getTileHeight() { return getHeight(); }
	public int getTileGridXOffset() { return m_minX; }
	public int getTileGridYOffset() { return m_minY; }
	public Raster getTile(int tileX, int tileY) { return getData(); }
	public Raster getData() { return m_image.getData().createTranslatedChild(m_minX, m_minY); }
	public Raster getData(Rectangle rect) { return getData().createChild(rect.x, rect.y, rect.width, rect.height, rect.x, rect.y, null); }

	public WritableRaster copyData(WritableRaster raster) {
		if (raster == null) return m_image.copyData(null).createWritableTranslatedChild(m_minX, m_minY);
		raster.setRect(getData());
		return raster;
	}
}
