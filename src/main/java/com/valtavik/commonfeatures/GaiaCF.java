/*
 * Bridges a native SDL game to the Gaia backend services and to a few Android features. Most
 * request methods look up a named ServiceProvider from the Gaia singleton and call request_for
 * with an integer request code plus identifying strings (device UDID or facebookID, the session
 * key, the app id), then return the raw string response unchanged. initInstance must run before
 * any other call: it stores the activity, creates the singleton and starts Gaia with its base URL.
 * The login methods write the static sessionKey that later requests send. Purchase results come
 * back asynchronously through sendMessage once iapBuyItem has registered the instance as the ricah
 * service's listener.
 */
package com.valtavik.commonfeatures;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import jp.telrolix.snoopy.Downhill.android.R;
import com.pelnera.eveX.MainActivity;
import com.pelnera.gaia.Gaia;
import com.pelnera.gaia.ServiceProvider;
import com.valtavik.eve.NativeHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.libsdl.app.SDLActivity;

/**
 * Acts as the service listener for purchase responses; sendMessage forwards them to native code
 * and cloudMessage ignores its input.
 */
public class GaiaCF implements ServiceProvider.ServiceListener
{
	/**
	 * Singleton, null until initInstance runs; getInstance returns it as is.
	 */
	private static GaiaCF g_instance;

	/**
	 * Almost every method casts this to SDLActivity, so it must be that subclass or a
	 * ClassCastException is thrown.
	 */
	public static Activity g_activity;

	/**
	 * Fixed leaderboard used only by getScores; the other score calls take the id from the caller.
	 */
	protected final static String leaderBoardId = "2";
	protected static String userName = "";
	/**
	 * Shared by all instances and threads; empty until a login succeeds, so requests made earlier
	 * send an empty session key.
	 */
	protected static String sessionKey = "";
	protected static String m_cloudResponse = "";

	@Override
	public void sendMessage(String p_msg)
    {
        // Expects "code:rest". The first field must parse as an int or parseInt throws
        // NumberFormatException; "1:abc" gives value 1 and the whole "1:abc" string is forwarded.
        String[] values = p_msg.split(":");
        int value = Integer.parseInt(values[0]);
        switch(value)
        {
            case 0:
            case 1:
            case 2:
                // Codes 0 to 2 are passed to native code keyed by the GAIA_IAP_RESPONSE handler
                // id; any other code is dropped silently.
                SDLActivity.nativeCall(String.valueOf(NativeHandler.GAIA_IAP_RESPONSE), p_msg);
                break;
        }
    }

	public static void initInstance(Activity p_activity)
	{
		if (p_activity == null)
		{
			throw new IllegalArgumentException("Gaia Common Features: No activity defined for initialization.");
		}

		g_activity = p_activity;
		g_instance = new GaiaCF();

		String appId = ((SDLActivity)g_activity).appID();

		// The system property gaia.url overrides the default, and the same URL is passed as both
		// base URLs.
		String url = System.getProperty("gaia.url", "http://203.0.113.1/v6/");
		Gaia.initInstance(g_activity, url, url, appId);

	}

	public static GaiaCF getInstance()
	{
		return g_instance;
	}

	/**
	 * Whatever string the server returns, including an error code, is stored as both the session
	 * key and SDLActivity's session key.
	 */
	public String loginToJanus(String _userName, String _password)
	{
		String appId = ((SDLActivity)g_activity).appID();
		String response = Gaia.getInstance().get_service("Janus").request_for(1, _userName, _password, appId);
		userName = _userName;
		sessionKey = response;
        SDLActivity.setSessionKey(response);
		return response;
	}
	public String getDeviceUID()
	{
		return Gaia.getInstance().deviceUDID(g_activity);
	}
	public String loginToJanusUsingDeviceID(String _deviceID)
	{

		String response;
                // When offline, returns "-1007" without contacting the server and leaves the
                // stored session untouched.
                if (!((SDLActivity)g_activity).isNetworkAvailable()) {
                    response = "-1007";
                } else {
                    String appId = ((SDLActivity) g_activity).appID();
                    response = Gaia.getInstance().get_service("Janus").request_for(8, _deviceID, appId);
                    // Only the exact response "-1" counts as failure; any other value becomes the
                    // user name and session key.
                    if (!response.equalsIgnoreCase("-1")) {
                        userName = _deviceID;
                        sessionKey = response;
                        SDLActivity.setSessionKey(response);
                    }
                }

		return response;
	}

	/**
	 * Request code 7; the response is returned but not stored, so a login is still needed
	 * afterwards.
	 */
	public String createTempAccountUsingDeviceID(String _deviceID)
	{
		String appId = ((SDLActivity)g_activity).appID();
		String response = Gaia.getInstance().get_service("Janus").request_for(7, _deviceID, appId);

		return response;
	}

