/*
 * Uploads a file to a URL as a multipart POST on a SwingWorker background thread and returns the
 * file name the server reports. doInBackground gathers the file and text parameters into a
 * MultipartRequest. It sends them with the caller's headers plus the multipart content type and
 * follows up to ten redirects itself. It reads the body as UTF-8 and keeps only the text after a
 * FILE: prefix. Progress is reported as 0, 10, 90 and 100, each step is logged to the DebugFrame,
 * and any failure yields null.
 */
package ep.clients;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingWorker;

//////////////////////////////////////////////
//!!! Run upload task in background thread !!!// 
//////////////////////////////////////////////

public class UploadTask extends SwingWorker<String, Void>	// result type is String
{
	String m_url;
	String m_fileName;
	DebugFrame m_debug;
	/**
	 * Extra text parameters, set only by the Properties constructor and otherwise null.
	 */
	Properties m_uploadParams;
	/**
	 * Name and value lists paired by index, set only by the list constructor.
	 */
	List<String> m_paramNames = null;
	List<String> m_paramValues = null;
	String m_fileParamName;
	/**
	 * Copied into every request; it must be non-null, because putAll on null throws and the upload
	 * then returns null.
	 */
	Properties m_httpHeaders;
	
	///////////////////// CONSTRUCTOR ////////////////////
	public UploadTask(String url, String fileName, DebugFrame debug, String fileParamName, Properties httpHeaders) 
	{
		m_url = url;
		m_fileName = fileName;
		m_debug = debug;
		m_fileParamName = fileParamName;
		m_uploadParams = null;
		m_httpHeaders = httpHeaders;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//!!! Parameters given as separate lists of names and values !!!//
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public UploadTask(String url, String fileName, DebugFrame debug, String fileParamName, List<String> paramNames, List<String> paramValues, Properties httpHeaders) 
	{
		m_url = url;
		m_fileName = fileName;
		m_debug = debug;
		m_fileParamName = fileParamName;
		m_uploadParams = null;
		m_paramNames = paramNames;
		m_paramValues = paramValues;
		m_httpHeaders = httpHeaders;
	}
	
	public UploadTask(String url, String fileName, DebugFrame debug, String fileParamName, Properties uploadParams, Properties httpHeaders) 
	{
		m_url = url;
		m_fileName = fileName;
		m_debug = debug;
		m_fileParamName = fileParamName;
		m_uploadParams = uploadParams;
		m_httpHeaders = httpHeaders;
	}

	/**
	 * The Properties defaults are applied as headers too, because propertyNames covers them. The
	 * cast means the URL must use http or https.
	 */
	static URLConnection getConnection(URL url, Properties requestHeaders) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();

		if (requestHeaders != null)
		{
			Enumeration<?> e = requestHeaders.propertyNames();
			while (e.hasMoreElements())
			{
				String name = (String)e.nextElement();
				String value = requestHeaders.getProperty(name);

				conn.setRequestProperty(name, value);
			}
		}
		
		return conn;
	}

