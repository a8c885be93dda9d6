/*
 * Holds colour constants and the mutable settings that screens and threads share: server address,
 * refresh interval in seconds, table size, font size and colours.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class AppConfig {

	public static final int WHITE = 0xFFFFFF;
	public static final int YELLOW = 0xFFFF00;
	public static final int onBlackGreen = 0x00FF00;
	public static final int onBlackSky = 0x00BFFF;

	public static String baseUrl = "http://localhost:8080/";
	public static String serverIp = null;
	public static int refreshInterval = 1;
	public static int columnCount = 3;
	public static int rowCount = 8;
	public static int fontSize = Font.SIZE_MEDIUM;
	public static int backgroundColor = 0;
	public static int textColor = WHITE;
	public static int highlightColor = onBlackGreen;
}