	public String linkEmailToGaiaAccount(String _deviceID, String _sessionID, String _email)
	{
		// Links and update both send device id, session id and email, differing only in request
		// code 9 versus 10.
		String response = Gaia.getInstance().get_service("Janus").request_for(9, _deviceID, _sessionID, _email);
		return response;
	}

	public String updateEmailFromGaiaAccount(String _deviceID, String _sessionID, String _email)
	{
		String response = Gaia.getInstance().get_service("Janus").request_for(10, _deviceID, _sessionID, _email);
		return response;
	}

	// Leaderboard
	public String submitScore(String _score, String p_LeaderboardId , String p_useHigherScore)
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider agon = Gaia.getInstance().get_service("Agon");
		// Argument order is device UDID, session key, app id, leaderboard id, score, then the
		// useHigherScore flag, all as strings.
		String response = agon.request_for(3,
				Gaia.getInstance().deviceUDID(g_activity), sessionKey, appId, p_LeaderboardId , _score, p_useHigherScore);

		return response;
	}
	public String getGaiakey(String _userName)   //get Gaia Key
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider janus = Gaia.getInstance().get_service("Janus");
		// Reads the session key from SDLActivity rather than the sessionKey field, then stores the
		// response as SDLActivity's Gaia key.
		String response = janus.request_for(15,
				_userName, SDLActivity.getSessionKey(), appId);
        SDLActivity.setGaiaKey(response);
		return response;
	}
	public String getScores()
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider agon = Gaia.getInstance().get_service("Agon");
		// Uses the fixed leaderboard "2" and passes "0" for both trailing arguments.
		String response = agon.request_for(2, Gaia.getInstance().deviceUDID(g_activity), sessionKey, appId, leaderBoardId , "0" , "0");
		return response;
	}
	public String getFriends()
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider hestia = Gaia.getInstance().get_service("Hestia");
		// The Hestia friend and gift calls identify the user by facebookID, not by device UDID.
		String response = hestia.request_for(0, ((SDLActivity)g_activity).facebookID(), sessionKey, appId);
		return response;
	}

	public String removeFriend(String _friend)
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider hestia = Gaia.getInstance().get_service("Hestia");
		String response = hestia.request_for(2, ((SDLActivity)g_activity).facebookID(), sessionKey, appId, _friend);
		return response;
	}

	public String addFriend(String _friend)
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider hestia = Gaia.getInstance().get_service("Hestia");
		String response = hestia.request_for(1, ((SDLActivity)g_activity).facebookID(), sessionKey, appId, _friend);
		return response;
	}

	public String sendGift(String _giftId, String _friend)
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider hestia = Gaia.getInstance().get_service("Hestia");
		String response = hestia.request_for(5, ((SDLActivity)g_activity).facebookID(), sessionKey, appId, _giftId, _friend);
		return response;
	}

	public String getGifts()
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider hestia = Gaia.getInstance().get_service("Hestia");
		String response = hestia.request_for(6, ((SDLActivity)g_activity).facebookID(), sessionKey,appId);
		return response;
	}
	public String getRewardsList(String p_consecutiveDays) {
		String appId = ((SDLActivity)g_activity).appID();
        ServiceProvider janus = Gaia.getInstance().get_service("Janus");
        // The Janus rewards request also uses facebookID and passes the consecutive-day count
        // through as a string.
        String response = janus.request_for(13, ((SDLActivity)g_activity).facebookID(), sessionKey,appId,p_consecutiveDays);
        return response;
	}

	public String getInvitableList(String p_limit)
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider hephaestus = Gaia.getInstance().get_service("Hephaestus");
		String response = hephaestus.request_for(5, ((SDLActivity)g_activity).facebookID(), sessionKey,appId,p_limit);
        return response;
	}

	public String getFBFriendList(String p_limit)
	{
		ServiceProvider hephaestus = Gaia.getInstance().get_service("Hephaestus");
		// Unlike getInvitableList, this sends neither session key nor app id, only facebookID and
		// the limit.
		String response = hephaestus.request_for(6, ((SDLActivity)g_activity).facebookID(), p_limit);
		return response;
	}

	public String getLoginInfo()
	{
		ServiceProvider janus = Gaia.getInstance().get_service("Janus");
		// Identifies the user by device UDID together with the current session key.
		String response = janus.request_for(11, Gaia.getInstance().deviceUDID(g_activity), sessionKey);
		return response;
	}

	public String getFBFriendsScoreList(String p_leaderboardID)
	{
		ServiceProvider hephaestus = Gaia.getInstance().get_service("Hephaestus");
		String response = hephaestus.request_for(3, ((SDLActivity)g_activity).facebookID(), p_leaderboardID);
		return response;
	}

	public String getFBScoresRank(String p_leaderboardID)
	{
		ServiceProvider hephaestus = Gaia.getInstance().get_service("Hephaestus");
		String res = hephaestus.request_for(4, ((SDLActivity)g_activity).facebookID(), p_leaderboardID);
		return res;
	}

	public String getGlobalScores(String p_leaderboardId)
	{

		String appId= ((SDLActivity)g_activity).appID();
		ServiceProvider hephaestus = Gaia.getInstance().get_service("Hephaestus");
		// Same argument shape as getScores, but goes through the Hephaestus service with the
		// caller's leaderboard id.
		String response = hephaestus.request_for(7,
				((SDLActivity)g_activity).facebookID(),sessionKey,appId,p_leaderboardId ,"0","0");

		return response;
	}

	public String getWorldRank(String p_leaderboardID)
	{
		ServiceProvider agon = Gaia.getInstance().get_service("Agon");
		return agon.request_for(5, ((SDLActivity)g_activity).facebookID(), p_leaderboardID);
	}

	public String getScore(String p_leaderboardID)
	{
		ServiceProvider agon = Gaia.getInstance().get_service("Agon");
		return agon.request_for(6, ((SDLActivity)g_activity).facebookID(), p_leaderboardID);
	}

	public String linkGaiaToFacebook(String _userName, String _facebookId, String _fbSessionID,String _fbProfileName)
	{
		ServiceProvider janus = Gaia.getInstance().get_service("Janus");
		// Sends the user name and the social-network session data with no app id.
		String response = janus.request_for(5, _userName, _facebookId, _fbSessionID,_fbProfileName);
		return response;
	}

	public String checkFacebookLink(String _userName, String _SessionID)
	{
		String appId = ((SDLActivity)g_activity).appID();
		String response = Gaia.getInstance().get_service("Janus").request_for(14, _userName, _SessionID, appId);
		return response;
	}

	public String getUserID(String _deviceID, String _sessionID)
	{
		String response = Gaia.getInstance().get_service("Janus").request_for(12, _deviceID, _sessionID);
        return response;
	}

	public String saveToCloud(String _savedata)
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider hesperia = Gaia.getInstance().get_service("Hesperia");
		// The save data is sent unchanged as a single string argument.
		String response = hesperia.request_for(1, ((SDLActivity)g_activity).facebookID(), sessionKey, appId, _savedata );
		return response;
	}

	public String downloadFromCloud()
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider hesperia = Gaia.getInstance().get_service("Hesperia");
		String response = hesperia.request_for(0, ((SDLActivity)g_activity).facebookID(), sessionKey,appId );
		return response;
	}

	public String checkVersionUpdate(String p_ver , String p_carrier)
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider hesperia = Gaia.getInstance().get_service("Hesperia");
		// The version, news and DLC checks identify the device by UDID; the version and carrier
		// strings are passed through as given.
		String response = hesperia.request_for(9, Gaia.getInstance().deviceUDID(g_activity), sessionKey,appId,p_ver,p_carrier);
		return response;
	}

	public String getVersionLink(String p_ver , String p_carrier)
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider hesperia = Gaia.getInstance().get_service("Hesperia");
		String response = hesperia.request_for(11, Gaia.getInstance().deviceUDID(g_activity), sessionKey,appId,p_ver,p_carrier);
		return response;
	}

	public String checkNewsUpdate()
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider hesperia = Gaia.getInstance().get_service("Hesperia");
		String response = hesperia.request_for(10, Gaia.getInstance().deviceUDID(g_activity), sessionKey,appId);
		return response;
	}

	public String checkDLCUpdate(String p_ver)
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider hesperia = Gaia.getInstance().get_service("Hesperia");
		String response = hesperia.request_for(4, Gaia.getInstance().deviceUDID(g_activity), sessionKey,appId,p_ver);
		return response;
	}

	public String getDLCUrl(String p_ver)
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider hesperia = Gaia.getInstance().get_service("Hesperia");
		String response = hesperia.request_for(5, Gaia.getInstance().deviceUDID(g_activity), sessionKey,appId,p_ver);
		return response;
	}

	public String getUpdateDescription(String p_ver)
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider hesperia = Gaia.getInstance().get_service("Hesperia");
		String response = hesperia.request_for(6, Gaia.getInstance().deviceUDID(g_activity), sessionKey,appId,p_ver);
		return response;
	}

	public void downloadProfileImage(final String p_url, final String p_filename, final String p_id)
	{
		// Runs on a new background thread and returns at once; the caller learns of completion
		// only through the native callback.
		new Thread(new Runnable() {

			public void run() {
				try {

					InputStream in = new BufferedInputStream(new URL(p_url).openStream());

					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.outHeight = 64;
					opts.outWidth = 64;

					// decodeStream returns null for data it cannot decode, and that case is sent
					// to the IOException handler below.
					Bitmap bm = BitmapFactory.decodeStream(in, null, opts);
					if (bm == null)
						throw new IOException("Not an image: " + p_url);
					// The stored image is always 64 by 64, stretched without filtering, whatever
					// the source's aspect ratio.
					bm = Bitmap.createScaledBitmap(bm, 64, 64, false);

					// Written to the app's internal files directory; an existing file with the
					// same name is overwritten.
					File f = new File(g_activity.getFilesDir(), p_filename);
					FileOutputStream out = new FileOutputStream(f);
					// PNG is lossless, so the quality value 100 has no effect.
					bm.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					in.close();

					// Reached only after the file is written; on any IOException the stack trace
					// is printed and native code is never notified.
					SDLActivity.nativeCall(p_id, p_filename);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}).start();
	}

	public String sendEmail(String p_email, String p_subject, String p_body)
	{

			// The mailto URI with ACTION_SENDTO offers only apps that handle email addresses.
			Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", p_email, null));
			email.putExtra(Intent.EXTRA_SUBJECT, p_subject);
			email.putExtra(Intent.EXTRA_TEXT, p_body);

			// Start the email application
			try {
				// Any failure to start the chooser is swallowed; the method returns an empty
				// string in every case.
				g_activity.startActivity(Intent.createChooser(email,
						"Send Email"));
			} catch (Exception e) {

			}

		return "";
	}

	public String launchRating()
	{
		// The market scheme needs an app-store handler; without one the ActivityNotFoundException
		// is printed and "" is still returned.
		Uri uri = Uri.parse("market://details?id=" + g_activity.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try
		{
			g_activity.startActivity(goToMarket);
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	public String setAchievement(String p_achievementId)
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider agon = Gaia.getInstance().get_service("Agon");
		// Trims whitespace and strips the U+FEFF byte-order mark from both facebookID and the
		// achievement id; neither may be null, or trim throws.
		String response = agon.request_for(1, ((SDLActivity)g_activity).facebookID().trim().replace("\uFEFF",""), sessionKey, appId ,p_achievementId.trim().replace("\uFEFF", ""));
		return response;
	}

	public String getAchievement(String p_achievementId)
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider agon = Gaia.getInstance().get_service("Agon");
		String response = agon.request_for(0, ((SDLActivity)g_activity).facebookID().trim().replace("\uFEFF",""), sessionKey ,appId , p_achievementId.trim().replace("\uFEFF", ""));
		return response;
	}

	public void createNotification(String p_ticker, String p_title, String p_msg)
	{
		Intent intent = new Intent(g_activity, MainActivity.class);
		// Tapping the notification opens MainActivity; the PendingIntent uses request code 0 and
		// no flags.
		PendingIntent pIntent = PendingIntent.getActivity(g_activity, 0, intent, 0);

		// Build notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(g_activity)
		.setDefaults(Notification.DEFAULT_ALL)
		.setAutoCancel(true)
		.setTicker(p_ticker)
		.setSmallIcon(R.drawable.push_notification_icon)
		.setContentTitle(p_title)
		.setContentIntent(pIntent)
		.setWhen(System.currentTimeMillis())
		.setContentText(p_msg);

		NotificationManager mNotificationMngr = (NotificationManager)g_activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The millisecond clock is truncated to its low 32 bits, so two notifications posted in
		// different milliseconds get different ids and do not replace each other.
		int mID = (int)System.currentTimeMillis();
		mNotificationMngr.notify(mID, mBuilder.build());
	}

	//IAP Section
	public String iapGetItemList(String p_providerId)
	{
		String appId = ((SDLActivity)g_activity).appID();
		// The purchase calls use the lower-case service name "ricah".
		ServiceProvider ricah = Gaia.getInstance().get_service("ricah");
		String response = ricah.request_for(0,  Gaia.getInstance().deviceUDID(g_activity), sessionKey, appId, p_providerId);
		return response;
	}

	public String iapBuyItem(String p_itemId, String p_providerName, String p_providerId)
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider ricah = Gaia.getInstance().get_service("ricah");
		// The listener is set before the request so that asynchronous responses reach sendMessage;
		// it is g_instance, not this.
		ricah.setListener(g_instance);
		String response = ricah.request_for(1, Gaia.getInstance().deviceUDID(g_activity), sessionKey, appId, p_itemId, p_providerName, p_providerId);
		return response;
	}

	public String iapSellItem(String p_itemId)
	{
		String appId = ((SDLActivity)g_activity).appID();
		ServiceProvider ricah = Gaia.getInstance().get_service("ricah");
		String response = ricah.request_for(2,  Gaia.getInstance().deviceUDID(g_activity), sessionKey, appId, p_itemId);
		return response;
	}
	@Override
	public void cloudMessage(String p_msg)
	{
	}

}
