/*
 * Shows a JFileChooser for files or for a folder and returns the chosen files as an array, or null
 * when the dialog is not approved. The worker thread waits in invokeAndWait while choose runs the
 * dialog on the event dispatch thread, and the result comes back through m_result. If
 * m_lastDirFile is given, the chooser starts in the folder whose path is read from that text file.
 */
package ep.clients;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

/////////////////////////////////////////////////////////////////////
//!!! Lets the user choose files or a folder; null when cancelled !!!//
/////////////////////////////////////////////////////////////////////

public class FileSelectorTask extends SwingWorker<File[], Void>
{
	/**
	 * Any m_type other than TYPE_FOLDER selects files only.
	 */
	public static final int TYPE_FILES = 0;
	public static final int TYPE_FOLDER = 1;

	int m_type;
	String m_defaultFileName, m_title, m_approveText, m_approveTooltip, m_lastDirFile;
	boolean m_multiSelection, m_save;
	FileFilter m_filter;
	File[] m_result;

	public FileSelectorTask(int type, String defaultFileName, String title, String approveText, String approveTooltip,
			boolean multiSelection, FileFilter filter, String lastDirFile, boolean save)
	{
		m_type = type;
		m_defaultFileName = defaultFileName;
		m_title = title;
		m_approveText = approveText;
		m_approveTooltip = approveTooltip;
		m_multiSelection = multiSelection;
		m_filter = filter;
		m_lastDirFile = lastDirFile;
		m_save = save;
	}

	@Override
	protected File[] doInBackground() throws Exception
	{
		// The chooser must be built and shown on the event dispatch thread. invokeAndWait blocks
		// this worker until the modal dialog closes, so m_result is already set when it is
		// returned.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				m_result = choose();
			}
		});
		return m_result;
	}

	/**
	 * Runs on the event dispatch thread and returns null when the dialog is not approved.
	 */
	File[] choose()
	{
		String curDir = null;
		if (m_lastDirFile != null)
			curDir = Helper.readTextFile(m_lastDirFile);
		// When no folder file is named or it reads as null, the chooser gets a null directory and
		// starts in the user's default folder. trim drops surrounding whitespace such as a
		// trailing newline in the saved path.
		JFileChooser chooser = new JFileChooser(curDir == null ? null : curDir.trim());
		chooser.setFileSelectionMode(m_type == TYPE_FOLDER ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(m_multiSelection);
		chooser.setDialogType(m_save ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG); // before the approve text: it clears that
		if (m_title != null) chooser.setDialogTitle(m_title);
		if (m_approveText != null) chooser.setApproveButtonText(m_approveText);
		if (m_approveTooltip != null) chooser.setApproveButtonToolTipText(m_approveTooltip);
		if (m_filter != null)
		{
			chooser.addChoosableFileFilter(m_filter);
			// Adding the filter and then setting it puts it in the filter list and makes it the
			// active choice.
			chooser.setFileFilter(m_filter);
		}
		if (m_defaultFileName != null)
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), m_defaultFileName));

		// A null approve text leaves the dialog type and approve text set above unchanged. A null
		// parent means the dialog has no owner window.
		if (chooser.showDialog(null, null) != JFileChooser.APPROVE_OPTION)
			return null;
		// A single selection is wrapped in a one-element array, so an approved dialog always
		// yields an array.
		return m_multiSelection ? chooser.getSelectedFiles() : new File[] { chooser.getSelectedFile() };
	}
}
