/*
 * Polls the last-alert id every refreshInterval seconds and, when it exceeds the id from the
 * previous successful poll, fetches the newest alert and passes its text to Login.showBuyAlert.
 * The first id read only sets the baseline, so alerts present at start are not shown.
 */
package unnamed;

import com.mellatix.liverates.screens.Login;

public class AlertPoller extends Thread {

	public static volatile boolean stopped = false;
	/**
	 * Each new poller becomes current, so an older one leaves its loop at its next check.
	 */
	private static volatile AlertPoller current = null;
	private String alertUrl, lastAlertIdUrl;

	public AlertPoller(String alertUrl, String lastAlertIdUrl, String user, String pass, String imei) {
		String query = LoginClient.query(user, pass, imei);
		this.alertUrl = alertUrl + query;
		this.lastAlertIdUrl = lastAlertIdUrl + query;
		stopped = false;
		current = this;
	}

	public void run() {
		int lastId = -1;
		while (!stopped && current == this) {
			try {
				int id = Integer.parseInt(LoginClient.get(lastAlertIdUrl));
				if (lastId >= 0 && id > lastId)
					Login.showBuyAlert(LoginClient.get(alertUrl));
				lastId = id;
			} catch (Exception ex) {
				System.out.println("\nERROR::alert::" + ex.getMessage());
			}
			try {
				Thread.sleep(AppConfig.refreshInterval * 1000L);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}
}
