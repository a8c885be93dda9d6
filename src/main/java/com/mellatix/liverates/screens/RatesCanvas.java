/*
 * Draws a live rates table that a background thread keeps refreshing. startUpdates builds the
 * request URLs and starts run. run fills Login's item and column widgets until one pass gets both,
 * then every refreshInterval seconds swaps in a new table keyed by item name and keeps the
 * previous one. paint reads these fields without locking and colours each value by its change
 * since that previous table.
 */
package com.mellatix.liverates.screens;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import unnamed.AppConfig;
import unnamed.LoginClient;
import unnamed.Storage;

public class RatesCanvas extends Canvas implements Runnable {

	/**
	 * Static, so it stops the updater of any canvas; startUpdates clears it before starting the
	 * thread, or the new loop would end at once.
	 */
	public static volatile boolean stopRequested = false;
	// Column ids start at 1; a 0 in visibleColumns ends the list.
	public static int[] columnIds = new int[0];
	public static int[] visibleColumns = new int[0];
	/**
	 * Header names from the feed's first line; column id k is named by columnNames[k - 1].
	 */
	private static String[] columnNames = new String[0];
	public volatile boolean running = false;

	private String viewInfoUrl, symbolsUrl;
	/**
	 * run keeps looping only while it is this thread, so a later startUpdates makes an older
	 * thread leave at its next check.
	 */
	private volatile Thread updater = null;
	/**
	 * Each maps an item name to its split feed line, whose index 0 is the name and index k the
	 * value of column k.
	 */
	private Hashtable rates = new Hashtable(), previousRates = new Hashtable();

	public void startUpdates(String viewInfoUrl, String symbolsUrl, String user, String pass, String imei) {
		String query = LoginClient.query(user, pass, imei);
		this.viewInfoUrl = viewInfoUrl + query;
		this.symbolsUrl = symbolsUrl + query;
		// Both point at one empty table, so the first refresh has no previous values and colours
		// nothing as changed.
		rates = previousRates = new Hashtable();
		stopRequested = false;
		running = true;
		updater = new Thread(this);
		updater.start();
	}

