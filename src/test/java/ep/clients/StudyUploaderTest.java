/*
 * Tests StudyUploader, which posts a study folder as a zip to an upload URL together with the hub
 * and study UID fields. params writes a small study, a DICOMDIR and two image files, and builds
 * the properties for it. One test unzips upload 1 from PacsStandIn. The other points the upload at
 * a port with no listener and waits for the result panel.
 */
package ep.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class StudyUploaderTest {

	/**
	 * Maps each entry name to its content, decoded in the platform charset; the test contents are
	 * ASCII.
	 */
	static Map<String, String> unzip(byte[] zip) throws Exception {
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = zis.getNextEntry()) != null; )
				entries.put(e.getName(), new String(zis.readAllBytes()));
		}
		return entries;
	}

	static Properties params(PacsStandIn server, String uploadUrl) throws Exception {
		File study = Files.createTempDirectory("study").toFile();
		new File(study, "IMG").mkdir();
		Files.writeString(new File(study, "DICOMDIR").toPath(), "dicomdir");
		Files.writeString(new File(study, "IMG/IM1").toPath(), "image one");
		Files.writeString(new File(study, "IMG/IM2").toPath(), "image two");
		Properties p = new Properties();
		p.setProperty("server", server.url("/server"));
		p.setProperty("sessionid", "S1");
		p.setProperty("studydir", study.getAbsolutePath());
		p.setProperty("uploadurl", uploadUrl);
		// Both lists are URL-encoded: the filenames are IMG/IM1 and IMG/IM2, split by a newline,
		// and the UIDs are 1.2.3 and 1.2.4, split by a semicolon.
		p.setProperty("filenames", "IMG%2FIM1%0AIMG%2FIM2");
		p.setProperty("studyuids", "1.2.3%3B1.2.4");
		p.setProperty("targethub", "HUB2");
		return p;
	}

	@Test
	public void uploadsTheZippedStudyWithHubAndStudyUids() throws Exception {
		PacsStandIn server = new PacsStandIn();
		Properties p = params(server, server.url("/upload"));
		p.setProperty("debug", "true");

		StudyUploader uploader = new StudyUploader(p);
		PacsStandIn.Upload upload = server.upload(1);
		server.stop();
		uploader.dispose();
		uploader.m_debugFrame.dispose();

		// The zip must hold DICOMDIR as well as the two listed files, under their relative paths,
		// and each UID must become its own cGr value.
		assertEquals(Map.of("DICOMDIR", "dicomdir", "IMG/IM1", "image one", "IMG/IM2", "image two"), unzip(upload.file));
		assertEquals(List.of("HUB2"), upload.fields.get("cTargetHUB"));
		assertEquals(List.of("1.2.3", "1.2.4"), upload.fields.get("cGr"));
	}

	@Test
	public void aFailedUploadShowsTheError() throws Exception {
		PacsStandIn server = new PacsStandIn();
		String nobody;
		// Binding port 0 takes a free port, and closing the socket at once leaves it with no
		// listener, so the upload cannot connect.
		try (ServerSocket s = new ServerSocket(0)) { nobody = "http://127.0.0.1:" + s.getLocalPort() + "/upload"; }

		StudyUploader uploader = new StudyUploader(params(server, nobody));
		// Up to 200 polls of 50 ms, 10 seconds, for the result card.
		for (int i = 0; i < 200 && !uploader.m_resultPanel.isVisible(); i++) Thread.sleep(50);
		server.stop();
		uploader.dispose();
		uploader.m_debugFrame.dispose();

		assertTrue("the result card", uploader.m_resultPanel.isVisible());
		assertEquals("UPLOAD FAILED", uploader.m_resultPanel.m_label.getText());
	}
}
