package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import jp.telrolix.snoopy.Downhill.android.R;

/**
 * The Java end of SDL: the activity the game's native side runs in.
 */
public class SDLActivity extends Activity {
	/** Default-preferences key marking that the Facebook login status was checked. */
	public static final String FB_CHECKED = "fb_checked";

	public static SharedPreferences sharedPrefs;

	private static String g_sessionKey = "";
	private static String g_gaiaKey = "";

	// The signed-in Facebook account, empty while signed out
	protected String m_facebookID = "";
	protected String m_facebookName = "";
	protected String m_facebookToken = "";
	protected String m_invitableFriends = "";

	/**
	 * Calls into the game's native side, which handles the answer registered under the id.
	 */
	public static native void nativeCall(String p_id, String p_payload);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	public static String getSessionKey() {
		return g_sessionKey;
	}

	public static void setSessionKey(String p_sessionKey) {
		g_sessionKey = p_sessionKey;
	}

	public static String getGaiaKey() {
		return g_gaiaKey;
	}

	public static void setGaiaKey(String p_gaiaKey) {
		g_gaiaKey = p_gaiaKey;
	}

	public String appID() {
		return getString(R.string.app_id);
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public String facebookID() {
		return m_facebookID;
	}

	public String facebookName() {
		return m_facebookName;
	}

	public String facebookToken() {
		return m_facebookToken;
	}

	public String invitableFriendsList() {
		return m_invitableFriends;
	}
}