	public void run() {
		Thread me = Thread.currentThread();
		boolean loaded = false;
		while (running && !stopRequested && updater == me) {
			try {
				// Items and columns load until a pass gets through both requests; a failure before
				// loaded is set repeats them next time.
				if (!loaded)
					loadItems(split(LoginClient.get(symbolsUrl), '\n'));
				String[] lines = split(LoginClient.get(viewInfoUrl), '\n');
				if (!loaded)
					loadColumns(split(lines[0], '|'));
				loaded = true;
				Hashtable next = new Hashtable();
				for (int i = 1; i < lines.length; i++) {
					String[] values = split(lines[i], '|');
					next.put(values[0], values);
				}
				previousRates = rates;
				rates = next;
				repaint();
			} catch (Exception ex) {
				// Any failure, a non-200 reply included, is only logged; the loop waits and tries
				// again.
				System.out.println("\nERROR::rates::" + ex.getMessage());
			}
			try {
				Thread.sleep(AppConfig.refreshInterval * 1000L);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	// The feed's items, in the saved order first; names the feed no longer has are dropped.
	private void loadItems(String[] names) {
		Vector feed = new Vector(), order = new Vector();
		for (int i = 0; i < names.length; i++)
			if (names[i].length() > 0)
				feed.addElement(names[i]);
		// E.g. feed A, B, C with saved order C, X, A gives C, A, B: X is dropped and B follows the
		// saved names.
		String saved = Storage.read("rowOrderSettingDb");
		if (saved != null) {
			String[] savedNames = split(saved, ',');
			for (int i = 0; i < savedNames.length; i++)
				if (feed.contains(savedNames[i]) && !order.contains(savedNames[i]))
					order.addElement(savedNames[i]);
		}
		for (int i = 0; i < feed.size(); i++)
			if (!order.contains(feed.elementAt(i)))
				order.addElement(feed.elementAt(i));
		String[] ordered = new String[order.size()];
		order.copyInto(ordered);
		Login.itemChoice.deleteAll();
		Login.orderList.deleteAll();
		for (int i = 0; i < ordered.length; i++) {
			Login.itemChoice.append(ordered[i], null);
			Login.itemChoice.setSelectedIndex(i, true);
			Login.orderList.append(ordered[i], null);
		}
		Login.selectedOrder = ordered;
	}

	private void loadColumns(String[] names) {
		int[] ids = new int[names.length], visible = new int[names.length];
		Login.columnChoice.deleteAll();
		for (int i = 0; i < names.length; i++) {
			ids[i] = visible[i] = i + 1;
			Login.columnChoice.append(names[i], null);
			Login.columnChoice.setSelectedIndex(i, true);
		}
		columnNames = names;
		columnIds = ids;
		visibleColumns = visible;
	}

	protected void paint(Graphics g) {
		g.setColor(AppConfig.backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, AppConfig.fontSize);
		g.setFont(font);
		int[] visible = visibleColumns;
		int count = 0;
		while (count < visible.length && count < AppConfig.columnCount && visible[count] != 0)
			count++;
		String[] items = Login.selectedOrder;
		int rows = items == null ? 0 : Math.min(items.length, AppConfig.rowCount);
		int left = 0, height = font.getHeight();
		for (int r = 0; r < rows; r++)
			left = Math.max(left, font.stringWidth(items[r] + " "));
		// E.g. a 240-pixel width, a 60-pixel margin and 3 columns give 60 pixels each; Math.max
		// keeps zero columns from dividing by zero.
		int width = (getWidth() - left) / Math.max(count, 1);
		g.setColor(AppConfig.textColor);
		for (int c = 0; c < count; c++)
			g.drawString(columnNames[visible[c] - 1], left + (c + 1) * width - 2, 0, Graphics.TOP | Graphics.RIGHT);
		Hashtable now = rates, before = previousRates;
		for (int r = 0; r < rows; r++) {
			int y = (r + 1) * height;
			g.setColor(AppConfig.textColor);
			g.drawString(items[r], 0, y, Graphics.TOP | Graphics.LEFT);
			String[] values = (String[]) now.get(items[r]), old = (String[]) before.get(items[r]);
			for (int c = 0; values != null && c < count; c++) {
				int k = visible[c];
				if (k >= values.length)
					continue;
				g.setColor(colour(values[k], old != null && k < old.length ? old[k] : null));
				g.drawString(withCasting(items[r], values[k]), left + (c + 1) * width - 2, y, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	/**
	 * A rise gives highlightColor, a fall red, and no change, no previous value or a non-number
	 * the text colour; raw feed values are compared, before any casting amount.
	 */
	private static int colour(String value, String previous) {
		try {
			if (previous != null) {
				double change = Double.parseDouble(value) - Double.parseDouble(previous);
				if (change > 0)
					return AppConfig.highlightColor;
				if (change < 0)
					return 0xFF0000;
			}
		} catch (NumberFormatException ex) {
		}
		return AppConfig.textColor;
	}

	/**
	 * Adds the Gold field's amount to items whose upper-cased name contains GOLD, else the Silver
	 * field's to those with SILVER, only while the first castingChoice entry is ticked.
	 */
	private static String withCasting(String item, String value) {
		if (!Login.castingChoice.isSelected(0))
			return value;
		String name = item.toUpperCase();
		TextField field = name.indexOf("GOLD") >= 0 ? Login.goldField
				: name.indexOf("SILVER") >= 0 ? Login.silverField : null;
		return field == null ? value : add(value, field.getString().trim());
	}

	// The sum, to as many decimals as the more precise of the two; the value alone when either is no number.
	private static String add(String value, String amount) {
		try {
			double scale = 1;
			// E.g. 62310 and 100.5 give scale 10 and 62410.5; adding 0.5 before floor rounds half
			// up, and with scale 1 the sum prints without a decimal point.
			for (int i = Math.max(decimals(value), decimals(amount)); i > 0; i--)
				scale *= 10;
			double sum = Math.floor((Double.parseDouble(value) + Double.parseDouble(amount)) * scale + 0.5) / scale;
			return scale == 1 ? String.valueOf((long) sum) : String.valueOf(sum);
		} catch (NumberFormatException ex) {
			return value;
		}
	}

	private static int decimals(String number) {
		int dot = number.indexOf('.');
		return dot < 0 ? 0 : number.length() - dot - 1;
	}

	/**
	 * Empty parts are kept, so "a||b" gives three parts and an empty text one empty part.
	 */
	static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0, end;
		while ((end = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, end).trim());
			start = end + 1;
		}
		parts.addElement(text.substring(start).trim());
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
