package ep.clients;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class StudyUploaderTest {

	static Map<String, String> unzip(byte[] zip) throws Exception {
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = zis.getNextEntry()) != null; )
				entries.put(e.getName(), new String(zis.readAllBytes()));
		}
		return entries;
	}

	@Test
	public void uploadsTheZippedStudyWithHubAndStudyUids() throws Exception {
		PacsStandIn server = new PacsStandIn();
		File study = Files.createTempDirectory("study").toFile();
		new File(study, "IMG").mkdir();
		Files.writeString(new File(study, "DICOMDIR").toPath(), "dicomdir");
		Files.writeString(new File(study, "IMG/IM1").toPath(), "image one");
		Files.writeString(new File(study, "IMG/IM2").toPath(), "image two");
		Properties p = new Properties();
		p.setProperty("debug", "true");
		p.setProperty("server", server.url("/server"));
		p.setProperty("sessionid", "S1");
		p.setProperty("studydir", study.getAbsolutePath());
		p.setProperty("uploadurl", server.url("/upload"));
		p.setProperty("filenames", "IMG%2FIM1%0AIMG%2FIM2");
		p.setProperty("studyuids", "1.2.3%3B1.2.4");
		p.setProperty("targethub", "HUB2");

		StudyUploader uploader = new StudyUploader(p);
		PacsStandIn.Upload upload = server.upload(1);
		server.stop();
		uploader.dispose();
		uploader.m_debugFrame.dispose();

		assertEquals(Map.of("DICOMDIR", "dicomdir", "IMG/IM1", "image one", "IMG/IM2", "image two"), unzip(upload.file));
		assertEquals(List.of("HUB2"), upload.fields.get("cTargetHUB"));
		assertEquals(List.of("1.2.3", "1.2.4"), upload.fields.get("cGr"));
	}
}
