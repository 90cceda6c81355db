/*
 * Tests Helper's image conversion and URL reading. Images and text are written to temporary files,
 * and the results are read back with ImageIO or compared with the original string. File-handle
 * counting through /proc/self/fd works only on Linux.
 */
package ep.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

public class HelperTest {

	/**
	 * Returns an RGB image of the given size filled entirely with one colour.
	 */
	static BufferedImage filled(int w, int h, Color color) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return image;
	}

	/** The open file handles of this process on the file. */
	static long openHandles(File file) throws IOException {
		// Each entry in /proc/self/fd is a link to whatever an open descriptor refers to. A
		// descriptor that closes while the stream runs fails readSymbolicLink and is counted as
		// not matching.
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> { try { return Files.readSymbolicLink(fd).equals(file.toPath()); } catch (IOException e) { return false; } }).count();
		}
	}

	@Test
	public void aTwoPageTiffBecomesTwoJpgs() throws Exception {
		File dir = Files.createTempDirectory("convert").toFile();
		File tiff = new File(dir, "scan.tif");
		ImageWriter writer = ImageIO.getImageWritersByFormatName("TIFF").next();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(tiff)) {
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			// The two pages differ in both size and colour, so a swapped, resized or merged page
			// fails the checks below.
			writer.writeToSequence(new IIOImage(filled(40, 30, Color.RED), null, null), null);
			writer.writeToSequence(new IIOImage(filled(20, 50, Color.BLUE), null, null), null);
			writer.endWriteSequence();
		}

		List<String> names = Helper.convertToJpg(tiff.getAbsolutePath(), dir + "/scan", "TIF", 90);

		// A multi-page source gives one file per page, with -pageN appended to the base name and
		// an upper-case JPG extension.
		assertEquals(List.of(dir + "/scan-page1.JPG", dir + "/scan-page2.JPG"), names);
		BufferedImage page1 = ImageIO.read(new File(names.get(0)));
		BufferedImage page2 = ImageIO.read(new File(names.get(1)));
		assertEquals(40, page1.getWidth());
		assertEquals(50, page2.getHeight());
		// JPEG is lossy, so the checks require only a strongly red or blue centre pixel, not an
		// exact value.
		assertTrue(new Color(page1.getRGB(20, 15)).getRed() > 200);
		assertTrue(new Color(page2.getRGB(10, 25)).getBlue() > 200);
		// Zero open descriptors on the TIFF shows that the conversion closed its reader.
		assertEquals("the source is closed", 0, openHandles(tiff));
	}

	@Test
	public void aPngWithAlphaBecomesOneJpg() throws Exception {
		File dir = Files.createTempDirectory("convert").toFile();
		File png = new File(dir, "photo.png");
		BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		// The single pixel has partial alpha, so the conversion has to handle a transparent image
		// that JPEG cannot store as it is.
		image.setRGB(5, 5, 0x8000ff00);
		ImageIO.write(image, "PNG", png);

		List<String> names = Helper.convertToJpg(png.getAbsolutePath(), dir + "/photo", "PNG", 75);

		// A single-page source keeps the base name with no -page suffix.
		assertEquals(List.of(dir + "/photo.JPG"), names);
		assertEquals(10, ImageIO.read(new File(names.get(0))).getWidth());
	}

	@Test
	public void aReadKeepsTheCharactersAcrossItsBuffers() throws Exception {
		String text = "a" + "é".repeat(1200); // two bytes each, from an odd offset: a 1024-byte read splits them
		File file = File.createTempFile("text", ".txt");
		file.deleteOnExit();
		Files.writeString(file.toPath(), text);
		PacsStandIn server = new PacsStandIn("/files/text.txt=" + file);
		try {
			URL url = new URL(server.url("/files/text.txt"));
			// Both readFromURL overloads must return the text exactly as written.
			assertEquals(text, Helper.readFromURL(url, false));
			assertEquals(text, Helper.readFromURL(url, new Properties(), false));
		} finally {
			server.stop();
		}
	}

	@Test(expected = RuntimeException.class)
	public void anUnknownFormatCannotBeConverted() throws Exception {
		File file = File.createTempFile("image", ".xyz");
		file.deleteOnExit();
		// The file is empty and its format name is unknown, so the conversion is expected to throw
		// a RuntimeException.
		Helper.convertToJpg(file.getAbsolutePath(), file.getParent() + "/image", "XYZ", 75);
	}
}
