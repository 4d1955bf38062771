// Stand-in for Facebook sign-in, a service that can't be had here: it signs in one local
// account, keeps the posts and invitations it receives and prints what it received. Not the
// real library.
package com.pelnera.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SNSManager {
	public enum SessionType {
		SNS_FACEBOOK
	}

	/** The local account that signs in. */
	public static final String ACCOUNT_ID = "100000000000001";
	public static final String ACCOUNT_NAME = "Local Player";
	public static final List<String> ACCOUNT_FRIENDS = Arrays.asList("100000000000002", "100000000000003", "100000000000004");

	/** What was received: "name|caption|description|url|thumbnail" and "friends|message". */
	public static final List<String> posts = new CopyOnWriteArrayList<String>();
	public static final List<String> invitations = new CopyOnWriteArrayList<String>();

	private static final SNSManager g_instance = new SNSManager();

	private SNSInterface m_interface;
	private String m_token;

	public static SNSManager getInstance() {
		return g_instance;
	}

	/** Keeps the app's interface and tells it of a session that is still open. */
	public void snsManagerInit(SNSInterface p_interface) {
		m_interface = p_interface;
		if (m_token != null) {
			m_interface.onLoggedIn(ACCOUNT_ID, ACCOUNT_NAME, m_token);
		}
	}

	public boolean isLoggedIn() {
		return m_token != null;
	}

	public void openSession(SessionType p_type, SNSInterface p_interface) {
		m_interface = p_interface;
		m_token = UUID.randomUUID().toString();
		System.out.println("facebook: signed in " + ACCOUNT_NAME + " (" + ACCOUNT_ID + ")");
		m_interface.onLoggedIn(ACCOUNT_ID, ACCOUNT_NAME, m_token);
	}

	public void FacebookLogOut() {
		m_token = null;
		System.out.println("facebook: signed out");
		m_interface.onLoggedOut();
	}

	public void postFB(String p_name, String p_caption, String p_description, String p_url, String p_thumbnailUrl) {
		String post = p_name + "|" + p_caption + "|" + p_description + "|" + p_url + "|" + p_thumbnailUrl;
		posts.add(post);
		System.out.println("facebook: post " + post);
	}

	/** Tells the app the account's name and the friends not yet invited. */
	public void getUserDetails(String p_id) {
		if (m_token == null || !ACCOUNT_ID.equals(p_id)) {
			return;
		}
		List<String> invitable = new ArrayList<String>(ACCOUNT_FRIENDS);
		for (String invitation : invitations) {
			invitable.removeAll(Arrays.asList(invitation.split("\\|", 2)[0].split(",")));
		}
		m_interface.onUserDetails(ACCOUNT_NAME, String.join(",", invitable));
	}

	public void sendRequestDialog(String p_friends, String p_message) {
		invitations.add(p_friends + "|" + p_message);
		System.out.println("facebook: invited " + p_friends + ": " + p_message);
	}
}
