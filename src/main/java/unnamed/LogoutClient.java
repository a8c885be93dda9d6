/*
 * Sends one logout request on its own thread; success holds only for a reply of 1, and waiting
 * clears when the request ends either way.
 */
package unnamed;

public class LogoutClient extends Thread {

	public volatile boolean waiting = true;
	public boolean success = false;
	private String url;

	public LogoutClient(String url, String user, String pass, String imei) {
		this.url = url + LoginClient.query(user, pass, imei);
	}

	public void run() {
		try {
			success = LoginClient.get(url).equals("1");
		} catch (Exception ex) {
			System.out.println("\nERROR::logout::" + ex.getMessage());
		}
		waiting = false;
	}
}
