/*
 * Runs end-to-end checks of the app. A local HTTP server serves text files from a temporary
 * folder, AppConfig.baseUrl points at it, and the Login MIDlet boots headless in this JVM so tests
 * can read its static fields. Helpers press commands, type into fields and tick choices on the UI
 * event thread, then inspect the screen, the record stores and a recorded paint of the canvas.
 * Every test shares one server and one MIDlet, so backToStart returns to the login form first and
 * tests restore the settings they change.
 */
import static org.junit.Assert.*;

import com.mellatix.liverates.screens.Login;
import com.mellatix.liverates.screens.RatesCanvas;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import unnamed.AlertPoller;
import unnamed.AppConfig;
import unnamed.Storage;

// Drives the MIDlet in MicroEmulator's headless host against the stand-in rates server, as a user would.
public class LiveRatesTest {
	/**
	 * A header line, then one line per item: a name and four values. Expected numbers come from
	 * it, e.g. 62310 + 100.5 gives 62410.5 in the casting test.
	 */
	static final String[] RATES = { "Bid|Ask|High|Low", "GOLD 999|62310|62350|62500|62100",
			"GOLD 995|62060|62100|62250|61850", "SILVER 999|74200|74300|74800|73900" };
	static File data;
	static int port;

	@BeforeClass
	public static void startServerAndMidlet() throws Exception {
		data = Files.createTempDirectory("rates").toFile();
		// The one pair the server accepts, and one alert already present.
		write("users.txt", "demo|demo123");
		write("alerts.txt", "old one");
		port = freePort();
		RatesServer.start(port, data);
		AppConfig.baseUrl = "http://localhost:" + port + "/";
		Headless.main(new String[] { "--usesystemclassloader", Login.class.getName() });
		// Headless.main returns before the MIDlet is up, so setup waits for Login's form.
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Login && onLoginForm());
	}

	@Before
	public void backToStart() throws Exception {
		write("rates.txt", RATES);
		// Waits for a timed alert left by the last test to close; one that stays up fails here
		// after about 10 seconds.
		waitUntil(() -> !(current() instanceof Alert));
		// Any other form is left with Done, and the rates screen with logout.
		if (!onLoginForm() && !(current() instanceof RatesCanvas))
			press("Done");
		if (current() instanceof RatesCanvas)
			logout();
	}

	@Test
	public void exitThenStartBringsBackLoginAndSettings() throws Exception {
		// Deleting every record store makes the next start behave like a first run.
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++)
			RecordStore.deleteRecordStore(stores[i]);
		exitAndStart();
		assertEquals("", text("User Name:"));
		press("Settings");
		assertEquals("127.0.0.1", text("Server IP:"));
		type("Server IP:", "127.0.0.1:" + port);
		type("No Of Rows To Show:", "5");
		select(choice("Choose Font Size:"), 2, true);
		press("Done");
		login("demo", "demo123");
		logout();
		exitAndStart();
		assertEquals("demo", text("User Name:"));
		assertEquals("demo123", text("Password:"));
		press("Settings");
		assertEquals("127.0.0.1:" + port, text("Server IP:"));
		assertEquals("5", text("No Of Rows To Show:"));
		assertTrue(choice("Choose Font Size:").isSelected(2));
		assertEquals(Font.SIZE_LARGE, AppConfig.fontSize);
		// Puts back the rows and font size that other tests expect.
		type("No Of Rows To Show:", "8");
		select(choice("Choose Font Size:"), 1, true);
		press("Done");
	}

	@Test
	public void settingsDoneSavesAndLimitsTheRatesTable() throws Exception {
		press("Settings");
		type("No Of Columns To Show:", "2");
		type("No Of Rows To Show:", "1");
		select(choice("Choose Font Size:"), 0, true);
		press("Done");
		assertTrue(onLoginForm());
		// Columns and rows are stored together as columns|rows.
		assertEquals("2|1", Storage.read("rowcolSettingDb"));
		loggedIn();
		Painted p = paint();
		assertEquals(Font.SIZE_SMALL, p.fontSize);
		// One row and two columns: two headers, the item name and its two values make five
		// strings.
		assertEquals(5, p.texts.size());
		assertEquals(Arrays.asList("Bid", "Ask"), p.texts.subList(0, 2));
		logout();
		press("Settings");
		// An empty column count leaves the stored value alone; the screen that follows is closed
		// with OK.
		type("No Of Columns To Show:", "");
		press("Done");
		assertEquals("2|1", Storage.read("rowcolSettingDb"));
		press("OK");
		type("No Of Columns To Show:", "3");
		type("No Of Rows To Show:", "8");
		select(choice("Choose Font Size:"), 1, true);
		press("Done");
	}

	@Test
	public void loginWithKnownPairShowsRatesAndSavesCredentials() throws Exception {
		loggedIn();
		assertEquals("demo|demo123", Storage.read("mydatabase"));
	}

	@Test
	public void loginErrorsShowAlerts() throws Exception {
		login("", "");
		assertAlert("Please Enter UserName.");
		login("demo", "wrong");
		assertAlert("Invalid UserName or Password.");
	}

	@Test
	public void serverIpIsUsedAndNoServerIsAServerError() throws Exception {
		press("Settings");
		// A port nothing listens on, so the connection fails and a server error is shown.
		type("Server IP:", "127.0.0.1:" + freePort());
		select(choice("Use Server IP"), 0, true);
		press("Done");
		login("demo", "demo123");
		assertAlert("Server Error.");
		// This socket accepts connections but never answers, so the request hangs; the form must
		// still come back within a second.
		try (ServerSocket silent = new ServerSocket(0)) {
			press("Settings");
			type("Server IP:", "127.0.0.1:" + silent.getLocalPort());
			press("Done");
			long start = System.currentTimeMillis();
			press("Login");
			assertTrue(onLoginForm() && System.currentTimeMillis() - start < 1000);
		}
		// The error alert comes once the hanging request fails after the socket closes.
		waitUntil(() -> current() instanceof Alert);
		assertAlert("Server Error.");
		press("Settings");
		type("Server IP:", "127.0.0.1:" + port);
		press("Done");
		login("demo", "demo123");
		assertTrue(current() instanceof RatesCanvas);
	}

	@Test
	public void logoutReturnsToLoginFormOrAlertsWhenRefused() throws Exception {
		loggedIn();
		logout();
		loggedIn();
		// Ending the session on the server first makes the app's logout get 0, which it reports as
		// an error.
		server("Newlogout.aspx");
		press("Log-out");
		assertAlert("Error Occured while log out");
		// A fresh server login lets the final logout succeed.
		server("Newclientlogin.aspx");
		logout();
	}

	@Test
	public void ratesRefreshAndRisesAndFallsAreColoured() throws Exception {
		loggedIn();
		Painted p = paint();
		// The default three columns show Bid, Ask and High, so Low is not drawn.
		assertTrue(p.texts.containsAll(Arrays.asList("Bid", "Ask", "High", "GOLD 999", "SILVER 999", "62310")));
		assertFalse(p.texts.contains("Low"));
		// The GOLD 999 bid rises from 62310 to 62400 and the SILVER 999 bid falls from 74200 to
		// 74100; the GOLD 999 ask stays at 62350.
		write("rates.txt", RATES[0], "GOLD 999|62400|62350|62500|62100", RATES[2], "SILVER 999|74100|74300|74800|73900");
		Painted[] seen = new Painted[1];
		// Waits for a refresh that shows the new bid; the array carries that paint out of the
		// lambda.
		waitUntil(() -> (seen[0] = paint()).texts.contains("62400"));
		assertEquals(AppConfig.highlightColor, seen[0].colours.get("62400").intValue());
		assertEquals(0xFF0000, seen[0].colours.get("74100").intValue());
		assertEquals(AppConfig.textColor, seen[0].colours.get("62350").intValue());
	}

	@Test
	public void eachThemeRepaintsInTheColoursItsNameGives() throws Exception {
		// Theme names read background-text-highlight, each part a key of this map.
		Map<String, Integer> colours = new HashMap<>();
		colours.put("White", AppConfig.WHITE);
		colours.put("Black", 0);
		colours.put("Yellow", AppConfig.YELLOW);
		colours.put("Green", AppConfig.onBlackGreen);
		colours.put("Blue", AppConfig.onBlackSky);
		loggedIn();
		for (int i = 0; i < 6; i++) {
			press("Change Theme");
			String[] name = choice("Choose Theme:").getString(i).split("-");
			select(choice("Choose Theme:"), i, true);
			press("Done");
			Painted p = paint();
			// The background is the first fillRect colour, and item names use the text colour.
			assertEquals(name[0], colours.get(name[0]).intValue(), p.background);
			assertEquals(name[1], colours.get(name[1]).intValue(), p.colours.get("GOLD 999").intValue());
			assertEquals(name[2], colours.get(name[2]).intValue(), AppConfig.highlightColor);
		}
	}

	@Test
	public void untickedColumnsAreHidden() throws Exception {
		loggedIn();
		press("Column Settings");
		// Unticking Bid (id 1) and High (id 3) leaves ids 2 and 4, padded with zeros to the header
		// length.
		select(choice("View Selected Column:"), 0, false);
		select(choice("View Selected Column:"), 2, false);
		press("Done");
		assertArrayEquals(new int[] { 2, 4, 0, 0 }, RatesCanvas.visibleColumns);
		// Headers come first, then the first item's name.
		assertEquals(Arrays.asList("Ask", "Low", Login.selectedOrder[0]), paint().texts.subList(0, 3));
	}

	@Test
	public void rowSettingsKeepTickedItemsOnlyAndOrderListsThem() throws Exception {
		loggedIn();
		press("Row Settings");
		ChoiceGroup items = choice("View Selected Items:");
		for (int i = 0; i < items.size(); i++)
			select(items, i, !items.getString(i).equals("GOLD 995"));
		press("Done");
		assertFalse(paint().texts.contains("GOLD 995"));
		assertTrue(paint().texts.containsAll(Arrays.asList("GOLD 999", "SILVER 999")));
		press("Order Items");
		List list = (List) current();
		assertEquals(2, list.size());
		assertFalse(Arrays.asList(list.getString(0), list.getString(1)).contains("GOLD 995"));
	}

	@Test
	public void orderItemsMovesSavesAndComesBackForAChangedFeed() throws Exception {
		loggedIn();
		press("Order Items");
		List list = (List) current();
		ArrayList<String> order = new ArrayList<>();
		for (int i = 0; i < list.size(); i++)
			order.add(list.getString(i));
		select(list, 0, true);
		// Moving the first item up and the last item down changes nothing, so the only change is
		// the first item moving to second, as order mirrors below.
		press("Move Up");
		press("Move Down");
		select(list, 2, true);
		press("Move Down");
		order.add(1, order.remove(0));
		for (int i = 0; i < 3; i++)
			assertEquals(order.get(i), list.getString(i));
		press("Done");
		Painted p = paint();
		assertTrue(p.texts.indexOf(order.get(0)) < p.texts.indexOf(order.get(1)));
		assertTrue(p.texts.indexOf(order.get(1)) < p.texts.indexOf(order.get(2)));
		// The order is saved as names joined by commas.
		assertEquals(String.join(",", order), Storage.read("rowOrderSettingDb"));
		// The new feed drops GOLD 995 and lists GOLD 916 first; after logging in again, the
		// remaining saved names come first and GOLD 916 comes last.
		write("rates.txt", RATES[0], "GOLD 916|57000|57100|57200|56900", RATES[1], RATES[3]);
		order.remove("GOLD 995");
		order.add("GOLD 916");
		loggedIn();
		assertEquals(order, Arrays.asList(Login.selectedOrder));
	}

	@Test
	public void castingAmountsAreAddedWhenViewIsTicked() throws Exception {
		loggedIn();
		press("Casting Rate Settings");
		// Silver gets a non-number, so only gold values change: 62310 and 62060 gain 100.5, and
		// 74200 stays.
		type("Gold:", "100.5");
		type("Silver:", "abc");
		select(choice("View Casting Rate"), 0, true);
		press("Done");
		assertTrue(paint().texts.containsAll(Arrays.asList("62410.5", "62160.5", "74200")));
		press("Casting Rate Settings");
		select(choice("View Casting Rate"), 0, false);
		press("Done");
		assertTrue(paint().texts.contains("62310"));
	}

	@Test
	public void newAlertsPopUpAsBuyAlertsUntilLogout() throws Exception {
		write("alerts.txt", "old one");
		loggedIn();
		// More than two refreshes pass without the alert that was already present popping up.
		Thread.sleep(2500);
		assertTrue(current() instanceof RatesCanvas);
		// A second line raises the last alert id from 1 to 2, which the poller shows.
		write("alerts.txt", "old one", "Buy GOLD 999 at 62000");
		waitUntil(() -> current() instanceof Alert);
		assertEquals("Buy Alert", current().getTitle());
		assertEquals("Buy GOLD 999 at 62000", ((Alert) current()).getString());
		press("OK");
		waitUntil(() -> current() instanceof RatesCanvas);
		logout();
		// No AlertPoller thread may outlive the logout.
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof AlertPoller));
	}

	@Test
	public void allAlertsAreListedNewestFirst() throws Exception {
		// The server lists alerts newest first.
		write("alerts.txt", "first", "second");
		loggedIn();
		press("GetAllAlerts");
		waitUntil(() -> Login.alertsForm.size() == 2);
		assertEquals("second", ((StringItem) Login.alertsForm.get(0)).getText().trim());
		assertEquals("first", ((StringItem) Login.alertsForm.get(1)).getText().trim());
		press("Done");
		assertTrue(current() instanceof RatesCanvas);
		// With the server session ended, the alerts page answers 403, so the form shows the
		// failure note.
		server("Newlogout.aspx");
		press("GetAllAlerts");
		waitUntil(() -> Login.alertsForm.size() == 1);
		assertTrue(((StringItem) Login.alertsForm.get(0)).getText().contains("could not be loaded"));
		press("Done");
		// Restores the server session the app still holds, so the next logout succeeds.
		server("Newclientlogin.aspx");
	}

	// Records what the canvas draws.
	static class Painted extends Graphics {
		ArrayList<String> texts = new ArrayList<>();
		/**
		 * A string drawn more than once keeps its last colour.
		 */
		Map<String, Integer> colours = new HashMap<>();
		/**
		 * background stays -1 until the first fillRect, which records the colour set at that
		 * moment.
		 */
		int colour, background = -1, fontSize;

		public void setColor(int rgb) {
			colour = rgb;
		}

		public void fillRect(int x, int y, int w, int h) {
			if (background < 0)
				background = colour;
		}

		public void setFont(Font font) {
			fontSize = font.getSize();
		}

		public void drawString(String s, int x, int y, int anchor) {
			texts.add(s);
			colours.put(s, colour);
		}
	}

	static Painted paint() {
		Painted g = new Painted();
		// Paints the current screen into the recorder through the emulator's display.
		MIDletBridge.getMIDletAccess().getDisplayAccess().paint(g);
		return g;
	}

	static void write(String name, String... lines) throws Exception {
		Files.write(new File(data, name).toPath(), Arrays.asList(lines));
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void server(String page) throws Exception {
		// The server keys sessions on name and password alone, so the imei value does not matter;
		// the reply body is ignored.
		try (InputStream in = new URL(AppConfig.baseUrl + page + "?username=demo&password=demo123&imei=null").openStream()) {
		}
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static boolean onLoginForm() {
		return current() instanceof Form && "Login".equals(current().getTitle());
	}

	/**
	 * Polls every 50 ms for about 10 seconds, then fails naming what is on screen.
	 */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		if (condition.getAsBoolean())
			return;
		Displayable d = current();
		fail("shown: " + d.getTitle() + (d instanceof Alert ? " " + ((Alert) d).getString() : "")
				+ (d instanceof RatesCanvas ? " " + paint().texts : ""));
	}

	// Runs the action on the event thread, as the emulator runs key presses, once the events before it are done.
	static void onUi(Runnable action) throws Exception {
		Throwable[] thrown = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
			done.countDown();
		});
		// Blocks until the action has run; anything it threw is rethrown here as an
		// AssertionError.
		done.await();
		if (thrown[0] != null)
			throw new AssertionError(thrown[0]);
	}

	static void press(String label) throws Exception {
		Displayable d = current();
		// getCommands is not public, so it is reached by reflection.
		java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(d))
			if (((Command) c).getLabel().equals(label)) {
				DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
				onUi(() -> access.commandAction((Command) c, d));
				// This empty call returns only after the events the command queued have run.
				onUi(() -> {
				});
				return;
			}
		fail("no " + label + " on " + d.getTitle());
	}

	static Item item(String label) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++)
			if (label.equals(form.get(i).getLabel()))
				return form.get(i);
		throw new AssertionError("no " + label + " on " + form.getTitle());
	}

	static String text(String label) {
		return ((TextField) item(label)).getString();
	}

	static void type(String label, String text) throws Exception {
		TextField field = (TextField) item(label);
		onUi(() -> field.setString(text));
	}

	static ChoiceGroup choice(String label) {
		return (ChoiceGroup) item(label);
	}

	static void select(Choice choice, int index, boolean selected) throws Exception {
		onUi(() -> choice.setSelectedIndex(index, selected));
	}

	static void assertAlert(String text) throws Exception {
		assertTrue(current() instanceof Alert);
		assertTrue(((Alert) current()).getString().contains(text));
		press("OK");
	}

	static void login(String user, String pass) throws Exception {
		type("User Name:", user);
		type("Password:", pass);
		press("Login");
		// Waits only for the login form to go away; callers check what replaced it.
		waitUntil(() -> !onLoginForm());
	}

	static void loggedIn() throws Exception {
		if (current() instanceof RatesCanvas)
			logout();
		String[] before = Login.selectedOrder;
		login("demo", "demo123");
		// A new selectedOrder shows that items loaded for this login, and a digits-only text shows
		// that a refresh was painted.
		waitUntil(() -> Login.selectedOrder != before && current() instanceof RatesCanvas
				&& paint().texts.stream().anyMatch(t -> t.matches("[0-9.]+")));
	}

	static void logout() throws Exception {
		press("Log-out");
		assertTrue(onLoginForm());
	}

	static void exitAndStart() throws Exception {
		// Exit must take Login off before initMIDlet(true) starts a new instance, which is told
		// apart from the old one by identity.
		Object before = MIDletBridge.getCurrentMIDlet();
		press("Exit");
		waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Login));
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() instanceof Login
				&& onLoginForm());
	}
}
