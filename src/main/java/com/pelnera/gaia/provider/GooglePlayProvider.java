/*
 * Runs Google Play in-app purchases through a separate full-screen activity that binds the billing
 * service. The provider reaches that activity only through its static fields instance, _handler
 * and _state, where -1 means pending, 0 success, 1 interrupted and 2 error. init launches the
 * activity. buy builds a "cid|transactionId" message that mSendMessage forwards to the activity's
 * handler, or re-posts every DELAY ms on a provider-side handler while the activity does not exist
 * yet. The activity requests a buy intent, checks the returned developer payload against the
 * transaction id, consumes the purchase in a background task and records the outcome in _state,
 * which getStatus polls.
 */
package com.pelnera.gaia.provider;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.vending.billing.IInAppBillingService;
import com.pelnera.gaia.internals.WrapperUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class GooglePlayProvider extends SimpleBillingProvider implements Handler.Callback
{
	private String m_gameItemId = null;
	private String m_packageName = null;
	/**
	 * Provider-side handler on the looper of the thread that called init; it holds buy and
	 * interrupt messages until the activity has published its own handler.
	 */
	private Handler m_tempHandler = null;
	/**
	 * Retry interval in milliseconds for messages queued while the activity is not yet available.
	 */
	private static final long DELAY = 3000;
	
	/**
	 * init must run before buy or interruptPurchase, since both can post to m_tempHandler.
	 */
	public void init(Activity p_activity, String p_gameItemId)
	{
		super.init(p_activity, p_gameItemId);
		m_gameItemId = p_gameItemId;
		m_packageName = p_activity.getPackageName();
		try
		{
			// Resets the shared state before the activity starts, so a leftover instance or
			// terminal state from an earlier run is not taken for the new one.
			m_state = -1;
			GPlayActivity._state = -1;
			GPlayActivity.instance = null;
			
			// Creates an instance of the Activity used for Play Billing
			WrapperUtils.logD("*moji GooglePlayProvider init", "creating billing activity");
			Intent gplayBillingIntent = new Intent(p_activity, GPlayActivity.class);
			p_activity.startActivity(gplayBillingIntent);	
		}
		catch (Exception exc)
		{
			WrapperUtils.logW("*moji GooglePlayProvider init", "Could not start Google Play Billing!", exc);
		}
		
		// Initialize a temporary Handler to handle messages, while the Activity is still not ready
		m_tempHandler = new Handler(this);
	}

	public void interruptPurchase()
	{
		WrapperUtils.logD("*moji GooglePlayProvider interruptPurchase", "Purchase interrupted");
		
		// Puts the interrupt in the queue
		m_state = 1;
		// Handled by this provider's handleMessage, not by the activity: queued buys are dropped
		// and the activity is finished, or the interrupt is retried every DELAY ms until the
		// activity exists.
		m_tempHandler.sendMessage(Message.obtain(m_tempHandler, GPlayActivity.MSG_INTERRUPT));
	}

	public int getStatus()
	{
		// Reads the activity's shared state, not m_state; every call that sees 0, 1 or 2 sends
		// another MSG_FINISH until the activity handles one and resets the state to -1.
		int state = GPlayActivity._state;
		
		// whenever we get a state of success, error or interrupt, ask the activity to immediately close
		switch (state) {
			case 0:
			case 2:
			case 1:
				mSendMessage(GPlayActivity.MSG_FINISH, null);
				break;
		}
		
		WrapperUtils.logD("*moji GooglePlayProvider getStatus", "state: " + state);
		
		return state;
	}
	
	public java.lang.String getMessage()
	{
		return "";
	}
	
	public String buy(String p_gaiaData)
	{
		String cid, transactionId;
		
		WrapperUtils.logD("*moji GooglePlayProvider buy", "issue buy command");
		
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
		
		// this can be considered a beginning of a new purchase
		m_state = -1;
		
		WrapperUtils.logD("*moji GooglePlayProvider buy", "receved gaiaData: " + p_gaiaData);
		
		// computes the transaction Id to be output
		StringBuilder sb = new StringBuilder(m_packageName);
		sb.append("-").append(m_gameItemId);
		sb.append("-").append(SystemClock.elapsedRealtime());
		// MD5 of package name, game item id and milliseconds since boot, e.g. of
		// "com.example-item-123456"; it also becomes the developer payload that the activity
		// checks the purchase result against.
		transactionId = WrapperUtils.md5(sb.toString());
		
		// The activity splits this at the pipe: the first field is the item id and the second is
		// the payload.
		final String message = cid + "|" + transactionId;
		
		// ASYNC IMPORTANT: this is async!
		mSendMessage(GPlayActivity.MSG_BUY_ITEM, message);
		
		// Returned before the purchase has started; the outcome has to be polled through
		// getStatus.
		return transactionId;
	}
	
	public String getSignature()
	{
		return "googleplay";
	}
	
	@Override
	public boolean handleMessage(Message msg)
	{
		// MSG_BUY_ITEM is retried through mSendMessage; every other code is treated here like an
		// interrupt.
		switch (msg.what) {
			case GPlayActivity.MSG_BUY_ITEM:
				mSendMessage(msg.what, msg.obj);
				break;
				
			default:
				// removes the previous messages
				m_tempHandler.removeMessages(GPlayActivity.MSG_BUY_ITEM);
				
				// A pending buy is dropped first, so an interrupt issued before the activity was
				// ready cancels the queued purchase; the interrupt itself is re-posted until the
				// activity exists.
				if (GPlayActivity.instance == null)
				{
					WrapperUtils.logD("*moji GooglePlayProvider handleMessage", "Activity not yet ready, queueing...");
					final Message msgHandle = Message.obtain(m_tempHandler, msg.what, null);
					m_tempHandler.sendMessageDelayed(msgHandle, DELAY);
				}
				else
				{
					// Finishing the activity ends any purchase still in progress, and state 2
					// makes getStatus report a terminal result.
					GPlayActivity.instance.finish();
					GPlayActivity._state = 2;
				}
				break;
		}
		
		return false;
	}
	
	// Method for async messages to the GPlayActivity that takes care of queueing and error while in INIT state
	private void mSendMessage(int p_what, Object p_message)
	{
		// While the activity does not exist, a message is kept only as long as the state is still
		// -1; once a terminal state is set, it is dropped.
		if (GPlayActivity.instance == null)
		{
			if (GPlayActivity._state == -1)
			{
				WrapperUtils.logD("*moji GooglePlayProvider mSendMessage", "Activity not yet ready, queueing...");
				final Message msg = Message.obtain(m_tempHandler, p_what, p_message);
				m_tempHandler.sendMessageDelayed(msg, DELAY);
			}
		}
		else
		{
			try
			{
				// Throws when onDestroy has cleared _handler while instance is still set, which
				// leads to the catch below.
				GPlayActivity._handler.sendMessage(Message.obtain(GPlayActivity._handler, p_what, p_message));
				if (p_message == null)
				{
					WrapperUtils.logD("*moji GooglePlayProvider mSendMessage", "FINISH Message sent to activity");
				}
				else
				{
					WrapperUtils.logD("*moji GooglePlayProvider mSendMessage", "Message sent to activity! " + p_message.toString());
				}
			}
			catch (Exception exc)
			{
				// checks the status again in case it changed between the test and the sending of the message
				if (GPlayActivity._state == -1)
				{
					WrapperUtils.logW("*moji GooglePlayProvider mSendMessage", "Activity not yet ready, queueing...", exc);
					final Message msg = Message.obtain(m_tempHandler, p_what, p_message);
					m_tempHandler.sendMessageDelayed(msg, DELAY);
				}
			}
		}
	}
	
	// Activity used to handle in-app purchases
	public static class GPlayActivity extends Activity implements Handler.Callback {
		/**
		 * Message codes shared by both handlers.
		 */
		public static final int MSG_BUY_ITEM = 151;
		public static final int MSG_INTERRUPT = 152;
		public static final int MSG_FINISH = 153;
		/**
		 * Transaction id of the current purchase, compared with the developer payload that Play
		 * returns.
		 */
		private String m_payload;
		private String m_token;
		private LinearLayout m_layout;
		private ProgressBar m_progress;
		
		// keeps the billing service reference up to date while bound
		private ServiceConnection m_serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				m_service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				m_service = IInAppBillingService.Stub.asInterface(service);
			}
		};
		/**
		 * Published together with instance at the end of onCreate; onDestroy clears _handler but
		 * leaves instance set.
		 */
		public static Handler _handler = null;
		public static GPlayActivity instance = null;
		public static int _state = -1;
		/**
		 * Null until the asynchronous bind completes, and null again after a disconnect.
		 */
		private IInAppBillingService m_service;
		
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			// set the default state of the singleton
			_state = -1;
			instance = null;
			
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			///////////////////////////////////////////////////////
			// Binding the GooglePlay Billing Library
			
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	        serviceIntent.setPackage("com.android.vending");
	        // Binding is asynchronous, so m_service can still be null when the first MSG_BUY_ITEM
	        // arrives; doPurchase then fails and sets the state to 2.
	        bindService(serviceIntent, m_serviceConn, Context.BIND_AUTO_CREATE);
	        
	        ///////////////////////////////////////////////////////
	        // Settings some default things of the Activity
			m_progress = new ProgressBar(this);
			m_progress.setClickable(false);
			m_layout = new LinearLayout(this);
			m_layout.addView(m_progress);
			m_layout.setClickable(false);
			setContentView(m_layout);
			
			///////////////////////////////////////////////////////
			// send instance using the singleton method
			_handler = new Handler(this);
			// Set after _handler, so the provider never sees a non-null instance that has no
			// handler yet.
			instance = this;
			
			WrapperUtils.logD("*moji GPlayActivity onCreate", "Activity Created!");
		}
		
		@Override
		protected void onDestroy()
		{
			super.onDestroy();
			try {
				WrapperUtils.logD("*moji GPlayActivity onDestroy", "Called onDestroy!");
				// If unbindService throws, the catch skips the next line and _handler stays set.
				unbindService(m_serviceConn);
				_handler = null;
			} catch (Exception exc) {
				WrapperUtils.logW("*moji GPlayActivity onDestroy", "Could not unbind service", exc);
			}
		}
		
		// Ignores the back button
		@Override
		public void onBackPressed() { }
		
		// Swallows all touch events
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			return true;
		}
		
		// Consumes the back key
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
		    if ( keyCode == KeyEvent.KEYCODE_BACK ) {
		        return true;
		    }

		    return super.onKeyDown(keyCode, event);
		}
		
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			WrapperUtils.logD("*moji GPlayActivity onActivityResult", "received response!");
			// 10001 is the request code that doPurchase passes to startIntentSenderForResult.
			if (requestCode == 10001)
			{
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				WrapperUtils.logD("*moji GPlayActivity onActivityResult", "responseCode: " + responseCode);
				WrapperUtils.logD("*moji GPlayActivity onActivityResult", "dataSignature: " + dataSignature);
				
				try
				{
					// A cancelled or other non-OK result, a payload that differs from m_payload,
					// and malformed purchase JSON all end in the catch with state 2.
					if (resultCode != Activity.RESULT_OK)
					{
						throw new Exception("ResultCode|" + resultCode);
					}
					JSONObject jo = new JSONObject(purchaseData);
					String payload = jo.getString("developerPayload"); 
					if (payload.compareTo(m_payload) != 0)
					{
						throw new Exception("Payload Mismatch!");
					}
					m_token = jo.getString("purchaseToken");
					// Stays -1 while the purchase is consumed; ConsumeTask sets the final 0 or 2
					// and closes the activity.
					_state = -1;
					WrapperUtils.logD("*moji GPlayActivity onActivityResult", "purchaseToken: " + m_token);
					WrapperUtils.logD("*moji GPlayActivity onActivityResult", "purchase succeeded!");
					
					// consume the item we just bought!
					new ConsumeTask(this).execute(jo);
				}
				catch (Exception exc)
				{
					_state = 2;
					WrapperUtils.logW("*moji GPlayActivity onActivityResult", "Could not complete purchase", exc);
				}
			}
		}
		
		private void doPurchase(Bundle p_bundle)
		{
			Bundle buyIntentBundle = null;
			PendingIntent pendingIntent = null;
			Intent intent = null;
			
			WrapperUtils.logD("*moji GPlayActivity doPurchase", "Starting buyIntent!");
			
			try {
				// Billing API version 3 with an "inapp" product type and the transaction id as
				// developer payload.
				buyIntentBundle = m_service.getBuyIntent(3, getPackageName(), p_bundle.getString("ITEM_ID"), "inapp", p_bundle.getString("PAYLOAD"));
				// RESPONSE_CODE 0 means OK; any other code is turned into an exception so that the
				// catch records the error.
				if (buyIntentBundle.getInt("RESPONSE_CODE") == 0)
				{
					pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					intent = new Intent();
					startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, intent, 0, 0, 0);
					WrapperUtils.logD("*moji GPlayActivity doPurchase", "startIntentSenderForResult()");
				}
				else
				{
					throw new RuntimeException("Could not get a buyIntent!");
				}
				
			} catch (Exception exc) {
				WrapperUtils.logW("*moji GPlayActivity doPurchase", "error while purchasing", exc);
				
				// update the state
				_state = 2;
			}
		}
		
		// Those methods handle messages specific to the GPlayActivity
		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what) {
				case MSG_BUY_ITEM:
					WrapperUtils.logD("*moji GPlayActivity handleMessage", "Received MSG_BUY_ITEM");
					// Marks a new purchase as pending, replacing any earlier terminal state.
					_state = -1;
					
					// extracts from the msg object the required information
					Bundle buyItem = new Bundle();
					// For "sku1|ab12", the item id is "sku1" and the payload is "ab12", which is
					// also kept in m_payload.
					final String[] bData = ((String) msg.obj).split("\\|");
					m_payload = bData[1];
					buyItem.putString("ITEM_ID", bData[0]);
					buyItem.putString("PAYLOAD", bData[1]);
					
					// starts the purchase, this is also async!
					doPurchase(buyItem);
					break;
					
				case MSG_INTERRUPT:
					WrapperUtils.logD("*moji GPlayActivity handleMessage", "Received MSG_INTERRUPT");
					_state = 1;
					break;
					
				case MSG_FINISH:
					try {
						WrapperUtils.logD("*moji GPlayActivity handleMessage", "Received MSG_FINISH");
						
						// stops this message to promoing any success or errors
						_state = -1;
						
						// close this activity
						this.finish();
					} catch (Exception exc) {
						WrapperUtils.logW("*moji GPlayActivity handleMessage", "could not finish activity!", exc);
					}
					break;
			}
			
			return false;
		}
		
		private static class ConsumeTask extends AsyncTask<JSONObject, Void, Integer> {
			/**
			 * Weak, so the background task does not keep a finished activity alive.
			 */
			private WeakReference<GPlayActivity> m_actRef;
			
			public ConsumeTask(GPlayActivity p_activity) {
				m_actRef = new WeakReference<GPlayActivity>(p_activity);
			}
			
			@Override
			protected Integer doInBackground(JSONObject... p_json) {
				// Stays -1 if consumption throws, which onPostExecute treats as an error.
				int result = -1;
				try {
					GPlayActivity activity = m_actRef.get();
					// Runs off the main thread because consumePurchase is a synchronous binder
					// call to the billing service.
					result = activity.getService().consumePurchase(3, activity.getPackageName(), p_json[0].getString("purchaseToken"));
				} catch (Exception exc) {
					WrapperUtils.logW("*moji ConsumeTask doInBackground", "Could not consume the purchase", exc);
				}
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Only a consume response of 0 reports the purchase as successful.
				if (result == 0) {
					GPlayActivity._state = 0;
				}
				else {
					WrapperUtils.logD("*moji ConsumeTask", "Consume result: " + result);
					GPlayActivity._state = 2;
				}				
				
				// The activity is closed whatever the result, which ends the purchase flow.
				m_actRef.get().finish();
			}
		}
		
		public IInAppBillingService getService() {
			return m_service;
		}
	}
}
