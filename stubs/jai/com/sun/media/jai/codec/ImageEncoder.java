// Stand-in for JAI's ImageEncoder (JAI is served by no registry here): writes an image with ImageIO.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.PlanarImage;

public class ImageEncoder {
	private final ImageWriter m_writer;
	private final OutputStream m_out;
	private final JPEGEncodeParam m_param;

	ImageEncoder(ImageWriter writer, OutputStream out, JPEGEncodeParam param) {
		m_writer = writer;
		m_out = out;
		m_param = param;
	}

	public void encode(RenderedImage image) throws IOException {
		ImageWriteParam writeParam = m_writer.getDefaultWriteParam();
		if (m_param != null) {
			writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			writeParam.setCompressionQuality(m_param.m_quality);
		}
		ImageOutputStream ios = javax.imageio.ImageIO.createImageOutputStream(m_out);
		m_writer.setOutput(ios);
		// This stub writes every format without alpha, flattened onto white RGB; JAI's PNG and
		// TIFF encoders keep alpha.
		m_writer.write(null, new IIOImage(ImageCodec.toOpaque(PlanarImage.wrapRenderedImage(image).getAsBufferedImage()), null, null), writeParam);
		ios.close();
		m_writer.dispose();
	}
}
