/*
 * Tests UploadTask, started with execute and read with get. It posts one file and its parameters
 * to a URL and returns the name the server stored the file under, or null when the post fails. One
 * test checks that a 70000-byte file and a non-ASCII field arrive intact. The other stops the
 * server before posting.
 */
package ep.clients;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class UploadTaskTest {
	PacsStandIn server;

	@After
	public void stop() throws Exception {
		if (server != null) server.stop();
	}

	@Test
	public void postsTheFileAndTheParametersAndReturnsTheStoredName() throws Exception {
		server = new PacsStandIn();
		File file = File.createTempFile("upload", ".bin");
		file.deleteOnExit();
		byte[] bytes = new byte[70000];
		// 31 is odd, so (byte)(i*31) runs through all 256 byte values in each span of 256. A
		// dropped or shifted byte then shows in the comparison.
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
		Files.write(file.toPath(), bytes);
		Properties params = new Properties();
		// The é checks that field values keep non-ASCII characters.
		params.setProperty("cDocType", "Report é");

		UploadTask task = new UploadTask(server.url("/upload"), file.getAbsolutePath(), new DebugFrame(), "userfile", params, new Properties());
		task.execute();

		// get returns the name the server chose, here 1_ followed by the temp file's name.
		assertEquals("1_" + file.getName(), task.get());
		PacsStandIn.Upload upload = server.upload(1);
		assertArrayEquals(bytes, upload.file);
		assertEquals(List.of("Report é"), upload.fields.get("cDocType"));
		// The field named by the fourth argument carries the local file path.
		assertEquals(List.of(file.getAbsolutePath()), upload.fields.get("userfile"));
	}

	@Test
	public void aServerThatCannotBeReachedGivesNull() throws Exception {
		File file = File.createTempFile("upload", ".bin");
		file.deleteOnExit();
		server = new PacsStandIn();
		String url = server.url("/upload");
		// The URL is taken while the server is running, then the server is stopped, so the post
		// finds no listener.
		server.stop();
		UploadTask task = new UploadTask(url, file.getAbsolutePath(), new DebugFrame(), "cFile", new Properties());
		task.execute();
		assertNull(task.get());
	}
}
