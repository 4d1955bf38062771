/*
 * Stores the host activity and a key string read from resources, and turns "|"-separated event
 * parameters into entries of a shared static map along with app id, user id and a timestamp. Only
 * the (String, String) logEvent has a body; the session methods and the other overloads are empty.
 */
package com.valtavik.commonfeatures;

import android.app.Activity;

import jp.telrolix.snoopy.Downhill.android.R;

import java.util.HashMap;
import java.util.Map;

import org.libsdl.app.SDLActivity;

public class FlurryCF extends Activity {
	public static Activity		g_activity = null;
	/**
	 * Created by initInstance; the (String, String) logEvent needs it, so initialization must come
	 * first.
	 */
	public static Map<String, String> eventMap;

	protected static String		flurryKey = "";

	/**
	 * Init Instance.
	 */
	public static void initInstance(Activity p_activity)
	{
		if(p_activity == null)
			throw new IllegalArgumentException("Gaia Common Features: No activity defined for initialization.");

		eventMap = new HashMap<String, String>();
		g_activity = p_activity;
		flurryKey = g_activity.getResources().getString(R.string.flurry_key);
	}

	public static void startSession(Activity p_activity)
	{
	}

	public static void endSession(Activity p_activity) 
	{
	}

	public static void logEvent(String p_event)
	{

	}

	public static void logEvent(String p_event, boolean p_timed)
	{

	}

	/**
	 * Builds key/value pairs from a "|"-separated parameter string;
	 * pairs beyond the fifth go into a second parameter.
	 */
	public static void logEvent(final String p_event, String p_param) 
	{
		// The pipe is escaped because split takes a regex: "level|3|score|90" gives four tokens,
		// two pairs.
		String[] args = p_param.split("\\|");
		
		StringBuilder strParam = new StringBuilder("{ ");
		StringBuilder strParam2 = new StringBuilder("{ ");
		
		// Fewer than two tokens leave param as "{ " with no closing brace.
		if (args.length >= 2)
		{
			// An odd token count drops the last token: seven tokens give three pairs.
			int numPairs = args.length / 2;
			
			// Twelve tokens give six pairs: the first five go into param and the sixth into
			// param2.
			if (numPairs < 5)
			{
				for (int i = 0; i < numPairs; i++)
				{
					strParam.append(args[i * 2] + " : ");
					strParam.append(args[(i * 2) + 1] + "; ");
				}
				
				strParam.append("}");
			}
			else
			{
				for (int i = 0; i < 5; i++)
				{
					strParam.append(args[i * 2] + " : ");
					strParam.append(args[(i * 2) + 1] + "; ");
				}
				
				strParam.append("}");
				
				for (int i = 5; i < numPairs; i++)
				{
					strParam2.append(args[i * 2] + " : ");
					strParam2.append(args[(i * 2) + 1] + "; ");
				}
				
				strParam2.append("}");
				
				eventMap.put("param2", strParam2.toString());
			}
		}
		
		// Seconds since the epoch, not milliseconds.
		Long tsLong = System.currentTimeMillis()/1000;
		String ts = tsLong.toString();
		
		String appId = ((SDLActivity)FlurryCF.g_activity).appID();
		String gaiaId = SDLActivity.getGaiaKey();
		
		eventMap.put("param", strParam.toString());
		eventMap.put("appID", appId);
		eventMap.put("userID", gaiaId);
		eventMap.put("timestamp", ts);
		// The map is emptied before returning, so no entry outlives the call.
		eventMap.clear();
	}

	public static void logEvent(String p_event, Map<String, String> p_param, boolean p_timed)
	{

	}
}
