// Stand-in for what Android and a person do around the app under Robolectric: it starts the
// server stand-ins, launches the app, runs the main looper in step with real time, creates the
// app's activities and services that the app starts, fires due alarms, loads the pages the app
// opens in a WebView, plays the store app on Google Play's purchase screen, presses dialog
// buttons, and prints what the app shows and sends.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.pelnera.eveX.MainActivity;
import com.valtavik.eve.NativeHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public final class Device {
	public static GaiaServer gaia;
	public static TwitterApi twitter;
	public static IrcServer irc;

	private static final Set<Object> g_seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
	private static final Map<WebView, String> g_pages = new IdentityHashMap<WebView, String>();
	private static final List<Activity> g_activities = new ArrayList<Activity>();
	private static final List<ServiceController<?>> g_services = new ArrayList<ServiceController<?>>();
	/** Which of the services that the app starts are created; the previous launch's end at the next. */
	public static Predicate<Class<?>> runService = service -> false;
	/** The intents the app sent to other apps, oldest first. */
	public static final List<Intent> sent = new ArrayList<Intent>();
	private static MainActivity g_main;
	private static long g_lastStep;
	private static int g_startId;

	/** A request sent from its own thread, as the native side sends it. */
	public static class Request extends Thread {
		private final NativeHandler m_handler;
		private final String m_line;
		public volatile String result;

		Request(NativeHandler p_handler, String p_line) {
			m_handler = p_handler;
			m_line = p_line;
		}

		@Override
		public void run() {
			result = m_handler.onCallFromNative(m_line);
		}

		/** Runs the device until the request returns, then gives its result. */
		public String result() {
			until(() -> !isAlive(), 30000);
			return result;
		}
	}

	/** Starts the server stand-ins, once, and points the app and Twitter4J at them. */
	public static synchronized void startServers() throws IOException {
		if (gaia == null) {
			gaia = new GaiaServer();
			irc = new IrcServer();
			twitter = new TwitterApi();
			System.setProperty("gaia.url", gaia.url);
			System.setProperty("irc.server", "127.0.0.1");
			twitter.configure();
		}
	}

	/** Launches the app's activity, with Google Play's billing service ready to bind. */
	public static MainActivity launch() throws IOException {
		startServers();
		Application app = RuntimeEnvironment.getApplication();
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName("com.android.vending", "PlayStore"), new PlayStore());
		for (ServiceController<?> service : g_services) {
			service.destroy();
		}
		g_services.clear();
		g_seen.clear();
		sent.clear();
		g_lastStep = System.nanoTime();
		g_main = Robolectric.buildActivity(MainActivity.class).setup().get();
		g_activities.add(g_main);
		return g_main;
	}

	public static Request send(NativeHandler p_handler, String p_line) {
		Request request = new Request(p_handler, p_line);
		request.start();
		return request;
	}

	public static String call(NativeHandler p_handler, String p_line) {
		return send(p_handler, p_line).result();
	}

	/** Runs the device until the condition holds or the time is up; tells which. */
	public static boolean until(BooleanSupplier p_condition, long p_timeoutMs) {
		long end = System.currentTimeMillis() + p_timeoutMs;
		while (!p_condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		step();
		return true;
	}

	/** Does Android's part once: the main looper, started components, alarms, pages and purchases. */
	public static void step() {
		long now = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0, now - g_lastStep)));
		g_lastStep = now;
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (ours(intent)) {
				g_activities.add(Robolectric.buildActivity(component(intent).asSubclass(Activity.class), intent).setup().get());
			} else {
				sent.add(intent);
				System.out.println("intent: " + describe(intent));
			}
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (ours(intent) && runService.test(component(intent))) {
				g_services.add(Robolectric.buildService(component(intent).asSubclass(android.app.Service.class), intent).create().startCommand(0, ++g_startId));
			}
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) g_main.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
				alarms.fireAlarm(alarm);
			}
		}
		for (Activity activity : g_activities) {
			loadPages(activity.getWindow().getDecorView());
			pay(activity);
		}
		print();
	}

	private static boolean ours(Intent p_intent) {
		return p_intent.getComponent() != null && p_intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
	}

	private static Class<?> component(Intent p_intent) {
		try {
			return Class.forName(p_intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Does the browser's part for each WebView's newly loaded URL: the page start, and the redirect's. */
	private static void loadPages(View p_view) {
		if (p_view instanceof WebView) {
			WebView webView = (WebView) p_view;
			String url = shadowOf(webView).getLastLoadedUrl();
			if (url != null && !url.equals(g_pages.put(webView, url))) {
				shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
				try {
					HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
					page.setInstanceFollowRedirects(false);
					String location = page.getHeaderField("Location");
					if (location != null) {
						shadowOf(webView).getWebViewClient().onPageStarted(webView, location, null);
					}
				} catch (IOException e) {
					System.out.println("page: " + url + " could not be loaded");
				}
			}
		} else if (p_view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) p_view;
			for (int i = 0; i < group.getChildCount(); i++) {
				loadPages(group.getChildAt(i));
			}
		}
	}

	/** Plays the store app and the person who pays on the purchase screen that the activity opened. */
	private static void pay(Activity p_activity) {
		ShadowActivity.IntentSenderRequest request = shadowOf(p_activity).getLastIntentSenderRequest();
		if (request != null && !p_activity.isFinishing() && g_seen.add(request)) {
			Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
			String purchase = screen.getStringExtra("INAPP_PURCHASE_DATA");
			System.out.println("google play: paid " + purchase);
			Intent data = new Intent().putExtra("RESPONSE_CODE", PlayStore.BILLING_RESPONSE_RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchase);
			shadowOf(p_activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
		}
	}

	private static void print() {
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			if (g_seen.add(toast)) {
				System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
			}
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && g_seen.add(dialog)) {
				System.out.println("progress dialog shown");
			} else if (dialog instanceof AlertDialog && g_seen.add(dialog)) {
				ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
				System.out.println("dialog: " + shadow.getTitle() + " | " + shadow.getMessage() + " |" + buttons((AlertDialog) dialog));
			}
		}
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			if (g_seen.add(notification)) {
				System.out.println("notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " | " + notification.extras.get(Notification.EXTRA_TEXT));
			}
		}
	}

	private static String buttons(AlertDialog p_dialog) {
		StringBuilder buttons = new StringBuilder();
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
			Button button = p_dialog.getButton(which);
			if (button != null && button.getVisibility() == View.VISIBLE) {
				buttons.append(" [").append(button.getText()).append(']');
			}
		}
		return buttons.toString();
	}

	private static String describe(Intent p_intent) {
		StringBuilder text = new StringBuilder(String.valueOf(p_intent.getAction()));
		if (p_intent.getData() != null) {
			text.append(' ').append(p_intent.getData());
		}
		Bundle extras = p_intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				text.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
			}
		}
		return text.toString();
	}

	/** The showing dialog that has buttons to press, or null. */
	public static AlertDialog openDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			if (dialog.isShowing() && dialog instanceof AlertDialog && buttons((AlertDialog) dialog).length() > 0) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** Presses the open dialog's button with the label, or "back"; tells whether it could. */
	public static boolean press(String p_label) {
		AlertDialog dialog = openDialog();
		if (dialog == null) {
			return false;
		}
		if (p_label.equalsIgnoreCase("back")) {
			dialog.onBackPressed();
			return true;
		}
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
			Button button = dialog.getButton(which);
			if (button != null && button.getText().toString().equalsIgnoreCase(p_label)) {
				button.performClick();
				return true;
			}
		}
		return false;
	}
}
