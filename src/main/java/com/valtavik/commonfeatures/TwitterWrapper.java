package com.valtavik.commonfeatures;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Posts to Twitter through the implementation made for the latest post.
 */
public class TwitterWrapper {
	public static ITwitterImpl instance = null;

	public interface TwitterListener {
		/** 0 sent, 4 cancelled; any other id is an error. */
		void OnTwitterEvent(int p_eventId);
	}

	/** The activity the authorisation page and dialogs are shown in. */
	public interface ITwitterBase {
		Activity getActivity();

		ViewGroup getRootView();
	}

	public interface ITwitterImpl {
		void Publish(String p_tweetMsg);

		void Authorize();

		void GetAccessToken();

		void Post();

		void Logout();
	}

	/**
	 * Creates the implementation for the given keys, activity and listener; its handler then
	 * serves it.
	 */
	public static void CreateInstance(String p_key, String p_secret, ITwitterBase p_base, TwitterListener p_listener) {
		instance = new Twitter_Twitter4J(p_key, p_secret, p_base, p_listener);
	}
}
