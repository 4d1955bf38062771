// Stand-in: part of the Facebook sign-in stand-in (see SNSManager); not the real library.
package com.pelnera.facebook;

/**
 * What the Facebook sign-in tells the app about the signed-in account.
 */
public interface SNSInterface {
	void onLoggedIn(String p_id, String p_name, String p_token);

	/** The account's name and its friends who may still be invited, comma separated. */
	void onUserDetails(String p_name, String p_invitableFriends);

	void onLoggedOut();
}