	@Override
	protected String doInBackground() throws Exception
	{
		setProgress(0);
		// Parts go in this order: the file itself under m_fileParamName, then the list pairs, then
		// the file name again as a text part under the same name, then the Properties entries.
		MultipartRequest mp = new MultipartRequest();

		// first, add file path as file parameter
		mp.addParam(m_fileParamName, m_fileName, MultipartRequest.TYPE_FILE);

		if (this.m_paramNames != null && this.m_paramValues != null)
		{
			// Only indexes present in both lists are used, so with 3 names and 2 values the third
			// name is ignored; a pair with a null entry is skipped.
			for (int i = 0; i < Math.min(this.m_paramNames.size(), this.m_paramValues.size()); i++)
			{
				String name = this.m_paramNames.get(i);
				String value = this.m_paramValues.get(i);

				if (name != null && value != null)
				{
					mp.addParam(name, value, MultipartRequest.TYPE_TEXT);
					m_debug.append("multi param added, name:" + name + " ,value:" + value);
				}
			}
		}
		
		// second, add parameters
		mp.addParam(m_fileParamName, this.m_fileName, MultipartRequest.TYPE_TEXT);
	
		if (m_uploadParams != null)
		{
			Enumeration<?> params = m_uploadParams.keys();
			while (params.hasMoreElements())
			{
				String param = (String)params.nextElement();
				String value = m_uploadParams.getProperty(param);
			
				mp.addParam(param, value, MultipartRequest.TYPE_TEXT);
				m_debug.append("param added:" + param + " value:" + value);
			}
		}
		
		setProgress(10); // 10% upload complete
		URL url = new URL(m_url);
		String response = ""; // returned response

		int nRedirects = 0;

		/////////////////////////////////
		//!!! !--- BU uploading ---! !!!//
		/////////////////////////////////

		HttpURLConnection conn = null;
		try
		{
			Properties reqHeaders = new Properties();
			reqHeaders.putAll(m_httpHeaders);

			// The content type is set after every parameter is added. reqHeaders is reused by each
			// redirected attempt, so all of them carry it.
			reqHeaders.setProperty("Content-Type", mp.getContentType());

			// Each pass opens a fresh connection and writes the whole body again. After ten
			// redirects the loop stops, and the ProtocolException thrown below is turned into null
			// by the outer catch.
			while (nRedirects < 10)
			{
				conn = (HttpURLConnection)getConnection(url, reqHeaders);
				int nResponseCode = 0;
				String location = null;

				try
				{
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					
					m_debug.append("MP LENGTH (BUU):"+ mp.getBodyLength());

					// Fixed-length streaming sends the body without buffering it, which needs the
					// exact byte count. In this mode HttpURLConnection does not follow redirects
					// itself and reports them as HttpRetryException, hence the manual loop and the
					// catch below.
					conn.setFixedLengthStreamingMode(mp.getBodyLength());
					
					OutputStream os = conn.getOutputStream();
					mp.writeMultipartBodyTo(os);
					os.close();
					
					m_debug.append("Before 90");
					setProgress(90); // 90% upload complete
					m_debug.append("After 90");

					nResponseCode = conn.getResponseCode();
					location = conn.getHeaderField("Location");

					m_debug.append("Response code:" + nResponseCode);
				}
				catch(HttpRetryException hrEx)
				{
					m_debug.append("Uploading exception:" + Helper.throwable2String(hrEx));

					nResponseCode = hrEx.responseCode();
					location = hrEx.getLocation();
					
					m_debug.append("Response code:" + nResponseCode + " location:" + location);
				}
				
				// A 3xx code with a Location header starts another pass; any other outcome,
				// including a 3xx without Location, ends the loop with this connection.
				if (nResponseCode / 100 == 3 && location != null)
				{
					// redirect, close current connection and try again
					conn.disconnect();

					if (location.startsWith("http://") || location.startsWith("https://"))
						url = new URL(location);
					else
						url = new URL(url, location);

					++nRedirects;
					m_debug.append("redirect:" + nRedirects);
				}
				else
					break;
			} // while

			// redirected too much
			if (nRedirects >= 10)
				throw new ProtocolException("Server redirected too many times (" + nRedirects + ")");

			// exception or something else is happened
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				m_debug.append("HTTP request returned " + conn.getResponseCode() + " response code for " + url.toString());

			// get response (Response:FILE ...........)
			InputStream inStream = conn.getInputStream();
			// The body is read in 1 KB chunks until read returns -1. All bytes so far are decoded
			// again after each chunk, so a UTF-8 character split across two reads still comes out
			// whole in the final string.
			byte buffer[] = new byte[1024];
			ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
			int nReadBytes = 0;
			m_debug.append("Response start");
			while ((nReadBytes = inStream.read(buffer)) > 0)
			{
				responseBytes.write(buffer, 0, nReadBytes);
				response = responseBytes.toString("UTF8");
				m_debug.append("Response:"+response);
			}
			inStream.close();
			m_debug.append("Response end");
			setProgress(100); // 100% upload complete
			conn.disconnect();
		}
		catch (Throwable th)
		{
			// Reached on any failure, such as too many redirects or getInputStream throwing for a
			// 4xx or 5xx reply; the connection is released and null is returned.
			if (conn != null)
				conn.disconnect();

			m_debug.append("Bu - An exception has been caught while requesting " + url.toString() + ": " + Helper.throwable2String(th));
			return null;
		}
		
		/////////////////////////////////////
		//!!! !--- try to parse result ---! !!!//
		/////////////////////////////////////

		// parse output file name from response
		if (response != null)
		{
			// The reply is expected as FILE:<name>, e.g. "FILE:out.txt\n" trims and yields
			// out.txt, while an empty or different reply yields null.
			response = response.trim();

			if (response.startsWith("FILE:"))
				response = response.substring(5);
			else
				response = null; // unknown response
		}

		// OK, return file name
		return response;
	}
	
}
