/*
 * Lets the tests start and stop the Python server process and read what it stored. The server
 * writes each upload and its fields into a temporary data folder and logs events to events.log
 * there. Every wait here polls every 50 ms for at most 400 rounds, about 20 seconds, and then
 * fails. answerFileChooser works on whichever program is running in the same JVM, by finding the
 * showing dialog whose content is a JFileChooser.
 */
package ep.clients;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** The tests' link to the PACS server stand-in (stubs/server) and to the file choosers the programs show. */
class PacsStandIn {
	/**
	 * fields maps each form field name to all of its values in the order they were stored; the
	 * TreeMap keeps the names sorted.
	 */
	static class Upload {
		String name;
		byte[] file;
		Map<String, List<String>> fields = new TreeMap<>();
	}

	Process m_process;
	String m_base;
	File m_data;

	PacsStandIn(String... fileArgs) throws Exception {
		m_data = Files.createTempDirectory("pacs").toFile();
		// Port 0 lets the server choose a free port; the base URL is read from its first output
		// line.
		List<String> cmd = new ArrayList<>(List.of("python3", "stubs/server/pacs_server.py", "--port", "0", "--data", m_data.getPath()));
		for (String f : fileArgs) { cmd.add("--file"); cmd.add(f); }
		m_process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(m_process.getInputStream())).readLine();
		m_base = line.substring(line.indexOf("http://"));
	}

	String url(String path) {
		return m_base + path;
	}

	void stop() throws InterruptedException {
		m_process.destroy();
		m_process.waitFor();
	}

	/** The n-th upload the server stored (from 1), waited for. */
	Upload upload(int n) throws Exception {
		for (int i = 0; i < 400; i++) {
			// The n-th upload is stored as a file named n_... with its fields in the same name
			// plus .fields, and exactly one match is required.
			File[] found = m_data.listFiles((d, name) -> name.startsWith(n + "_") && name.endsWith(".fields"));
			if (found.length == 1) {
				Upload upload = new Upload();
				upload.name = found[0].getName().replace(".fields", "");
				upload.file = Files.readAllBytes(new File(m_data, upload.name).toPath());
				for (String line : Files.readAllLines(found[0].toPath())) {
					int pos = line.indexOf('=');
					// Each line is split at its first '=', so a value may itself contain '='.
					upload.fields.computeIfAbsent(line.substring(0, pos), k -> new ArrayList<>()).add(line.substring(pos + 1));
				}
				return upload;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no upload " + n);
	}

	/** The events the server received, after waiting for the first. */
	List<String> events() throws Exception {
		File log = new File(m_data, "events.log");
		// Only the log's existence is awaited. If it never appears, readAllLines throws.
		for (int i = 0; i < 400 && !log.exists(); i++) Thread.sleep(50);
		return Files.readAllLines(log.toPath());
	}

	/** Waits for a file chooser to show, then picks the files in it (null: cancels it). */
	static void answerFileChooser(File... files) throws Exception {
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows()) {
				// The chooser is found by being the first component of a showing JDialog's content
				// pane.
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
					JFileChooser chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
					// The chooser is changed on the event thread, and the wait makes sure the
					// choice is done before the test continues.
					SwingUtilities.invokeAndWait(() -> {
						// A null array, passed as (File[]) null, cancels the chooser; a
						// single-selection chooser takes only files[0].
						if (files == null) { chooser.cancelSelection(); return; }
						if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(files);
						else chooser.setSelectedFile(files[0]);
						chooser.approveSelection();
					});
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no file chooser shown");
	}
}
