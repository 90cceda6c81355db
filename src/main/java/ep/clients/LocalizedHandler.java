/*
 * Loads localized texts from the server's localize.jsp as key=value lines into one static
 * Properties table and returns them in upper case. load must run before any lookup; until a key
 * has been loaded, getSimpleMessage and getCompoundMessage print a notice and return null.
 */
package ep.clients;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.StringTokenizer;

public class LocalizedHandler {
	private static Properties m_texts = new Properties();

	/**
	 * Returns the trimmed response, or that response unparsed when it starts with #Result=ERROR,
	 * or null when nothing was read. Each line is split at its first '=', so "A=x=y" stores "x=y"
	 * under "A". Keys are added or overwritten, never cleared.
	 */
	public static String load(String server, String sessionid, String[] resources, Properties headers) {
		String url = server + "/cases/localize.jsp?sessionid="+sessionid;
		for(int i = 0; i < resources.length; i++)
			url += "&R="+resources[i];
		String result = null;
		try {
			result = Helper.readFromURL(new URL(url), headers, true);
			if(result == null) return null;
			result = result.trim();
			if(result.startsWith("#Result=ERROR")) return result;
			
			StringTokenizer lines = new StringTokenizer(result, "\n"); 
			while(lines.hasMoreTokens()) {
				String line = lines.nextToken();
				line = line.trim();
				if("".equals(line) || line.startsWith("#")) continue;
				int pos = line.indexOf('=');
				if(pos == -1) continue;
				String res = line.substring(0, pos);
				String value = line.substring(pos+1);
				m_texts.setProperty(res, value);
			}
		} catch (MalformedURLException e) {
			System.out.println("Exception in loading localized messages:"+Helper.throwable2String(e));
		}
		return result;
	}

	public static String getSimpleMessage(String resource) {
		if(m_texts == null) { 
			System.out.println("PROBLEM: m_texts is null in getSimpleMessage!"); 
			return null; 
		}
		String value = m_texts.getProperty(resource);
		if(value == null) {
			System.out.println("PROBLEM: value is null for resource:"+resource);
			return null;
		}
		return value.toUpperCase();
	}

	/**
	 * objects is passed to MessageFormat.format as its argument list, so it has to be an Object[].
	 * formats replace the pattern's format elements in order.
	 */
	public static String getCompoundMessage(String patternID,
			Format[] formats, Object objects, boolean isCapitalize) {
		String pattern = getSimpleMessage(patternID);
		if(pattern == null) return null;
		MessageFormat messageForm = new MessageFormat("");
		messageForm.applyPattern(pattern);
		messageForm.setFormats(formats);
		StringBuffer sb = new StringBuffer(pattern.length()*2);
		messageForm.format(objects, sb, null);
		// The pattern's literal text is already upper case from getSimpleMessage, so only an
		// argument at the start needs its first character raised.
		if(isCapitalize && pattern.trim().startsWith("{")) {
			sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		}
		return sb.toString();
	}

}
