/*
 * Drives the Scanner in test mode, where the two pages are read from JPEG files that start writes
 * into a fresh temporary directory, made the java.io.tmpdir for the test. Commands reach the
 * Scanner through actionPerformed on the event thread. Assertions read its m_images array, its
 * image panel, and the uploads returned by PacsStandIn.upload(n). startScanner can be called again
 * inside a test to restart with extra name=value parameters; it blocks until both the images and
 * the displayed source exist. The after step puts the old java.io.tmpdir back so later tests see
 * the usual directory.
 */
package ep.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Scanner in test mode: pages from <tmpdir>/eRadScanTest_0.JPG and _1.JPG. */
public class ScannerTest {
	String m_oldTmp;
	Scanner m_scanner;
	PacsStandIn m_server;

	@Before
	public void start() throws Exception {
		File tmp = Files.createTempDirectory("scantest").toFile();
		// page 0: white 300x400 with a red block at x 20..70, y 300..380
		BufferedImage page = HelperTest.filled(300, 400, Color.WHITE);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.RED);
		// The point (40, 340) lies inside this block, and isRed samples it to follow the block
		// through each edit.
		g.fillRect(20, 300, 50, 80);
		g.dispose();
		ImageIO.write(page, "JPG", new File(tmp, "eRadScanTest_0.JPG"));
		ImageIO.write(HelperTest.filled(300, 400, Color.BLUE), "JPG", new File(tmp, "eRadScanTest_1.JPG"));
		// The old value is kept so stop can restore it. The property is changed before the Scanner
		// is built, since the pages are looked up under it.
		m_oldTmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getAbsolutePath());

		m_server = new PacsStandIn();
		startScanner();
	}

	/** Starts the Scanner in test mode, with the more name=value parameters, and waits for the pages. */
	void startScanner(String... more) throws Exception {
		// A restart disposes the window built by start first, so only one Scanner is shown at a
		// time.
		if (m_scanner != null) SwingUtilities.invokeAndWait(() -> m_scanner.dispose());
		Properties p = new Properties();
		p.setProperty("scanmode", "test");
		p.setProperty("UploadURL", m_server.url("/server/upload"));
		p.setProperty("appWidth", "1000");
		p.setProperty("appHeight", "700");
		// split with limit 2 keeps any later '=' in the value. For example,
		// checkexistURL=…/checkexist?x=1 keeps x=1 in its URL.
		for (String nameValue : more) p.setProperty(nameValue.split("=", 2)[0], nameValue.split("=", 2)[1]);
		m_scanner = new Scanner(p);
		m_scanner.setBounds(0, 0, 1000, 700);
		m_scanner.setVisible(true);
		// Up to 200 polls of 50 ms, 10 seconds, for the pages to appear.
		for (int i = 0; i < 200 && !loaded(); i++) Thread.sleep(50);
		assertTrue("test pages loaded", loaded());
	}

	@After
	public void stop() throws Exception {
		System.setProperty("java.io.tmpdir", m_oldTmp);
		m_server.stop();
		SwingUtilities.invokeAndWait(() -> m_scanner.dispose());
	}

	boolean loaded() throws Exception {
		boolean[] result = new boolean[1];
		// Swing state is read on the event thread. The one-element array carries the result out of
		// the lambda, which cannot assign a local variable.
		SwingUtilities.invokeAndWait(() -> result[0] = m_scanner.m_images != null && m_scanner.m_imagePanel.getSource() != null);
		return result[0];
	}

	void command(String command) throws Exception {
		SwingUtilities.invokeAndWait(() -> m_scanner.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command)));
	}

	boolean isRed(int x, int y) {
		Color c = new Color(m_scanner.m_images[0].getAsBufferedImage().getRGB(x, y));
		// JPEG is lossy, so red is accepted within margins rather than as exactly 255,0,0.
		return c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80;
	}

	@Test
	public void flipAndRotateChangeTheActualPage() throws Exception {
		assertEquals(2, m_scanner.m_images.length);
		assertTrue(isRed(40, 340));

		command(ButtonsPanel.COMMAND_FLIPX);
		// A flip across x maps x to width-1-x: 40 becomes 259 on the 300-wide page, and y is
		// unchanged.
		assertTrue(isRed(299 - 40, 340));
		// Each flip is applied a second time to undo it before the next check.
		command(ButtonsPanel.COMMAND_FLIPX);
		command(ButtonsPanel.COMMAND_FLIPY);
		assertTrue(isRed(40, 399 - 340));
		command(ButtonsPanel.COMMAND_FLIPY);

		command(ButtonsPanel.COMMAND_ROTATE90);
		// A quarter turn swaps the sides, from 300x400 to 400x300. The point (40,340) moves to
		// (59,40).
		assertEquals(400, m_scanner.m_images[0].getWidth());
		assertEquals(300, m_scanner.m_images[0].getHeight());
		assertTrue(isRed(399 - 340, 40)); // clockwise: x' = h-1-y, y' = x
		// The displayed source follows the edit and is now wider than tall.
		assertTrue(m_scanner.m_imagePanel.getSource().getWidth() > m_scanner.m_imagePanel.getSource().getHeight());

		// Reset returns the page as it was loaded, undoing the rotation.
		command(ButtonsPanel.COMMAND_RESET);
		assertEquals(300, m_scanner.m_images[0].getWidth());
		assertTrue(isRed(40, 340));

		command(ButtonsPanel.COMMAND_ROTATE270);
		// Starting from the reset page, (40,340) goes to (340,259).
		assertTrue(isRed(340, 299 - 40)); // counter-clockwise: x' = y, y' = w-1-x
	}

	@Test
	public void doneSavesAndUploadsTheEditedPages() throws Exception {
		command(ButtonsPanel.COMMAND_ROTATE90);
		command(ButtonsPanel.COMMAND_DONE);

		// The rotated first page must be uploaded as 400x300. The untouched second page keeps
		// width 300, and numpages counts both pages.
		BufferedImage page0 = ImageIO.read(new java.io.ByteArrayInputStream(m_server.upload(1).file));
		assertEquals(400, page0.getWidth());
		assertEquals(300, page0.getHeight());
		PacsStandIn.Upload second = m_server.upload(2);
		assertEquals(300, ImageIO.read(new java.io.ByteArrayInputStream(second.file)).getWidth());
		assertEquals(java.util.List.of("2"), second.fields.get("numpages"));
	}

	@Test
	public void cancelClosesWithoutAScannerLibrary() throws Exception {
		command(ButtonsPanel.COMMAND_CANCEL);
		// The window must already be hidden when the command returns, with no wait.
		assertTrue("closed", !m_scanner.isVisible());
	}

	@Test
	public void withoutDocumentTypesThePagesStillLoad() throws Exception {
		// doctypeURL points at a path named missing, and the restart must still load the pages and
		// show the done buttons.
		startScanner("doctypeURL=" + m_server.url("/server/missing"));
		assertTrue(m_scanner.m_buttonsDonePanel.isShowing());
	}

	@Test
	public void aReportSavedAfterAnImageGoesToTheUploadUrlWithoutImageFields() throws Exception {
		startScanner("doctypeURL=" + m_server.url("/server/doctypes"), "ImageUploadURL=" + m_server.url("/server/imageupload"), "saveButton=yes");
		command(ButtonsPanel.COMMAND_SAVE); // the first type, Image
		// Upload 2 is the image save, and it must report the ImageUploadURL path.
		assertEquals(List.of("/server/imageupload"), m_server.upload(2).fields.get("path"));
		// A save empties the editor, so this waits for m_images to become null before asking for a
		// new scan.
		for (int i = 0; i < 200 && m_scanner.m_images != null; i++) Thread.sleep(50); // saved: the editor is emptied
		command(ButtonsPanel.COMMAND_SCAN);
		for (int i = 0; i < 200 && !loaded(); i++) Thread.sleep(50);
		// Switching the type to Report by its command sends the save to UploadURL, without the
		// image-only cIsImage and cModality fields.
		command("DOCUMENT_TYPES_Report");
		command(ButtonsPanel.COMMAND_SAVE);

		PacsStandIn.Upload report = m_server.upload(3);
		assertEquals(List.of("/server/upload"), report.fields.get("path"));
		assertEquals(List.of("Report"), report.fields.get("cDocType"));
		assertEquals(null, report.fields.get("cIsImage"));
		assertEquals(null, report.fields.get("cModality"));
	}

	/**
	 * Polls all windows for a showing FilenameDialog for up to 10 seconds. The overwrite test
	 * calls it twice and gets the second dialog after the first.
	 */
	FilenameDialog filenameDialog() throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof FilenameDialog && w.isShowing()) return (FilenameDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no file name dialog");
	}

	@Test
	public void aNameWithSpaceAndAmpersandThatExistsOffersOverwrite() throws Exception {
		// Writes a stored entry whose savename is report 1&2.jpg, the name the test types later.
		Files.writeString(new File(m_server.m_data, "1_report.JPG.fields").toPath(), "savename=report 1&2.jpg\n");
		startScanner("doctypeURL=" + m_server.url("/server/doctypes"), "saveButton=yes", "nameNeeded=yes",
				"checkexistURL=" + m_server.url("/server/checkexist?x=1"));
		command("DOCUMENT_TYPES_Report");
		// invokeLater lets this thread go on and look for the name dialog while the save is still
		// running on the event thread.
		SwingUtilities.invokeLater(() -> m_scanner.actionPerformed(new ActionEvent(this, 0, ButtonsPanel.COMMAND_SAVE)));
		FilenameDialog name = filenameDialog();
		// The typed name holds a space and an ampersand, and it must still match the stored name
		// for the overwrite offer to appear.
		SwingUtilities.invokeAndWait(() -> { name.m_filenameField.setText("report 1&2"); name.actionPerformed(new ActionEvent(name, 0, "OK")); });

		FilenameDialog exists = filenameDialog();
		// A second, different dialog offers to overwrite, and Cancel dismisses it.
		assertTrue(exists != name);
		SwingUtilities.invokeAndWait(() -> exists.actionPerformed(new ActionEvent(exists, 0, "Cancel")));
	}
}
