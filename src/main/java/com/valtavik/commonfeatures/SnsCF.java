/*
 * Exposes the social-network login, posting and invite actions to native code through a singleton.
 * initInstance must run first: it stores the activity, which must be both an SDLActivity and an
 * SNSInterface, and hands it to SNSManager. Action methods start work in SNSManager and return an
 * empty string, so their outcome is not in the return value. The getters read cached values from
 * the activity.
 */
package com.valtavik.commonfeatures;

import android.app.Activity;

import com.pelnera.facebook.SNSInterface;
import com.pelnera.facebook.SNSManager;

import org.libsdl.app.SDLActivity;

public class SnsCF
{
	private static SnsCF g_instance;
	public static Activity g_activity;

	public static void initInstance(Activity p_activity)
	{
		if (p_activity == null)
		{
			throw new IllegalArgumentException("SNS Common Features: No activity defined for initialization.");
		}

		g_activity = p_activity;
		g_instance = new SnsCF();
		// The activity is cast to SNSInterface here and to SDLActivity elsewhere, so it must
		// implement both.
		SNSManager.getInstance().snsManagerInit((SNSInterface)g_activity);
	}

	public static SnsCF getInstance()
	{
		return g_instance;
	}

	public String loginFacebook()
	{
		// Opens a session only when none is logged in; repeated calls are no-ops.
		if(!SNSManager.getInstance().isLoggedIn())
			SNSManager.getInstance().openSession(SNSManager.SessionType.SNS_FACEBOOK, (SNSInterface)g_activity);
		return "";
	}

	public String logoutFacebook()
	{
		// Logs out only when logged in; both paths return "".
		if(SNSManager.getInstance().isLoggedIn())
		{
			SNSManager.getInstance().FacebookLogOut();
			return "";
		}
		return "";
	}

	public String postFacebook( String _shareName, String _caption, String _description, String _url, String _thumbnailUrl)
	{
		SNSManager.getInstance().postFB(_shareName, _caption, _description, _url, _thumbnailUrl);
		return "";
	}

	public String getInvitableList()
	{
		return ((SDLActivity)g_activity).invitableFriendsList();
	}
	public String getFbUserDetails()
	{
		// The details are requested by facebookID; the returned string is always empty, not the
		// details.
		SNSManager.getInstance().getUserDetails(((SDLActivity)g_activity).facebookID());
		return "";
	}
	public String getFacebookLoginStatus()
	{
		// Returns "-1007" when offline, the same code used by the device-ID login, otherwise "1"
		// when logged in and "0" when not.
		if (!((SDLActivity)g_activity).isNetworkAvailable()) {
                    return "-1007";
                } else {
                    if (SNSManager.getInstance().isLoggedIn()) {
                        return "1";
                    } else {
                        return "0";
                    }
                }
	}
	public String getFacebookID()
	{
		return ((SDLActivity)g_activity).facebookID();
	}
	public String getFacebookName()
	{
		return ((SDLActivity)g_activity).facebookName();
	}
	public String getFacebookToken()
	{
		return ((SDLActivity)g_activity).facebookToken();
	}
	public String inviteToFB(String p_friendList,String p_msg) {

		SNSManager.getInstance().sendRequestDialog(p_friendList, p_msg);
		return "";
	}
}
