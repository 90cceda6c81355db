/*
 * Static helpers for the client: JAI conversion of scanned image files into one JPEG per page,
 * text file reading and writing on disk and through the JNLP persistence service, HTTP text
 * fetches, string escaping and replacement, zero-padded date and time stamps, and Swing
 * radio-button setup. No method reads or writes shared state. The date and time strings are built
 * from fillToLength2 and fillToLength4, and jsEncode is built on replace. Most failures become
 * null or a console message; convertToJpg instead throws a RuntimeException.
 */
package ep.clients;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.PNGDecodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.applet.Applet;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.jnlp.FileContents;
import javax.jnlp.PersistenceService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class Helper {
	
	// color related methods
	static String[] colorKeys = { 
		"bgcolor", "fgcolor"
	};
	
	/**
	 * Decodes origName with the JAI codec named by format and writes each page as a JPEG. A single
	 * page becomes baseName.JPG; several pages become baseName-page1.JPG, baseName-page2.JPG and
	 * so on. Returns the written names in page order. A missing codec or any IOException ends in a
	 * RuntimeException, and pages already written stay on disk.
	 */
	public static List<String> convertToJpg(String origName,String baseName,String format,int quality) throws RuntimeException {
		List<String> outNames = new ArrayList<String>();
		// JAI names its codec "TIFF", so the short extension form is mapped to that name.
		if ("TIF".equals(format)) format = "TIFF";
		File origFile = new File(origName);
		try (SeekableStream s = new FileSeekableStream(origFile)) {
			JPEGEncodeParam jparam = new JPEGEncodeParam();
			// Quality is given as a percentage: 85 becomes 0.85 on JPEG's 0.0 to 1.0 scale.
			jparam.setQuality(quality/100.0f);
			PNGDecodeParam pngParams = new PNGDecodeParam();
			// JPEG has no alpha channel, so PNG input is decoded without one. This param is passed
			// only when format is PNG, in any letter case.
			pngParams.setSuppressAlpha(true);

			ImageDecoder dec = ImageCodec.createImageDecoder(format, s, "PNG".equals(format.toUpperCase()) ? pngParams : null);
			if(dec == null) throw new RuntimeException("ERROR: "+origFile.getName()+" "+LocalizedHandler.getSimpleMessage("SCANNER_APPLET_CANNOT_CONVERT"));
			int pages = dec.getNumPages();
			for(int i = 0; i < pages; i++) {
				String actName;
				if(pages == 1)
					actName = baseName + ".JPG";
				else
					actName = baseName + "-page" + (i+1) + ".JPG";
				RenderedImage op = dec.decodeAsRenderedImage(i);
				// Each page gets its own output stream, which is closed before the next page is
				// decoded.
				try (FileOutputStream fos = new FileOutputStream(actName)) {
					ImageEncoder encoder = ImageCodec.createImageEncoder("JPEG", fos, jparam);
					encoder.encode(op);
				}
				outNames.add(actName);		
			}
		} catch (IOException e) {
			throw new RuntimeException("ERROR: "+origFile.getName()+" IO exception");
		}
		return outNames;		
	}
	
	/**
	 * Captures the whole printStackTrace output, including any cause chain, as one string for
	 * logging.
	 */
	public static String throwable2String(Throwable th) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		th.printStackTrace(printWriter);
		return stringWriter.toString();
	}	
	
	/**
	 * Parses "r,g,b", so "255,128,0" gives that Color. It returns null for fewer than three
	 * tokens, a non-numeric or space-padded part such as " 128", or a value outside 0..255, which
	 * Color rejects. Tokens after the third are ignored.
	 */
	static Color parseColorCode(String colorCode) {
		try {
			StringTokenizer st = new StringTokenizer(colorCode, ",");
			int red = Integer.parseInt(st.nextToken());
			int green = Integer.parseInt(st.nextToken());
			int blue = Integer.parseInt(st.nextToken());
			return new Color(red, green, blue);
		} catch (Throwable e) {
			return null;
		}
	}
	
	public static Map<String, Color> getPageColors(Applet applet, String colorJSFunc) {
		Map<String, Color> colors = new HashMap<String, Color>();
		if(colorJSFunc == null) colorJSFunc = "getAppletColors";
		return colors;
	}
	
	// end of color related methods
	
	
	// string related methods
	
	public static String URLDecode(String src) {
        // Percent escapes are read as ISO-8859-1 bytes, so "%E9" becomes 'é', and '+' becomes a
        // space. ISO-8859-1 is a charset every Java platform must support.
        try {
            return URLDecoder.decode(src, "ISO-8859-1");
        } catch (UnsupportedEncodingException uee) {
        	throw new RuntimeException("Default encoding \"ISO-8859-1\" not implemented!!!");
        }
    }
	
	
	// util methods
	
	public static void writeTextFileJNLP(URL url, String content) 
		throws UnavailableServiceException, FileNotFoundException, IOException {
			// Throws UnavailableServiceException when the JNLP persistence service cannot be
			// found. create reserves up to 1000000 bytes, and its IOException is ignored so that
			// an existing entry is reused.
			PersistenceService ps = (PersistenceService) ServiceManager.lookup("javax.jnlp.PersistenceService");
			try{ ps.create(url, 1000000L); } catch (IOException e) {} // file exists!
			FileContents fc = ps.get(url);
			// true makes the service overwrite the existing contents rather than append to them.
			OutputStream os = fc.getOutputStream(true);
			// The writer uses the platform default charset, the same one readTextFileJNLP decodes
			// with.
			OutputStreamWriter fWriter = new OutputStreamWriter(os);
			fWriter.write(content);
			fWriter.close();
	}

	/**
	 * Reads the whole persisted entry at url as text and closes the stream. Unlike the URL
	 * readers, it passes every failure on to the caller.
	 */
	public static String readTextFileJNLP(URL url) 
		throws UnavailableServiceException, FileNotFoundException, IOException {
			PersistenceService ps = (PersistenceService) ServiceManager.lookup("javax.jnlp.PersistenceService");
			FileContents fc = ps.get(url);
			InputStream is = fc.getInputStream();
			String result = null;
			byte[] buffer = new byte[1024];
			
			int r = 0;
			StringBuffer content = new StringBuffer();
			while (-1 != (r = is.read(buffer))) {
				String str = new String(buffer, 0, r);
				content.append(str);
			}
			result = content.toString();
			is.close();
			return result;
	}

	public static String readFromURL(URL url, boolean useCache) {
		String result = null;
		try {
			// setDefaultUseCaches changes the default for URLConnections opened afterwards. This
			// extra connection only sets that default; openStream then opens the one that is read.
			url.openConnection().setDefaultUseCaches(useCache);
			try (InputStream is = url.openStream()) {
				// Reads the whole body and decodes it as UTF-8, whatever charset the server
				// declares.
				result = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Throwable e) {
			System.out.println("EXCEPTION in readFromURL ["+url+"] :"+throwable2String(e));
		}
		return result;
	}

	/**
	 * Works like the two-argument overload but sends each entry of httpHeaders as a request
	 * header. A key or value that is not a String fails the cast, which is caught like any other
	 * error and gives null.
	 */
	public static String readFromURL(URL url, Properties httpHeaders, boolean useCache) {
		String result = null;
		try {
			URLConnection urlConn = url.openConnection();
			urlConn.setDefaultUseCaches(useCache);

			for (Iterator<Map.Entry<Object, Object>> it = httpHeaders.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Object, Object> en = it.next();
				urlConn.setRequestProperty((String)en.getKey(), (String)en.getValue());
			}
			
			urlConn.connect();
			try (InputStream is = urlConn.getInputStream()) {
				result = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Throwable e) {
			System.out.println("EXCEPTION in readFromURL ["+url+"] :"+throwable2String(e));
		}
		return result;
	}

	/**
	 * Splits on '\n' and trims each line, which also strips a trailing '\r', so "a\r\n  \n b"
	 * gives {"a","b"}. Returns null, not an empty array, when no non-blank line remains.
	 */
	public static String[] splitNonEmptyLines(String text) {
		List<String> list = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(text, "\n");
		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			String trimmed = line.trim();
			if(!"".equals(trimmed)) {
				list.add(trimmed);
			}
		}
		if(list.isEmpty()) return null;
		return list.toArray(new String[] {});
	}

	/**
	 * Adds one radio button per name to panel, all in one ButtonGroup so that only one can be
	 * selected. Labels are upper-cased, but the action command is commandPrefix plus the name as
	 * given, and selected is compared with the name as given. tooltips and enabled may be null or
	 * shorter than names; a button without an entry keeps its default.
	 */
	public static void addRadioButtons(JPanel panel, ActionListener listener,
        String[] names, String commandPrefix, String[] tooltips, String selected, boolean[] enabled) {
        ButtonGroup group = new ButtonGroup();

		for (int i = 0; i < names.length; i++) {
            JRadioButton button = new JRadioButton();
			if(names[i] != null) button.setText(names[i].toUpperCase());
            button.setActionCommand(commandPrefix + names[i]);
			// The button is transparent with white text, so the panel's own background shows
			// behind the label.
			button.setOpaque(false);
			button.setForeground(Color.WHITE);
			if(selected != null && selected.equals(names[i])) button.setSelected(true);
            group.add(button);
            panel.add(button);
            button.addActionListener(listener);
			if(tooltips != null && tooltips.length > i) button.setToolTipText(tooltips[i]);
			if(enabled != null && enabled.length > i && enabled[i] == false) button.setEnabled(false);
        }
        
    }

	/**
	 * Deletes the regular files in fromDir whose names start with prefix. Subdirectories are
	 * skipped, and a file that fails to delete is left in place without notice.
	 */
	public static void deleteFiles(String fromDir, final String prefix) {
		FilenameFilter noDirPrefixFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(prefix) && !new File(dir, name).isDirectory();
			}
		};
	   
	   File actdirFile = new File(fromDir);
	   File[] files = actdirFile.listFiles(noDirPrefixFilter);
	   if (files == null) return; // directory missing or unreadable
	   for (int i = 0; i < files.length; i++) {
		try {
			files[i].delete();
		} catch(Exception e) {
		}
	   }
	}
	
	/**
	 * Returns the file's contents decoded with the platform default charset, or null if the file
	 * cannot be opened or read.
	 */
	public static String readTextFile(String filename) {
		String result = null;
		try {
			FileInputStream fStream = new FileInputStream(filename);
			byte[] buffer = new byte[1024];
			
			int r = 0;
			StringBuffer content = new StringBuffer();
			while (-1 != (r = fStream.read(buffer))) {
				String str = new String(buffer, 0, r);
				content.append(str);
			}
			result = content.toString();
			fStream.close();
		} catch (Throwable e) {
		}
		return result;
	}
	
	/**
	 * Replaces filename with content and creates any missing parent directories. A null content
	 * only deletes the file. Failures are printed, not thrown.
	 */
	public static void writeTextFile(String filename, String content) {
		try {
			File fFile = new File(filename);
			fFile.delete(); // if exist!
			if(content != null) {
				File parent = new File(filename).getParentFile();
				if(parent != null) parent.mkdirs();
				FileOutputStream fStream = new FileOutputStream(filename);
				fStream.write(content.getBytes());
				fStream.close();
			}
		} catch (Throwable e) {
			System.out.println("writeTextFile Exception: "+e.toString());
		}
	}
	
	public static String fillToLength2(int data) {
		return fillToLength2(""+data);
	}
	
	/**
	 * Left-pads with zeros and keeps the last two characters: 7 gives "07", 123 gives "23", and -5
	 * gives "-5".
	 */
	public static String fillToLength2(String data) {
		String str = "00" + data;
		return str.substring(str.length()-2);
	}
	
	public static String fillToLength4(int data) {
		return fillToLength4(""+data);
	}
	
	/**
	 * Four-character form of fillToLength2: 987 gives "0987" and 12345 gives "2345".
	 */
	public static String fillToLength4(String data) {
		String str = "0000" + data;
		return str.substring(str.length()-4);
	}

	/**
	 * Returns MM/dd/yyyy. month is 0-based like Calendar.MONTH, so month 0 prints as "01".
	 */
	public static String formatHumanReadableDate(int year, int month, int day) {
		String yearStr = fillToLength4(year);
		String monStr = fillToLength2(month+1); // begins from 0
		String dayStr = fillToLength2(day);
		return monStr+"/"+dayStr+"/"+yearStr;
	}

	/**
	 * Uses the same fields as formatHumanReadableDate but joins them as yyyyMMdd without
	 * separators, so strings with four-digit years sort in date order.
	 */
	public static String formatDate(int year, int month, int day) {
		String yearStr = fillToLength4(year);
		String monStr = fillToLength2(month+1); // begins from 0
		String dayStr = fillToLength2(day);
		return yearStr+monStr+dayStr;
	}

	public static String calcDayStr(GregorianCalendar cal) {
		String dayStr = fillToLength2(cal.get(Calendar.DAY_OF_MONTH));
		String monthStr = fillToLength2(cal.get(Calendar.MONTH)+1); // begins from 0
		String yearStr = fillToLength4(cal.get(Calendar.YEAR));
		return yearStr + monthStr + dayStr;
	}

	public static String calcTimeStr(GregorianCalendar cal) {
		String hourStr = fillToLength2(cal.get(Calendar.HOUR_OF_DAY));
		String minStr = fillToLength2(cal.get(Calendar.MINUTE));
		String secStr = fillToLength2(cal.get(Calendar.SECOND));
		return hourStr + minStr + secStr;
	}

	/**
	 * Gives yyyyMMdd_HHmmss from the calendar's fields, with hours on the 24-hour clock.
	 */
	public static String calcDayTimeStr(GregorianCalendar cal) {
		return calcDayStr(cal) + "_" + calcTimeStr(cal);
	}

    /**
     * Replaces each non-overlapping match of pattern, scanning left to right, so
     * replace("aaa","aa","b") gives "ba". A null source gives "", a null or empty pattern returns
     * source unchanged, and a null template deletes each match.
     */
    public static String replace( String source, String pattern, String template ) {
		if(source == null) return "";
		if ((pattern == null)  || (pattern .equals(""))) return source;
		if (template == null) template="";
		
		StringBuffer changedSource = new StringBuffer();
		int patternLen = pattern.length();
		int prevHitEnd = 0;
		
		int hit = source.indexOf(pattern);
		while(hit != -1){
			changedSource.append(source.substring(prevHitEnd,hit)).append(template);
			prevHitEnd = hit+patternLen;
			hit = source.indexOf(pattern,prevHitEnd);
		}
		if(prevHitEnd<source.length()) changedSource.append(source.substring(prevHitEnd));
		return changedSource.toString();
	}
	
	private static String jsEncode(char uniChar) {
		String res = Integer.toHexString(uniChar);
		while(res.length() < 4) res = "0" + res;
		return "\\u"+res;
	}
	
    public static String jsEncode( String str ) {
        // Backslashes must be escaped first; doing it later would double the backslashes that the
        // following replacements insert.
        String res = replace(str,"\\","\\\\");
        res = replace(res,"\"","\\\"");
        res = replace(res,"/","\\/");
        res = replace(res, "\b", "\\b");
        res = replace(res, "\n", "\\n");
        res = replace(res, "\f", "\\f");
        res = replace(res, "\r", "\\r");
        res = replace(res, "\t", "\\t");
		for(int i = res.length()-1; i >= 0; i--) {
			if(res.charAt(i) > 255)
				res = res.substring(0,i) + jsEncode(res.charAt(i)) + res.substring(i+1);
        }
        return res;
    }
	
	/**
	 * Returns the text after the last dot: "a.tar.gz" gives "gz", "name." gives "", and a name
	 * with no dot gives null.
	 */
	public static String getExtensionFromFileName(String fileName) {
		if(fileName == null) return null;
		int point = fileName.lastIndexOf('.');
		if(point == -1) return null;
		return fileName.substring(point+1);
	}

	/**
	 * Lists the string's bytes in the platform default charset as signed values, each followed by
	 * a comma, so non-ASCII bytes show as negative numbers.
	 */
	public static String debugHex(String s) {
		String ret = "VALUE:'"+s+"' BYTES:";
		byte[] b = s.getBytes();
		for(int i = 0; i < b.length; i++)
			ret += b[i] + ",";
		return ret;
	}
}
