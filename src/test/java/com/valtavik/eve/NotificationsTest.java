/*
 * Checks local notifications, pushed notifications and the push listener that reads an IRC
 * channel. Device.runService picks which services actually run; each test sets it before launching
 * and it is reset afterwards. Pushes come from a second IRC client on #slopes as lines such as
 * "ticker|title|text". shown searches NotificationManager for a matching title and text.
 */
package com.valtavik.eve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.valtavik.commonfeatures.LocalNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import standin.Device;
import standin.IrcServer;

public class NotificationsTest extends AppCase {
	@Before
	@Override
	public void launch() throws Exception {
		// Set before super.launch so that services the activity starts while launching are already
		// filtered; only LocalNotification runs.
		Device.runService = LocalNotification.class::equals;
		super.launch();
	}

	@After
	public void noServices() {
		// runService is static, so later tests would otherwise inherit this choice.
		Device.runService = service -> false;
	}

	private boolean shown(String p_title, String p_text) {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// String.valueOf turns a missing extra into "null", which the two-field push check
			// relies on.
			if (p_title.equals(String.valueOf(notification.extras.get(Notification.EXTRA_TITLE)))
					&& p_text.equals(String.valueOf(notification.extras.get(Notification.EXTRA_TEXT)))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void localNotificationShowsWhenDue() {
		// The fields are id, message and delay in seconds; the notification is absent right after
		// the call and appears within the 20 s wait.
		assertEquals("0", call("155|7|Come back!|2"));
		assertFalse(shown("Slopes", "Come back!"));
		await(() -> shown("Slopes", "Come back!"));
	}

	@Test
	public void clearedLocalNotificationNeverShows() {
		call("155|8|Later|1");
		assertEquals("0", call("156|8"));
		// Waits 2 s, past the 1 s delay, to show that the cancelled alarm did not fire.
		Device.until(() -> false, 2000);
		assertFalse(shown("Slopes", "Later"));
	}

	@Test
	public void pushNotificationShowsNow() {
		assertEquals("", call("110|tick|Title|Body"));
		await(() -> shown("Title", "Body"));
	}

	/** Connects a pusher to the push stand-in and waits for the push listener to join the channel after it. */
	private static Socket pusher() throws Exception {
		Socket pusher = new Socket("127.0.0.1", IrcServer.PORT);
		// Registers and joins #slopes in one write, before the listener is expected to join.
		pusher.getOutputStream().write("NICK pusher\r\nUSER pusher 8 * : pusher\r\nJOIN #slopes\r\n".getBytes(StandardCharsets.UTF_8));
		BufferedReader in = new BufferedReader(new InputStreamReader(pusher.getInputStream(), StandardCharsets.UTF_8));
		Thread joined = new Thread(() -> {
			try {
				String line;
				// Stops at a JOIN from anyone other than the pusher, meaning the listener joining
				// after it, or at the end of the stream.
				do {
					line = in.readLine();
				} while (line != null && !(line.endsWith(" JOIN #slopes") && !line.startsWith(":pusher ")));
			} catch (IOException e) {
				// the test fails waiting
			}
		});
		joined.start();
		// The reader thread ending marks the join.
		await(() -> !joined.isAlive());
		return pusher;
	}

	private static void push(Socket p_pusher, String p_text) throws IOException {
		p_pusher.getOutputStream().write(("PRIVMSG #slopes :" + p_text + "\r\n").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void pushMessagesShowWhileNotificationsAreOn() throws Exception {
		// As on current platforms, where world-readable preferences are refused
		activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		Device.runService = IRCListenerService.class::equals;
		try (Socket pusher = pusher()) {
			// A message with only two fields shows nothing.
			push(pusher, "only|two");
			push(pusher, "ticker|Sale|Half price until 10:30");
			await(() -> shown("Sale", "Half price until 10:30"));
			assertFalse(shown("two", "null"));

			// 157|0 turns push notifications off, and 157|1 turns them back on.
			call("157|0");
			push(pusher, "ticker|Off|Not shown");
			// The listener takes a second over each message
			Device.until(() -> false, 3000);
			call("157|1");
			push(pusher, "ticker|On|Shown again");
			await(() -> shown("On", "Shown again"));
			assertFalse(shown("Off", "Not shown"));
		}
	}

	@Test
	public void pushListenerAnswersPingsAndConnectsAnewAfterADrop() throws Exception {
		Device.runService = IRCListenerService.class::equals;
		pusher().close();
		// Lower-cased in Turkish, "PING" has a dotless i
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			Device.irc.ping();
			await(() -> Device.irc.heard.contains("PONG :standin"));
		} finally {
			Locale.setDefault(Locale.US);
		}
		Device.until(() -> false, 500);
		// A ping is answered only with PONG, not with a channel message.
		assertFalse(Device.irc.heard.contains("PRIVMSG #slopes :I got pinged!"));

		// After the drop, pusher() waits for the listener to join again before anything is pushed.
		Device.irc.drop();
		try (Socket pusher = pusher()) {
			push(pusher, "ticker|Back|Connected again");
			await(() -> shown("Back", "Connected again"));
		}
	}
}
