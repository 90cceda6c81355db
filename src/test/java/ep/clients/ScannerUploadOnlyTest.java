/*
 * Runs the Scanner in normal mode with cUploadOnly set, where files picked in a file chooser are
 * converted and uploaded with the Image type's properties. start builds and shows the Scanner with
 * the server, document type, upload, modality and hub settings. Each test then answers the file
 * chooser through PacsStandIn, fills the property fields found by textFields, and presses done.
 * PropertyHandlerTest reuses textFields to reach the same date, hour, minute and second fields.
 */
package ep.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Scanner with cUploadOnly=true: picked files, TIFF/PNG made JPG, uploaded with the Image properties. */
public class ScannerUploadOnlyTest {
	PacsStandIn m_server;
	Scanner m_scanner;

	@Before
	public void start() throws Exception {
		m_server = new PacsStandIn();
		Properties p = new Properties();
		p.setProperty("scanmode", "normal");
		p.setProperty("cUploadOnly", "true");
		p.setProperty("server", m_server.url("/server"));
		p.setProperty("sessionid", "S1");
		p.setProperty("doctypeURL", m_server.url("/server/doctypes"));
		p.setProperty("UploadURL", m_server.url("/server/upload"));
		p.setProperty("ImageUploadURL", m_server.url("/server/imageupload"));
		p.setProperty("redirectAtEnd", "true");
		p.setProperty("closeURL", m_server.url("/server/close"));
		// Both lists are URL-encoded with %0A as the separator, giving the modalities OT and CR
		// and the hubs HUB1 and HUB2. The uploads expect the first of each.
		p.setProperty("ModalityList", "OT%0ACR");
		p.setProperty("HUBList", "HUB1%0AHUB2");
		p.setProperty("cUploadRedirect", "yes");
		p.setProperty("cObjType", "order");
		p.setProperty("appWidth", "900");
		p.setProperty("appHeight", "700");
		m_scanner = new Scanner(p);
		SwingUtilities.invokeAndWait(() -> m_scanner.setVisible(true));
	}

	@After
	public void stop() throws Exception {
		m_server.stop();
		SwingUtilities.invokeAndWait(() -> m_scanner.dispose());
	}

	void done() throws Exception {
		SwingUtilities.invokeAndWait(() -> m_scanner.actionPerformed(new ActionEvent(this, 0, ButtonsPanel.COMMAND_DONE)));
	}

	/**
	 * Adds each JTextField without looking inside it and recurses into any other container, so the
	 * list follows the panel's component order.
	 */
	static void textFields(Container c, List<JTextField> found) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextField) found.add((JTextField) child);
			else if (child instanceof Container) textFields((Container) child, found);
		}
	}

	@Test
	public void convertsAndUploadsEachFileWithTheProperties() throws Exception {
		File dir = Files.createTempDirectory("files").toFile();
		File jpg = new File(dir, "doc.jpg"), png = new File(dir, "photo.png"), tiff = new File(dir, "scan.tif");
		ImageIO.write(HelperTest.filled(30, 40, Color.GRAY), "JPG", jpg);
		// A fully transparent ARGB image, so its conversion to JPG has to drop the alpha channel.
		ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_ARGB), "PNG", png);
		// A two-page TIFF written as a sequence, so each page becomes its own upload.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("TIFF").next();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(tiff)) {
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			writer.writeToSequence(new IIOImage(HelperTest.filled(30, 40, Color.RED), null, null), null);
			writer.writeToSequence(new IIOImage(HelperTest.filled(30, 40, Color.BLUE), null, null), null);
			writer.endWriteSequence();
		}
		PacsStandIn.answerFileChooser(jpg, png, tiff);
		for (int i = 0; i < 100 && m_scanner.m_fileField.getText().isEmpty(); i++) Thread.sleep(50);
		// The file field joins the picked paths with ';'.
		assertEquals(jpg + ";" + png + ";" + tiff, m_scanner.m_fileField.getText());

		// fields of the property panel: date, hour, minute, second
		List<JTextField> fields = new ArrayList<>();
		textFields(m_scanner.m_propertyPanel, fields);
		assertTrue("the current date is filled in", fields.get(0).getText().matches("\\d\\d/\\d\\d/\\d{4}"));
		// Hour 25 makes done stop with the property message and clear the hour.
		SwingUtilities.invokeAndWait(() -> fields.get(1).setText("25"));
		done();
		assertEquals("A PROPERTY IS NOT VALID", m_scanner.m_progressPanel.label.getText());
		assertEquals("", fields.get(1).getText());

		// The date is typed as MM/dd/yyyy and sent as 20261201. The minute and second keep
		// whatever the panel filled in, so the expected time is built from them.
		SwingUtilities.invokeAndWait(() -> { fields.get(0).setText("12/01/2026"); fields.get(1).setText("9"); });
		done();
		List<String> names = new ArrayList<>();
		// There are four uploads: the JPG, the PNG, and one for each TIFF page.
		for (int n = 1; n <= 4; n++) {
			PacsStandIn.Upload upload = m_server.upload(n);
			names.add(upload.fields.get("savename").get(0));
			assertEquals(List.of("/server/imageupload"), upload.fields.get("path"));
			assertEquals(List.of("OT"), upload.fields.get("cModality"));
			assertEquals(List.of("20261201"), upload.fields.get("cStudyDate"));
			assertEquals(List.of("09" + fields.get(2).getText() + fields.get(3).getText()), upload.fields.get("cStudyTime"));
			assertEquals(List.of("HUB1"), upload.fields.get("cTargetHUB"));
			assertTrue(ImageIO.read(new java.io.ByteArrayInputStream(upload.file)) != null);
		}
		// The JPG keeps its name, the PNG is renamed with .JPG, and the TIFF pages get -page1 and
		// -page2, counted from 1.
		assertEquals(List.of("doc.jpg", "photo.JPG", "scan-page1.JPG", "scan-page2.JPG"), names);
		for (int i = 0; i < 100 && m_scanner.isVisible(); i++) Thread.sleep(50);
		assertTrue("closed", !m_scanner.isVisible());
	}

	@Test
	public void doneWithoutAFileShowsTheProblem() throws Exception {
		// Answers the chooser with no file, and the sleep gives the answer time to land before
		// done.
		PacsStandIn.answerFileChooser((File[]) null);
		Thread.sleep(300);
		done();
		assertEquals("NO FILE TO UPLOAD", m_scanner.m_progressPanel.label.getText());
	}
}
