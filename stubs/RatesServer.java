// Stand-in for the rates server, whose ASP.NET pages cannot be had: a small HTTP server that answers the
// app's seven pages in plain text from the files of a data folder, read again on every request.
// Run: java stubs/RatesServer.java [port] [data folder]   (defaults: 8080 and stubs/data)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class RatesServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/data");
		start(port, data);
		System.out.println("Rates server stand-in on port " + port + ", data in " + data);
	}

	public static HttpServer start(int port, File data) throws IOException {
		Set<String> loggedIn = ConcurrentHashMap.newKeySet();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, data, loggedIn);
			} catch (RuntimeException | IOException ex) {
				ex.printStackTrace();
				reply(exchange, 500, "");
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File data, Set<String> loggedIn) throws IOException {
		String page = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String user = query.get("username") + "|" + query.get("password");
		if (page.equals("Newclientlogin.aspx")) {
			boolean known = lines(data, "users.txt").contains(user);
			if (known)
				loggedIn.add(user);
			reply(exchange, 200, known ? "1" : "0");
			return;
		}
		if (page.equals("Newlogout.aspx")) {
			reply(exchange, 200, loggedIn.remove(user) ? "1" : "0");
			return;
		}
		if (!loggedIn.contains(user)) {
			reply(exchange, 403, "");
			return;
		}
		List<String> rates = lines(data, "rates.txt");
		List<String> alerts = lines(data, "alerts.txt");
		switch (page) {
		case "NewMviewInfo.aspx":
			reply(exchange, 200, String.join("\n", rates));
			break;
		case "NewGetSymbols.aspx":
			List<String> names = new ArrayList<>();
			for (String line : rates.subList(Math.min(1, rates.size()), rates.size()))
				names.add(line.split("\\|")[0]);
			reply(exchange, 200, String.join("\n", names));
			break;
		case "Alerts/NewLastAlertID.aspx":
			reply(exchange, 200, String.valueOf(alerts.size()));
			break;
		case "Alerts/NewGetAlert.aspx":
			reply(exchange, 200, alerts.isEmpty() ? "" : alerts.get(alerts.size() - 1));
			break;
		case "Alerts/NewGetAllAlerts.aspx":
			Collections.reverse(alerts);
			reply(exchange, 200, String.join("\n", alerts));
			break;
		default:
			reply(exchange, 404, "");
		}
	}

	// The file's lines that are not blank, trimmed; none when there is no such file.
	private static List<String> lines(File data, String name) throws IOException {
		List<String> lines = new ArrayList<>();
		File file = new File(data, name);
		if (file.exists())
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				if (!line.trim().isEmpty())
					lines.add(line.trim());
		return lines;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
