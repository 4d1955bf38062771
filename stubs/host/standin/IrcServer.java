// Stand-in for the push-message server, which speaks IRC and can't be had here. It accepts NICK
// and USER and answers 004, joins clients to channels, relays each PRIVMSG to the channel's
// other members and answers PING; it keeps each line it hears, and pings or drops its clients
// when told to.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class IrcServer {
	/** The port the app's push listener connects to. */
	public static final int PORT = 8080;

	/** Each line the clients sent, oldest first. */
	public final List<String> heard = new CopyOnWriteArrayList<String>();

	private final Map<String, Set<Client>> m_channels = new HashMap<String, Set<Client>>();
	private final Set<Client> m_clients = new CopyOnWriteArraySet<Client>();

	private class Client implements Runnable {
		final Socket socket;
		final Writer out;
		String nick = "*";

		Client(Socket p_socket) throws IOException {
			socket = p_socket;
			out = new OutputStreamWriter(p_socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		synchronized void send(String p_line) throws IOException {
			out.write(p_line + "\r\n");
			out.flush();
		}

		public void run() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					heard.add(line);
					String[] words = line.split(" ", 3);
					String command = words[0].toUpperCase();
					if (command.equals("NICK") && words.length > 1) {
						nick = words[1];
					} else if (command.equals("USER")) {
						send(":standin 004 " + nick + " standin 1.0 o o");
					} else if (command.equals("PING")) {
						send("PONG " + line.substring(5));
					} else if (command.equals("JOIN") && words.length > 1) {
						channel(words[1]).add(this);
						relay(words[1], ":" + nick + " JOIN " + words[1], null);
					} else if (command.equals("PRIVMSG") && words.length > 2) {
						relay(words[1], ":" + nick + "!" + nick + "@standin PRIVMSG " + words[1] + " " + words[2], this);
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				m_clients.remove(this);
				synchronized (m_channels) {
					for (Set<Client> members : m_channels.values()) {
						members.remove(this);
					}
				}
			}
		}
	}

	public IrcServer() throws IOException {
		final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Client connected = new Client(server.accept());
						m_clients.add(connected);
						Thread client = new Thread(connected);
						client.setDaemon(true);
						client.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	/** Pings each client, as a server does to keep its connections alive. */
	public void ping() {
		for (Client client : m_clients) {
			try {
				client.send("PING :standin");
			} catch (IOException e) {
				// the client went away
			}
		}
	}

	/** Closes each client's connection, as a network failure does. */
	public void drop() throws IOException {
		for (Client client : m_clients) {
			client.socket.close();
		}
	}

	private Set<Client> channel(String p_name) {
		synchronized (m_channels) {
			Set<Client> members = m_channels.get(p_name);
			if (members == null) {
				members = new CopyOnWriteArraySet<Client>();
				m_channels.put(p_name, members);
			}
			return members;
		}
	}

	private void relay(String p_channel, String p_line, Client p_sender) throws IOException {
		for (Client member : channel(p_channel)) {
			if (member != p_sender) {
				member.send(p_line);
			}
		}
	}
}
