/*
 * Runs a two-stage background job in a frame: it compresses a study directory, then uploads the
 * resulting temporary file, showing progress and ending on an error card or by closing the window.
 * The constructor reads its settings from the given properties and runs compressAndUpload on the
 * event dispatch thread. That method builds the PROGRESS and RESULT cards and starts a
 * CompressTask with this frame as listener. propertyChange starts an UploadTask with the same
 * listener when compression is done, and handles the outcome when the upload is done.
 */
package ep.clients;

import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class StudyUploader extends JFrame implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	DebugFrame m_debugFrame;
	TitledProgressPanel m_progressPanel;
	ResultPanel m_resultPanel;
	java.awt.CardLayout m_cardLayout;
	boolean m_debug;
	String m_uploadURL;
	CompressTask m_compressTask = null;
	UploadTask m_uploadTask = null;
	String m_studyDir;
	String m_context;
	String m_fileNames;
	String m_studyuids = null;
	String m_targethub;
	/**
	 * Sent with each request as a Cookie header carrying the sessionid property value.
	 */
	private Properties m_jSessionIdHeader = new Properties();
	private Properties m_jnlpProperties;
		
	public StudyUploader(Properties properties) {
		super();

		m_jnlpProperties = properties;
		m_jSessionIdHeader.put("Cookie", "sessionid=" + getParameter("sessionid"));

		/* get some necessary info, later passed to the respective task */
		m_studyDir = getParameter("studydir");
		m_debug = "true".equals(getParameter("debug"));
		m_uploadURL = getParameter("uploadurl");
		m_context = getParameter("context");
		if (getParameter("filenames") != null)
			m_fileNames = Helper.URLDecode(getParameter("filenames"));
		if (getParameter("studyuids") != null)
			m_studyuids = Helper.URLDecode(getParameter("studyuids"));
		m_targethub = getParameter("targethub");

		try {
			// Blocks until the GUI is built and compression has been started; a failure here is
			// reported only on standard error.
			SwingUtilities.invokeAndWait(new Runnable() {public void run() {compressAndUpload();}});
		} catch (Exception ex) {
			System.err.println(
				"compressAndUpload didn't successfully complete");
		}
	}
	
	/**
	 * Does all job: compression and upload with GUI.
	 */
	void compressAndUpload() {
		String server = getParameter("server");
		String sessionid = getParameter("sessionid");

		// Loads the three messages used below; the returned text is only logged.
		String locres = LocalizedHandler.load(server, sessionid,
				new String[] { "ARCHIVE_DICOMDIR_IMPORT_APPLET_COMPRESSING",
						"ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING",
						"ARCHIVE_DICOMDIR_IMPORT_APPLET_ERROR" },
				m_jSessionIdHeader);

		m_cardLayout = new java.awt.CardLayout();
		setLayout(m_cardLayout);

		getRootPane().setBorder(BorderFactory.createEmptyBorder(0, 15, 15, 15));

		m_progressPanel = new TitledProgressPanel(LocalizedHandler
				.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_COMPRESSING"), 0, 100, java.awt.Color.WHITE);
		add(m_progressPanel, "PROGRESS");
		m_resultPanel = new ResultPanel();
		add(m_resultPanel, "RESULT");

		m_debugFrame = new DebugFrame();
		if (m_debug)
			m_debugFrame.setVisible(true);
		m_debugFrame.append("Initialized");
		m_debugFrame.append("Localize result:" + locres);
		m_debugFrame.append("Study dir:" + m_studyDir);
		m_debugFrame.append("context:" + m_context);

		m_debugFrame.append("Compression started");

		try {
			// The task receives the study directory and a newline-separated name list that starts
			// with DICOMDIR, followed by the filenames property.
			m_compressTask = new CompressTask(m_studyDir, m_debugFrame,
					"DICOMDIR\n"+m_fileNames);
			m_compressTask.addPropertyChangeListener(this);
			m_compressTask.execute();
		} catch (Exception ex) {
			m_debugFrame.append("Exception in compressing:"
					+ Helper.throwable2String(ex));
			showError();
		}
	}
	
	/**
	 * Shows that the study was not uploaded.
	 */
	void showError() {
		m_resultPanel.setResult(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_ERROR"), null);
		m_cardLayout.show(getContentPane(), "RESULT");
	}
	
	public void propertyChange(java.beans.PropertyChangeEvent evt) {
		m_debugFrame.append("Property Changed: " + evt.getPropertyName());
		// Progress events move the bar. State events matter only once a task reaches DONE, and the
		// event source tells which stage finished.
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			m_debugFrame.append("    Progress: " + progress);
			m_progressPanel.setProgress(progress);
		} else if ("state" == evt.getPropertyName()) {
			javax.swing.SwingWorker.StateValue status = (javax.swing.SwingWorker.StateValue) evt.getNewValue();
			if (status != javax.swing.SwingWorker.StateValue.DONE)
				return;
			Object obj = evt.getSource();
			String tempFileName;
			try {
				if (obj instanceof CompressTask) {
					m_debugFrame.append("compress task finished");
					tempFileName = m_compressTask.get();
					m_debugFrame.append("Local temp file name:"
							+ tempFileName);
					
					java.util.ArrayList<String> paramNames = new java.util.ArrayList<String>();
					java.util.ArrayList<String> paramValues = new java.util.ArrayList<String>();
					// string values (TargetHUB, Study UID)
					if (m_targethub != null && !"".equals(m_targethub)){
						paramNames.add("cTargetHUB");
						paramValues.add(m_targethub);
					}

					if (m_studyuids != null){
						m_debugFrame.append("StudyUIDS" + m_studyuids);
						java.util.StringTokenizer st = new java.util.StringTokenizer(
								m_studyuids, ";");
						while (st.hasMoreTokens()) {
							String value = st.nextToken();
							paramNames.add("cGr");
							paramValues.add(value);
						}
					}
					// The file goes under the field name cFile, with the same session cookie
					// header.
					m_uploadTask = new UploadTask(m_uploadURL, tempFileName,
							m_debugFrame, "cFile", paramNames, paramValues, m_jSessionIdHeader);
					m_uploadTask.addPropertyChangeListener(this);
					m_uploadTask.execute();
					m_debugFrame.append("Upload Task started");
					m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING"));

				} else if (obj instanceof UploadTask) {
					m_debugFrame.append("upload task finished");
					tempFileName = m_uploadTask.get();
					if (tempFileName != null)
						m_debugFrame.append("temp file name:"
								+ tempFileName);
					else
						m_debugFrame
								.append("tempFileName is null after uploading!");
					// A null result from the upload task counts as failure. On success a
					// WINDOW_CLOSING event closes the window, unless debug is on, in which case
					// the window stays open with its debug output.
					if (tempFileName == null)
						showError();
					else if (!m_debug) {

						dispatchEvent(new java.awt.event.WindowEvent(this,
								java.awt.event.WindowEvent.WINDOW_CLOSING));
					}
				}
			} catch (Exception ex) {
				m_debugFrame.append("EXCEPTION: " + ex.toString());
				showError();
			}
		}
	}
	
	/**
	 * Retrieves value of requested property 
	 * @param propertyName name of property
	 * @return value of requested property
	 */
	private String getParameter(final String propertyName) {
		// Returns null for a property that was not supplied.
		return m_jnlpProperties.getProperty(propertyName);
	}

}
