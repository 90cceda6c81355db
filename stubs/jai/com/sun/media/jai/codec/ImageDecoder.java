// Stand-in for JAI's ImageDecoder (JAI is served by no registry here): the pages of an image file, read by ImageIO.
package com.sun.media.jai.codec;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageReader;

public class ImageDecoder {
	private final ImageReader m_reader;
	private final boolean m_suppressAlpha;

	ImageDecoder(ImageReader reader, boolean suppressAlpha) {
		m_reader = reader;
		m_suppressAlpha = suppressAlpha;
	}

	public int getNumPages() throws IOException {
		return m_reader.getNumImages(true);
	}

	public RenderedImage decodeAsRenderedImage(int page) throws IOException {
		BufferedImage image = m_reader.read(page);
		return m_suppressAlpha ? ImageCodec.toOpaque(image) : image;
	}
}
