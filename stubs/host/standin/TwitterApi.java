// Stand-in for Twitter's API, which can't be had here, for the real Twitter4J: OAuth request
// tokens, an authorisation page that sends the browser back to the app's callback with a
// verifier, access tokens, and status updates, which it keeps. It refuses a request without a
// consumer key, any unknown token or verifier, and every access token while a test says so.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterApi {
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** The statuses posted, oldest first. */
	public final List<String> statuses = new CopyOnWriteArrayList<String>();
	/** Set by a test: the exchange for an access token fails. */
	public volatile boolean refuseAccessTokens;

	// request token -> callback URL, request token -> verifier, access token -> screen name
	private final Map<String, String> m_callbacks = new HashMap<String, String>();
	private final Map<String, String> m_verifiers = new HashMap<String, String>();
	private final Map<String, String> m_accessTokens = new HashMap<String, String>();
	private HttpServer m_server;
	final String url;

	public TwitterApi() throws IOException {
		start(0);
		url = "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
	}

	/** Listens again, on the port it had, after stop(). */
	public void start(int p_port) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", p_port), 0);
		m_server.createContext("/", this::handle);
		m_server.start();
	}

	/** Stops listening, so that Twitter can't be reached; gives the port. */
	public int stop() {
		int port = m_server.getAddress().getPort();
		m_server.stop(0);
		return port;
	}

	private synchronized void handle(HttpExchange p_exchange) throws IOException {
		Map<String, String> params = parameters(p_exchange);
		String token = params.get("oauth_token");
		String answer = null;
		switch (p_exchange.getRequestURI().getPath()) {
			case "/oauth/request_token":
				if (!params.getOrDefault("oauth_consumer_key", "").isEmpty() && params.containsKey("oauth_callback")) {
					String requestToken = UUID.randomUUID().toString();
					m_callbacks.put(requestToken, params.get("oauth_callback"));
					answer = "oauth_token=" + requestToken + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true";
				}
				break;
			case "/oauth/authorize":
				if (m_callbacks.containsKey(token)) {
					String verifier = UUID.randomUUID().toString();
					m_verifiers.put(token, verifier);
					p_exchange.getResponseHeaders().set("Location", m_callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
					GaiaServer.reply(p_exchange, 302, new byte[0]);
					return;
				}
				break;
			case "/oauth/access_token":
				if (!refuseAccessTokens && m_verifiers.containsKey(token) && m_verifiers.get(token).equals(params.get("oauth_verifier"))) {
					m_verifiers.remove(token);
					m_callbacks.remove(token);
					String accessToken = "1-" + UUID.randomUUID();
					m_accessTokens.put(accessToken, "player");
					answer = "oauth_token=" + accessToken + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=1&screen_name=player";
				}
				break;
			case "/1.1/statuses/update.json":
				if (m_accessTokens.containsKey(token) && params.containsKey("status")) {
					statuses.add(params.get("status"));
					System.out.println("twitter: posted " + params.get("status"));
					answer = "{\"id\":" + statuses.size() + ",\"id_str\":\"" + statuses.size() + "\",\"text\":\"" + params.get("status").replace("\\", "\\\\").replace("\"", "\\\"")
							+ "\",\"created_at\":\"Wed Dec 16 12:00:00 +0000 2026\",\"user\":{\"id\":1,\"screen_name\":\"" + m_accessTokens.get(token) + "\"}}";
				}
				break;
		}
		GaiaServer.reply(p_exchange, answer == null ? 401 : 200, answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8));
	}

	/** The OAuth parameters of the Authorization header, the query and the form body. */
	private static Map<String, String> parameters(HttpExchange p_exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String authorization = p_exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null) {
			Matcher matcher = OAUTH_PARAM.matcher(authorization);
			while (matcher.find()) {
				params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), "UTF-8"));
			}
		}
		String query = p_exchange.getRequestURI().getRawQuery();
		String form = new String(p_exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : ((query == null ? "" : query) + "&" + form).split("&")) {
			String[] nameAndValue = field.split("=", 2);
			if (nameAndValue.length == 2) {
				params.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], "UTF-8"));
			}
		}
		return params;
	}

	/** Points Twitter4J at this stand-in. */
	void configure() {
		System.setProperty("twitter4j.oauth.requestTokenURL", url + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", url + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", url + "oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", url + "1.1/");
	}
}
