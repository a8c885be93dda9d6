/*
 * Runs the login request on its own thread and offers static helpers that build the credentials
 * query and fetch a page. run blocks until login supplies a URL, makes one request and sets
 * success for a reply of 1 or invalidCredentials for 0. Any other reply or a failure leaves both
 * false. waiting turns false once the attempt ends, after which the flags hold the result.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class LoginClient extends Thread {

	public volatile boolean waiting = true;
	public boolean success = false;
	public boolean invalidCredentials = false;
	private String url = null;

	public synchronized void login(String url, String user, String pass, String imei) {
		this.url = url + query(user, pass, imei);
		notify();
	}

	public void run() {
		try {
			// The loop covers spurious wakeups and a login call made before the thread began
			// waiting.
			synchronized (this) {
				while (url == null)
					wait();
			}
			String answer = get(url);
			success = answer.equals("1");
			invalidCredentials = answer.equals("0");
		} catch (Exception ex) {
			System.out.println("\nERROR::login::" + ex.getMessage());
		}
		waiting = false;
	}

	public static String query(String user, String pass, String imei) {
		return "username=" + user + "&password=" + pass + "&imei=" + imei;
	}

	// The text of the page, trimmed; an IOException for anything but HTTP 200.
	public static String get(String url) throws IOException {
		HttpConnection con = null;
		InputStream in = null;
		try {
			con = (HttpConnection) Connector.open(url);
			if (con.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + con.getResponseCode() + " from " + url);
			in = con.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return new String(out.toByteArray()).trim();
		} finally {
			if (in != null)
				in.close();
			if (con != null)
				con.close();
		}
	}
}
