/*
 * Downloads one file from a URL given as an applet parameter and then opens it, saves it or
 * extracts it, depending on the "mode" parameter. The start button runs a download task and, for
 * the save and extract modes, a file or folder chooser task. Both tasks run at the same time on a
 * two-thread pool and report back through property change events. The shared "finished" flags act
 * as a join, so the last task to finish performs the final step. A card layout switches the applet
 * between button, progress and result views, and a debug frame collects the log.
 */
package ep.clients;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.Format;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;

public class FileDownloader extends JApplet 
	 implements PropertyChangeListener, ActionListener {

	private static final long serialVersionUID = -512311102808769747L;

	/**
	 * Message keys passed to LocalizedHandler.load in createGUI, then looked up one by one with
	 * getSimpleMessage or getCompoundMessage.
	 */
	private static final String [] RESOURCE_NAMES = {
		"APPLET_DICOM_EXPORT_BUTTON_START",
		"APPLET_DICOM_EXPORT_BUTTON_RESTART",
		"APPLET_DICOM_EXPORT_BUTTON_SAVE",
		"APPLET_DICOM_EXPORT_BUTTON_DETAILS",
		"APPLET_DICOM_EXPORT_BUTTON_HIDE_DETAILS",
		"APPLET_DICOM_EXPORT_FS_ZIP_TITLE",
		"APPLET_DICOM_EXPORT_FS_ZIP_BUTTON",
		"APPLET_DICOM_EXPORT_FS_ZIP_BUTTON_TOOLTIP",
		"APPLET_DICOM_EXPORT_FS_ISO_TITLE",
		"APPLET_DICOM_EXPORT_FS_ISO_BUTTON",
		"APPLET_DICOM_EXPORT_FS_ISO_BUTTON_TOOLTIP",
		"APPLET_DICOM_EXPORT_PROGRESS_DOWNLOADING",
		"APPLET_DICOM_EXPORT_PROGRESS_EXTRACTING",
		"APPLET_DICOM_EXPORT_RESULT_ERROR",
		"APPLET_DICOM_EXPORT_RESULT_CANCELED",
		"APPLET_DICOM_EXPORT_RESULT_SAVED",
		"APPLET_DICOM_EXPORT_RESULT_SAVEFILE",
		"APPLET_DICOM_EXPORT_RESULT_COMPLETED",
		"APPLET_DICOM_EXPORT_RESULT_OPENING",
		"APPLET_DICOM_EXPORT_RESULT_EXTRACT_FAILED",
	};

    /**
     * OPEN hands the downloaded file to the desktop, SAVE moves it to a chosen file, and EXTRACT
     * runs an ExtractTask into a chosen folder.
     */
    enum Mode { 
    	OPEN, SAVE, EXTRACT
    };

    DebugFrame m_debugFrame;
    TitledButtonPanel m_buttonPanel;
    TitledProgressPanel m_progressPanel;
    ResultPanel m_resultPanel;
	CardLayout m_cardLayout;

	/**
	 * The most recent task of each kind; the completion handlers read results from these fields,
	 * so each must still point at the task that fired the event.
	 */
	DownloadTask m_downloadTask;
	FileSelectorTask m_fileSelectorTask;
	ExtractTask m_extractTask;

	String m_url;
	String m_fileName;
	String m_label;
	String m_buttonUrl;
	String m_doneCallBack;
    Mode m_mode;

    /**
     * Set from the download task's result, or null when the download was cancelled.
     */
    File m_tempFile; // temporary file
    File m_targetFile; // selected file or directory
    
    /**
     * Join flags: checkAndStartExtract only acts once both the download and the selection flags
     * are true; restart clears all three.
     */
    boolean m_isFileSelectionFinished;
    boolean m_isDownloadFinished;
    boolean m_isExtractFinished;
    
    boolean m_debug;
    ScheduledThreadPoolExecutor m_threadPool;
 
    public void init() {
    	// Two threads let the chooser and the download run side by side; the extract task is
    	// started with its own execute() instead.
    	m_threadPool = new ScheduledThreadPoolExecutor(2);
    	m_url = getParameter("fileurl");
    	m_fileName = getParameter("filename");
    	String mode = getParameter("mode");
		// Any missing or unrecognised mode value falls back to OPEN.
		if ("SAVE".equals(mode)) {
			m_mode = Mode.SAVE;
		}
		else if ("EXTRACT".equals(mode)) {
			m_mode = Mode.EXTRACT;
		}
		else {
			m_mode = Mode.OPEN;
		}
    		
    	m_label = getParameter("stlabel");
    	m_buttonUrl = getParameter("buttonurl");
    	m_doneCallBack = getParameter("donecallback");
    	
    	m_debug = "true".equals(getParameter("debug"));
    	 
        try {
            // Builds the components on the event dispatch thread and waits for it. A malformed
            // button URL is printed inside the runnable, so the outer catch only sees failures of
            // the invocation itself.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                    	createGUI();
                    } 
                    catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            System.err.println("createGUI didn't successfully complete");
            System.err.println(Helper.throwable2String(e));
        }

    }
    
    public void stop() {
    }
    
    public void destroy() {
    	m_threadPool.shutdownNow();
    }
    
    void createGUI() throws MalformedURLException {

    	// The server and session id are used only to load the localized messages.
    	String server = getParameter("server");
    	String sessionid = getParameter("sessionid");

		Properties props = new Properties();
		String res = LocalizedHandler.load(server, sessionid, RESOURCE_NAMES, props);
		
        if (m_label == null) {
        	// Without an stlabel parameter, the button text comes from the localized start
        	// message.
        	m_label = LocalizedHandler.getSimpleMessage("APPLET_DICOM_EXPORT_BUTTON_START");
        }

		// Always created, so the many append calls have a target; it is only shown when debug is
		// true or when details is clicked.
		m_debugFrame = new DebugFrame();
		if (m_debug) {
			m_debugFrame.setVisible(true);
		}
		m_debugFrame.append("Initialized");
		m_debugFrame.append("Version: 3");
		m_debugFrame.append("Button: " + m_buttonUrl);
		m_debugFrame.append("localize result:" + res);

        Color bgcolor = Color.CYAN;
        Color fgcolor = Color.BLUE;        
				
		m_cardLayout = new CardLayout();
		// JApplet forwards setLayout to its content pane, which is why later show calls pass
		// getContentPane() as the parent.
		setLayout(m_cardLayout);
        
        JComponent contentPane = (JComponent)getContentPane();
        contentPane.setBackground(bgcolor);
        contentPane.setForeground(fgcolor);
        contentPane.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
        
        // An image button is used when buttonurl is given, otherwise a text button with m_label.
        JButton startButton = m_buttonUrl == null ? 
        	new JButton(m_label) : 
        	new JButton(new ImageIcon (new URL(m_buttonUrl)));
        
       	startButton.addActionListener(this);
       	startButton.setActionCommand("start");
       	startButton.setAlignmentX(Component.CENTER_ALIGNMENT);
       	
       	// Only the image button gets an explicit opaque background so it blends with the panel
       	// colour.
       	if (m_buttonUrl != null) {
	        startButton.setOpaque(true);
	        startButton.setBackground(bgcolor);
       	}
        startButton.setBorderPainted(false);

        // The first card added is the one CardLayout shows at first, so the applet opens on the
        // start button.
        add(new TitledButtonPanel("", startButton, null), "BUTTON");
        
        m_progressPanel = new TitledProgressPanel("Progress panel", 0, 100, bgcolor);
        m_progressPanel.setBackground(bgcolor);
        m_progressPanel.setForeground(fgcolor);
        add(m_progressPanel, "PROGRESS");
        
        m_resultPanel = new ResultPanel();
        m_resultPanel.setBackground(bgcolor);
        m_resultPanel.setForeground(fgcolor);
        add(m_resultPanel, "RESULT");
    }

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();

		// Restart clears the results of the previous run and then falls through to the start
		// branch below.
		if ("restart".equals(command)) {
			m_debugFrame.append("Restart button has been clicked");
			m_isFileSelectionFinished = false;
			m_isDownloadFinished = false;
			m_isExtractFinished = false;
			m_tempFile = null;
			m_targetFile = null;
			command = "start";
		}
		
		if ("start".equals(command)) {
			m_debugFrame.append("Start button has been clicked");
			m_cardLayout.show(getContentPane(), "PROGRESS");

			// OPEN mode creates no chooser here. checkAndStartExtract relies on a null
			// m_fileSelectorTask to recognise that case.
			if (m_mode == Mode.SAVE) {
				// selection type 0: a file to save to
				m_fileSelectorTask = new FileSelectorTask
					(FileSelectorTask.TYPE_FILES, m_fileName, 
						null, null, null, false, null, null, true);
			}
			else if (m_mode == Mode.EXTRACT) {
		        String title = LocalizedHandler.getSimpleMessage(
		            "APPLET_DICOM_EXPORT_FS_ZIP_TITLE");
		        String button = LocalizedHandler.getSimpleMessage(
		            "APPLET_DICOM_EXPORT_FS_ZIP_BUTTON");
		        String tooltip = LocalizedHandler.getSimpleMessage(
		            "APPLET_DICOM_EXPORT_FS_ZIP_BUTTON_TOOLTIP");
				// selection type 1: a directory to extract into
				m_fileSelectorTask = new FileSelectorTask
					(FileSelectorTask.TYPE_FOLDER, null,
						title, button, tooltip, false,
						null, null, true);
			}
			
			if (m_fileSelectorTask != null) {
				m_fileSelectorTask.addPropertyChangeListener(this);
				m_threadPool.execute(m_fileSelectorTask);
				m_debugFrame.append("File Selector Task started");	
			}

			String downloadLabel = LocalizedHandler.getSimpleMessage(
				"APPLET_DICOM_EXPORT_PROGRESS_DOWNLOADING");
			m_progressPanel.setLabel(downloadLabel);
			
			// The download starts in every mode. When it finishes first in SAVE or EXTRACT mode,
			// the file waits in m_tempFile until the chooser returns.
			m_downloadTask = new DownloadTask (m_url, null);
			m_downloadTask.addPropertyChangeListener(this);
			m_threadPool.execute(m_downloadTask);
			m_debugFrame.append("Download Task started");	
		}
		
		// Reached from the Save button that the OPEN fallback offers. Switching to SAVE means
		// that, when this chooser finishes, checkAndStartExtract moves the already downloaded temp
		// file.
		if ("save".equals(command)) {
			m_mode = Mode.SAVE;
	        String title = LocalizedHandler.getSimpleMessage(
	            "APPLET_DICOM_EXPORT_FS_ISO_TITLE");
	        String button = LocalizedHandler.getSimpleMessage(
	            "APPLET_DICOM_EXPORT_FS_ISO_BUTTON");
	        String tooltip = LocalizedHandler.getSimpleMessage(
	            "APPLET_DICOM_EXPORT_FS_ISO_BUTTON_TOOLTIP");
			
			m_fileSelectorTask = new FileSelectorTask
				(FileSelectorTask.TYPE_FILES, m_fileName, 
					title, button, tooltip, false, null, null, true);
			m_fileSelectorTask.addPropertyChangeListener(this);
			m_threadPool.execute(m_fileSelectorTask);
			m_debugFrame.append("File Selector Task has been started for save");	
		}
		else if ("details".equals(command)) {
			String hideLabel = LocalizedHandler.getSimpleMessage(
		        "APPLET_DICOM_EXPORT_BUTTON_HIDE_DETAILS");
			m_debugFrame.setVisible(true);
			JButton button = (JButton) e.getSource();
			button.setActionCommand("hide");
			button.setText(hideLabel);
		}
		else if ("hide".equals(command)) {
			String detailsLabel = LocalizedHandler.getSimpleMessage(
		        "APPLET_DICOM_EXPORT_BUTTON_DETAILS");
			m_debugFrame.setVisible(false);
			JButton button = (JButton) e.getSource();
			button.setActionCommand("details");
			button.setText(detailsLabel);
		}
	}
	
	void onDownloadTaskCompleted() 
			throws InterruptedException, ExecutionException, IOException {
		m_debugFrame.append("Download finished");
		// get() is skipped for a cancelled task, which would otherwise throw instead of returning
		// a file.
		m_tempFile = m_downloadTask.isCancelled() ? null : m_downloadTask.get();
		m_isDownloadFinished = true;
		checkAndStartExtract();
	}
	
	void onFileSelectorTaskCompleted() 
			throws InterruptedException, ExecutionException, IOException {
		File[] files = m_fileSelectorTask.get();
		
		if (files == null) {
			m_debugFrame.append("onFileSelectorTaskCompleted:: files is null");
		}
		else {
			m_debugFrame.append("onFileSelectorTaskCompleted:: files length is " + 
				files.length);
		}
		
		// A null or empty selection counts as a cancel; only the first selected file is used.
		m_targetFile = (files != null && files.length > 0) ? files[0] : null;
		m_isFileSelectionFinished = true;
		
		if (m_targetFile == null) {
			m_debugFrame.append("File selection canceled");
			// The download is interrupted if it is still running. Its completion still arrives
			// later as a state event and sets the download flag.
			if (m_downloadTask != null && !m_downloadTask.isDone()) {
				m_debugFrame.append("Cancel Download Task");
				m_downloadTask.cancel(true);
			}			
		}
		else {
			m_debugFrame.append("File selected: " + m_targetFile.getAbsolutePath());	
		}
		
		// May run before the download is done, in which case it only logs that it is waiting.
		checkAndStartExtract();
	}
	
	void checkAndStartExtract()
		throws InterruptedException, ExecutionException, IOException {
		
		m_debugFrame.append("checkAndStartExtract: " + 
			m_isDownloadFinished + " | " + m_isFileSelectionFinished + " " + m_mode);
		    	
		// Example: in EXTRACT mode the chooser returns first, only the selection flag is set, and
		// the wait branch logs; when the download finishes, both flags are true and extraction
		// starts.
		if (m_isDownloadFinished && m_isFileSelectionFinished) {
			if (m_targetFile == null) {
				m_debugFrame.append("No directory was selected");
				String restartLabel = LocalizedHandler.getSimpleMessage(
            		"APPLET_DICOM_EXPORT_BUTTON_RESTART");
				String resultCanceled = LocalizedHandler.getSimpleMessage(
	            	"APPLET_DICOM_EXPORT_RESULT_CANCELED");
	            JButton restartButton = new JButton(restartLabel);
	            restartButton.addActionListener(this);
		       	restartButton.setActionCommand("restart");
		       	restartButton.setAlignmentX(Component.CENTER_ALIGNMENT);
				done(resultCanceled, new JButton[] { restartButton }, false);
				// Reads the download result again because the download may have completed normally
				// before the cancel. Any file is removed at JVM exit.
				m_tempFile = m_downloadTask.isCancelled() ? null : m_downloadTask.get();
				if (m_tempFile != null) {
					m_tempFile.deleteOnExit();
				}
				return;
			}
			
			if (m_mode == Mode.EXTRACT) {
				m_debugFrame.append("Mode: EXTRACT");
				String extractingLabel = LocalizedHandler.getCompoundMessage(
					"APPLET_DICOM_EXPORT_PROGRESS_EXTRACTING", 
					new Format[] {null}, new Object[] {m_fileName}, false);
				m_progressPanel.setLabel(extractingLabel);
				// Resets the bar, which showed download progress, before the extract task starts
				// reporting.
				m_progressPanel.setProgress(0);
		
				m_extractTask = new ExtractTask(m_tempFile, m_targetFile);
				m_extractTask.addPropertyChangeListener(this);
				m_extractTask.execute();
				m_debugFrame.append("Extract Task started");
			}
			else if (m_mode == Mode.SAVE) {
				m_debugFrame.append("Mode: SAVE");
				// REPLACE_EXISTING overwrites a file the user picked that already exists.
				Files.move(m_tempFile.toPath(), m_targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				m_debugFrame.append("Save DONE");
				
				String resultSaved = LocalizedHandler.getSimpleMessage(
	            	"APPLET_DICOM_EXPORT_RESULT_SAVED");
	            
				done(resultSaved, null, true);
			}
			else {
				m_debugFrame.append("Mode: ???");
			}
		}
		else if (m_fileSelectorTask == null) {
			if (m_mode == Mode.OPEN) {		
				m_debugFrame.append("Opening " + m_fileName);

		        try {
		        	// Tries the desktop's associated application first, then a Windows shell
		        	// command. If both fail, the user is offered a save.
		        	Desktop.getDesktop().open(m_tempFile);
		        }
		        catch (IOException ioEx) {
		        	m_debugFrame.append("EXCEPTION: " + ioEx.toString());
		        	m_debugFrame.append(Helper.throwable2String(ioEx));
			    	m_debugFrame.append("Trying shell execute");
					try {
						Runtime.getRuntime().exec
							("rundll32 SHELL32.DLL,ShellExec_RunDLL \"" + 
								m_tempFile.getAbsolutePath() + "\"");
					} 
					catch (Exception ex) {
			        	m_debugFrame.append("EXCEPTION: " + ex.toString());
			        	m_debugFrame.append(Helper.throwable2String(ex));
			        	String resultSaveFile = LocalizedHandler.getCompoundMessage
	            			("APPLET_DICOM_EXPORT_RESULT_SAVEFILE", 
	            				new Format[] {null}, new Object[] {m_fileName}, false);
						JButton saveButton = new JButton("Save");
						saveButton.addActionListener(this);
						saveButton.setActionCommand("save");
						saveButton.setAlignmentX(Component.CENTER_ALIGNMENT);
						done(resultSaveFile, new JButton[] { saveButton }, false);
						// The programmatic click runs actionPerformed with "save" straight away,
						// which starts a chooser and switches the mode to SAVE.
						saveButton.doClick();
						return;
					}
					
		        }
		        
		        // Deletion waits until JVM exit so the file still exists while the opened
		        // application reads it.
		        m_tempFile.deleteOnExit();
		        
		        String resultOpening = LocalizedHandler.getCompoundMessage
		            ("APPLET_DICOM_EXPORT_RESULT_OPENING", 
		            	new Format[] {null}, new Object[] {m_fileName}, false);
		            
				done(resultOpening, null, true);
			}
		}
		else {
			// One of the two tasks is still running; its own completion event will call this
			// method again.
			if (!m_isDownloadFinished) {
				m_debugFrame.append("Waiting for download task");
			}
			if (!m_isFileSelectionFinished) {
				m_debugFrame.append("Waiting for File Selection task");
			}
		}
	}
	
	void onExtractTaskCompleted() 
			throws InterruptedException, ExecutionException {
		m_debugFrame.append("Extracting " + m_fileName + " finished");
		
		// The temp file is deleted whether extraction succeeded or failed; a false result shows
		// the failure message with a details button.
		Boolean result = m_extractTask.get();
		m_tempFile.delete();

		if (result) {
			String resultCompleted = LocalizedHandler.getSimpleMessage(
            	"APPLET_DICOM_EXPORT_RESULT_COMPLETED");
			done(resultCompleted, null, true);
		}
		else {
			String detailsLabel = LocalizedHandler.getSimpleMessage(
	            "APPLET_DICOM_EXPORT_BUTTON_DETAILS");
			String resultExtractFailed = LocalizedHandler.getCompoundMessage(
				"APPLET_DICOM_EXPORT_RESULT_EXTRACT_FAILED", 
				new Format[] {null}, new Object[] {m_fileName}, false);
			JButton detailsButton = new JButton(detailsLabel);
			detailsButton.addActionListener(this);
	       	detailsButton.setActionCommand("details");
	       	detailsButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			// The extract task's own debug text is copied into the debug frame, which the details
			// button then shows.
			m_debugFrame.append("Extract error:\n" + m_extractTask.getDebug());
			done(resultExtractFailed, new JButton[] { detailsButton }, false);
		}
	}

	void done (String text, JButton [] buttons, boolean isSuccess) {
		
		// Replaces the result panel's text and buttons, then switches to the result card; a null
		// button array is passed through to the panel.
		m_resultPanel.setResult(text, buttons);	

		m_cardLayout.show(getContentPane(), "RESULT");

	}
			
	public void propertyChange (PropertyChangeEvent evt) {
        m_debugFrame.append("Property Changed: " + evt.getPropertyName());
        
		// Progress events only move the bar. State events lead on only at DONE, and every other
		// property is ignored.
		if ("progress" == evt.getPropertyName() ) {
            int progress = (Integer) evt.getNewValue();
            m_debugFrame.append("    Progress: " + progress);
            m_progressPanel.setProgress(progress);
            return;
        } 
        else if ("state" == evt.getPropertyName()) {
            SwingWorker.StateValue status = (SwingWorker.StateValue) evt.getNewValue();
            if (status != SwingWorker.StateValue.DONE)
                return;
        }
        else {
        	return;
        }
        
        // The completion handler is chosen by the event source's task type, so each task kind
        // needs its own branch.
        Object obj = evt.getSource();
        
        try {
	        if (obj instanceof DownloadTask) {
	        	m_debugFrame.append("Download Task finished");
	        	onDownloadTaskCompleted();
	        }
	        else if (obj instanceof FileSelectorTask) {
	        	m_debugFrame.append("File Selector Task finished");
	        	onFileSelectorTaskCompleted();
	        }
	        else if (obj instanceof ExtractTask) {
	        	m_debugFrame.append("Extract Task finished");
	        	onExtractTaskCompleted();
	        }
        }
        catch (Exception ex) {
        	m_debugFrame.append("EXCEPTION: " + ex.toString());
        	m_debugFrame.append(Helper.throwable2String(ex));
        	String detailsLabel = LocalizedHandler.getSimpleMessage(
	            "APPLET_DICOM_EXPORT_BUTTON_DETAILS");
			String resultError = LocalizedHandler.getSimpleMessage(
            	"APPLET_DICOM_EXPORT_RESULT_ERROR");
			JButton detailsButton = new JButton(detailsLabel);
			detailsButton.addActionListener(this);
	       	detailsButton.setActionCommand("details");
	       	detailsButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			done(resultError, new JButton[] { detailsButton }, false);
		}
	
	}
	
    public String getAppletInfo() {
        return "Acme PACS FileDownloader v1.0\n";
    }

    /**
     * Each row gives a parameter's name, its type and a description, following the applet
     * parameter info convention.
     */
    public String[][] getParameterInfo() {
        String[][] info =
        {
        	{ 
        		"fileurl", 		"string", "URL to the file to be downloaded" 
        	},
        	{ 
        		"filename", 	"string", "Name of the file to be downloaded" 
        	},
        	{ 
        		"mode", 		"string", "Save mode: SAVE, EXTRACT, OPEN"
        	},
        	{ 
        		"stlabel", 		"string", "Label for the start button" 
        	},
        	{ 
        		"buttonurl",	"string", "URL to the button image" 
        	},
        	{ 
        		"donecallback", "string", "name of the js function to be called when download completes" 
        	},
        	{ 
        		"debug", 		"string", "Debug mode: show debug info in debug frame" 
        	},
        };
        return info;
    }
			
}
