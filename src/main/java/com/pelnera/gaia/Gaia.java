package com.pelnera.gaia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The client of the game's online server: one ServiceProvider for each of its services.
 */
public class Gaia {
	private static Gaia g_instance;

	final Activity m_activity;
	final String m_url;
	private final Map<String, ServiceProvider> m_services = new HashMap<String, ServiceProvider>();

	private Gaia(Activity p_activity, String p_url) {
		m_activity = p_activity;
		m_url = p_url;
	}

	/**
	 * Requests go to p_url; p_url2 names the same server and the app id travels with each
	 * request, so neither is kept.
	 */
	public static void initInstance(Activity p_activity, String p_url, String p_url2, String p_appId) {
		g_instance = new Gaia(p_activity, p_url);
	}

	public static Gaia getInstance() {
		return g_instance;
	}

	public synchronized ServiceProvider get_service(String p_name) {
		ServiceProvider service = m_services.get(p_name);
		if (service == null) {
			service = new ServiceProvider(p_name);
			m_services.put(p_name, service);
		}
		return service;
	}

	/**
	 * An id made once on this device and kept in the app's preferences.
	 */
	public synchronized String deviceUDID(Activity p_activity) {
		SharedPreferences prefs = p_activity.getSharedPreferences("gaia", Context.MODE_PRIVATE);
		String udid = prefs.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			prefs.edit().putString("udid", udid).commit();
		}
		return udid;
	}
}
