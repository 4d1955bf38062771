/*
 * Runs purchases through the PlayPhone PSGN SDK. init reads the secret key and test-mode flag from
 * the application's meta-data and starts SDK initialization, and InitHandler records the result of
 * that initialization in m_playphoneState. buy starts the purchase at once when initialization has
 * succeeded, marks it failed when initialization has failed, and otherwise leaves it to
 * InitHandler.onComplete. The SDK reports the purchase outcome through the listener callbacks,
 * which set m_state (-1 pending, 0 success, 1 cancelled, 2 failure) and m_message on the UI thread
 * for getStatus and getMessage to poll.
 */
package com.pelnera.gaia.provider;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.playphone.psgn.PSGN;
import com.playphone.psgn.PSGNConst;
import com.playphone.psgn.PSGNHandler;
import com.pelnera.gaia.internals.WrapperUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Billing provider for PlayPhone.
 */
public class PlayphoneProvider extends SimpleBillingProvider implements PSGN.Listener
{
	// final values
	private static final String TAG = "*moji PlayphoneProvider ";
	private static final String META_KEY = "PlayphoneSecretKey";
	private static final String META_TEST_MODE = "PlayphoneTestMode";
	
	// Contains the state of the purchase
	int m_state = -1;
	
	// contains the state of the Playphone initialization
	int m_playphoneState = -1;
	
	// Data that will be used to output the transaction id
	private String m_packageName = null;
	/**
	 * Used only to build the transaction id; the msisdn takes precedence when it is non-empty.
	 */
	private String m_imei = null; 
	private String m_msisdn = null;
	private String m_gameItemId = null;
	private String m_secretKey = null;
	String m_message = "";
	/**
	 * Item id of the latest buy, read later by PurchaseRunnable, which can run after
	 * initialization completes.
	 */
	String tempItemId = null;
	
	private WeakReference<Activity> m_actRef = null;
	
	@Override
	public void init(Activity p_activity, String p_gameItemId)
	{
		super.init(p_activity, p_gameItemId);
		m_actRef = new WeakReference<Activity>(p_activity);
		m_packageName = p_activity.getPackageName();
		m_gameItemId = p_gameItemId;
		Bundle metaData = null;
		try
		{
			metaData = p_activity.getPackageManager().getApplicationInfo(m_packageName, PackageManager.GET_META_DATA).metaData;
		}
		catch (PackageManager.NameNotFoundException exc)
		{
			WrapperUtils.logW(TAG + "init", "no meta-data", exc);
		}
		m_secretKey = metaData.getString(META_KEY);
		// Initialization is asynchronous: InitHandler receives its result, while this provider, as
		// listener, receives the purchase callbacks.
		PSGN.init(p_activity, m_secretKey, metaData.getBoolean(META_TEST_MODE), new InitHandler(), this);
	}

	// makes the purchase
	@Override
	public String buy(String p_gaiaData)
	{
		String transactionId;
		String cid;
		
		// parse the CID so that we do not send the eventual pipe symbol |
		String[] gaiaData = p_gaiaData.split("\\|");
		if (gaiaData[0].endsWith("|"))
		{
			cid = gaiaData[0].substring(0, gaiaData[0].length()-1);
		}
		else
		{
			cid = gaiaData[0];
		}
		
		// set the tempItemId to the CID that we just parsed
		tempItemId = cid;
		
		// this can be considered a beginning of a new purchase
		m_state = -1;
		
		// While m_playphoneState is still -1, nothing starts here; InitHandler.onComplete starts
		// the purchase later because m_state is -1.
		switch (m_playphoneState)
		{
			case 0:
				// initialized: do the purchase!
				doPurchase();
				break;
				
			case 2:
				// initialization failed
				m_state = 2;
				break;
		}
		
		// computes the transaction Id to be output
		StringBuilder sb = new StringBuilder(m_packageName);
		sb.append("-").append(m_secretKey);
		sb.append("-").append(m_gameItemId);
		sb.append("-").append(SystemClock.elapsedRealtime());
		sb.append("-");
		if (m_msisdn != null && !m_msisdn.isEmpty())
		{
			sb.append(m_msisdn);
		}
		else
		{
			sb.append(m_imei);
		}
		// The id is only returned to the caller; the purchase request carries just tempItemId.
		transactionId = WrapperUtils.md5(sb.toString());
		
		return transactionId;
	}

	@Override
	public String getSignature()
	{
		return "playphone";
	}
	
	@Override
	public String getMessage()
	{
		return m_message;
	}
	
	@Override
	public int getStatus()
	{
		return m_state;
	}
	
	public void interruptPurchase()
	{
		m_state = 1;
	}
	
	// handler for the Playphone initialization
	private class InitHandler extends PSGNHandler
	{
		public void onComplete(HashMap<String, Object> arg0)
		{
			m_message = "init complete! response: " + arg0.toString();
			m_playphoneState = 0;
			WrapperUtils.logD(TAG + "onComplete", m_message);
			
			// A buy issued while initialization was pending left m_state at -1, and that purchase
			// is started now.
			if (m_state == -1)
			{
				doPurchase();
			}
		}
		
		public void onFail(HashMap<String, Object> arg0)
		{
			m_message = "initialization failed";
			m_playphoneState = 2;
			WrapperUtils.logD("*moji PlayphoneProvider onFail", m_message);
		}
	}
	
	// Runnable to do the purchase
	private class PurchaseRunnable implements Runnable
	{
		public void run() {
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, tempItemId);
			PSGN.doAction(PSGNConst.PSGN_PURCHASE, values);
		}
	}
	
	// Method to do the actual purchase
	final void doPurchase() {
		// PSGN.doAction runs on the UI thread of the activity passed to init.
		m_actRef.get().runOnUiThread(new PurchaseRunnable());
	}
	
	private void updateState(final int p_state, final String p_message) {
		// State and message are written on the UI thread, so a poll right after a callback can
		// still see the previous values.
		m_actRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_state = p_state;
				m_message = p_message;
			}
		});
	}
	
	// Event Handlers
	public void onSuccess(HashMap values)
	{
		String message = "onSuccess: ";
		if( values != null )
		{
			message += values.toString();
		}
		WrapperUtils.logD("*moji PlayphoneProvider onSuccess", message);
		updateState(0, message);
	}
	
	public void onFail(HashMap values)
	{
		String message = "onFail: ";
		if( values != null )
		{
			message += values.toString();
		}
		WrapperUtils.logD("*moji PlayphoneProvider onFail", message);
		updateState(2, message);
	}
	
	public void onCancel( HashMap values )
	{
		String message = "onCancel: ";
		if( values != null )
		{
			message += values.toString();
		}
		WrapperUtils.logD("*moji PlayphoneProvider onCancel", message);
		updateState(1, message);
	}
	
	public void onRestore( HashMap values )
	{
		String message = "onRestore: ";
		if( values != null )
		{
			message += values.toString();
		}
		// A restore is only logged and does not change m_state.
		WrapperUtils.logD("*moji PlayphoneProvider onRestore", message);
	}
}
