// Stand-in for PlayPhone's billing SDK, a billing service that can't be had here: it
// initialises and answers every purchase that nothing was bought, unless a test's own call to
// setPaidForTest says otherwise. Not the real SDK.
package com.playphone.psgn;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class PSGN {
	/** Told how each purchase ended. */
	public interface Listener {
		void onSuccess(HashMap p_values);

		void onFail(HashMap p_values);

		void onCancel(HashMap p_values);

		void onRestore(HashMap p_values);
	}

	private static Listener g_listener;
	private static boolean g_paid = false;

	/** For tests only: whether purchases are paid. */
	public static void setPaidForTest(boolean p_paid) {
		g_paid = p_paid;
	}

	/** Initialises on the main thread after this call returns; without a secret key it fails. */
	public static void init(Activity p_activity, final String p_secretKey, boolean p_testMode, final PSGNHandler p_initHandler, Listener p_listener) {
		g_listener = p_listener;
		final HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("testMode", p_testMode);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (p_secretKey == null || p_secretKey.isEmpty()) {
					p_initHandler.onFail(values);
				} else {
					p_initHandler.onComplete(values);
				}
			}
		});
	}

	public static void doAction(String p_action, final HashMap<String, Object> p_values) {
		if (!PSGNConst.PSGN_PURCHASE.equals(p_action)) {
			return;
		}
		final Listener listener = g_listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (g_paid) {
					listener.onSuccess(p_values);
				} else {
					listener.onCancel(p_values);
				}
			}
		});
	}
}
