package ep.clients;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class UploadTaskTest {
	TestServer server;

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	@Test
	public void postsTheFileAndTheParametersAndReturnsTheStoredName() throws Exception {
		server = new TestServer();
		File file = File.createTempFile("upload", ".bin");
		file.deleteOnExit();
		byte[] bytes = new byte[70000];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
		Files.write(file.toPath(), bytes);
		Properties params = new Properties();
		params.setProperty("cDocType", "Report é");

		UploadTask task = new UploadTask(server.url("/upload"), file.getAbsolutePath(), new DebugFrame(), "userfile", params, new Properties());
		task.execute();

		assertEquals("stored_1_" + file.getName(), task.get());
		TestServer.Upload upload = server.nextUpload();
		assertEquals(file.getName(), upload.fileName);
		assertArrayEquals(bytes, upload.file);
		assertEquals("Report é", upload.fields.get("cDocType").get(0));
		assertEquals(file.getAbsolutePath(), upload.fields.get("userfile").get(0));
	}

	@Test
	public void aServerThatCannotBeReachedGivesNull() throws Exception {
		File file = File.createTempFile("upload", ".bin");
		file.deleteOnExit();
		server = new TestServer();
		String url = server.url("/upload");
		server.stop();
		UploadTask task = new UploadTask(url, file.getAbsolutePath(), new DebugFrame(), "cFile", new Properties());
		task.execute();
		assertNull(task.get());
	}
}
