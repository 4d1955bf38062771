// Stand-in for the game's online server (Gaia), which can't be had here. It keeps accounts,
// sessions, scores, achievements, friends, gifts and cloud data in memory, answers the fixed
// data (rewards, version, news, content, items) from stubs/host/gaia.properties and serves the
// files in stubs/host/files. A request is a POST to /v6/<service>/<request id> with the
// parameters as repeated "p" form fields; a refused request answers -1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class GaiaServer {
	static final Path HOME = Paths.get("stubs", "host");

	private static class Account {
		final String id;
		final String device;
		String email = "";
		String password;
		String facebookId = "";
		String facebookName = "";
		final String gaiaKey = UUID.randomUUID().toString();
		final Set<LocalDate> loginDays = new TreeSet<LocalDate>();
		String lastLogin = "";
		final Map<String, Integer> scores = new HashMap<String, Integer>();
		final Set<String> achievements = new LinkedHashSet<String>();
		final Set<String> friends = new LinkedHashSet<String>();
		final List<String> gifts = new ArrayList<String>();
		String cloud = "";

		Account(String p_id, String p_device) {
			id = p_id;
			device = p_device;
		}
	}

	private final Properties m_data = new Properties();
	private final Map<String, String> m_items = new LinkedHashMap<String, String>();
	private final Map<String, Account> m_accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Account> m_sessions = new HashMap<String, Account>();
	private final HttpServer m_server;
	final String url;

	public GaiaServer() throws IOException {
		try (Reader in = Files.newBufferedReader(HOME.resolve("gaia.properties"), StandardCharsets.UTF_8)) {
			m_data.load(in);
		}
		for (String item : m_data.getProperty("items").split(",")) {
			String[] nameAndPrice = item.split("=", 2);
			m_items.put(nameAndPrice[0], nameAndPrice[1]);
		}
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/v6/", this::request);
		m_server.createContext("/files/", this::file);
		m_server.start();
		url = "http://127.0.0.1:" + m_server.getAddress().getPort() + "/v6/";
	}

	private void request(HttpExchange p_exchange) throws IOException {
		String[] path = p_exchange.getRequestURI().getPath().split("/");
		List<String> params = new ArrayList<String>();
		String form = new String(p_exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : form.split("&")) {
			if (field.startsWith("p=")) {
				params.add(URLDecoder.decode(field.substring(2), "UTF-8"));
			}
		}
		String answer;
		synchronized (this) {
			answer = answer(path[2], Integer.parseInt(path[3]), params);
		}
		reply(p_exchange, answer == null ? 404 : 200, answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange p_exchange) throws IOException {
		String name = Paths.get(p_exchange.getRequestURI().getPath()).getFileName().toString();
		Path file = HOME.resolve("files").resolve(name);
		if (!Files.isRegularFile(file)) {
			reply(p_exchange, 404, new byte[0]);
			return;
		}
		p_exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name);
		reply(p_exchange, 200, Files.readAllBytes(file));
	}

	static void reply(HttpExchange p_exchange, int p_status, byte[] p_body) throws IOException {
		p_exchange.sendResponseHeaders(p_status, p_body.length == 0 ? -1 : p_body.length);
		try (OutputStream out = p_exchange.getResponseBody()) {
			out.write(p_body);
		}
	}

	/** The answer to one request, or null for a request the server doesn't know. */
	private String answer(String p_service, int p_request, List<String> p) {
		String p0 = p.size() > 0 ? p.get(0) : "";
		String p1 = p.size() > 1 ? p.get(1) : "";
		String p3 = p.size() > 3 ? p.get(3) : "";
		Account session = m_sessions.get(p1);
		// Requests that name the player by Facebook id or device, with a session key beside it
		Account player = session != null ? session : byFacebook(p0);
		switch (p_service + "/" + p_request) {
			case "Janus/1": {
				Account account = byEmail(p0);
				return account == null || !p1.equals(account.password) ? "-1" : login(account);
			}
			case "Janus/5": {
				Account account = byDevice(p0);
				if (account == null) {
					return "-1";
				}
				// A Facebook account links to one Gaia account at a time
				Account linked = byFacebook(p1);
				if (linked != null) {
					linked.facebookId = "";
				}
				account.facebookId = p1;
				account.facebookName = p.get(3);
				return "1";
			}
			case "Janus/7": {
				Account account = byDevice(p0);
				if (account == null) {
					account = new Account(String.valueOf(1001 + m_accounts.size()), p0);
					m_accounts.put(account.id, account);
				}
				return account.id;
			}
			case "Janus/8": {
				Account account = byDevice(p0);
				return account == null ? "-1" : login(account);
			}
			case "Janus/9": {
				Account account = byDevice(p0);
				if (account == null) {
					return "-1";
				}
				account.email = p1;
				account.password = p.get(2);
				return "1";
			}
			case "Janus/10": {
				Account account = byDevice(p0);
				if (account == null || !p1.equals(account.email)) {
					return "-1";
				}
				account.email = p.get(2);
				return "1";
			}
			case "Janus/11":
				return session == null ? "-1" : session.loginDays.size() + "|" + session.lastLogin;
			case "Janus/12":
				return session == null ? "-1" : session.id;
			case "Janus/13":
				return m_data.getProperty("rewards");
			case "Janus/14": {
				Account account = byDevice(p0);
				return account == null || session != account ? "-1" : account.facebookId.isEmpty() ? "0" : "1";
			}
			case "Janus/15":
				return session == null ? "-1" : session.gaiaKey;
			case "Agon/0":
				return player == null ? "-1" : String.join(",", player.achievements);
			case "Agon/1":
				return player == null ? "-1" : player.achievements.add(p3) ? "1" : "0";
			case "Agon/2":
			case "Hephaestus/7":
				return scores(m_accounts.values(), p3);
			case "Agon/3": {
				if (session == null) {
					return "-1";
				}
				int score = Integer.parseInt(p.get(4));
				Integer best = session.scores.get(p3);
				if (best == null || !"1".equals(p.get(5)) || score > best) {
					session.scores.put(p3, score);
				}
				return String.valueOf(session.scores.get(p3));
			}
			case "Agon/5":
				return rank(m_accounts.values(), player, p1);
			case "Agon/6":
				return player == null || !player.scores.containsKey(p1) ? "-1" : String.valueOf(player.scores.get(p1));
			case "Hestia/0":
				return player == null ? "-1" : String.join(",", player.friends);
			case "Hestia/1":
			case "Hestia/2":
				if (player == null || !m_accounts.containsKey(p3)) {
					return "-1";
				}
				return (p_request == 1 ? player.friends.add(p3) : player.friends.remove(p3)) ? "1" : "0";
			case "Hestia/5": {
				Account friend = m_accounts.get(p.get(4));
				if (player == null || friend == null) {
					return "-1";
				}
				friend.gifts.add(player.id + ":" + p3);
				return "1";
			}
			case "Hestia/6":
				return player == null ? "-1" : String.join(",", player.gifts);
			case "Hephaestus/3":
				return player == null ? "-1" : scores(circle(player), p1);
			case "Hephaestus/4":
				return player == null ? "-1" : rank(circle(player), player, p1);
			case "Hephaestus/5":
			case "Hephaestus/6": {
				if (player == null) {
					return "-1";
				}
				List<String> friends = new ArrayList<String>();
				for (String friend : player.friends) {
					// Invitable friends are those who have no Facebook link yet
					if (p_request == 6 || m_accounts.get(friend).facebookId.isEmpty()) {
						friends.add(friend);
					}
				}
				int limit = Integer.parseInt(p_request == 6 ? p1 : p3);
				return String.join(",", friends.subList(0, Math.min(limit, friends.size())));
			}
			case "Hesperia/0":
				return player == null ? "-1" : player.cloud;
			case "Hesperia/1":
				if (player == null) {
					return "-1";
				}
				player.cloud = p3;
				return "1";
			case "Hesperia/4":
				return newer(m_data.getProperty("dlc.version"), p3) ? "1" : "0";
			case "Hesperia/5":
				return url.replace("/v6/", "/files/") + m_data.getProperty("dlc.pack");
			case "Hesperia/6":
				return m_data.getProperty("dlc.description");
			case "Hesperia/9":
				return newer(m_data.getProperty("version"), p3) ? "1" : "0";
			case "Hesperia/10":
				return m_data.getProperty("news");
			case "Hesperia/11":
				return m_data.getProperty("version.link");
			case "ricah/0": {
				StringBuilder items = new StringBuilder();
				for (Map.Entry<String, String> item : m_items.entrySet()) {
					items.append(items.length() == 0 ? "" : ",").append(item.getKey()).append(':').append(item.getValue());
				}
				return items.toString();
			}
			case "ricah/1":
				return m_items.containsKey(p3) ? p3 + "|" + m_items.get(p3) : "-1";
			case "ricah/2":
				return m_items.containsKey(p3) ? "1" : "-1";
			default:
				return null;
		}
	}

	private String login(Account p_account) {
		String session = UUID.randomUUID().toString();
		m_sessions.put(session, p_account);
		p_account.loginDays.add(LocalDate.now());
		p_account.lastLogin = LocalDate.now().toString();
		return session;
	}

	private Account byDevice(String p_device) {
		for (Account account : m_accounts.values()) {
			if (account.device.equals(p_device)) {
				return account;
			}
		}
		return null;
	}

	private Account byEmail(String p_email) {
		for (Account account : m_accounts.values()) {
			if (!p_email.isEmpty() && account.email.equals(p_email)) {
				return account;
			}
		}
		return null;
	}

	private Account byFacebook(String p_facebookId) {
		for (Account account : m_accounts.values()) {
			if (!p_facebookId.isEmpty() && account.facebookId.equals(p_facebookId)) {
				return account;
			}
		}
		return null;
	}

	/** The player and the player's friends. */
	private List<Account> circle(Account p_player) {
		List<Account> circle = new ArrayList<Account>();
		circle.add(p_player);
		for (String friend : p_player.friends) {
			circle.add(m_accounts.get(friend));
		}
		return circle;
	}

	/** "<account>:<score>" for each account with a score on the leaderboard, best first. */
	private static String scores(Iterable<Account> p_accounts, String p_leaderboard) {
		StringBuilder scores = new StringBuilder();
		for (Account account : ranked(p_accounts, p_leaderboard)) {
			scores.append(scores.length() == 0 ? "" : ",").append(account.id).append(':').append(account.scores.get(p_leaderboard));
		}
		return scores.toString();
	}

	private static String rank(Iterable<Account> p_accounts, Account p_player, String p_leaderboard) {
		return String.valueOf(ranked(p_accounts, p_leaderboard).indexOf(p_player) + 1);
	}

	private static List<Account> ranked(Iterable<Account> p_accounts, final String p_leaderboard) {
		List<Account> ranked = new ArrayList<Account>();
		for (Account account : p_accounts) {
			if (account.scores.containsKey(p_leaderboard)) {
				ranked.add(account);
			}
		}
		ranked.sort((a, b) -> b.scores.get(p_leaderboard) - a.scores.get(p_leaderboard));
		return ranked;
	}

	/** Whether dotted version p_latest is above p_version. */
	static boolean newer(String p_latest, String p_version) {
		String[] latest = p_latest.split("\\.");
		String[] version = p_version.split("\\.");
		for (int i = 0; i < Math.max(latest.length, version.length); i++) {
			int a = i < latest.length ? Integer.parseInt(latest[i]) : 0;
			int b = i < version.length && !version[i].isEmpty() ? Integer.parseInt(version[i]) : 0;
			if (a != b) {
				return a > b;
			}
		}
		return false;
	}
}
