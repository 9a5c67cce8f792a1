package TDSHttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP connection; the JDK's HttpURLConnection does the work.
 */
public class HTTPURLConnection {

	private HttpURLConnection mConnection;

	public HTTPURLConnection(URL url) throws IOException {
		mConnection = (HttpURLConnection)url.openConnection();
	}

	public void setRequestMethod(String method) throws IOException {
		mConnection.setRequestMethod(method);
	}

	public void setRequestProperty(String key, String value) {
		mConnection.setRequestProperty(key, value);
	}

	public void setDoOutput(boolean dooutput) {
		mConnection.setDoOutput(dooutput);
	}

	public OutputStream getOutputStream() throws IOException {
		return mConnection.getOutputStream();
	}

	/**
	 * Sends the request written to getOutputStream (the JDK would wait for getInputStream), so that
	 * it has gone out when the caller waits for the reply.
	 */
	public void connect() throws IOException {
		mConnection.connect();
		mConnection.getResponseCode();
	}

	public InputStream getInputStream() throws IOException {
		return mConnection.getInputStream();
	}

	public void disconnect() {
		mConnection.disconnect();
	}
}
