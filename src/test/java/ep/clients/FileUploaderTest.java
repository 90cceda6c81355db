/*
 * Runs FileUploader against a PacsStandIn server and a temporary media folder holding a DICOMDIR
 * and two single files. Each test clicks start on the event thread, picks files in the chooser,
 * and then checks what the server stored. It checks the uploaded bytes and form fields, the event
 * string sent to the server, and how the window and result panel behave afterwards.
 */
package ep.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FileUploaderTest {
	PacsStandIn m_server;
	FileUploader m_uploader;
	File m_media;

	@Before
	public void start() throws Exception {
		m_server = new PacsStandIn();
		// The folder name contains a space and an '&', so the TMP_FILE_DIR value checked later has
		// to survive URL encoding and decoding unchanged.
		m_media = Files.createTempDirectory("media & co").toFile();
		Files.writeString(new File(m_media, "DICOMDIR").toPath(), "dicomdir");
		Files.writeString(new File(m_media, "a.dcm").toPath(), "file a");
		Files.writeString(new File(m_media, "b.dcm").toPath(), "file b");
		Properties p = new Properties();
		p.setProperty("server", m_server.url("/server"));
		p.setProperty("sessionid", "S1");
		p.setProperty("uploadurl", m_server.url("/server/upload"));
		p.setProperty("uploadurlfiles", m_server.url("/server/uploadfiles"));
		// %0A is a URL-encoded newline, which separates the two hub names in the HUBList
		// parameter.
		p.setProperty("HUBList", "HUB1%0AHUB2");
		m_uploader = new FileUploader(p);
		SwingUtilities.invokeAndWait(() -> {
			m_uploader.setVisible(true);
			// The second hub is selected here, so every event is expected to carry
			// TARGET_HUB=HUB2.
			m_uploader.targetHub.setSelectedIndex(1);
		});
	}

	@After
	public void stop() throws Exception {
		m_server.stop();
		SwingUtilities.invokeAndWait(() -> { m_uploader.dispose(); m_uploader.m_debugFrame.dispose(); });
	}

	void clickStart() {
		// invokeLater lets the test thread go on to answer the file chooser that the action shows.
		SwingUtilities.invokeLater(() -> m_uploader.actionPerformed(null));
	}

	@Test
	public void uploadsTheDicomdirAndAddsTheEvent() throws Exception {
		clickStart();
		PacsStandIn.answerFileChooser(new File(m_media, "DICOMDIR"));

		PacsStandIn.Upload upload = m_server.upload(1);
		assertEquals("dicomdir", new String(upload.file));
		assertEquals(List.of("/server/upload"), upload.fields.get("path"));
		List<String> events = m_server.events();
		assertEquals(1, events.size());
		String event = events.get(0);
		// param is the offset just after &event_param=. The prefix before it is compared as sent,
		// and the rest is compared after URL decoding.
		int param = event.indexOf("&event_param=") + "&event_param=".length();
		assertEquals("task=add&session_id=S1&event_type=FILE_UPLOAD&event_param=", event.substring(0, param));
		assertEquals("TMP_FILE_NAME=" + upload.name + "|TMP_FILE_DIR=" + m_media.getPath() + "|TARGET_HUB=HUB2",
				URLDecoder.decode(event.substring(param), StandardCharsets.UTF_8));
		// Waits up to 5 seconds for the uploader window to hide after the upload.
		for (int i = 0; i < 100 && m_uploader.isVisible(); i++) Thread.sleep(50);
		assertTrue("closed", !m_uploader.isVisible());
	}

	@Test
	public void zipsSingleFilesBeforeTheUpload() throws Exception {
		clickStart();
		PacsStandIn.answerFileChooser(new File(m_media, "a.dcm"), new File(m_media, "b.dcm"));

		PacsStandIn.Upload upload = m_server.upload(1);
		// Choosing single files is expected to produce one zip whose entries are named after the
		// files, sent to uploadfiles instead of upload.
		assertEquals(Map.of("a.dcm", "file a", "b.dcm", "file b"), StudyUploaderTest.unzip(upload.file));
		assertEquals(List.of("/server/uploadfiles"), upload.fields.get("path"));
		assertTrue(URLDecoder.decode(m_server.events().get(0), StandardCharsets.UTF_8).endsWith("|TARGET_HUB=HUB2|FILES_ONLY=true"));
	}

	@Test
	public void aCancelledChooserShowsCancelledThenTheButtonAgain() throws Exception {
		clickStart();
		PacsStandIn.answerFileChooser((File[]) null);
		// The result panel shows CANCELLED within half a second and is hidden again by three
		// seconds after the cancel.
		Thread.sleep(500);
		assertEquals("CANCELLED", m_uploader.m_resultPanel.m_label.getText());
		assertTrue(m_uploader.m_resultPanel.isShowing());
		Thread.sleep(2500);
		assertTrue("back to the button", !m_uploader.m_resultPanel.isShowing());
	}
}
