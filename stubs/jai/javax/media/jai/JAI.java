// Stand-in for JAI's operation registry (JAI is served by no registry here): the ops that ep.clients calls,
// done on Java2D and ImageIO.
package javax.media.jai;

import com.sun.media.jai.codec.ImageCodec;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.RescaleOp;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.media.jai.operator.TransposeDescriptor;

/**
 * In this stub each operation is computed at once into a new BufferedImage, whereas JAI builds a
 * deferred RenderedOp.
 */
public class JAI {

	/** "scale", "translate", "transpose", "invert", "crop": the source and the op's parameters. */
	public static PlanarImage create(String opName, ParameterBlock params) {
		PlanarImage src = PlanarImage.wrapRenderedImage(params.getRenderedSource(0));
		BufferedImage image = src.getAsBufferedImage();
		int w = image.getWidth(), h = image.getHeight();
		if ("scale".equals(opName)) {
			float sx = params.getFloatParameter(0), sy = params.getFloatParameter(1);
			float tx = params.getFloatParameter(2), ty = params.getFloatParameter(3);
			Interpolation interp = (Interpolation) params.getObjectParameter(4);
			// Any interpolation other than bilinear, including JAI's bicubic, is drawn as nearest
			// neighbour in this stub.
			Object hint = interp != null && interp.m_type == Interpolation.INTERP_BILINEAR
					? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
			int dw = Math.max(1, Math.round(w * sx)), dh = Math.max(1, Math.round(h * sy));
			BufferedImage dst = draw(image, dw, dh, AffineTransform.getScaleInstance((double) dw / w, (double) dh / h), hint);
			return new PlanarImage(dst, Math.round(src.getMinX() * sx + tx), Math.round(src.getMinY() * sy + ty));
		}
		if ("translate".equals(opName)) {
			return new PlanarImage(image, src.getMinX() + Math.round(params.getFloatParameter(0)),
					src.getMinY() + Math.round(params.getFloatParameter(1)));
		}
		if ("transpose".equals(opName)) {
			int type = params.getIntParameter(0);
			AffineTransform at = new AffineTransform();
			boolean swap = type == TransposeDescriptor.ROTATE_90 || type == TransposeDescriptor.ROTATE_270;
			if (type == TransposeDescriptor.FLIP_HORIZONTAL) { at.translate(w, 0); at.scale(-1, 1); }
			else if (type == TransposeDescriptor.FLIP_VERTICAL) { at.translate(0, h); at.scale(1, -1); }
			else if (type == TransposeDescriptor.ROTATE_90) { at.translate(h, 0); at.quadrantRotate(1); }
			else if (type == TransposeDescriptor.ROTATE_270) { at.translate(0, w); at.quadrantRotate(3); }
			else throw new IllegalArgumentException("transpose type " + type);
			BufferedImage dst = draw(image, swap ? h : w, swap ? w : h, at, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			return new PlanarImage(dst, src.getMinX(), src.getMinY());
		}
		if ("invert".equals(opName)) {
			BufferedImage copy = draw(image, w, h, new AffineTransform(), RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			return new PlanarImage(new RescaleOp(-1f, 255f, null).filter(copy, copy), src.getMinX(), src.getMinY());
		}
		if ("crop".equals(opName)) {
			Rectangle rect = new Rectangle(Math.round(params.getFloatParameter(0)), Math.round(params.getFloatParameter(1)),
					Math.max(1, Math.round(params.getFloatParameter(2))), Math.max(1, Math.round(params.getFloatParameter(3))));
			// This stub clips the crop rectangle to the source, whereas JAI's crop rejects a
			// rectangle that reaches outside the image.
			rect = rect.intersection(new Rectangle(src.getMinX(), src.getMinY(), w, h));
			BufferedImage part = image.getSubimage(rect.x - src.getMinX(), rect.y - src.getMinY(), rect.width, rect.height);
			BufferedImage dst = draw(part, rect.width, rect.height, new AffineTransform(), RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			return new PlanarImage(dst, rect.x, rect.y);
		}
		throw new IllegalArgumentException("operation not in this stand-in: " + opName);
	}

	/** "stream": decodes the first image of a stream, its format read from the content. */
	public static PlanarImage create(String opName, Object param) {
		if (!"stream".equals(opName)) throw new IllegalArgumentException("operation not in this stand-in: " + opName);
		try {
			BufferedImage image = ImageIO.read((InputStream) param);
			if (image == null) throw new IllegalArgumentException("stream: no decoder for the data");
			return new PlanarImage(image, 0, 0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** "encode": writes the source to the output stream (param1) in the format (param2) with its parameters (param3). */
	public static PlanarImage create(String opName, RenderedImage src, Object param1, Object param2, Object param3) {
		if (!"encode".equals(opName)) throw new IllegalArgumentException("operation not in this stand-in: " + opName);
		try {
			ImageCodec.createImageEncoder((String) param2, (OutputStream) param1,
					(com.sun.media.jai.codec.JPEGEncodeParam) param3).encode(src);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return PlanarImage.wrapRenderedImage(src);
	}

	/** Draws the image through the transform onto a new image of the given size, keeping gray as gray. */
	static BufferedImage draw(BufferedImage image, int w, int h, AffineTransform at, Object interpolation) {
		int type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB
				: image.getType() == BufferedImage.TYPE_BYTE_GRAY ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
		BufferedImage dst = new BufferedImage(w, h, type);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
		g.drawImage(image, at, null);
		g.dispose();
		return dst;
	}
}
