/*
 * Runs the game's activity. onCreate makes this the shared context and starts the common features,
 * the IRC listener service and a Flurry tracker. Each later lifecycle step is forwarded to that
 * tracker. The activity also answers Twitter and Facebook callbacks, keeping the signed-in account
 * in the fields SDLActivity exposes. It schedules and cancels local notifications through
 * AlarmManager.
 */
package com.valtavik.eve;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.pelnera.facebook.SNSInterface;
import com.valtavik.commonfeatures.DownloadableContentCF;
import com.valtavik.commonfeatures.FlurryCF;
import com.valtavik.commonfeatures.GaiaCF;
import com.valtavik.commonfeatures.LocalNotification;
import com.valtavik.commonfeatures.SnsCF;
import com.valtavik.commonfeatures.TwitterWrapper;
import com.valtavik.util.tracker.FlurryTracker;

import jp.telrolix.snoopy.Downhill.android.R;

import org.libsdl.app.SDLActivity;

/**
 * The game's activity: starts the common features and the push listener, and hands its
 * lifecycle to the tracker.
 */
public class EVEActivity extends SDLActivity implements TwitterWrapper.ITwitterBase, SNSInterface {
	/**
	 * Set in onCreate, so getContext returns null until the first activity has been created.
	 */
	private static EVEActivity g_context;

	private FlurryTracker m_tracker;

	public static Context getContext() {
		return g_context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before the features start, so any of them calling getContext while initialising
		// sees this activity.
		g_context = this;

		GaiaCF.initInstance(this);
		SnsCF.initInstance(this);
		FlurryCF.initInstance(this);
		DownloadableContentCF.initInstance(this);

		startService(new Intent(this, IRCListenerService.class));

		// The tracker exists only after onCreate; the lifecycle overrides below rely on Android
		// calling onCreate first.
		m_tracker = new FlurryTracker();
		m_tracker.setKey(getString(R.string.flurry_key));
		m_tracker.initialize(this, null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		m_tracker.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_tracker.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_tracker.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		m_tracker.onStop();
	}

	// TwitterWrapper.ITwitterBase
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public ViewGroup getRootView() {
		return (ViewGroup) findViewById(android.R.id.content);
	}

	// SNSInterface
	@Override
	public void onLoggedIn(String p_id, String p_name, String p_token) {
		m_facebookID = p_id;
		m_facebookName = p_name;
		m_facebookToken = p_token;
	}

	@Override
	public void onUserDetails(String p_name, String p_invitableFriends) {
		m_facebookName = p_name;
		// The details overwrite the name set at login; the invitable friends list stays empty
		// until this arrives.
		m_invitableFriends = p_invitableFriends;
	}

	@Override
	public void onLoggedOut() {
		// Reset to empty strings, not null, so the getters keep returning strings while signed
		// out.
		m_facebookID = "";
		m_facebookName = "";
		m_facebookToken = "";
		m_invitableFriends = "";
	}

	/**
	 * Fetches the user's details when Facebook is logged in.
	 */
	public void checkFbLoginStatus() {
		// Only the string "1" counts as logged in; any other answer skips the details fetch.
		if (SnsCF.getInstance().getFacebookLoginStatus().equals("1")) {
			SnsCF.getInstance().getFbUserDetails();
		}
	}

	/**
	 * Shows the message as a notification after the given number of seconds.
	 */
	public void setLocalNotification(int p_id, String p_message, int p_seconds) {
		Intent intent = new Intent(this, LocalNotification.class);
		intent.putExtra(LocalNotification.GAIA_NOTIF, true);
		intent.putExtra(LocalNotification.GAIA_NOTIF_ID, p_id);
		intent.putExtra(LocalNotification.GAIA_NOTIF_MSG, p_message);
		// p_id is the request code, so each id keeps its own alarm, and calling again with the
		// same id replaces that alarm's message.
		PendingIntent pIntent = PendingIntent.getService(this, p_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The multiply is done in long; in int, any delay past 2,147,483 seconds would overflow to
		// a negative time.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + p_seconds * 1000L, pIntent);
	}

	public void clearLocalNotification(int p_id) {
		Intent intent = new Intent(this, LocalNotification.class);
		// PendingIntent matching ignores extras, so this bare intent with the same p_id finds the
		// alarm set above and cancel removes it.
		PendingIntent pIntent = PendingIntent.getService(this, p_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pIntent);
	}
}
