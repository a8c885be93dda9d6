/*
 * Fetches every alert over HTTP on its own thread and appends each non-empty line to the shared
 * alerts form, or a failure note when the request or parsing throws.
 */
package com.mellatix.liverates.screens;

import javax.microedition.lcdui.Form;

import unnamed.LoginClient;

public class AllAlertsLoader implements Runnable {

	private Login login;

	public AllAlertsLoader(Login login) {
		this.login = login;
	}

	public void run() {
		Form form = Login.alertsForm;
		try {
			String[] alerts = RatesCanvas.split(
					LoginClient.get(Login.getAllAlertsUrl(login) + Login.getLoginQuery(login)), '\n');
			for (int i = 0; i < alerts.length; i++)
				if (alerts[i].length() > 0)
					form.append(alerts[i] + "\n");
		} catch (Exception ex) {
			System.out.println("\nERROR::all alerts::" + ex.getMessage());
			form.append("Alerts could not be loaded.");
		}
	}
}
