package ep.clients;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Example of the applet host's part for ep.clients.FileDownloader, which a browser's Java plug-in
 * used to do (none runs on Java 17): an AppletStub answering getParameter from the name=value
 * arguments, init() called off the event thread, start(), the applet shown in a frame; stop() and
 * destroy() when the frame is closed.
 */
public class FileDownloaderHost {

	public static FileDownloader start(String[] args) {
		// Only arguments with '=' become parameters. The split is at the first '=', so a value may
		// itself hold '='. A repeated name keeps its last value.
		final Properties params = new Properties();
		for (String arg : args) {
			int pos = arg.indexOf('=');
			if (pos != -1) params.setProperty(arg.substring(0, pos), arg.substring(pos + 1));
		}
		FileDownloader applet = new FileDownloader();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			// There is no document base, code base or applet context here, so these return null.
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return params.getProperty(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// init and start run on the calling thread, before the frame is shown.
		applet.init();
		applet.start();
		JFrame frame = new JFrame("FileDownloader");
		frame.add(applet);
		frame.setSize(400, 150);
		// DISPOSE_ON_CLOSE makes windowClosed fire, and the listener then stops and destroys the
		// applet.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) { applet.stop(); applet.destroy(); }
		});
		frame.setVisible(true);
		return applet;
	}

	public static void main(String[] args) {
		start(args);
	}
}
