// Stand-in for JAI's ImageCodec (JAI is served by no registry here): decoders and encoders from ImageIO.
package com.sun.media.jai.codec;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;

public class ImageCodec {

	/** A decoder of the named format (TIFF, BMP, PNG, JPEG…), or null when there is none. */
	public static ImageDecoder createImageDecoder(String format, SeekableStream stream, PNGDecodeParam param) throws IOException {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(format);
		if (!readers.hasNext()) return null;
		ImageReader reader = readers.next();
		reader.setInput(ImageIO.createImageInputStream(stream));
		return new ImageDecoder(reader, param != null && param.m_suppressAlpha);
	}

	public static ImageEncoder createImageEncoder(String format, OutputStream out, JPEGEncodeParam param) {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
		if (!writers.hasNext()) return null;
		return new ImageEncoder(writers.next(), out, param);
	}

	/** The image without alpha and in 8-bit gray or RGB, as JPEG takes it. */
	static BufferedImage toOpaque(BufferedImage image) {
		int type = image.getType();
		if (type == BufferedImage.TYPE_BYTE_GRAY || type == BufferedImage.TYPE_INT_RGB || type == BufferedImage.TYPE_3BYTE_BGR) return image;
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
		g.dispose();
		return rgb;
	}
}
