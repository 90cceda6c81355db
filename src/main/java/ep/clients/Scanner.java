/*
 * Runs a JNLP-launched Swing frame that acquires documents from a scanner or from local files and
 * uploads them to a server. The constructor reads every setting from the JNLP properties and
 * builds the window on the event thread. Depending on the mode, the window is either a full editor
 * with thumbnails, image panel and settings, or a bare progress card. Work is done by a chain of
 * SwingWorker tasks: downloading the native library, scanning, loading images, saving, selecting
 * files, uploading and waiting. Each task reports back to propertyChange, which starts the next
 * step when it sees the DONE state. Shared fields carry the image arrays, the current index, the
 * crop, zoom, pan and drag modes, and the upload parameters between the mouse, action and task
 * callbacks. The session ends through redirect, which either closes the frame or opens a URL via
 * the JNLP BasicService.
 */
package ep.clients;

import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.operator.TransposeDescriptor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

/**
 * The frame registers itself as listener on all of its tasks, buttons, thumbnails and image panel,
 * so every callback lands in this one object and works on the same fields.
 */
public class Scanner extends JFrame implements PropertyChangeListener, ActionListener, MouseListener, MouseMotionListener,
											  ItemListener {

	private static final long serialVersionUID = -8313955890823292441L;
	public static final String MODE_FAST = "fast";  // only scanning; done immediately upon dll download
	public static final String MODE_NORMAL = "normal";  // scanning, then the images are loaded for editing
	public static final String MODE_SOURCE = "source";  // sets source; done immediately upon dll download
	public static final String MODE_DEFAULTS = "defaults";  // sets defaults; done immediately upon dll download
	public static final String MODE_TEST = "test";  // loads test files from the temp dir, no scanning

	public static final String EXTENSION_TEMP = "JPG";
	/**
	 * Joins the selected paths in the file text field and splits them again on Done, so a path
	 * that itself contains this character is read back as two paths.
	 */
	public static final String FILENAME_SEPARATOR = ";";
	/**
	 * Used both as the temp-file prefix for the downloaded library and as the pattern
	 * Helper.deleteFiles removes from the temp directory before each new download.
	 */
	public static final String DLL_TEMPFILE_PREFIX = "temp_eRadScanDLL_twain";
	public static final String LOCATION_FILE_NAME = "eRadScanLocation.txt";

	/**
	 * The square root of two; calcImageSize divides the panel height by it to get the display
	 * width.
	 */
	public static final float ASPECT_RATIO = 1.4142135f;
	public static final int MINLEFTSIZE = 350;
	public static final int MINIMAGEWIDTH = 200;
	/**
	 * Zoom change per screen pixel of vertical drag; a 100-pixel drag gives a factor of 1 + 100 *
	 * 0.005 = 1.5.
	 */
	public static final float ZOOMFACTOR = 0.005f;
	private static final String IMAGEMODE_JPG = "JPG";
	private static final String IMAGEMODE_PDF = "PDF";
    /**
     * Prefix of the action commands of the document-type radio buttons; actionPerformed strips it
     * to recover the type name.
     */
    private static final String DOCUMENT_TYPES = "DOCUMENT_TYPES_";
    /**
     * Prefix of the show/hide scanner-interface radio commands, stripped the same way in
     * actionPerformed.
     */
    private static final String SETTINGS = "SETTINGS_";

    /**
     * Static because the static zoomImageToSize logs to it; it is only assigned in
     * initGUIAndDownloadDLL, so that helper must not run before the GUI is initialised.
     */
    public static DebugFrame m_debugFrame = null;

	TitledProgressPanel m_progressPanel;
	CardLayout m_cardLayout;
	boolean m_debug, m_interfaceVisible;
	String m_dllurl;

	/**
	 * Only together with an object type of "order" or "PACSorder" does this allow the target hub
	 * to be edited and sent with the upload.
	 */
	boolean m_redirectEnabled = false;

	DownloadTask m_downloadTask = null;
	File m_tempFile;

	ScanTask m_scanTask = null;

	Properties m_uploadParams = new Properties();

	UploadTask m_uploadTask = null;
	String m_uploadURL, m_imageUploadURL, m_redirURL, m_closeURL, m_docTypeURL,
		 m_demogURL, m_scannedFileName, m_scannedFileExt;
	/**
	 * m_numPages is the page count of the last scan or save; m_actPageNum is the page currently
	 * being uploaded and goes back to 0 after the last page.
	 */
	int m_numPages, m_actPageNum;
	boolean m_redirAtEnd;

	ScanDefaultsTask m_scanDefaultsTask = null;
	ScanSourceTask m_scanSourceTask = null;

	LoadImagesTask m_loadImagesTask = null;
	SaveImagesTask m_saveImagesTask = null;

	String m_scanmode = MODE_FAST;
	String[] m_modalities = null;
	String[] m_hubs = null;

	ButtonsPanel m_buttonsPanel, m_buttonsDonePanel, m_buttonsCancelPanel;
 
	ThumbnailsPanel m_thumbnailsPanel;
	ThumbnailsScrollPane m_thumbnailsScrollPane;

	ImagePanel m_imagePanel;
	JPanel m_valuesPanel;
	
	PlanarImage[] m_images = null;  // current (edited) images
	PlanarImage[] m_origImages = null; // images as loaded, used by reset
	PlanarImage m_uncroppedImage = null;  // this is the uncropped image version
	int m_uncroppedIndex = -1; // uncropped image index
	/**
	 * The index stays -1 while there are no images; the sizes start at 1 until calcImageSize
	 * measures the image panel.
	 */
	int m_actImageNum = -1, m_imageXSize = 1, m_imageYSize = 1;
	public String m_imageMode = IMAGEMODE_JPG;
	/**
	 * Crop mode is switched by the crop toggle button, zoom starts when left and right buttons are
	 * both held on the image, and pan starts with a plain left press.
	 */
	boolean m_cropMode = false, m_zoomMode = false, m_panMode = false;
	Rectangle m_cropRect = null;
	/**
	 * m_zoomClickedY is a screen coordinate, so the zoom factor keeps changing correctly even when
	 * the pointer leaves the panel.
	 */
	int m_appletWidth = 1, m_appletHeight = 1, m_zoomClickedY = 0;
	float m_zoomStartX = 0, m_zoomStartY = 0;
	RenderedImage m_zoomSourceImage = null, m_panSourceImage = null;

	/**
	 * Index into m_doctypeData; it stays 0 when no default name matches or when no document types
	 * were read.
	 */
	int m_docType = 0;
	DoctypeData[] m_doctypeData = null;
	String m_doctypeDefaultName = null;
	/**
	 * m_noButtons is true while images are loading, and mousePressed, itemStateChanged and the
	 * uncrop command ignore input during that time.
	 */
	boolean m_editableProperty = false, m_noButtons =  true;

	boolean m_dragMode = false;
	int m_lastDragIndex = -1;
	int m_panX = 0, m_panY = 0;

	/**
	 * m_savePressed tells the upload completion whether Save (clear the editor and keep the
	 * session) or Done (release the scanner and redirect) started the upload.
	 */
	boolean m_savePressed = false, m_isNameNeeded = false, m_isSaveButton = false;
	String m_checkExistURL = null;
	boolean m_uploadProblem = false;
	JPanel m_bigMainPanel = new JPanel();

	boolean m_GUIInited = false;
    String m_tempdir = null;
	boolean m_isImage = false;
	int m_compression = 75;
	
	/**
	 * Image metadata is sent with uploads only when the chosen document type behaves as "Image";
	 * it comes from the type's defaults or from the property editor.
	 */
	String m_modality = null, m_studyDate = null, m_studyTime = null, m_hub = null, m_scheduledDate = "", m_scheduledTime = "";
	boolean m_imagesDisabled = false, m_isPACSOrder = false;
	String m_objType = "", m_seriesUID = "";
	/**
	 * Suffix added to m_seriesUID and incremented before each upload batch, so successive batches
	 * are sent as UID.1, UID.2 and so on.
	 */
	int m_seriesUIDpost;

	boolean m_uploadOnly = false;
	FileSelectorTask m_fileSelectorTask;
	File[] m_filesToUpload = null;
	/**
	 * Index of the next entry of m_filesToUpload; each finished upload moves it on by one, and it
	 * goes back to 0 after the last file.
	 */
	int m_actFileNum = 0;
	JTextField m_fileField;
	/**
	 * Holds a message from file checking or conversion on Done, to be shown once the uploads end
	 * or in place of them when nothing is left to upload.
	 */
	String m_delayedProblem = null;

	PropertyPanel m_propertyPanel = null;
    /**
     * Cookie header carrying the session id; every server request in this class passes it along.
     */
    Properties m_jSessionIdHeader = new Properties();
    
    private Properties m_jnlpProperties;
    
	/**
	 * Must be called off the event dispatch thread, because SwingUtilities.invokeAndWait cannot be
	 * used from that thread; any failure while building the GUI is only printed to stderr.
	 */
	public Scanner(Properties jnlpProperties) {
		m_jnlpProperties = jnlpProperties;
        // m_jnlpProperties has to be assigned first, since getParameter reads from it.
        m_jSessionIdHeader.put("Cookie", "sessionid=" + getParameter("sessionid"));
		m_dllurl = getParameter("dllurl"); 
		m_debug = "true".equals(getParameter("debug")); 
		m_interfaceVisible = "true".equals(getParameter("ScanInterfaceVisible"));
		m_uploadURL = getParameter("UploadURL");
		m_redirURL = getParameter("redirURL");
		m_closeURL = getParameter("closeURL");
		m_actPageNum = 0;
		
		m_redirAtEnd = "true".equals(getParameter("redirectAtEnd"));
		m_scanmode = getParameter("scanmode");
		// URL-decoded and split on newlines into one entry per line; the arrays stay null when the
		// parameter is absent and are handed to each DoctypeData.
		if (getParameter("ModalityList") != null) m_modalities = Helper.URLDecode(getParameter("ModalityList")).split("\n");
		if (getParameter("HUBList") != null) m_hubs = Helper.URLDecode(getParameter("HUBList")).split("\n");

		m_docTypeURL = getParameter("doctypeURL");
		m_demogURL = getParameter("demogURL");
		m_checkExistURL = getParameter("checkexistURL");
		m_imageUploadURL = getParameter("ImageUploadURL");
		// Defaults to an empty string so the later concatenations and PropertyPanel never receive
		// null.
		m_scheduledDate = getParameter("cScheduledDate"); if (m_scheduledDate == null) m_scheduledDate = "";
		m_scheduledTime = getParameter("cScheduledTime"); if (m_scheduledTime == null) m_scheduledTime = "";
		if ("true".equals(getParameter("cPDF"))) m_imageMode = IMAGEMODE_PDF;
		m_isNameNeeded = "yes".equals(getParameter("nameNeeded"));
		m_isSaveButton = "yes".equals(getParameter("saveButton"));
		m_imagesDisabled = "true".equals(getParameter("cImagesDisabled"));
		m_doctypeDefaultName = getParameter("cDoctypeDefault");
		m_isPACSOrder = "true".equals(getParameter("PACSorder"));
		m_redirectEnabled = "yes".equals(getParameter("cUploadRedirect"));
		m_objType = getParameter("cObjType");
		m_seriesUID = getParameter("cSeriesUID");
		m_seriesUIDpost = 0;
		m_uploadOnly = "true".equals(getParameter("cUploadOnly"));

		// A missing or non-numeric value leaves the JPEG compression at its default of 75.
		String comp = getParameter("jpgcompression");
		if (comp != null) {
			try {
				m_compression = Integer.parseInt(comp);
            }
            catch (Exception ex) {}
		}

        try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					initGUIAndDownloadDLL();
				}
			});
		}
		catch (Exception e) {	
			System.err.println("initGUIAndDownloadDLL didn't successfully complete:"+Helper.throwable2String(e));				
		}
	}

	/**
	 * Runs on the event thread from the constructor. It loads the localized texts and creates the
	 * debug frame, then builds the mode-specific GUI. After that it copies the upload parameters
	 * and starts the first task: file selection, test loading or the native library download.
	 * Exceptions while building the GUI are logged and do not stop the rest.
	 */
	void initGUIAndDownloadDLL() {		
		setTitle(getParameter("title"));
		String server = getParameter("server"), sessionid = getParameter("sessionid");
		// Fetches the texts for these keys from the server with the session cookie; every later
		// getSimpleMessage lookup depends on this having run.
		String locres = LocalizedHandler.load(server, sessionid, new String[] {
				"SCANNER_APPLET_FILE",
				"SCANNER_APPLET_TOOLTIP_SUBMIT",
	            "SCANNER_APPLET_TOOLTIP_CANCEL",
	            "SCANNER_APPLET_TOOLTIP_UPLOAD",
	            "SCANNER_APPLET_TOOLTIP_FLIPX",
	            "SCANNER_APPLET_TOOLTIP_FLIPY",
	            "SCANNER_APPLET_TOOLTIP_ROTATE90",
	            "SCANNER_APPLET_TOOLTIP_ROTATE270",
	            "SCANNER_APPLET_TOOLTIP_INVERT",
	            "SCANNER_APPLET_TOOLTIP_CROP",
	            "SCANNER_APPLET_TOOLTIP_UNCROP",
	            "SCANNER_APPLET_TOOLTIP_RESET",
	            "SCANNER_APPLET_TOOLTIP_DELETE",
	            "SCANNER_APPLET_TOOLTIP_SCAN",
	            "SCANNER_APPLET_TOOLTIP_SAVE",
	            "SCANNER_APPLET_TOOLTIP_PROPERTY",
				"SCANNER_APPLET_TOOLS",
				"SCANNER_APPLET_UPLOADING_FILE",
				"SCANNER_APPLET_THUMBNAILS",
				"SCANNER_APPLET_DEMOGRAPHICS",
				"SCANNER_APPLET_SETTINGS",
				"SCANNER_APPLET_DOCUMENT_TYPE",
				"SCANNER_APPLET_TOOLTIP_DOCUMENT_TYPE",
				"SCANNER_APPLET_IMAGE_FORMAT",
				"SCANNER_APPLET_TOOLTIP_JPG",
				"SCANNER_APPLET_TOOLTIP_PDF",
				"SCANNER_APPLET_SETTINGS",
				"SCANNER_APPLET_SHOW",
				"SCANNER_APPLET_HIDE",
				"SCANNER_APPLET_TOOLTIP_SHOW",
				"SCANNER_APPLET_TOOLTIP_HIDE",
				"SCANNER_APPLET_SELETING_FILES",
				"SCANNER_APPLET_DOWNLOAD_DLL",
				"SCANNER_APPLET_STATUS",
				"SCANNER_APPLET_LOADING_IMAGES",
				"SCANNER_APPLET_SCANNING",
				"SCANNER_APPLET_NO_SAVING",
				"SCANNER_APPLET_NO_FILE_NO_SAVE",
				"SCANNER_APPLET_COMPRESSING",
				"SCANNER_APPLET_SET_DEFAULTS",
				"SCANNER_APPLET_SET_SOURCE",
				"SCANNER_APPLET_UPLOADING",
				"SCANNER_APPLET_UPLOADING_PAGE",
				"SCANNER_APPLET_READY",
				"SCANNER_APPLET_NO_SELECT",
				"SCANNER_APPLET_FILE_NULL",
				"SCANNER_APPLET_FILE_NOT_EXIST",
				"SCANNER_APPLET_NO_SCANNER",
				"SCANNER_APPLET_NO_IMAGE",
				"SCANNER_APPLET_NOT_SAVED",
				"SCANNER_APPLET_NO_IMAGE_NO_UPLOAD",
				"SCANNER_APPLET_PROPERTY_SYNTAX",
				"SCANNER_APPLET_NO_FILE_TO_UPLOAD",
				"SCANNER_APPLET_IMAGE",
				"SCANNER_APPLET_JPG_OR_PDF",
				"SCANNER_APPLET_SELECT_FILES",
				"ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN",
				"ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN_TOOLTIP",
				"SCANNER_APPLET_BROWSE",
				"SCANNER_APPLET_STUDYDATE_EMPTY",
				"SCANNER_APPLET_STUDYDATE_CURRENT",
				"SCANNER_APPLET_STUDYDATE_SCHEDULED",
				"SCANNER_APPLET_STUDYDATE_SCHEDULED_ORDER",
				"SCANNER_APPLET_CANNOT_CONVERT"
		}, m_jSessionIdHeader);
		
		// Created before any logging below; the frame is only shown in debug mode, but it always
		// collects the log.
		m_debugFrame = new DebugFrame();

		if (m_debug) m_debugFrame.setVisible(true); 
        	    		
		m_debugFrame.append("VERSION: 10");

		String charset = "" + Charset.defaultCharset();
		m_debugFrame.append("CHARSET: '" + charset + "'");
		m_debugFrame.append("MODE:"+m_scanmode);

		if (m_uploadOnly) m_debugFrame.append("UPLOAD ONLY");

		m_debugFrame.append("Localize result:" + locres);

		m_debugFrame.append("redirect enabled:"+m_redirectEnabled);
		m_debugFrame.append("Scheduled date:" + m_scheduledDate + " time:" + m_scheduledTime);
		if (m_doctypeDefaultName != null) m_debugFrame.append("Default doctype:" + m_doctypeDefaultName);

		// The temp directory is used for removing old library copies, for converted images and for
		// remembering the last browsed directory.
		Properties sp = System.getProperties();
		m_tempdir = sp.getProperty ("java.io.tmpdir");		
		
		m_debugFrame.append("tempdir:" + m_tempdir);
		m_debugFrame.append("COMP:" + m_compression);

		// Both sizes are required parameters; a missing or non-numeric value throws here, outside
		// the try below, and ends up in the constructor's catch.
		m_appletWidth = Integer.valueOf(getParameter("appWidth")).intValue();
		m_appletHeight = Integer.valueOf(getParameter("appHeight")).intValue();

		m_debugFrame.append("applet width:" + m_appletWidth + " height:" + m_appletHeight);
		
		try {			
				
				// Only normal and test modes get the editing GUI; fast, source and defaults modes
				// show nothing but a progress panel.
				if (MODE_NORMAL.equals(m_scanmode) || MODE_TEST.equals(m_scanmode)) {

					// read document types from server
					String documentTypeData = "";

					if (m_docTypeURL != null) {
						m_debugFrame.append("document types url:" + m_docTypeURL);
						// readFromURL may return null; the doctype parser below treats null as an
						// empty response.
						documentTypeData = Helper.readFromURL(new URL(m_docTypeURL), m_jSessionIdHeader, false);
						m_debugFrame.append("document type data read:" + documentTypeData);
					}

					BoxLayout outerLayout = new BoxLayout(getContentPane(),BoxLayout.LINE_AXIS);
					getContentPane().setLayout(outerLayout);

					GridBagLayout gridbagLayout = new GridBagLayout();
					GridBagConstraints constraints = new GridBagConstraints();
					setFont(new Font("Helvetica",Font.PLAIN, 14));					
	        
					m_bigMainPanel.setLayout(gridbagLayout);
					m_bigMainPanel.setAlignmentY(0.0f);
					m_bigMainPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 30, 10));
					// Subtracts the empty border from the usable size: 10 + 10 pixels of width and
					// 30 pixels of bottom height.
					m_appletWidth = m_appletWidth - 20 ; // EMPTY BORDER SIZE (right+left)
					m_appletHeight = m_appletHeight - 30; // EMPTY BORDER SIZE (bottom)

					getContentPane().add(m_bigMainPanel);

					constraints.fill = GridBagConstraints.BOTH;
					// Each row takes gridy and then increments it, so the panels are stacked top
					// to bottom in the order they are added.
					int gridy = 0;

					// FILE - ONLY IF UPLOADONLY
					if (m_uploadOnly) {

						// FILE
						constraints.gridy = gridy++;
						constraints.weightx = 1;
						constraints.weighty = 0;

						JPanel filePanel = new JPanel();
						filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.LINE_AXIS));
						filePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),
								LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_FILE")));
						gridbagLayout.setConstraints(filePanel, constraints);
						// The row is pinned to 70 pixels high by setting maximum, preferred and
						// minimum size to the same value.
						filePanel.setMaximumSize(new Dimension(m_appletWidth, 70));
						filePanel.setPreferredSize(filePanel.getMaximumSize());
						filePanel.setMinimumSize(filePanel.getMaximumSize());

						JPanel innerPanel = new JPanel();
						innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.LINE_AXIS));
						innerPanel.setBorder(BorderFactory.createLineBorder(Color.WHITE, 10));

						m_fileField = new JTextField(20);
						m_fileField.setEditable(true);
						m_fileField.setBackground(m_bigMainPanel.getBackground());
						m_fileField.setMaximumSize(new Dimension(m_appletWidth-80, 70));
						m_fileField.setBorder(BorderFactory.createEmptyBorder());
						innerPanel.add(m_fileField);

						m_buttonsPanel = new ButtonsPanel(this, this, false, ButtonsPanel.TYPE_TOP_UPLOAD);
						innerPanel.add(m_buttonsPanel);

						filePanel.add(innerPanel);
						m_bigMainPanel.add(filePanel);
					}

					// MENU BUTTONS
					if (!m_uploadOnly) {
						constraints.gridy = gridy++;
						// gridwidth 2 lets these rows span both columns; the settings row below
						// drops back to one column, so the bottom panel can sit beside it at gridx
						// 1.
						constraints.gridwidth = 2;
						constraints.weightx = 1;
						constraints.weighty = 0.06;

						JLabel label = new JLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_TOOLS"));
						gridbagLayout.setConstraints(label, constraints);
						m_bigMainPanel.add(label);

						constraints.gridy = gridy++;
						constraints.weighty = 0.06;

						m_buttonsPanel = new ButtonsPanel(this, this, m_isSaveButton, ButtonsPanel.TYPE_TOP);
						gridbagLayout.setConstraints(m_buttonsPanel, constraints);
						m_bigMainPanel.add(m_buttonsPanel);

						// THUMBNAILS
						constraints.gridy = gridy++;
						constraints.weighty = 0.06;

						label = new JLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_THUMBNAILS"));
						gridbagLayout.setConstraints(label, constraints);
						m_bigMainPanel.add(label);

						constraints.gridy = gridy++;
						constraints.weighty = 0.1;

						m_thumbnailsPanel = new ThumbnailsPanel(this, this);
						m_thumbnailsPanel.setBorder(BorderFactory.createLineBorder(Color.WHITE, 5));
						m_thumbnailsPanel.setBackground(Color.WHITE);
		
						m_thumbnailsScrollPane = new ThumbnailsScrollPane(m_thumbnailsPanel);					
						gridbagLayout.setConstraints(m_thumbnailsScrollPane, constraints);
					
						m_bigMainPanel.add(m_thumbnailsScrollPane);

						// DEMOGRAPHICS
						constraints.gridy = gridy++;
						constraints.weighty = 0.06;

						label = new JLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_DEMOGRAPHICS"));
						gridbagLayout.setConstraints(label, constraints);
						m_bigMainPanel.add(label);
			
						constraints.gridy = gridy++;
						constraints.weighty = 1;

						JPanel demographicsPanel = new JPanel();
						demographicsPanel.setLayout(new BoxLayout(demographicsPanel, BoxLayout.PAGE_AXIS));
						demographicsPanel.setBorder(BorderFactory.createLineBorder(Color.WHITE, 5));
						demographicsPanel.setBackground(Color.WHITE);
			
						gridbagLayout.setConstraints(demographicsPanel, constraints);
						m_bigMainPanel.add(demographicsPanel);

						// The demographics response is line-based: a line starting with "#Labels:"
						// and one starting with "#Values:", each tab-separated and paired by
						// position. For example, labels "A\tB" with values "1\t2" give the two
						// rows "A:" 1 and "B:" 2.
						if (m_demogURL != null) {
							m_debugFrame.append("Demog URL:" + m_demogURL);
							String demog = Helper.readFromURL(new URL(m_demogURL), m_jSessionIdHeader, false);
							if (demog == null) m_debugFrame.append("ERROR: demographics read is null!");
	
							else {
								// parse result
								StringTokenizer st = new StringTokenizer(demog, "\n");
								List<String> labelVec = new ArrayList<String>(), valueVec = new ArrayList<String>();

								while (st.hasMoreTokens()) {
									String line = st.nextToken();
									if ("".equals(line)) continue;
									// Several "#Labels:" lines keep appending, so labels and
									// values stay paired only by their overall position.
									if (line.startsWith("#Labels:")) {
										String labels = line.substring("#Labels:".length());
										IMStringTokenizer words = new IMStringTokenizer(labels, '\t');
										while (words.hasMoreTokens()) {
											labelVec.add(words.nextToken());
										}
									}
		
									else if (line.startsWith("#Values:")) {
										String values = line.substring("#Values:".length());

										IMStringTokenizer words = new IMStringTokenizer(values, '\t');
										while (words.hasMoreTokens()) {
											valueVec.add(words.nextToken());
										}
									}
								}

								if ((labelVec != null) & (valueVec != null)) {
									// Pairs only up to the shorter list, and a label that is an
									// empty string is skipped together with its value.
									for (int i=0; i < labelVec.size() && i < valueVec.size(); i++) {
										if (!"".equals(labelVec.get(i))) {
											DemographicsTextPanel tp = new DemographicsTextPanel(labelVec.get(i) + ":",
																					             valueVec.get(i));
											demographicsPanel.add(tp);
										}
									}								
								}
							}
						}
					}

					// DOCUMENT TYPE / SETTINGS
					constraints.gridy = gridy++;
					constraints.gridwidth = 1;
					constraints.weighty = 0.06;

					JLabel label = new JLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_SETTINGS"));
					gridbagLayout.setConstraints(label, constraints);
					m_bigMainPanel.add(label);

					constraints.gridy = gridy++;
					constraints.weighty = 0.4;

					m_valuesPanel = new JPanel();
					m_valuesPanel.setLayout(new BoxLayout(m_valuesPanel, BoxLayout.PAGE_AXIS));
					m_valuesPanel.setBorder(BorderFactory.createLineBorder(Color.WHITE, 10));
					m_valuesPanel.setBackground(Color.WHITE);

					gridbagLayout.setConstraints(m_valuesPanel, constraints);
					m_bigMainPanel.add(m_valuesPanel);						
					
				    // DOCUMENT TYPES
					JPanel doctypePanel = new JPanel();
					doctypePanel.setLayout(new FlowLayout(FlowLayout.LEADING));
					doctypePanel.setBackground(Color.LIGHT_GRAY);
					doctypePanel.setBorder(BorderFactory.createMatteBorder(0, 10, 0, 0, Color.LIGHT_GRAY));
					JLabel docLabel = new JLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_DOCUMENT_TYPE") + ":");					
					docLabel.setOpaque(false);
					docLabel.setForeground(Color.WHITE);
					doctypePanel.add(docLabel);
		
					// Parses the doctype response. Each "Doctype=" line closes the previous record
					// and opens a new one, and the key lines after it fill that record. Keys that
					// appear before any "Doctype=" line are ignored. The last record is added
					// after the loop.
					List<DoctypeData> list = new ArrayList<DoctypeData>();
					DoctypeData actData = null;

					StringTokenizer st = new StringTokenizer(documentTypeData == null ? "" : documentTypeData, "\n");

					while (st.hasMoreTokens()) {
						String line = st.nextToken();
						String trimmed = line.trim();

						if ("".equals(trimmed)) continue;

						if (trimmed.startsWith("Doctype=")) {
							if (actData != null) list.add(actData);
							String name = trimmed.substring("Doctype=".length());
							actData = new DoctypeData(name, m_modalities, m_hubs);
						}
						else if (trimmed.startsWith("Category=")) {
							if (actData != null) {
								String behavior = trimmed.substring("Category=".length());
								actData.setBehavior(behavior);
							}
						}
						else if (trimmed.startsWith("ModalityEdit=")) {
							if (actData != null) {
								String value = trimmed.substring("ModalityEdit=".length());
								actData.setModalityEditable(value);
								// Any editable field marks the whole type as editable, which later
								// enables the property button or the inline property panel.
								if ("yes".equals(value)) actData.setAnyEditable(true);
							}
						}
						else if (trimmed.startsWith("ModalityDefault=")) {
							if (actData != null) {
								String value = trimmed.substring("ModalityDefault=".length());
								actData.setModalityDefault(value);
							}
						}
						else if (trimmed.startsWith("StudyDateEdit=")) {
							if (actData != null) {
								String value = trimmed.substring("StudyDateEdit=".length());
								actData.setStudyDateEditable(value);
								if ("yes".equals(value)) actData.setAnyEditable(true);
							}
						}
						else if (trimmed.startsWith("StudyDateDefault=")) {
							if (actData != null) {
								String value = trimmed.substring("StudyDateDefault=".length());
								actData.setStudyDateDefault(value);
							}
						}
						else if (trimmed.startsWith("TargetHUBEdit=")) {
							if (actData != null) {
								String value = trimmed.substring("TargetHUBEdit=".length());
								// The hub is forced to non-editable unless redirect is enabled and
								// the object is an order or PACS order, whatever the server sent.
								if (!(m_redirectEnabled && ("PACSorder".equals(m_objType) || "order".equals(m_objType)))) value="no";
								actData.setHubEditable(value);
								if ("yes".equals(value)) actData.setAnyEditable(true);
							}
						}
						else if (trimmed.startsWith("TargetHUBDefault=")) {
							if (actData != null) {
								String value = trimmed.substring("TargetHUBDefault=".length());
								actData.setHubDefault(value);
							}
						}
					}

					if (actData != null) list.add(actData);

					// With no parsed types, m_doctypeData stays null and no radio buttons are
					// added.
					if (!list.isEmpty()) {
	
						m_docType = 0;
						m_doctypeData = list.toArray(new DoctypeData[0]);
						String[] tooltips = new String[m_doctypeData.length], names = new String[m_doctypeData.length];
						boolean[] enabled = new boolean[m_doctypeData.length];
						for (int i=0; i < m_doctypeData.length; i++) {
								names[i] = m_doctypeData[i].getName();
								// Selects the type whose name equals the default name; if several
								// share that name, the last one wins, and if none match index 0
								// stays selected.
								if (m_doctypeDefaultName != null && m_doctypeDefaultName.equals(names[i])) m_docType = i;
								tooltips[i] = LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_DOCUMENT_TYPE") + " " + m_doctypeData[i].getName();
								// "Image" types are greyed out when images are disabled; every
								// other type is always enabled.
								enabled[i] = !("Image".equals(m_doctypeData[i].getBehavior())) || !m_imagesDisabled;
						}
						Helper.addRadioButtons(doctypePanel, this, names, DOCUMENT_TYPES, tooltips, m_doctypeData[m_docType].getName(), enabled);
					}

					m_valuesPanel.add(doctypePanel);

					// Evaluates to false when no document types exist, so the image metadata path
					// is skipped.
					m_isImage = m_doctypeData != null && "Image".equals(m_doctypeData[m_docType].getBehavior());
					if (m_isImage) {
						initializeImageData();
					}

					// Upload-only mode shows editable properties inline, because there is no
					// editing step where the property dialog could be opened.
					if (m_uploadOnly) {
						doctypePanel.validate();
						if (m_isImage && m_doctypeData[m_docType].isAnyEditable()) { // show editable properties

							m_propertyPanel = new PropertyPanel(m_doctypeData[m_docType], m_scheduledDate,
									                            m_scheduledTime, "order".equals(m_objType) || "PACSorder".equals(m_objType));
							m_valuesPanel.add(m_propertyPanel);
						}
					}

					// Image format and scanner-interface settings only matter when scanning.
					if (!m_uploadOnly) {
						// IMAGE FORMAT
						JPanel modePanel = new JPanel();
						modePanel.setLayout(new FlowLayout(FlowLayout.LEADING));
						modePanel.setBackground(Color.LIGHT_GRAY);
						modePanel.setBorder(BorderFactory.createMatteBorder(0, 10, 0, 0, Color.LIGHT_GRAY));
						JLabel modeLabel = new JLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_IMAGE_FORMAT") + ":");
						modeLabel.setOpaque(false);
						modeLabel.setForeground(Color.WHITE);
						modePanel.add(modeLabel);
						// Passes an empty prefix, so these radio commands arrive in
						// actionPerformed as the bare "JPG" or "PDF".
						Helper.addRadioButtons(modePanel, this, new String[] { IMAGEMODE_JPG, IMAGEMODE_PDF }, "",
											   new String[] {LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_TOOLTIP_JPG"), 
													         LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_TOOLTIP_PDF")}, m_imageMode, null);
					
						m_valuesPanel.add(Box.createVerticalGlue());
						m_valuesPanel.add(modePanel);
											

						// SETTINGS
						JPanel scannerSettingsPanel = new JPanel();
						scannerSettingsPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
						scannerSettingsPanel.setBackground(Color.LIGHT_GRAY);
						scannerSettingsPanel.setBorder(BorderFactory.createMatteBorder(0, 10, 0, 0, Color.LIGHT_GRAY));
						JLabel settingLabel = new JLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_SETTINGS") + ":");
						settingLabel.setOpaque(false);
						settingLabel.setForeground(Color.WHITE);
						scannerSettingsPanel.add(settingLabel);
						Helper.addRadioButtons(scannerSettingsPanel, this, new String[] {
										LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_SHOW"), 
										LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_HIDE")}, SETTINGS, 
										 new String[] {LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_TOOLTIP_SHOW"), 
											           LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_TOOLTIP_HIDE")},
											 m_interfaceVisible ? LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_SHOW") 
														                        : LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_HIDE"), null);
					
						m_valuesPanel.add(Box.createVerticalGlue());
						m_valuesPanel.add(scannerSettingsPanel);
					}

					// DONE-CANCEL BUTTONS
					constraints.weighty = 0.0;
					// In upload-only mode the buttons get their own row. Otherwise gridy still
					// points at the settings row, so gridx 1 places the buttons to its right.
					if (m_uploadOnly) constraints.gridy = gridy++;
					else constraints.gridx = 1;

					JPanel bottomButtons = new JPanel();
					bottomButtons.setLayout(new BoxLayout(bottomButtons, BoxLayout.LINE_AXIS));
					m_buttonsDonePanel = new ButtonsPanel(this, this, false, ButtonsPanel.TYPE_DONE);
					bottomButtons.add(m_buttonsDonePanel);
					bottomButtons.add(Box.createHorizontalGlue());

					// Done is enabled right away in upload-only mode, since no scan has to finish
					// first.
					if (m_uploadOnly) m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, true);

					m_buttonsCancelPanel = new ButtonsPanel(this, this, false, ButtonsPanel.TYPE_CANCEL);
					bottomButtons.add(m_buttonsCancelPanel);
					bottomButtons.setMaximumSize(new Dimension(500, 40));
					bottomButtons.setPreferredSize(bottomButtons.getMaximumSize());
					bottomButtons.setMinimumSize(bottomButtons.getMaximumSize());

					JPanel bottomPanel = new JPanel();
					bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.PAGE_AXIS));

					// PROGRESS PANEL
					String label2 = (m_uploadOnly ? LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_SELETING_FILES") : 
								                    LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_DOWNLOAD_DLL"));

					m_progressPanel = new TitledProgressPanel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_STATUS") + 
																   ": " + label2, 0, 100, m_bigMainPanel.getBackground());
					m_progressPanel.setBorder(BorderFactory.createLineBorder(Color.WHITE, 15));
					m_progressPanel.setBackground(Color.WHITE);
					m_progressPanel.setMaximumSize(new Dimension(600, 80));
					m_progressPanel.setPreferredSize(m_progressPanel.getMaximumSize());
					m_progressPanel.setMinimumSize(m_progressPanel.getMaximumSize());

					bottomPanel.add(m_progressPanel);
					
					bottomPanel.add(Box.createVerticalGlue());
					bottomPanel.add(bottomButtons);

					gridbagLayout.setConstraints(bottomPanel, constraints);
					m_bigMainPanel.add(bottomPanel);

					// calcBigMainPanel reads the image panel's width, so the image panel has to be
					// created first.
					if (!m_uploadOnly) {
						// INITIAL IMAGE PANEL
						createImagePanel();

						// CALCULATING BIG MAIN PANEL SIZE
						calcBigMainPanel();
					}				
				}
				else {
					// progress only, no editing GUI
					m_cardLayout = new CardLayout();
					setLayout(m_cardLayout);
					m_progressPanel = new TitledProgressPanel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_DOWNLOAD_DLL"),
															  0, 100, m_bigMainPanel.getBackground());
					add(m_progressPanel, "PROGRESS");
					getRootPane().setBorder(new LineBorder(Color.BLACK, 1));
				}
		}
		catch (Throwable th) {
			m_debugFrame.append("Exception in initializing:" + Helper.throwable2String(th));
		}

		// Set even when building failed, so resize will then run its layout code against whatever
		// was built.
		m_GUIInited = true;

		// Copies these parameters into the upload form when they are present and non-empty.
		// "mytype" and "myname" are renamed to "type" and "name" on the way.
		String uploadParamNames[] = new String[] {
				"mytype", "id", "myname", "savename", "cAdmin", 
				"cStudyIUID", "cPDF", "PACSorder", "isUID", "cObjType", "cUploadOnly", "cProposedStudyUID"
		};

		String paramName, val;
		for (int i=0; i < uploadParamNames.length; i++) {
			paramName = uploadParamNames[i];
			val = getParameter(paramName);
			if (val != null && val.length() > 0) {
				if ("mytype".equals(paramName)) paramName = "type";
				if ("myname".equals(paramName)) paramName = "name"; 
				m_uploadParams.setProperty(paramName, val);
				m_debugFrame.append("upload param:" + paramName + " value:" + val);
			}
		}

		// Chooses the first step: file selection in upload-only mode, loading of fixed test files
		// in test mode, and otherwise the library download followed by scanning.
		try {
			if (m_uploadOnly) startSelectingFiles();
			else if (MODE_TEST.equals(m_scanmode)) startLoadingImages();
			else {
				// delete old dlls (if any)
				if (m_tempdir != null) {
					m_debugFrame.append("deleting old dlls from tempdir:" + m_tempdir);
					Helper.deleteFiles(m_tempdir, DLL_TEMPFILE_PREFIX);
				}

				m_debugFrame.append("DLL url:" + m_dllurl);
				
				String bitVersion = System.getProperty("sun.arch.data.model");
				
				m_debugFrame.append("BITS:" + bitVersion);

				// On a 64-bit JVM every ".dll" in the URL becomes "x64.dll", so a URL ending in
				// "scan.dll" ends in "scanx64.dll".
				if ("64".equals(bitVersion)) {
					m_dllurl = m_dllurl.replace(".dll", "x64.dll");
					m_debugFrame.append("DLL url changed:" + m_dllurl);
				}
				
				m_debugFrame.append("DLL download started");
				// The task's completion is handled in propertyChange, which loads the library and
				// starts the mode's action.
				m_downloadTask = new DownloadTask(m_dllurl, null, DLL_TEMPFILE_PREFIX);
				m_downloadTask.addPropertyChangeListener(this);
				m_downloadTask.execute();		
			}
		}
		catch (Exception e) {
			m_debugFrame.append("Exception in downloading:" + Helper.throwable2String(e));
		}
	}

	/**
	 * Opens the file chooser in a FileSelectorTask; the chosen files arrive in propertyChange,
	 * which fills the path field. saveFile lets the chooser start in the directory remembered from
	 * the last selection.
	 */
	public void startSelectingFiles() {
		m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_SELETING_FILES"));
		m_progressPanel.setProgress(10);

	    FileFilter imageFilter = new FileFilter() {
          public String getDescription()         {
            return LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_JPG_OR_PDF"); 
          }

          public boolean accept(File f) {
            // Directories must be accepted so the user can navigate; extensions are compared in
            // upper case, so "scan.pdf" and "SCAN.PDF" both pass.
            if (f.isDirectory()) return true;
            String ext = Helper.getExtensionFromFileName(f.getName().toUpperCase());
            return IMAGEMODE_JPG.equals(ext) || IMAGEMODE_PDF.equals(ext) || 
				   "TIF".equals(ext) || "TIFF".equals(ext) || "BMP".equals(ext) || "PNG".equals(ext);
          }
        };

		String saveFile = null;
		if (m_tempdir != null) 
			saveFile = m_tempdir + "/" + FileUploader.SAVED_DIR_FILENAME;

		m_fileSelectorTask = new FileSelectorTask(FileSelectorTask.TYPE_FILES, null,
												  LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_SELECT_FILES"),
												  LocalizedHandler.getSimpleMessage( "ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN"),
												  LocalizedHandler.getSimpleMessage( "ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN_TOOLTIP"),
												  true, imageFilter, saveFile, false);		
		m_fileSelectorTask.addPropertyChangeListener(this);
		m_fileSelectorTask.execute();

	}

	/**
	 * Gives the main panel whatever width the image panel leaves over; for example, an applet
	 * width of 1180 and an image panel of 700 leave 480.
	 */
	public void calcBigMainPanel() {
		int mainWidth = m_appletWidth - m_imagePanel.getCompWidth();
		m_bigMainPanel.setMaximumSize(new Dimension(mainWidth, m_appletHeight));
		m_bigMainPanel.setPreferredSize(new Dimension(mainWidth, m_appletHeight));
		m_bigMainPanel.setSize(new Dimension(mainWidth, m_appletHeight));
		m_bigMainPanel.revalidate();
	}

	public PlanarImage zoomImageToPanel(PlanarImage imageOrig) throws Exception {		
		return zoomImageToSize(imageOrig, m_imageXSize, m_imageYSize);
	}

	/**
	 * Scales uniformly by the smaller of the two ratios, so the whole image fits the box with its
	 * aspect kept. For example, 1000x2000 into 700x990 gives factors 0.7 and 0.495, and 0.495
	 * yields 495x990. A zero-sized source is rejected before dividing.
	 */
	public static PlanarImage zoomImageToSize(PlanarImage imageOrig, int x, int y) throws Exception {
		int origx = imageOrig.getWidth(), origy = imageOrig.getHeight();
		if (origx == 0 || origy == 0) throw new Exception("original x or y size is 0!");

		Interpolation interp = Interpolation.getInstance(Interpolation.INTERP_BILINEAR);
		ParameterBlock params = new ParameterBlock();
		params.addSource(imageOrig);
		float xfact = (float) x / origx, yfact = (float) y / origy;
		m_debugFrame.append("scale x:" + xfact + " y:" + yfact);
		float fact = Math.min(xfact, yfact);		
		params.add(fact);
		params.add(fact);
		params.add(0f);
		params.add(0f);
		params.add(interp);
		return JAI.create("scale", params);
	}

	/**
	 * Encodes the image to JPEG at quality 1.0 and decodes it again, giving a new image built from
	 * bytes instead of a chain of operators on the source. The result is then translated back to
	 * the source's minX and minY, because the decoded image starts at 0,0.
	 */
	public PlanarImage cloneImage(RenderedImage orig) {	
		float xt = orig.getMinX(), yt = orig.getMinY();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JPEGEncodeParam jep = new JPEGEncodeParam();
		jep.setQuality(1.f);
		// create an encodable image
		JAI.create("encode", orig, out, "JPEG", jep);
	    // build a seekable stream
	    SeekableStream s = SeekableStream.wrapInputStream(new ByteArrayInputStream(out.toByteArray()), true);
	    // configure codec and create the compatible image
	    PlanarImage image2 = JAI.create("stream", s);
	    // move the image back to the original position
	    ParameterBlock params2 = new ParameterBlock();
	    params2.addSource(image2);
	    params2.add(xt);
	    params2.add(yt);
		return JAI.create("translate", params2);
	}

	/**
	 * Each call adds a fresh ImagePanel to the content pane; callers that reset the editor remove
	 * the old panel first.
	 */
	public void createImagePanel() {
		m_imagePanel = new ImagePanel(this, this, m_appletWidth, m_appletHeight);
		getContentPane().add(m_imagePanel);
		validate();
	}

	/**
	 * Disables the editing buttons and Done while images load; LoadImagesTask's completion in
	 * propertyChange enables them again. Test mode reads a fixed two-page set from the temp
	 * directory instead of scan output.
	 */
	public void startLoadingImages() {
		m_noButtons = true;
		m_buttonsPanel.enableImageButtons(false);
		m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, false);

		m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_LOADING_IMAGES"));

		if (MODE_TEST.equals(m_scanmode)) {
			Properties sp = System.getProperties();
			String tempdir = sp.getProperty ("java.io.tmpdir");	
			m_debugFrame.append("tempdir:" + tempdir);
			m_scannedFileName = tempdir + "/eRadScanTest_0";
			m_scannedFileExt = IMAGEMODE_JPG;
			m_numPages = 2;
		}

		m_loadImagesTask = new LoadImagesTask(m_debugFrame, MODE_TEST.equals(m_scanmode),
											  m_scannedFileName, m_scannedFileExt, m_numPages);
		m_loadImagesTask.addPropertyChangeListener(this);
		m_loadImagesTask.execute();
	}

	/**
	 * Builds the upload form for the current file or page and starts one UploadTask. The next
	 * upload is started from propertyChange when this one finishes. Exceptions are only logged.
	 */
	private void startUploadTask() {		
		try {
			if (IMAGEMODE_PDF.equals(m_imageMode)) m_uploadParams.setProperty("cPDF", "true");
			else m_uploadParams.setProperty("cPDF", "false");

			// Appends the batch counter, so with series UID "1.2" and counter 3 the server
			// receives "1.2.3".
			if (m_seriesUID != null) m_uploadParams.setProperty("cSeriesUID", m_seriesUID + "." + m_seriesUIDpost);

			if (m_doctypeData != null) m_uploadParams.setProperty("cDocType", m_doctypeData[m_docType].getName());

			String uploadURL = m_uploadURL;
			// Clears the image fields first, so values from a previous image type do not stay in
			// the form after switching to a non-image type.
			for (String name : new String[] { "cIsImage", "cModality", "cStudyDate", "cStudyTime", "cTargetHUB" }) m_uploadParams.remove(name);
			// Image documents go to the image upload URL with their metadata, except when the
			// object type is "test".
			if (m_isImage && !"test".equals(m_objType)) {
				uploadURL = m_imageUploadURL;
				m_uploadParams.setProperty("cIsImage", "true");
				if (m_modality != null) m_uploadParams.setProperty("cModality", m_modality);
				if (m_studyDate != null) m_uploadParams.setProperty("cStudyDate", m_studyDate);
				if (m_studyTime != null) m_uploadParams.setProperty("cStudyTime", m_studyTime);
				// The target hub is only sent under the same redirect and order condition that
				// made it editable during parsing.
				if (m_hub != null && m_redirectEnabled && ("PACSorder".equals(m_objType) || "order".equals(m_objType))) {
					m_uploadParams.setProperty("cTargetHUB", m_hub);
				}
			}

			m_uploadProblem = false;
			// Upload-only mode sends m_filesToUpload[m_actFileNum]; a null array, a null entry or
			// a missing file only shows a problem, and no task starts.
			if (m_uploadOnly) {
				if (m_filesToUpload == null) showProblem(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_NO_SELECT"), 0);

				else if (m_filesToUpload[m_actFileNum] == null) showProblem(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_FILE_NULL") + " (" + m_actFileNum + ")", 0);

				else if (!m_filesToUpload[m_actFileNum].exists()) showProblem(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_FILE_NOT_EXIST") + m_filesToUpload[m_actFileNum].getAbsolutePath(), 0);

				else {
					m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, false);
					m_buttonsCancelPanel.enableButton(ButtonsPanel.NAME_CANCEL, false);
					// The first file carries no number; from the second file on the label shows
					// index + 1, so index 1 displays as 2.
					m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_UPLOADING_FILE") + " " +
											 (m_actFileNum == 0 ? "" : ("" + (m_actFileNum + 1))));

					m_debugFrame.append("starting upload task file:" + m_filesToUpload[m_actFileNum].getAbsolutePath());

					String savename = m_filesToUpload[m_actFileNum].getName();
					String fullname = m_filesToUpload[m_actFileNum].getAbsolutePath();

					m_debugFrame.append("file names:");
					m_debugFrame.append(Helper.debugHex(savename));
					m_debugFrame.append(Helper.debugHex(fullname));

					// The server receives the file's own name, without its directory, as the name
					// to save under.
					m_uploadParams.setProperty("savename", savename);
					m_uploadTask = new UploadTask(uploadURL, fullname, m_debugFrame,
												  "userfile", m_uploadParams, m_jSessionIdHeader);
					m_uploadTask.addPropertyChangeListener(this);
					m_uploadTask.execute();
				}
			}
			else {
				// Scan mode always uploads the ".JPG" page named by m_scannedFileName;
				// propertyChange rewrites that name for each following page.
				m_debugFrame.append("starting upload task file:" + m_scannedFileName + "." + IMAGEMODE_JPG);
				m_uploadTask = new UploadTask(uploadURL, m_scannedFileName + "." + IMAGEMODE_JPG, m_debugFrame,
											  "userfile", m_uploadParams, m_jSessionIdHeader);
				m_uploadTask.addPropertyChangeListener(this);
				m_uploadTask.execute();
			}
		}
		catch (Exception e) {
			m_debugFrame.append("Exception in uploading:" + Helper.throwable2String(e));
		}
	}

	/**
	 * Frees the native scanner resources set up by globalInit after the library download.
	 */
	private void endOfScanning() {
		ScannerInterface.globalRelease();
		m_debugFrame.append("global release ok");
	}

	/**
	 * The native library is never loaded in upload-only mode, so the release is skipped there. The
	 * close URL is then passed to redirect, which closes the window because the URL equals
	 * m_closeURL.
	 */
	private void cancelScanning() throws MalformedURLException {
		if (!m_uploadOnly) endOfScanning();
		if (m_isPACSOrder && m_isImage) m_closeURL += "&cIsImage=yes";
		m_debugFrame.append("redirecting to close (abnormal):" + m_closeURL);
		redirect(m_closeURL);
	}

	/**
	 * Starts a ScanTask that uses the current show/hide choice for the scanner's own interface;
	 * its result is handled in propertyChange.
	 */
	private void startScanning() {

		m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_SCANNING"));
		
		try {
			m_scanTask = new ScanTask(m_interfaceVisible, m_debugFrame);
			m_scanTask.addPropertyChangeListener(this);
			m_scanTask.execute();
		}
		catch (Exception e) {
			m_debugFrame.append("Exception in scanning:" + Helper.throwable2String(e));
		}
	}

	/**
	 * Shows the message in red and logs it. With a positive delay a WaitTask is started, and when
	 * it finishes propertyChange cancels the session in fast or upload-only mode.
	 */
	public void showProblem(String problem, int waitmsec) {
		m_progressPanel.setLabel(problem, Color.RED);
		m_progressPanel.setVisible(true);
		m_debugFrame.append(problem);

		if (waitmsec > 0) {
			WaitTask wt = new WaitTask(waitmsec);
			wt.addPropertyChangeListener(this);
			wt.execute();
		}
	}

	public void changeActualImage(PlanarImage newImage) throws Exception {		
		changeActualImage(newImage, true);
	}


	/**
	 * Replaces the current image, cloned unless clone is false, then shows it scaled to the panel
	 * and updates its thumbnail as selected. Requires m_images and a valid m_actImageNum.
	 */
	public void changeActualImage(PlanarImage newImage, boolean clone) throws Exception {
		if (clone) m_images[m_actImageNum] = cloneImage(newImage);
		else m_images[m_actImageNum] = newImage;
		m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));
		m_thumbnailsPanel.changeImage(m_images[m_actImageNum], m_actImageNum, true);
	}

	/**
	 * Only switches the shown image; callers update the thumbnail selection themselves.
	 */
	public void changeActualImageSelection(int num) throws Exception {
		m_actImageNum = num;
		m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));
	}

	/**
	 * Drops the single-step undo for crops and disables the uncrop button; does nothing when no
	 * undo is stored.
	 */
	public void endUncrop() {
		if (m_uncroppedImage != null) {
			m_uncroppedImage = null;
			m_uncroppedIndex = -1;
			m_buttonsPanel.enableButton(ButtonsPanel.NAME_UNCROP, false);
		}
	}

	public void endPan() {
		m_panMode = false;
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Moves the image at from to to and shifts the images in between one step toward from, in both
	 * arrays. For example, from 1 to 3 on [A,B,C,D] gives [A,C,D,B]. The uncropped index follows
	 * its image, so an index of 2 becomes 1 here. The moved image becomes the current one.
	 */
	public void changeOrder(int from, int to) throws Exception {
	
		PlanarImage fromImage = m_images[from];
		PlanarImage origFromImage = m_origImages[from];

		int step = to > from ? 1 : -1;

		if (m_uncroppedIndex == from) m_uncroppedIndex = to;
		else if (step > 0 && m_uncroppedIndex > from && m_uncroppedIndex <= to) m_uncroppedIndex--;
		else if (step < 0 && m_uncroppedIndex < from && m_uncroppedIndex >= to) m_uncroppedIndex++;

		int i;
		for (i=from; i!=to; i += step) {
			m_images[i] = m_images[i + step];
			m_origImages[i] = m_origImages[i + step];
			m_thumbnailsPanel.changeImage(m_images[i], i, false);			
		}

		m_images[to] = fromImage;
		m_origImages[to] = origFromImage;
		m_thumbnailsPanel.changeImage(m_images[to], to, true);
		m_actImageNum = to;
	}

	/**
	 * Loads the cursor image from /ep/images on the classpath; a missing resource or unreadable
	 * image is logged and the cursor stays as it was.
	 */
	public void setImageCursor(String imageName, int xoffs, int yoffs) throws IOException {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		java.net.URL imgURL = getClass().getResource("/ep/images/" + imageName);
		if (imgURL == null) {
			m_debugFrame.append("Created image URL for cursor is NULL!!! - name:" + imageName);
			return;
		}

		Image cursorImage = ImageIO.read(imgURL);
		if (cursorImage == null) {
			m_debugFrame.append("Created image cursor is NULL!!! - name:" + imageName);
			return;
		}

		Point hotSpot = new Point(xoffs, yoffs);
		Cursor cursor = toolkit.createCustomCursor(cursorImage, hotSpot, imageName);
		setCursor(cursor);
	}

	/**
	 * True only when both the left and the right button bits are set in the extended modifiers.
	 */
	public boolean leftAndRightMouseIsOn(MouseEvent event) {		
		return (event.getModifiersEx() & (MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK)) == (MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK);
	}

	/**
	 * Asks the server whether a file with this name exists. Only a response that starts with "YES"
	 * after trimming counts as existing; a null response or a malformed URL counts as not
	 * existing.
	 */
	private boolean checkIfExists(String name) {
		try {
			String url = m_checkExistURL + "&savename=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
			String resp = Helper.readFromURL(new URL(url), m_jSessionIdHeader, false);

			m_debugFrame.append("exist resp:[" + resp + "]");

			if ((resp == null) || !resp.trim().startsWith("YES")) return false;
			return true;
		}
		catch (MalformedURLException e) {
			m_debugFrame.append("ERROR: incorrect check exist URL:" + m_checkExistURL);
			return false;
		}
	}

	/**
	 * For non-image types that need a name, it asks for a file name and checks with the server,
	 * repeating until the name is free or the user chooses to overwrite. Then it disables the
	 * editing controls and starts SaveImagesTask, which compresses the images; its completion
	 * starts the upload.
	 */
	private void startSaving() {

		if (m_isNameNeeded && !m_isImage) {
			m_debugFrame.append("Name is needed!");

			FilenameDialog dialog = new FilenameDialog(false, null);
			dialog.setLocationRelativeTo(this);
			dialog.pack();
			dialog.setVisible(true);
			if (!dialog.m_success) {
				m_debugFrame.append("No filename, no saving!");
				m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_NO_FILE_NO_SAVE"));
				return;				
			}

			String name = dialog.getFilename();
			boolean exists = true;

			// Loop until the saved file does not exist or the user select to overwrite the file
			while (exists) {
                // Keeps the name without extension, so the overwrite dialog can offer it back for
                // editing.
                String nameNoExt = name;
                // Adds the extension of the current format, so "report" is checked and saved as
                // "report.pdf" in PDF mode.
                if (IMAGEMODE_PDF.equals(m_imageMode)) name += ".pdf";
                else if (IMAGEMODE_JPG.equals(m_imageMode)) name += ".jpg";

				m_debugFrame.append("savename:" + name);

				m_uploadParams.setProperty("savename", name);

				exists = checkIfExists(name);

				m_debugFrame.append("exists result:" + (exists?"YES":"NO"));

				// If the saved file does not exist then leave the loop
				if (!exists) break;

				FilenameDialog dialogExist = new FilenameDialog(true, nameNoExt);
				dialogExist.setLocationRelativeTo(this);
				dialogExist.pack();
				dialogExist.m_saveAsPanel.requestFocusInWindow();
                dialogExist.m_filenameField.requestFocusInWindow();
                dialogExist.setVisible(true);

				// Leaving the exists dialog without success keeps exists true, so nothing is
				// saved.
				if (!dialogExist.m_success) break;

				if (dialogExist.m_overwrite) {
					exists = false; // File need to be overwritten, so saved filename does not exist
					break;
				}

				name = dialogExist.getFilename();
                // Name is already set -> repeate the loop
			}

			if (exists) {
				m_debugFrame.append("No saving");
				m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_NO_SAVING"));
				return;
			}
		}

		// The page count sent as "numpages" is the number of images currently in the editor.
		m_numPages = m_images.length;
		
		m_buttonsPanel.enableImageButtons(false);
		m_buttonsPanel.enableButton(ButtonsPanel.NAME_SCAN, false);
		m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, false);

		m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_COMPRESSING"));

		m_saveImagesTask = new SaveImagesTask(m_debugFrame, m_scannedFileName, IMAGEMODE_JPG, m_images, m_compression);
		m_saveImagesTask.addPropertyChangeListener(this);
		m_saveImagesTask.execute();		
	}

	/**
	 * Uses the panel's inner height and derives the width from the portrait paper ratio; for
	 * example, an inner height of 990 gives a width of 700.
	 */
	public void calcImageSize() {
		m_imageYSize = m_imagePanel.getHeight() - m_imagePanel.getInsets().top - m_imagePanel.getInsets().bottom;
		m_imageXSize = (int) (m_imageYSize / ASPECT_RATIO);
		m_debugFrame.append("calculated image X:" + m_imageXSize + " y:" + m_imageYSize);
	}

	/**
	 * Turns a study-date default marker into a value: the current-date marker gives today's date,
	 * the scheduled marker gives the scheduled date, and anything else gives an empty string.
	 */
	public String getStudyDateValue(String text, String scheduledDate) {
		m_debugFrame.append("getStudyDateValue, text:'" + text + "'");
		if (PropertyHandler.STUDYDATE_CURRENT_ORIGINAL.equals(text)) {
			m_debugFrame.append("= current");
			return Helper.calcDayStr(new GregorianCalendar());
		}
		if (PropertyHandler.STUDYDATE_SCHEDULED_COMMON.equals(text)) {
			m_debugFrame.append("= scheduled");
			return scheduledDate;
		}
		m_debugFrame.append("= no match");
		return "";
	}

	/**
	 * Uses the same markers as getStudyDateValue, but yields the current time or the scheduled
	 * time.
	 */
	public String getStudyTimeValue(String text, String scheduledTime) {
		if (PropertyHandler.STUDYDATE_CURRENT_ORIGINAL.equals(text)) {
			return Helper.calcTimeStr(new GregorianCalendar());
		}
		if (PropertyHandler.STUDYDATE_SCHEDULED_COMMON.equals(text)) {
			return scheduledTime;
		}
		return "";
	}

	/**
	 * Opens the property dialog for the current type. When it reports OK, only the fields the type
	 * marks as editable "yes" are copied into the upload metadata.
	 */
	public void editProperties() {

		PropertyDialog dialog = new PropertyDialog(m_doctypeData[m_docType], m_scheduledDate, m_scheduledTime, "order".equals(m_objType) || "PACSorder".equals(m_objType));

		dialog.setLocationRelativeTo(this);
		dialog.pack();
		dialog.setVisible(true);

		if (dialog.isOK()) {
			if ("yes".equals(m_doctypeData[m_docType].getModalityEditable())) {
				m_modality = dialog.getModality();
				m_debugFrame.append("Modality read:" + m_modality);
			}
			if ("yes".equals(m_doctypeData[m_docType].getHubEditable())) {
				m_hub = dialog.getHub();
				m_debugFrame.append("HUB read:" + m_hub);
			}
			if ("yes".equals(m_doctypeData[m_docType].getStudyDateEditable())) {
				m_studyDate = dialog.getStudyDate();
				m_debugFrame.append("Study date read:" + m_studyDate);
				m_studyTime = dialog.getStudyTime();
				m_debugFrame.append("Study time read:" + m_studyTime);
			}
		}
	}

    	/**
    	 * Central completion handler for all tasks. Progress events move the progress bar. A state
    	 * event acts only on DONE and dispatches on the type of the task that sent it, starting
    	 * the next step of the workflow. Any exception, including a failed task rethrown by get(),
    	 * is caught at the end and logged.
    	 */
    	public void propertyChange(PropertyChangeEvent evt) {
		m_debugFrame.append("Property Changed: " + evt.getPropertyName());

		if ("progress" == evt.getPropertyName()) {
		    int progress = (Integer) evt.getNewValue();
			m_debugFrame.append("    Progress: " + progress);
		    m_progressPanel.setProgress(progress);
		}
		else if ("state" == evt.getPropertyName()) {

			SwingWorker.StateValue status = (SwingWorker.StateValue) evt.getNewValue();
			if (status != SwingWorker.StateValue.DONE) return;

			Object obj = evt.getSource();

			try {

			if (obj instanceof DownloadTask) {
				m_debugFrame.append("download task finished");
				// get() returns the downloaded temp file; a failed download throws here and is
				// logged by the outer catch.
				m_tempFile = m_downloadTask.get();
				
				m_debugFrame.append("temp file name:" + m_tempFile.getAbsolutePath());
				
				try {
					// Loads the downloaded library by absolute path; if that fails, a library with
					// the fixed name is loaded from the library path instead.
					System.load(m_tempFile.getAbsolutePath());
					m_debugFrame.append("dll loaded");
				}
				catch (Throwable th) {
					m_debugFrame.append("dll not loaded: " + th.toString());
					m_debugFrame.append("trying eRADscan.dll");

					System.loadLibrary("eRADscan");

					m_debugFrame.append("new dll loaded");
				}

				ScannerInterface.globalInit();
				m_debugFrame.append("global init ok");
				// A result of 0 means no usable scanner; the problem is shown, and four seconds
				// later the WaitTask ends the session in fast mode.
				if (ScannerInterface.isDriverValid() == 0) {
					m_debugFrame.append("driver not valid!!!");
					showProblem(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_NO_SCANNER"), 4000);
				}
				else {
					try {
						ScannerInterface.setExportFileType(IMAGEMODE_JPG, m_compression);
						m_debugFrame.append("Export File type set, type:" + IMAGEMODE_JPG + " comp:" + m_compression);
					}
					catch (Exception e) {
						m_debugFrame.append("Exception in setExportFileType:" + Helper.throwable2String(e));
					}

					// After a successful init the mode decides: defaults and source modes run
					// their configuration task, and every other mode scans.
					if (MODE_DEFAULTS.equals(m_scanmode)) {
						m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_SET_DEFAULTS"));
						try {
							m_scanDefaultsTask = new ScanDefaultsTask(m_debugFrame);
							m_scanDefaultsTask.addPropertyChangeListener(this);
							m_scanDefaultsTask.execute();
						}
						catch (Exception e) {
							m_debugFrame.append("Exception in scan defaults:" + Helper.throwable2String(e));
						}
					}

					else if (MODE_SOURCE.equals(m_scanmode)) {
						m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_SET_SOURCE"));
						try {
							m_scanSourceTask = new ScanSourceTask(m_debugFrame);
							m_scanSourceTask.addPropertyChangeListener(this);
							m_scanSourceTask.execute();
						}
						catch (Exception e) {
							m_debugFrame.append("Exception in scan source:" + Helper.throwable2String(e));
						}
					}

					else startScanning();
				}
			} // download task ok
			else if (obj instanceof ScanTask) {
				m_debugFrame.append("scan task finished");
				// The result carries the base file name, the extension and the page count of the
				// scan.
				ScanResult result = m_scanTask.get();
				m_scannedFileName = result.getFilename();
				m_scannedFileExt = result.getFileext();				
				m_numPages = result.getNum();

				m_debugFrame.append("Filename saved:" + result.getFilename() + "." +	result.getFileext());
				m_debugFrame.append("Number of pages (2):" + result.getNum());

				// Normal mode loads the pages for editing. The other modes upload them directly,
				// or report that nothing was scanned.
				if (MODE_NORMAL.equals(m_scanmode)) startLoadingImages();
				else {				
					if (m_numPages == 0) {
						showProblem(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_NO_IMAGE"), 4000);
						m_buttonsPanel.enableButton(ButtonsPanel.NAME_SCAN, true);
						m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, true);
					} else {
						m_uploadParams.setProperty("numpages", "" + result.getNum());
						m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_UPLOADING"));
						m_seriesUIDpost++;
						startUploadTask();
					}
				}
			} // scan task ok
			else if (obj instanceof UploadTask) {
				m_debugFrame.append("upload task finished");
				// A null result marks a problem, but the remaining files or pages are still
				// uploaded; the problem is reported once the last one finishes.
				if (m_uploadTask.get() == null) m_uploadProblem = true;

				if (m_uploadOnly) { // selected files
					// Moves to the next selected file; after the last one, the index is reset and
					// the outcome decides between an error, a delayed message and a redirect.
					m_actFileNum++;
					if (m_filesToUpload.length > m_actFileNum) startUploadTask();
					else {
						m_actFileNum = 0;
						if (m_uploadProblem) {
							showProblem(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_NOT_SAVED"), 0);
							m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, true);
							m_buttonsCancelPanel.enableButton(ButtonsPanel.NAME_CANCEL, true);
						}
						else if (m_delayedProblem != null) {
							showProblem(m_delayedProblem, 0);
							m_delayedProblem = null;
							m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, true);
							m_buttonsCancelPanel.enableButton(ButtonsPanel.NAME_CANCEL, true);
						}
						else if (m_redirAtEnd) {
							if (m_redirURL != null && m_redirURL.length() > 0) {
								m_debugFrame.append("redirecting to:" + m_redirURL);
						
								redirect(m_redirURL);
							}
							else if (m_closeURL != null && m_closeURL.length() > 0) {
								if (m_isPACSOrder && m_isImage) m_closeURL += "&cIsImage=yes";
								m_debugFrame.append("redirecting to close:" + m_closeURL);
								redirect(m_closeURL);
							}
						}
					}
				}
				else { // scanned pages
					m_actPageNum++;
					if (m_numPages > m_actPageNum) {
						// Page files end in "_<page>", so the part after the last underscore is
						// replaced by the next page number, for example "scan_0" becomes "scan_1".
						// A name without an underscore stops the remaining pages.
						int underline = m_scannedFileName.lastIndexOf("_");

						if (underline != -1) {
							m_scannedFileName = m_scannedFileName.substring(0, underline+1) + m_actPageNum;

							m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_UPLOADING_PAGE") + " " + (m_actPageNum+1));
							startUploadTask();
						}
						else m_debugFrame.append("PROBLEM: no _ found in scanned file name:" + m_scannedFileName);
					}
					else {
						// All pages are sent, so the counter is reset for the next batch.
						m_actPageNum = 0;

						if (m_uploadProblem) {
							showProblem(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_NOT_SAVED"), 0);
							m_buttonsPanel.enableImageButtons(true);
							m_buttonsPanel.enableButton(ButtonsPanel.NAME_SCAN, true);
							m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, true);
						}
						else if (m_savePressed) {
							remove(m_imagePanel);
							createImagePanel();
							repaint();
						
							m_actImageNum = -1;
							m_images = null;
							m_origImages = null;
							endUncrop();
						
							m_thumbnailsPanel.deleteAllImages();
						
							m_buttonsPanel.enableButton(ButtonsPanel.NAME_SCAN, true);
							m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, true);
						}
						else {
							endOfScanning();

							if (m_redirAtEnd) {
								if (m_redirURL != null && m_redirURL.length() > 0) {
									// In PDF mode "cPDF=true" is appended with "?" or "&",
									// depending on whether the URL already has a query.
									if (IMAGEMODE_PDF.equals(m_imageMode)) {
										if (m_redirURL.indexOf('?') != -1) m_redirURL += "&";
										else m_redirURL += "?";
										m_redirURL += "cPDF=true";
									}
									m_debugFrame.append("redirecting to:" + m_redirURL);
	
									redirect(m_redirURL);
								}
								else if (m_closeURL != null && m_closeURL.length() > 0) {
									if (m_isPACSOrder && m_isImage) m_closeURL += "&cIsImage=yes";
									m_debugFrame.append("redirecting to close:" + m_closeURL);
									redirect(m_closeURL);
								}
							}
						}
					}
				}
			} // upload task ok
			else if (obj instanceof WaitTask) {
				// The delay after a problem has ended; in fast or upload-only mode the session is
				// then cancelled.
				if (MODE_FAST.equals(m_scanmode) || m_uploadOnly) cancelScanning();
			}
			else if ((obj instanceof ScanDefaultsTask) || (obj instanceof ScanSourceTask)) {
				m_debugFrame.append("scan defaults/source task ok");
				// Defaults and source modes have nothing more to do once their task ends, so they
				// close when redirect-at-end is set.
				if (m_redirAtEnd && m_closeURL != null && m_closeURL.length() > 0) {
					m_debugFrame.append("redirecting to close:" + m_closeURL);
					redirect(m_closeURL);
				}
			} // scan defaults - source task ok


			else if (obj instanceof LoadImagesTask) {
				m_debugFrame.append("load images task finished");

				m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_READY"));
				m_progressPanel.setProgress(0);

				// The buttons are enabled again before the result is checked, so an empty load
				// still leaves the editor usable.
				m_noButtons = false;
				m_buttonsPanel.enableImageButtons(true);
				m_buttonsPanel.enableButton(ButtonsPanel.NAME_SCAN, true);
				m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, true);
				
				PlanarImage[] newImages = m_loadImagesTask.get();
				
				if (newImages == null || newImages.length == 0) {
					m_debugFrame.append("new images is null or empty!!!");
				}
				else if (m_images == null) {
					m_images = newImages;
					// A separate array that holds the same image objects; edits replace entries in
					// m_images only, so these stay available for reset.
					m_origImages = new PlanarImage[newImages.length];
					for (int i=0; i<newImages.length; i++) m_origImages[i] = newImages[i];
					m_actImageNum = 0;					
					m_thumbnailsPanel.initImages(m_images, 0, 0);
					calcImageSize();
					m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));					
				}
				else {
					// append the new images to the existing ones
					PlanarImage[] concImages = new PlanarImage[m_images.length + newImages.length];
					PlanarImage[] concOrigImages = new PlanarImage[m_images.length + newImages.length];
					int i;
					for (i=0; i < m_images.length; i++) {
						concImages[i] = m_images[i];
						concOrigImages[i] = m_origImages[i];
					}
					for (i=0; i < newImages.length; i++) {
						concImages[m_images.length + i] = newImages[i];
						concOrigImages[m_images.length + i] = newImages[i];
					}
				
					// The thumbnails for the new images start at the old length; this runs before
					// m_images is replaced, so the length is still the old one.
					m_thumbnailsPanel.initImages(newImages, m_images.length, 0);

					m_images = concImages;
					m_origImages = concOrigImages;
				}
			} // load images task ok
			else if (obj instanceof SaveImagesTask) {
				m_debugFrame.append("save images task finished");

				// Zero saved pages means nothing can be uploaded, so the editing controls are
				// enabled again instead.
				int pages = m_saveImagesTask.get().intValue();
				if (pages == 0) {
					m_debugFrame.append("no images saved");
					
					showProblem(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_NO_IMAGE_NO_UPLOAD"), 4000);
					m_buttonsPanel.enableImageButtons(true);
					m_buttonsPanel.enableButton(ButtonsPanel.NAME_SCAN, true);
					m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, true);
                }
				else {
					m_uploadParams.setProperty("numpages", "" + m_numPages);
					m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_UPLOADING"));
					m_seriesUIDpost++;
					startUploadTask();
				}
			}  // save images task ok
			else if (obj instanceof FileSelectorTask) {

				m_debugFrame.append("FileSelectorTask task finished");
				m_buttonsCancelPanel.enableButton(ButtonsPanel.NAME_CANCEL, true);

				// A null result means the chooser was cancelled; any paths already in the field
				// are kept.
				m_filesToUpload = m_fileSelectorTask.get();

				if (m_filesToUpload == null) {
					// keep previously selected files in the field
					if (m_fileField.getText() == null || "".equals(m_fileField.getText()))
						m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_NO_FILE_TO_UPLOAD"));
				}
				else {
					String display = "";
					boolean first = true;
					for (int i=0; i < m_filesToUpload.length; i++) {
						if (m_filesToUpload[i] != null && m_filesToUpload[i].exists()) {
							m_debugFrame.append("file read:" + m_filesToUpload[i].getAbsolutePath());
							m_debugFrame.append(Helper.debugHex(m_filesToUpload[i].getAbsolutePath()));
							
							m_debugFrame.append("name:" + m_filesToUpload[i].getName());
							m_debugFrame.append(Helper.debugHex(m_filesToUpload[i].getName()));

							// The parent directory of the first existing file is written to the
							// temp directory, so the next browse can start there.
							if (first) {
								// remember the directory of the first file
								if (m_tempdir != null) {
									Helper.writeTextFile(m_tempdir + "/" + FileUploader.SAVED_DIR_FILENAME,
														 m_filesToUpload[i].getParent());
								}
								first = false;
							}
							else
								display += FILENAME_SEPARATOR;
							
							display += m_filesToUpload[i].getAbsolutePath();
						}
					}

					m_fileField.setText(display);
					m_progressPanel.setProgress(100);
				}
			} // FileSelectorTask ok

            } catch (Throwable ex) {
                m_debugFrame.append("EXCEPTION: " + ex.toString() + " --- " + ex.getMessage());
            }
		} // STATE CHANGE	
	}

	/**
	 * Loads the current type's defaults into the upload metadata and enables the property button
	 * only if some field is editable. Requires m_doctypeData and m_buttonsPanel to be set.
	 */
	public void initializeImageData() {
		m_buttonsPanel.enableButton(ButtonsPanel.NAME_PROPERTY, m_doctypeData[m_docType].isAnyEditable());

		m_modality = m_doctypeData[m_docType].getModalityDefault();

		m_hub = m_doctypeData[m_docType].getHubDefault();
		m_debugFrame.append("HUB:"+m_hub);
		m_studyDate = getStudyDateValue(m_doctypeData[m_docType].getStudyDateDefault(), m_scheduledDate);
		m_studyTime = getStudyTimeValue(m_doctypeData[m_docType].getStudyDateDefault(), m_scheduledTime);
	}

	public void displayFilenames() {
	}

	/**
	 * Dispatches button and radio commands by their action command string. Flip, rotate and invert
	 * build a JAI transpose or invert of the current image and pass it to changeActualImage, which
	 * clones it. Any exception is logged.
	 */
	public void actionPerformed(ActionEvent event) {

        try {
		if (ButtonsPanel.COMMAND_FLIPX.equals(event.getActionCommand())) { // FLIPX
			m_debugFrame.append("flip x command");

			if (m_images != null) {
				ParameterBlock params = new ParameterBlock();
				params.addSource(m_images[m_actImageNum]);			
				params.add(TransposeDescriptor.FLIP_HORIZONTAL);
				PlanarImage image2 = JAI.create("transpose", params);
				changeActualImage(image2);
			}
		}		
		else if (ButtonsPanel.COMMAND_FLIPY.equals(event.getActionCommand())) { // FLIPY
			m_debugFrame.append("flip y command");

			if (m_images != null) {
				ParameterBlock params = new ParameterBlock();
				params.addSource(m_images[m_actImageNum]);			
				params.add(TransposeDescriptor.FLIP_VERTICAL);
				PlanarImage image2 = JAI.create("transpose", params);
				changeActualImage(image2);
			}
		}
		else if (ButtonsPanel.COMMAND_ROTATE90.equals(event.getActionCommand())) { // ROTATE90
			m_debugFrame.append("rotate 90 command");

			if (m_images != null) {
				ParameterBlock params = new ParameterBlock();
				params.addSource(m_images[m_actImageNum]);			
				params.add(TransposeDescriptor.ROTATE_90);
				PlanarImage image2 = JAI.create("transpose", params);
				changeActualImage(image2);
			}
		}
		else if (ButtonsPanel.COMMAND_ROTATE270.equals(event.getActionCommand())) { // ROTATE270
			m_debugFrame.append("rotate 270 command");

			if (m_images != null) {
				ParameterBlock params = new ParameterBlock();
				params.addSource(m_images[m_actImageNum]);			
				params.add(TransposeDescriptor.ROTATE_270);
				PlanarImage image2 = JAI.create("transpose", params);
				changeActualImage(image2);
			}
		}
		else if (ButtonsPanel.COMMAND_INVERT.equals(event.getActionCommand())) { // INVERT
			m_debugFrame.append("invert command");

			if (m_images != null) {
				ParameterBlock params = new ParameterBlock();
				params.addSource(m_images[m_actImageNum]);
				PlanarImage image2 = JAI.create("invert", params);
				changeActualImage(image2);
			}
		}
		else if (ButtonsPanel.COMMAND_DELETE.equals(event.getActionCommand())) { // DELETE
			// Deletes the current image. If it was the only one, the image panel is recreated and
			// the arrays are cleared. Otherwise new arrays skip the current image, and the
			// selection stays at the same index, or moves back one when the last image was
			// deleted. For example, deleting index 3 of 4 selects index 2.
			m_debugFrame.append("delete command");

			// delete selected image - only if there's at least one image!
			if (m_images != null) {
				int imageNum = m_images.length;
				if (imageNum == 1) {
					// afterwards there'll be no image >>> OK
					remove(m_imagePanel);
					createImagePanel();
					repaint();
				
					m_actImageNum = -1;
					m_images = null;
					m_origImages = null;
					endUncrop();
				}
				else {
					// Deleting the uncropped image drops the undo, and an undo index after the
					// deleted image moves down by one so it still points at the same image.
					if (m_actImageNum == m_uncroppedIndex) endUncrop();
					else if (m_uncroppedIndex > m_actImageNum) m_uncroppedIndex--;

					PlanarImage[] newImages = new PlanarImage[imageNum-1], newOrigImages = new PlanarImage[imageNum-1];

					int newSelected = m_actImageNum;
					if (newSelected == imageNum-1) newSelected--;

					int i;

					for (i=0; i<imageNum-1; i++) {
						if (i<m_actImageNum) {
							newImages[i] = m_images[i];
							newOrigImages[i] = m_origImages[i];
							if (i == newSelected) m_thumbnailsPanel.setSelection(i, true);
						}
						else {
							newImages[i] = m_images[i+1];
							newOrigImages[i] = m_origImages[i+1];
							m_thumbnailsPanel.changeImage(newImages[i], i, i==newSelected);
						}
					}

					m_images = newImages;
					m_origImages = newOrigImages;

					changeActualImageSelection(newSelected);
				}
				// Thumbnail contents were shifted down one slot, so the last slot is the one
				// removed.
				m_thumbnailsPanel.deleteImage(imageNum-1);
			}
		}
		else if (ButtonsPanel.COMMAND_SCAN.equals(event.getActionCommand())) { // SCAN MORE IMAGES
			m_debugFrame.append("scan command");
			m_buttonsPanel.enableButton(ButtonsPanel.NAME_SCAN, false);
			m_buttonsDonePanel.enableButton(ButtonsPanel.NAME_DONE, false);
			// In test mode "scan more" reloads the test files and appends them.
			if (MODE_TEST.equals(m_scanmode)) startLoadingImages();  // scan more::loadImages
			else startScanning();
		}
		else if (ButtonsPanel.COMMAND_CANCEL.equals(event.getActionCommand())) { // CANCEL
			m_debugFrame.append("cancel command");
			cancelScanning();
		}
		else if (ButtonsPanel.COMMAND_UNCROP.equals(event.getActionCommand())) { // UNDO CROP (ONLY ONE STEP BACKWARDS)
			m_debugFrame.append("uncrop command");

			if (!m_noButtons) {
				if (m_uncroppedImage != null && m_uncroppedIndex != -1 && m_uncroppedIndex < m_images.length) {
					if (m_uncroppedIndex == m_actImageNum) changeActualImage(m_uncroppedImage);
					else {
						m_images[m_uncroppedIndex] = m_uncroppedImage;
						m_thumbnailsPanel.changeImage(m_images[m_uncroppedIndex], m_uncroppedIndex, false);
					}
						
					endUncrop();				
				}
			} else m_debugFrame.append("this button is not allowed during loading");
		}
		else if (ButtonsPanel.COMMAND_DONE.equals(event.getActionCommand())) { // SCAN DONE
			m_debugFrame.append("done command");

			if (m_uploadOnly) {

				boolean isProblem = false;

				// Upload-only mode takes its metadata from the inline property panel, and a failed
				// syntax check stops the upload.
				if (m_isImage && m_doctypeData[m_docType].isAnyEditable()) {
					if (m_propertyPanel.check()) {
						m_propertyPanel.fill();

						// get actual values!!!!!
						if ("yes".equals(m_doctypeData[m_docType].getModalityEditable())) {
							m_modality = m_propertyPanel.getModality();
							m_debugFrame.append("Modality read:" + m_modality);
						}
						if ("yes".equals(m_doctypeData[m_docType].getHubEditable())) {
							m_hub = m_propertyPanel.getHub();
							m_debugFrame.append("HUB read:" + m_hub);
						}
						if ("yes".equals(m_doctypeData[m_docType].getStudyDateEditable())) {
							m_studyDate = m_propertyPanel.getStudyDate();
							m_debugFrame.append("Study date read:" + m_studyDate);
							m_studyTime = m_propertyPanel.getStudyTime();
							m_debugFrame.append("Study time read:" + m_studyTime);
						}
					}
					else {
						showProblem(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_PROPERTY_SYNTAX"), 0);
						isProblem = true;
					}
				}

				if (!isProblem) {

					// The list is rebuilt from the text field, so paths the user typed or edited
					// there are honoured.
					m_filesToUpload = null;
					List<File> files = new ArrayList<File>();

					String displayed = m_fileField.getText();
					if (displayed != null) {
						StringTokenizer st = new StringTokenizer(displayed, FILENAME_SEPARATOR);

						while (st.hasMoreTokens()) {
							String filename = st.nextToken();
							File actFile = new File(filename);

							if (actFile.exists()) {
								String ext = Helper.getExtensionFromFileName(actFile.getName().toUpperCase());

								// convert other image formats to JPG
								if ("TIF".equals(ext) || "TIFF".equals(ext) ||
									"BMP".equals(ext) || "PNG".equals(ext)) {

									String newName =	m_tempdir + "/" +
														actFile.getName().substring(0,
														actFile.getName().length() - ext.length() - 1);
									
									try {
										List<String> names = Helper.convertToJpg(actFile.getAbsolutePath(), newName, ext, m_compression);
										if (names != null) {
											for (int i=0;i<names.size();i++) files.add(new File(names.get(i)));
										}
									}
									catch (RuntimeException e) {
										m_debugFrame.append(e.getMessage());
										m_delayedProblem = e.getMessage();
									}
								}
								else files.add(actFile);
							}
							else {
								m_debugFrame.append("File not exists:" + filename);
								m_delayedProblem = LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_FILE_NOT_EXIST") + filename;
							}
						}

						m_filesToUpload = files.toArray(new File[0]);
					}

					if (m_filesToUpload == null || m_filesToUpload.length == 0) {
						if (m_delayedProblem != null) {
							showProblem(m_delayedProblem, 0);
							m_delayedProblem = null;
						}
						else showProblem(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_NO_FILE_TO_UPLOAD"), 0);
						m_debugFrame.append("THERE'S NO FILE TO UPLOAD!");
					}
					else {
						m_seriesUIDpost++;
						startUploadTask();
					}
				}
			}
			else {
				// Clearing this makes the upload completion finish the session instead of
				// resetting the editor.
				m_savePressed = false;
				// With no images, Done ends the session as a cancel.
				if (m_images == null) cancelScanning();
				else { // save and upload
					try {	
						startSaving();
					}
					catch(Exception e) {
						m_debugFrame.append("PROBLEM in Save Images:" + Helper.throwable2String(e));
						showProblem(Helper.throwable2String(e), 5000);
					}
				}			
			}			
		}
		else if (ButtonsPanel.COMMAND_SAVE.equals(event.getActionCommand())) {
			m_debugFrame.append("save command");
			// Save keeps the session open after the upload; see the m_savePressed branch in
			// propertyChange.
			m_savePressed = true;

			if (m_images != null) {
				try {	
					startSaving();
				}
				catch(Exception e) {
					m_debugFrame.append("PROBLEM in Save Images:" + Helper.throwable2String(e));
					showProblem(Helper.throwable2String(e), 5000);
				}
			}
		}
		else if (ButtonsPanel.COMMAND_PROPS.equals(event.getActionCommand())) { // EDIT PROPERTIES
			m_debugFrame.append("edit props command");
			editProperties();
		}
		else if (IMAGEMODE_JPG.equals(event.getActionCommand())) { // IMAGE MODE JPG
			m_debugFrame.append("JPG selected");
			m_imageMode = IMAGEMODE_JPG;
		}
		else if (IMAGEMODE_PDF.equals(event.getActionCommand())) { // IMAGE MODE PDF
			m_debugFrame.append("PDF selected");
			m_imageMode = IMAGEMODE_PDF;
		}
		else if (ButtonsPanel.COMMAND_RESET.equals(event.getActionCommand())) { // RESET (CANCEL ALL CHANGES)
			m_debugFrame.append("reset command");

			// Puts back the image as it was loaded, discarding every edit made to the current
			// image.
			if (m_images != null) changeActualImage(m_origImages[m_actImageNum]);
		}
		else if (ButtonsPanel.COMMAND_BROWSE.equals(event.getActionCommand())) { // BROWSE FILES
			m_debugFrame.append("browse command");
			startSelectingFiles();
		}

		else if ( event.getActionCommand() != null &&
				  event.getActionCommand().startsWith(DOCUMENT_TYPES)) { // DOCUMENT TYPE CHANGED
			
			// An unknown name leaves the previous index selected.
			String newName = event.getActionCommand().substring(DOCUMENT_TYPES.length());

			if(m_doctypeData != null) {
				for (int i=0; i<m_doctypeData.length; i++) {
					if (newName.equals(m_doctypeData[i].getName())) {
						m_docType = i;
						break;
					}
				}
			}

			m_debugFrame.append("document type changed to:" + newName);
			m_debugFrame.append("behavior:" + m_doctypeData[m_docType].getBehavior());
			m_debugFrame.append("mod def:" + m_doctypeData[m_docType].getModalityDefault());
			m_debugFrame.append("mod edit:" + m_doctypeData[m_docType].getModalityEditable());
			m_debugFrame.append("date def:" + m_doctypeData[m_docType].getStudyDateDefault());
			m_debugFrame.append("date edit:" + m_doctypeData[m_docType].getStudyDateEditable());

			// Image types reload their defaults. Inline mode then shows or removes the property
			// panel, and the editor opens the property dialog when something is editable.
			m_isImage = "Image".equals(m_doctypeData[m_docType].getBehavior());
			if (m_isImage) {
				initializeImageData();

				if (!m_doctypeData[m_docType].isAnyEditable()) {
					if (m_uploadOnly) {
						if (m_propertyPanel != null) {
							m_valuesPanel.remove(m_propertyPanel); // no changable properties >>> property panel is not needed
							m_valuesPanel.validate();
							m_propertyPanel=null;
						}
					}
				}
				else { // show editable properties
					if (m_uploadOnly) {
						if (m_propertyPanel != null) m_valuesPanel.remove(m_propertyPanel);
						m_propertyPanel = new PropertyPanel(m_doctypeData[m_docType], m_scheduledDate,
								                            m_scheduledTime, "order".equals(m_objType) || "PACSorder".equals(m_objType));
						m_propertyPanel.validate();
						m_valuesPanel.add(m_propertyPanel);
						m_valuesPanel.validate();
					}
					else editProperties();
				}
			}
			else {
				// Non-image types carry no extra properties, so the inline panel is removed and
				// the property button disabled.
				if (m_uploadOnly && m_propertyPanel != null) { // non image data - no extra properties
					m_valuesPanel.remove(m_propertyPanel); // no changable properties >>> property panel is not needed
					m_valuesPanel.validate();
					m_propertyPanel=null;
				}
				m_buttonsPanel.enableButton(ButtonsPanel.NAME_PROPERTY, false);
			}
		}

		else if ( event.getActionCommand() != null &&
				  event.getActionCommand().startsWith(SETTINGS)) { // SETTINGS CHANGED

			String value = event.getActionCommand().substring(SETTINGS.length());
			m_debugFrame.append("settings changed to:" + value);
			// The choice is compared with the localized "show" text, because the radio commands
			// carry that text.
			m_interfaceVisible = value.equals(LocalizedHandler.getSimpleMessage( "SCANNER_APPLET_SHOW"));
		}


        } catch (Exception e) {
            m_debugFrame.append("Exception in action handling:" + Helper.throwable2String(e));
        }
	}

	public void mouseClicked(MouseEvent arg0) {	}

	/**
	 * While a thumbnail drag is active, entering another thumbnail moves the dragged image to that
	 * slot. m_lastDragIndex follows the image, so each entry moves it one more time.
	 */
	public void mouseEntered(MouseEvent event) {
		if (m_dragMode) {
			Component comp = event.getComponent();

			if (comp != null) {
				String name = comp.getName();
				m_debugFrame.append("Entering comp name:" + name);

				if (name != null && name.startsWith(ThumbnailsPanel.COMPONENT_NAME)) {
					String num = name.substring(ThumbnailsPanel.COMPONENT_NAME.length());
					try {
						int numInt = Integer.parseInt(num);
						m_debugFrame.append("Dragging found:" + numInt);
						if (numInt != m_lastDragIndex) {
							m_debugFrame.append("Change from:" + m_lastDragIndex + " to:" + numInt);
							changeOrder(m_lastDragIndex, numInt);
							m_lastDragIndex = numInt;
						}
					}
					catch (Exception ex) {
								m_debugFrame.append("EXCEPTION in mouseEntered (dragging):" +
										 Helper.throwable2String(ex));
					}
				}				
			}
		}
	}

	public void mouseExited(MouseEvent arg0) { }

	/**
	 * A press on the image starts cropping, zooming (both buttons) or panning (left button). A
	 * left press on a thumbnail selects it and starts a drag. Presses are ignored while images
	 * load.
	 */
	public void mousePressed(MouseEvent event) {

		if (m_noButtons) {
			m_debugFrame.append("button presses not allowed (loading)");
			return;
		}

		Component target = event.getComponent();
		String name = target.getName();
		m_debugFrame.append("component name:" + name);

		if (m_images != null && ImagePanel.COMPONENT_NAME.equals(name) && m_imagePanel.isOnTheImage(event.getX(), event.getY())) {

			if (m_cropMode && (event.getButton() == MouseEvent.BUTTON1)) {
				
				m_cropRect = new Rectangle(event.getX(), event.getY(), 0, 0);
	
				m_debugFrame.append("croprect started, X0:" + event.getX() + " Y0:" + event.getY());
				m_imagePanel.drawRect(m_cropRect);
			}
			else if (!m_cropMode && leftAndRightMouseIsOn(event)) {
				endPan();
				m_debugFrame.append("zooming started, X0:" + event.getX() + " Y0:" + event.getY());
				try {
					setImageCursor("zoom.gif", 8, 8);
				}
				catch (IOException e) {
					m_debugFrame.append("EXCEPTION in zoom cursor:" + Helper.throwable2String(e));
				}
				m_zoomMode = true;
				m_zoomClickedY = event.getYOnScreen();
				// The zoom anchor is stored relative to the panel's inner area, matching the
				// coordinates of the displayed image.
				m_zoomStartX = event.getX() - m_imagePanel.getInsets().left;
				m_zoomStartY = event.getY() - m_imagePanel.getInsets().top;

				// Zoom and pan work on a clone of the displayed image, so each drag event scales
				// or shifts this fixed source and the changes do not pile up.
				m_zoomSourceImage = cloneImage(m_imagePanel.getSource());
			}
			else if (!m_cropMode && (event.getButton() == MouseEvent.BUTTON1)) {
				m_panMode = true;
				m_panX = event.getX();
				m_panY = event.getY();
				m_panSourceImage = cloneImage(m_imagePanel.getSource());
				setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			}
		}

		else if (name!=null && name.startsWith(ThumbnailsPanel.COMPONENT_NAME) && (event.getButton() == MouseEvent.BUTTON1)) {
			String num = name.substring(ThumbnailsPanel.COMPONENT_NAME.length());
			
			try {
				int numInt = Integer.parseInt(num);
				m_debugFrame.append("Component num:" + numInt + " Dragging started!");

				m_thumbnailsPanel.changeSelection(m_actImageNum, numInt);
				changeActualImageSelection(numInt);
				m_lastDragIndex = numInt;
				m_dragMode = true;
				setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			}
			catch (Exception e) {
				m_debugFrame.append("Exception in mousePressed:" + Helper.throwable2String(e));
			}
		}
	}

	/**
	 * Ends a drag, pan or zoom. In crop mode it applies the crop to the real image and then leaves
	 * crop mode, keeping the old image for one undo.
	 */
	public void mouseReleased(MouseEvent event) {
		if (m_dragMode && (event.getButton() == MouseEvent.BUTTON1)) {
			m_dragMode = false;
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		else if (m_panMode && (event.getButton() == MouseEvent.BUTTON1)) {
			endPan();
		}
		else if (m_zoomMode && ((event.getButton() == MouseEvent.BUTTON1) ||
			 (event.getButton() == MouseEvent.BUTTON3))) {

			m_zoomMode = false;
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		else if (m_cropMode && m_cropRect != null && (event.getButton() == MouseEvent.BUTTON1)) {
			ParameterBlock params = new ParameterBlock();
			params.addSource(m_images[m_actImageNum]);

			// The rectangle is in displayed pixels; it is scaled to image pixels by the width
			// ratio. For example, a 2480-pixel image shown 700 wide gives 2480 / 700 ≈ 3.54.
			Rectangle relRect = m_imagePanel.getRelCropRect();
			if ((relRect.width != 0) && (relRect.height != 0)) {
				endUncrop();

				m_uncroppedImage = m_images[m_actImageNum];
				m_uncroppedIndex = m_actImageNum;			

				float x = relRect.x, y = relRect.y, width = relRect.width, height = relRect.height;
				// scale from displayed size to real image size
				float rescale = (float) m_images[m_actImageNum].getWidth() / m_imagePanel.getSource().getWidth();
				x *= rescale;
				y *= rescale;
				width *= rescale;
				height *= rescale;				

				// Clamps the rectangle into the image; a width or height that would drop below
				// 0.01 is pinned there by moving the origin back instead.
				if (x < 0) x = 0;
				if (y < 0) y = 0;
				float xMax = m_images[m_actImageNum].getWidth() - 1;
				float yMax = m_images[m_actImageNum].getHeight() - 1;
				if (x + width > xMax) {
					width = xMax - x;
					if (width < 0.01f) {
						width = 0.01f;
						x = xMax - width;
					}
				}
				if (y + height > yMax) {
					height = yMax - y;
					if (height < 0.01f) {
						height = 0.01f;
						y = yMax - height;
					}
				}

				params.add(x);
				params.add(y);
				params.add(width);
				params.add(height);
				
				m_debugFrame.append("cropping occurs, x:" + x + " y:" + y + " x+w:" + (x + width) + " y+h:" + (y + height));
				m_debugFrame.append("image xmax:" + xMax + " ymax:" + yMax);

				try {
					PlanarImage image2 = JAI.create("crop", params);

					// move the cropped image to the origin
					ParameterBlock params2 = new ParameterBlock();
					params2.addSource(image2);
					params2.add((float) -image2.getMinX());
					params2.add((float) -image2.getMinY());
					PlanarImage image3 = JAI.create("translate", params2);					

					// scale back to the original image size
					PlanarImage image4 = zoomImageToSize(image3, (int) xMax + 1, (int) yMax + 1);

					changeActualImage(image4, true);
				}
				catch (Exception e) {
					m_debugFrame.append("EXCEPTION in cropping:" + Helper.throwable2String(e));
				}
			}
			else {
				m_debugFrame.append("width or height is 0 in crop, we will not crop!");
			}

			// Crop mode ends after every release, whether or not a crop was made, and uncrop
			// becomes available.
			m_imagePanel.stopRect();
			m_cropMode = false;
			m_buttonsPanel.setToggleState(ButtonsPanel.NAME_CROP, false);
			m_buttonsPanel.enableButton(ButtonsPanel.NAME_UNCROP, true);
			m_cropRect = null;
		}
	}

	/**
	 * Handles the crop toggle. Turning it on without images switches the toggle back off. Turning
	 * it off restores the default cursor.
	 */
	public void itemStateChanged(ItemEvent event) {

		if (m_noButtons) {
			m_debugFrame.append("button presses not allowed (loading)");
			return;
		}

		JComponent comp = (JComponent) event.getItem();

		if (comp!=null) {
			m_debugFrame.append("item change, name:" + comp.getName() + " state:" + event.getStateChange());
			if (ButtonsPanel.NAME_CROP.equals(comp.getName())) {				
				if (event.getStateChange() == ItemEvent.SELECTED) {

					if (m_images != null) {
						m_cropMode = true;
						m_debugFrame.append("crop mode started");

						try {
							setImageCursor("crop.gif", 8, 10);
						}
						catch (IOException e) {
							m_debugFrame.append("Exception in custom cursor creation:" + Helper.throwable2String(e));
						}

						comp.setToolTipText("Stop crop mode");
					}
					else m_buttonsPanel.setToggleState(ButtonsPanel.NAME_CROP, false);
				}
				else if (event.getStateChange() == ItemEvent.DESELECTED) {
					m_cropMode = false;
					m_debugFrame.append("crop mode ended");
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					comp.setToolTipText("Start crop mode");
				}
			}
		}
	}

	/**
	 * Drags update the display only. Pan shifts the stored source by the distance from the press
	 * point, crop resizes the rectangle, and zoom rescales around the anchor.
	 */
	public void mouseDragged(MouseEvent event) {

		if (m_panMode) {
			try {				
				float dx = event.getX() - m_panX, dy = event.getY() - m_panY;

				ParameterBlock params = new ParameterBlock();
				params.addSource(m_panSourceImage);
				params.add(dx);
				params.add(dy);

				PlanarImage imageNew = JAI.create("translate", params);
				m_imagePanel.setImage(imageNew);
			}
			catch (Exception e) {
				m_debugFrame.append("EXCEPTION in mouseDragged (pan):" + Helper.throwable2String(e));
			}
		}
		
		else if (m_cropMode && m_cropRect != null) {
			m_cropRect.setSize(event.getX() - m_cropRect.x, event.getY() - m_cropRect.y);
			m_debugFrame.append("crop rect dragged, size X:" + m_cropRect.width + " Y:" + m_cropRect.height);
			m_imagePanel.drawRect(m_cropRect);			
		}

		else if (m_zoomMode) {
		
			int actY = event.getYOnScreen();

			ParameterBlock params = new ParameterBlock();

			params.addSource(m_zoomSourceImage);

			// Dragging up zooms in and dragging down zooms out: 100 pixels up gives 1.5 and 100
			// pixels down gives 1 / 1.5. The translation anchor * (1 - factor) keeps the pressed
			// point in place, because anchor * factor + anchor * (1 - factor) = anchor.
			float fact = 1f + (Math.abs(m_zoomClickedY - actY) * ZOOMFACTOR);
			if (m_zoomClickedY < actY) fact = 1 / fact;
			// keep the clicked point in place while scaling
			params.add(fact);
			params.add(fact);
			params.add(m_zoomStartX * (1f - fact));
			params.add(m_zoomStartY * (1f - fact));

			Interpolation interp = Interpolation.getInstance(Interpolation.INTERP_BILINEAR);

			params.add(interp);

			PlanarImage image2 = JAI.create("scale", params);
			m_imagePanel.setImage(image2);
		}
	}

	public void mouseMoved(MouseEvent arg0) { }

	/**
	 * After the GUI is built, a real size change recomputes the panel and image sizes, rescales
	 * the current image only when its display size changed, and then resizes the main panel. The
	 * superclass resize always runs.
	 */
	public void resize(int width, int height) {
		if (m_GUIInited) {

			if ((getSize().width == width) && (getSize().height == height)) return;

			m_debugFrame.append("resizedXY, applet W:" + width + " H:" + height);
		
			m_appletHeight = height;
			m_appletWidth = width;
		
			m_imagePanel.calcSize(m_appletWidth, m_appletHeight);

			int oldImageX = m_imageXSize, oldImageY = m_imageYSize;
			calcImageSize();

			if (m_images != null && m_actImageNum >= 0 && (m_imageXSize != oldImageX || m_imageYSize != oldImageY)) {
				try {
					m_debugFrame.append("!!! --- !!! resize zooming");
					m_imagePanel.setImage(zoomImageToPanel(m_images[m_actImageNum]));
				}
				catch (Exception e) {
					m_debugFrame.append("Resize exception:" + Helper.throwable2String(e));
				}
			}
			calcBigMainPanel();
		}

		super.resize(width, height);
	}


    /**
     * Returns null for a parameter missing from the JNLP properties; callers use null to mean not
     * set.
     */
    private String getParameter(String propertyName) {
        return m_jnlpProperties.getProperty(propertyName);
    }

	/**
	 * A null URL or the close URL closes the window through a window-closing event. Any other URL
	 * disposes the frame and opens the URL via the JNLP BasicService, returning its result. A
	 * missing service or a malformed URL is logged and returns false.
	 */
	private boolean redirect(String url) {
		m_debugFrame.append("\u00c1tir\u00e1ny\u00edt\u00e1s: " + url);
		
		try {
			if (url == null || url.equals(m_closeURL)) {
				dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
				return true;
			}
			else {
				BasicService bs = (BasicService)ServiceManager
				.lookup("javax.jnlp.BasicService");
				dispose();
				return bs.showDocument(new URL(url));
			}
		}
		catch (UnavailableServiceException ue) {
			m_debugFrame.append("BasicService not supported.");
		} catch (MalformedURLException e) {
			m_debugFrame.append("Rossz URL: " + e.getMessage());
		}

		return false;
	}
}
