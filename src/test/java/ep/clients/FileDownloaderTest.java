/*
 * Drives FileDownloader through FileDownloaderHost.start, the same way a host would. Each test
 * gets a fresh temporary folder with a two-entry zip and a text file named like a zip, both served
 * by a PacsStandIn server. Tests trigger actions with actionPerformed on the event thread, answer
 * the file chooser from the test thread, and then poll the result panel's label for the expected
 * outcome.
 */
package ep.clients;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** FileDownloader as its host (examples/FileDownloaderHost) joins it, against the server stand-in serving the files. */
public class FileDownloaderTest {
	PacsStandIn m_server;
	FileDownloader m_applet;
	File m_dir;

	@Before
	public void start() throws Exception {
		m_dir = Files.createTempDirectory("download").toFile();
		File zip = new File(m_dir, "study.zip");
		// The entries sit in nested folders, so extraction has to create study/IMG under the
		// chosen target.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry("study/IMG/IM1"));
			zos.write("image one".getBytes());
			zos.putNextEntry(new ZipEntry("study/IMG/IM2"));
			zos.write("image two".getBytes());
		}
		Files.writeString(new File(m_dir, "notzip.zip").toPath(), "not a zip");
		// Each argument maps a URL path to a local file. A file with no mapping, such as
		// missing.pdf, is therefore not served.
		m_server = new PacsStandIn("/files/study.zip=" + zip, "/files/notzip.zip=" + m_dir + "/notzip.zip");
	}

	@After
	public void stop() throws Exception {
		m_server.stop();
		// Both windows are disposed on the event thread, and invokeAndWait holds the next test
		// back until they are gone.
		SwingUtilities.invokeAndWait(() -> { SwingUtilities.getWindowAncestor(m_applet).dispose(); m_applet.m_debugFrame.dispose(); });
	}

	void startApplet(String mode, String file, String... more) {
		List<String> args = new ArrayList<>(List.of("server=" + m_server.url("/server"), "sessionid=S1", "mode=" + mode,
				"filename=" + file, "fileurl=" + m_server.url("/files/" + file)));
		// The host reads the arguments in order into Properties, so an extra fileurl=... given in
		// more replaces the default fileurl.
		args.addAll(List.of(more));
		m_applet = FileDownloaderHost.start(args.toArray(new String[0]));
	}

	void click(String command) {
		// invokeLater does not wait for the action, so the test thread stays free to answer the
		// file chooser that the action opens.
		SwingUtilities.invokeLater(() -> m_applet.actionPerformed(new java.awt.event.ActionEvent(this, 0, command)));
	}

	String waitResult(String text) throws Exception {
		// Polls for up to 10 seconds (200 × 50 ms). It returns the label text either way, so a
		// timeout shows the actual text in the failed assertion.
		for (int i = 0; i < 200 && !(m_applet.m_resultPanel.isShowing() && text.equals(m_applet.m_resultPanel.m_label.getText())); i++) Thread.sleep(50);
		return m_applet.m_resultPanel.m_label.getText();
	}

	JButton resultButton() {
		// Returns the first JButton in the result panel, or null when there is none.
		for (Component c : m_applet.m_resultPanel.getComponents()) if (c instanceof JButton) return (JButton) c;
		return null;
	}

	@Test
	public void extractUnzipsIntoTheChosenFolder() throws Exception {
		startApplet("EXTRACT", "study.zip");
		click("start");
		File target = new File(m_dir, "out");
		// The folder is created before the chooser is answered, so the choice points at an
		// existing directory.
		target.mkdir();
		PacsStandIn.answerFileChooser(target);

		assertEquals("COMPLETED", waitResult("COMPLETED"));
		assertEquals("image one", Files.readString(new File(target, "study/IMG/IM1").toPath()));
		assertEquals("image two", Files.readString(new File(target, "study/IMG/IM2").toPath()));
	}

	@Test
	public void aFileThatIsNoZipFailsWithDetails() throws Exception {
		startApplet("EXTRACT", "notzip.zip");
		click("start");
		PacsStandIn.answerFileChooser(m_dir);

		assertEquals("EXTRACTING notzip.zip FAILED", waitResult("EXTRACTING notzip.zip FAILED"));
		// A failure offers a button whose command is details, not restart.
		assertEquals("details", resultButton().getActionCommand());
	}

	@Test
	public void saveCancelledThenRestartedSavesTheFile() throws Exception {
		startApplet("SAVE", "study.zip", "stlabel=Get it");
		// The stlabel parameter sets the start button's text; aBadUrlGivesTheErrorResult checks
		// the default text used without it.
		assertEquals("Get it", ((TitledButtonPanel) m_applet.getContentPane().getComponent(0)).button.getText());
		click("start");
		Thread.sleep(1000); // the download ends first
		PacsStandIn.answerFileChooser((File[]) null);
		assertEquals("CANCELED", waitResult("CANCELED"));
		assertEquals("restart", resultButton().getActionCommand());

		click("restart");
		// This depends on /dev/shm existing.
		File target = new File(Files.createTempDirectory(Path.of("/dev/shm"), "download").toFile(), "saved.zip"); // another file system
		PacsStandIn.answerFileChooser(target);
		assertEquals("SAVED", waitResult("SAVED"));
		assertArrayEquals(Files.readAllBytes(new File(m_dir, "study.zip").toPath()), Files.readAllBytes(target.toPath()));
	}

	@Test
	public void aCancelWhileTheDownloadRunsOffersRestart() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) { // takes the download's connection, never answers
			// The server socket accepts the connection but never replies, so the download is still
			// running when the chooser is cancelled.
			startApplet("SAVE", "study.zip", "fileurl=http://127.0.0.1:" + silent.getLocalPort() + "/files/study.zip");
			click("start");
			PacsStandIn.answerFileChooser((File[]) null);
			assertEquals("CANCELED", waitResult("CANCELED"));
			assertEquals("restart", resultButton().getActionCommand());
		}
	}

	@Test
	public void openWithoutAnOpenerHereFallsBackToSaving() throws Exception {
		startApplet("OPEN", "study.zip");
		click("start");
		File target = new File(m_dir, "opened.zip");
		PacsStandIn.answerFileChooser(target); // Desktop.open fails on this machine: the code offers to save
		assertEquals("SAVED", waitResult("SAVED"));
		assertArrayEquals(Files.readAllBytes(new File(m_dir, "study.zip").toPath()), Files.readAllBytes(target.toPath()));
	}

	@Test
	public void aBadUrlGivesTheErrorResult() throws Exception {
		startApplet("OPEN", "missing.pdf");
		assertEquals("START DOWNLOAD", ((TitledButtonPanel) m_applet.getContentPane().getComponent(0)).button.getText());
		click("start");
		assertEquals("AN ERROR OCCURRED", waitResult("AN ERROR OCCURRED"));
		assertEquals("details", resultButton().getActionCommand());
		assertTrue(m_applet.m_resultPanel.isShowing());
	}
}
