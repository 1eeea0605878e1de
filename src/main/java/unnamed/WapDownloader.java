/*
 * Background thread that fetches one URL over HTTP, optionally posting a body and adding one
 * request header, and stores the bytes in result. run makes up to three attempts and stops at the
 * first that sets result. It then sets status to 1 on success or 2 on failure; status stays 0
 * while the thread runs, so callers poll it. In mode 0 the request goes to a gateway host with the
 * real host passed in a header; any other mode opens the URL directly.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class WapDownloader extends Thread
{
	public byte status = 0;

	public byte[] result = null;

	private byte[] postData = null;
	private String url = null;
	private byte mode = 0;
	public byte attempts;

	private String matchText = "<wml>";
	
	private String headerName;
	private String headerValue;
	
	private HttpConnection connection = null;

	public WapDownloader(String url)
	{
		this(url, null, (byte) 0, "<wml>");
	}

	public WapDownloader(String url, byte[] postData, byte mode) {
		this(url, postData, mode, "<wml>");
	}

	private WapDownloader(String url, byte[] postData, byte mode, String matchText)
	{
		status = 0;
		this.url = url;
		this.mode = mode;
		this.postData = postData;
		this.matchText = matchText;
	}
	
	public final void setHeader(String header, String value) {
		headerName = header;
		headerValue = value;
	}

	public final void startLoad()
	{
		start();
	}

	public final void run()
	{
		// An exception, a non-200 response or a body containing the match text leaves result null
		// and uses up one attempt; cancel sets attempts to 3 so no further attempt starts.
		while (attempts < 3 && result == null)
		{
			try
			{
				attempts++;
				fetch(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (result == null)
		{
			status = 2;
		}
		else
		{
			status = 1;
		}
	}

	private void fetch(String url)
			throws IOException
	{
		InputStream stream = null;
		byte[] content = null;
		try {
			StringBuffer buffer = new StringBuffer();
			
			if (mode == 0) {
				// go through the gateway and pass the real host in X-Online-Host
				buffer.append("http://");
				// The system property overrides the built-in gateway address when it is set.
				buffer.append(System.getProperty("wap.gateway") == null ? "10.0.0.172" : System.getProperty("wap.gateway"));
				final String httpUrl = url.substring("http://".length());
				final String host = httpUrl.indexOf('/') < 0 ? httpUrl : httpUrl.substring(0, httpUrl.indexOf('/')); 
				url = httpUrl.indexOf('/') < 0 ? httpUrl : httpUrl.substring(httpUrl.indexOf('/'));
				buffer.append(url);
				connection = (HttpConnection) Connector.open(buffer.toString());
				connection.setRequestProperty("X-Online-Host", host);
			} else {
				connection = (HttpConnection) Connector.open(url);
			}
			
			if (headerName != null) {
				connection.setRequestProperty(headerName, headerValue);
			}
			
			// The body is written before getResponseCode, which sends the request.
			if (this.postData != null) {
				connection.setRequestMethod("POST");
				OutputStream os = connection.openOutputStream();
				try {
					os.write(postData);
				} finally {
					os.close();
				}
			}
			final int responseCode = connection.getResponseCode();
			if (responseCode == HttpConnection.HTTP_OK) {
				stream = connection.openInputStream();
				// A length of -1 means unknown, so the body is read to the end of the stream;
				// otherwise exactly length bytes are read, and an early end throws and fails this
				// attempt.
				int length = (int)connection.getLength();
				if (length == -1) {
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int c;
					while ((c = stream.read()) != -1) {
						baos.write(c);
					}
					content = baos.toByteArray();
					baos.close();
				} else {
					content = new byte[length];
					for (int i = 0; i < length; ++i) {
						int b = stream.read();
						if (b == -1) {
							throw new IOException();
						}
						content[i] = (byte)b;
					}
				}
				
				// a response containing the match text is rejected
				boolean hasMatch = false;
				if (matchText != null) {
					int mlen = matchText.length();
					// Tries the match text at every offset of the body, comparing each byte with
					// the matching char.
					for (int i = 0, clen = content.length; i < clen; ++i) {
						int j = 0;
						while (j < mlen && j + i < clen && content[i + j] == matchText.charAt(j)) {
							j++;
						}
						if (j == mlen) {
							hasMatch = true;
						}
					}
				}
				if (!hasMatch) {
					result = content;
				}
			}
		} finally {
			if (stream != null) {
				stream.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
	}

	/**
	 * If no connection has been opened yet, the exception from close is caught and printed.
	 */
	public final void cancel()
	{
		try
		{
			attempts = 3;
			connection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
