/*
 * A Swing window lets the user pick either one DICOMDIR file or several other files and uploads
 * them to a server, using settings read from a Properties object. Picking a DICOMDIR starts an
 * UploadTask at once. Other files are first packed by a CompressTask in the first file's folder,
 * and its result is then uploaded to a second URL. Each task reports back through propertyChange,
 * which moves the progress bar and chains the next step. Failures go through done, which shows the
 * "RESULT" card and, after a WaitTask, the "BUTTON" card again.
 */
package ep.clients;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

public class FileUploader extends JFrame 
                            implements PropertyChangeListener, ActionListener
{
    private static final long serialVersionUID = 1L;
    /**
     * Name of a text file under the temp directory that remembers the last used folder; getFiles
     * reads it and actionPerformed writes it.
     */
    public static final String SAVED_DIR_FILENAME = "eRad-FileUpload-LastDir.txt";

    DebugFrame m_debugFrame;
    
    TitledProgressPanel m_progressPanel;
    ResultPanel m_resultPanel;
    CardLayout m_cardLayout;
    boolean m_debug;
    /**
     * The first URL receives a DICOMDIR upload; the second receives the compressed file built from
     * individual files.
     */
    String m_uploadURL, m_uploadURLFiles;
    UploadTask m_uploadTask;
    /**
     * Folder of the chosen DICOMDIR or of the first existing chosen file; it is sent to the server
     * as TMP_FILE_DIR once the upload finishes.
     */
    String m_studyDir;
    String m_tempdir;
    CompressTask m_compressTask=null;
    /**
     * Filled from the URL-decoded HUBList property split on newlines; stays null when the property
     * is absent.
     */
    String[] m_hubs=null;
    /**
     * Stays null without hubs, so the button panel gets no combo box and the event sends an empty
     * TARGET_HUB.
     */
    JComboBox<String> targetHub;
    /**
     * Decides whether "|FILES_ONLY=true" is added to the upload event.
     */
    boolean m_isDicomdir;
    /**
     * Holds the Cookie header sent with the localization request, every upload and the event call.
     */
    private Properties m_jSessionIdHeader=new Properties();
    private Properties m_jnlpProperties;
    private String m_addEventUrl;

    
    public FileUploader(Properties p)
    {
    	m_jnlpProperties=p;
        // m_jnlpProperties must be set first because getParameter reads it; a missing sessionid
        // gives the text "sessionid=null".
        m_jSessionIdHeader.put("Cookie", "sessionid=" + getParameter("sessionid"));

        m_studyDir = null;
        
        m_debug="true".equals(getParameter("debug"));
    
        m_uploadURL = getParameter("uploadurl");
        m_uploadURLFiles = getParameter("uploadurlfiles");
        m_isDicomdir=true;
        if (getParameter("HUBList")!=null)
        {
            m_hubs=Helper.URLDecode(getParameter("HUBList")).split("\n");
        }        
            
        try
        {
            // invokeAndWait builds the GUI on the event dispatch thread and blocks until it
            // finishes; any exception is only printed, which can leave the panels null.
            SwingUtilities.invokeAndWait( new Runnable()
            {
                public void run()
                {
                    createGUI();
                }
            });
        }
        catch (Exception e)
        {
            System.err.println("createGUI didn't successfully complete (1):"+Helper.throwable2String(e));
        }
    }

    void createGUI()
    {        
        String server=getParameter("server");
        String sessionid=getParameter("sessionid");
        // Base URL of the upload event; propertyChange appends event_param when an upload
        // succeeds.
        m_addEventUrl=server+"/event?task=add&session_id="+sessionid+"&event_type=FILE_UPLOAD";
        
        // The messages must be loaded before the getSimpleMessage calls below; the returned string
        // is only logged.
        String locres=LocalizedHandler.load(server,sessionid,new String[]{
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_SELECT",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_SELECT_DICOMDIR_FILE",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_PROGRESS_PANEL",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_ERROR",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_CANCELLED",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_INDIVIDUAL_FILES",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN_TOOLTIP",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING_FILES",
                "ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING_DICOMDIR"
                }, m_jSessionIdHeader);
        
        // CardLayout first shows the first card added, here "BUTTON"; "RESULT" and "PROGRESS" are
        // shown by name later.
        m_cardLayout = new CardLayout();
        this.setLayout(m_cardLayout);
        
        this.getRootPane().setBorder(BorderFactory.createEmptyBorder(0,15,15,15));
        
        if (m_hubs!=null && m_hubs.length!=0)
        {
            targetHub=new JComboBox<String>(m_hubs);
        }
                
        JButton startButton = new JButton(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_SELECT"));
        startButton.addActionListener(this);


        this.add(new TitledButtonPanel("Media upload", startButton, targetHub), "BUTTON");

        m_resultPanel = new ResultPanel();
        this.add(m_resultPanel, "RESULT");

        // The debug frame is always created because every method logs to it; it is only made
        // visible in debug mode.
        m_debugFrame = new DebugFrame();
        if (m_debug)
            m_debugFrame.setVisible(true);
        
        m_debugFrame.append("Initialized, Version: 12");
        Properties sp=System.getProperties();
        // If java.io.tmpdir is absent, the last-folder file is neither read nor written.
        m_tempdir=sp.getProperty("java.io.tmpdir");
        m_debugFrame.append("tempdir:"+m_tempdir);
        m_debugFrame.append("localization result:"+locres);
        
        // Range 0 to 100 matches the progress values the tasks report.
        m_progressPanel = new TitledProgressPanel(
            LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_PROGRESS_PANEL"),
            0, 100, Color.WHITE);
        add(m_progressPanel, "PROGRESS");
    }
    
    /** Add events by http get processing
     *
     * @param url to send with get
     */
    private void callURL(String url)
    {
        m_debugFrame.append("URL: "+url);
        try
        {
            // Only a malformed URL is caught here; the response is just logged.
            String ret = Helper.readFromURL(new URL(url),m_jSessionIdHeader, false);
            m_debugFrame.append("valasz: "+ret);
        }
        catch (MalformedURLException e)
        {
            m_debugFrame.append("URL format hiba: "+Helper.throwable2String(e));
        }
    }
    
    protected File[] getFiles()
    {
        String curDir = null;
        if (m_tempdir!=null)
            curDir=Helper.readTextFile(m_tempdir+"/"+SAVED_DIR_FILENAME );
        JFileChooser chooser = new JFileChooser(curDir);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(true);
        chooser.setDialogTitle(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_SELECT_DICOMDIR_FILE"));
        chooser.setAcceptAllFileFilterUsed(false);

        // Directories are accepted so the user can browse into them, and the name check ignores
        // case, so "dicomdir" also passes.
        FileFilter dicomdirFilter = new FileFilter()
        {
            public String getDescription()
            {return "DICOMDIR";}
            
            public boolean accept(File f)
            {return f.isDirectory() ||  "DICOMDIR".equals(f.getName().toUpperCase());}
        };
        
        chooser.addChoosableFileFilter(dicomdirFilter);

        // Second filter shows everything except DICOMDIR files, directories included, for picking
        // individual files.
        chooser.addChoosableFileFilter(
            new FileFilter() {
                public String getDescription()
                {return LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_INDIVIDUAL_FILES");};
                
                public boolean accept(File f)
                {return !"DICOMDIR".equals(f.getName().toUpperCase());};
               });
        
        chooser.setFileFilter(dicomdirFilter);
        chooser.setApproveButtonText(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN"));
        chooser.setApproveButtonToolTipText(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_OPEN_TOOLTIP"));
        File[] result=null;
        
        // A null parent leaves the dialog unattached to this frame; cancelling returns null, which
        // actionPerformed treats as no selection.
        if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(null))
        {
            result= chooser.getSelectedFiles();
        }
        return result;
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
	    m_debugFrame.append("Property source: "+evt.getSource().getClass());
	    m_debugFrame.append("Property Changed: "+evt.getPropertyName());

	    // Progress comes from UploadTask or CompressTask and goes straight to the bar on the 0 to
	    // 100 scale.
	    if ("progress" == evt.getPropertyName())
	    {
	        int progress = (Integer)evt.getNewValue();
	        m_debugFrame.append("    Progress: "+progress);
	        m_progressPanel.setProgress(progress);
	    }
	    else if ("state" == evt.getPropertyName())
	    {
	        SwingWorker.StateValue status = (SwingWorker.StateValue)evt.getNewValue();
	        m_debugFrame.append("    State: "+status);
	        // Only the DONE state matters, since that is when get() has a result.
	        if (status != SwingWorker.StateValue.DONE)
	            return;

	        // The event source picks the next step: a finished upload sends the event, a finished
	        // compression starts the upload, and a finished wait returns to the button card.
	        Object obj = evt.getSource();
	        try
	        {
	            if (obj instanceof UploadTask)
	            {
	                m_debugFrame.append("Upload Task finished");
	                // A null temp file name counts as a failed upload; an exception thrown inside
	                // the task resurfaces from get() and is handled by the catch below.
	                String tempFileName = m_uploadTask.get();
	                if (tempFileName!=null)
	                {
	                    m_debugFrame.append("temp file name:"+tempFileName);
	                    // Backslashes become forward slashes, so C:\a\b is sent as C:/a/b.
	                    m_studyDir=m_studyDir.replaceAll("\\\\", "/");
	                    m_debugFrame.append("study dir:"+m_studyDir);
	                    String hub="";
	                    if (targetHub!=null)
	                        hub=targetHub.getSelectedItem().toString();
	                    // Example parameter before encoding:
	                    // TMP_FILE_NAME=x|TMP_FILE_DIR=C:/a|TARGET_HUB=h|FILES_ONLY=true, which is
	                    // then URL-encoded as UTF-8.
	                    callURL(m_addEventUrl
	                            +"&event_param="
	                            +URLEncoder.encode("TMP_FILE_NAME="+tempFileName
	                            +"|TMP_FILE_DIR="+m_studyDir
	                            +"|TARGET_HUB="+hub
	                            +(m_isDicomdir?"":"|FILES_ONLY=true"), StandardCharsets.UTF_8));
	                    // In debug mode the window stays open so the log can be read.
	                    if (!m_debug)
	                        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	                }
	                else
	                {
	                    done("ARCHIVE_DICOMDIR_IMPORT_APPLET_ERROR");
	                }
	            } // uploadtask instance
	            
	            else if (obj instanceof CompressTask)
	            {
	                m_debugFrame.append("compress task finished");
	                // Local path of the compressed file, uploaded to the files URL under the same
	                // field name "cFile".
	                String tempFileName = m_compressTask.get();
	                m_debugFrame.append("Local temp file name:"+tempFileName);
	                m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING_FILES"));
	                m_progressPanel.setProgress(0);
	                m_uploadTask = new UploadTask(m_uploadURLFiles, tempFileName, m_debugFrame, "cFile", m_jSessionIdHeader);
	                m_uploadTask.addPropertyChangeListener(this);
	                m_uploadTask.execute();
	                m_debugFrame.append("Upload Task started");
	            }
	            else if (obj instanceof WaitTask)
	            {
	                // Two seconds after a result is shown, the start button comes back for another
	                // try.
	                m_cardLayout.show(this.getContentPane(), "BUTTON");
	            }
	        }
	        catch (Exception ex)
	        {
	            m_debugFrame.append("EXCEPTION: "+ex.toString());
	            done("ARCHIVE_DICOMDIR_IMPORT_APPLET_ERROR");
	        }
	    }
	}

    public void actionPerformed(ActionEvent ae)
    {
        m_debugFrame.append("Start button has been clicked BUUU");
        // The progress card is shown before the chooser opens, so a cancel then moves on to the
        // result card through done.
        m_cardLayout.show(this.getContentPane(), "PROGRESS");
        
        File[] files=getFiles();
        if (files!=null && files.length!=0)
        {
            // Only a single existing file named DICOMDIR in any case takes this branch; a single
            // other file goes to the individual-files branch.
            if (files.length==1 && files[0]!=null 
                    && files[0].exists() && "DICOMDIR".equals(files[0].getName().toUpperCase()))
            { // one single DICOMDIR
                m_isDicomdir=true;
                String fileName = files[0].getAbsolutePath();
                m_debugFrame.append("dicomdir selected:"+fileName);
                m_studyDir = files[0].getParent();
                m_debugFrame.append("selected file:"+fileName);
                m_progressPanel.setLabel(LocalizedHandler.getSimpleMessage("ARCHIVE_DICOMDIR_IMPORT_APPLET_UPLOADING_DICOMDIR")+" "+fileName);
                m_progressPanel.setProgress(0);
                m_uploadTask = new UploadTask(m_uploadURL, fileName, m_debugFrame, "cFile", m_jSessionIdHeader);
                m_uploadTask.addPropertyChangeListener(this);
                m_uploadTask.execute();
                m_debugFrame.append("Upload Task started");
            }
            else
            { // individual files
                m_isDicomdir=false;
                // Bare names joined with newlines, all taken to lie in the first existing file's
                // folder; for a.dcm and b.dcm this gives "a.dcm\nb.dcm".
                String fileNames="";
                boolean first=true;
                int i;
                for (i=0;i<files.length;i++)
                {
                    if (files[i]!=null && files[i].exists())
                    {
                        if (first)
                        {
                            m_studyDir = files[i].getParent();
                            if (m_tempdir!=null)
                                Helper.writeTextFile(m_tempdir+"/"+SAVED_DIR_FILENAME, m_studyDir);

                            first=false;
                        }
                        else
                            fileNames+="\n";
                        fileNames+=files[i].getName();
                    }
                }
                m_debugFrame.append("Filenames to upload: "+fileNames);
                // An empty list means none of the chosen files existed.
                if (fileNames.equals(""))
                {
                    m_debugFrame.append("no valid file selected!");
                    done("ARCHIVE_DICOMDIR_IMPORT_APPLET_CANCELLED");
                    return;
                }
                m_progressPanel.setLabel("Compressing files");
                m_progressPanel.setProgress(0);
                m_debugFrame.append("Compression started");
                try
                {
                    // The compression runs in the background and reports through propertyChange;
                    // exceptions while creating or starting it are caught here.
                    m_compressTask=new CompressTask(m_studyDir,m_debugFrame,fileNames);
                    m_compressTask.addPropertyChangeListener(this);
                    m_compressTask.execute();
                }
                catch (Exception e)
                {
                   m_debugFrame.append("Exception in compressing:"+Helper.throwable2String(e));
                   done("ARCHIVE_DICOMDIR_IMPORT_APPLET_ERROR");
                }
            }
            // Saves the folder for the next run in both branches; for a DICOMDIR it is the
            // DICOMDIR's folder.
            if (m_tempdir!=null)
                Helper.writeTextFile(m_tempdir+"/"+SAVED_DIR_FILENAME, m_studyDir);
        }
        else
        { // no file selected
            m_debugFrame.append("no file selected!");
            done("ARCHIVE_DICOMDIR_IMPORT_APPLET_CANCELLED");
        }
    }
    
    /**
     * res is a localization key, not display text.
     */
    void done(String res)
    {
        m_resultPanel.setResult(LocalizedHandler.getSimpleMessage(res), null);
        m_cardLayout.show(getContentPane(), "RESULT");

        // After 2000 ms the WaitTask finishes, and propertyChange switches back to the "BUTTON"
        // card.
        WaitTask wt = new WaitTask(2000L);
        wt.addPropertyChangeListener(this);
        wt.execute();
    }
	
    private String getParameter(String propertyName)
    {
        // Returns null for a missing key; callers either check for null or build strings that
        // contain "null".
        return m_jnlpProperties.getProperty(propertyName);
    }
	
}
