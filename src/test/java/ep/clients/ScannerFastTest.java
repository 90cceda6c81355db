/*
 * Runs the Scanner end to end in fast scan mode against a PacsStandIn server, with the pages taken
 * from the folder named by the ERAD_SCANNER_FEEDER environment variable. A fresh server is started
 * before each test. Each test builds the Scanner with startScanner and waits on uploads or on the
 * progress label, then waits for the window to hide. The after step stops the server, disposes the
 * window on the event thread, and deletes the feeder folder so the next test starts with no pages.
 */
package ep.clients;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** scanmode=fast: the scanner library (stubs/scanner) is downloaded, loaded, scans the feeder pages, they are uploaded. */
public class ScannerFastTest {
	/**
	 * This is read when the class loads, and new File throws a NullPointerException if the
	 * variable is unset, so these tests need it in the environment.
	 */
	static final File FEEDER = new File(System.getenv("ERAD_SCANNER_FEEDER"));
	PacsStandIn m_server;
	Scanner m_scanner;

	@Before
	public void start() throws Exception {
		m_server = new PacsStandIn("/server/eRADscanx64.dll=target/eRADscanx64.dll");
	}

	@After
	public void stop() throws Exception {
		m_server.stop();
		// m_scanner is set only by startScanner, so every test must call it before this step runs.
		SwingUtilities.invokeAndWait(() -> m_scanner.dispose());
		if (FEEDER.exists()) {
			for (File f : FEEDER.listFiles()) f.delete();
			FEEDER.delete();
		}
	}

	void startScanner() throws Exception {
		Properties p = new Properties();
		// Fast mode takes its server, session, library URL, upload URL and close URL from these
		// properties.
		p.setProperty("scanmode", "fast");
		p.setProperty("server", m_server.url("/server"));
		p.setProperty("sessionid", "S1");
		p.setProperty("dllurl", m_server.url("/server/eRADscan.dll"));
		p.setProperty("UploadURL", m_server.url("/server/upload"));
		p.setProperty("redirectAtEnd", "true");
		p.setProperty("closeURL", m_server.url("/server/close"));
		p.setProperty("appWidth", "500");
		p.setProperty("appHeight", "120");
		m_scanner = new Scanner(p);
		SwingUtilities.invokeAndWait(() -> m_scanner.setVisible(true));
	}

	void waitClosed(int seconds) throws Exception {
		// Polls every 50 ms, so seconds * 20 polls cover the timeout; 10 seconds is 200 polls.
		for (int i = 0; i < seconds * 20 && m_scanner.isVisible(); i++) Thread.sleep(50);
		assertTrue("closed", !m_scanner.isVisible());
	}

	@Test
	public void scansAndUploadsEveryPageThenCloses() throws Exception {
		FEEDER.mkdirs();
		ImageIO.write(HelperTest.filled(20, 30, Color.RED), "JPG", new File(FEEDER, "p1.jpg"));
		ImageIO.write(HelperTest.filled(20, 30, Color.BLUE), "JPG", new File(FEEDER, "p2.jpg"));
		startScanner();

		for (int n = 1; n <= 2; n++) {
			PacsStandIn.Upload upload = m_server.upload(n);
			assertArrayEquals(Files.readAllBytes(new File(FEEDER, "p" + n + ".jpg").toPath()), upload.file);
			// Upload n carries page n-1, so p1.jpg arrives with a name ending _0.JPG and p2.jpg
			// with _1.JPG, and each upload reports both pages in numpages.
			assertTrue(upload.name.endsWith("_" + (n - 1) + ".JPG"));
			assertEquals(List.of("2"), upload.fields.get("numpages"));
			assertEquals(List.of("false"), upload.fields.get("cPDF"));
		}
		waitClosed(10);
	}

	@Test
	public void withoutAScannerShowsTheProblemThenCloses() throws Exception {
		startScanner();
		// With no feeder folder created, the label must become NO SCANNER FOUND within 100 polls
		// of 50 ms (5 seconds), and the window must still be open when it does.
		for (int i = 0; i < 100 && !"NO SCANNER FOUND".equals(m_scanner.m_progressPanel.label.getText()); i++) Thread.sleep(50);
		assertEquals("NO SCANNER FOUND", m_scanner.m_progressPanel.label.getText());
		assertTrue(m_scanner.isVisible());
		waitClosed(8);
	}
}
