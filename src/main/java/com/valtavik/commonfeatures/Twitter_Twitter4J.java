/*
 * Runs a Twitter OAuth sign-in and tweet flow through Twitter4J. A static Handler passes each step
 * between background threads and the thread that owns its looper. Publish stores the text and
 * queues MESSAGE_AUTHORIZE. Authorize fetches a request token and GetAccessToken opens a WebView
 * on the authorization URL. processUrl catches the localhost callback and exchanges the verifier
 * for an access token, then Post asks the user to confirm. startPostThread sends the tweet and
 * queues MESSAGE_LOGOUT, which resets the shared token, dialog and flag fields, and outcomes reach
 * the caller only as integer codes sent to the listener.
 */
package com.valtavik.commonfeatures;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import jp.telrolix.snoopy.Downhill.android.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class Twitter_Twitter4J implements TwitterWrapper.ITwitterImpl
{
	private Twitter m_twitter;
	/**
	 * Request token set by Authorize; GetAccessToken reads its authorization URL, so it must be
	 * present before MESSAGE_EXCHANGETOKEN is handled.
	 */
	private RequestToken m_authToken = null;
	private AccessToken m_accessToken = null;
	private WebView m_wv;
	
	private TwitterWrapper.ITwitterBase m_activity;
	private TwitterWrapper.TwitterListener m_listener;
	
	private String m_key;
	private String m_secret;
	
	/**
	 * MESSAGE_EXCHANGETOKEN runs GetAccessToken, MESSAGE_AUTHORIZE runs Authorize, MESSAGE_POST
	 * runs Post, MESSAGE_LOGOUT runs Logout, and MESSAGE_SET_IMPLEMENTATION registers the object
	 * they run on.
	 */
	public static final int MESSAGE_EXCHANGETOKEN = 0;
	public static final int MESSAGE_AUTHORIZE = 1;
	public static final int MESSAGE_POST = 2;
	public static final int MESSAGE_LOGOUT = 3;
	public static final int MESSAGE_SET_IMPLEMENTATION = 4;

	
	/**
	 * Reported by isAuthorizationOpen; set as soon as Publish starts, and cleared by Post, Logout,
	 * cancelAuthorization and a successful token exchange.
	 */
	private boolean m_isWebviewOpen = false;
	/**
	 * Guards processUrl so the callback URL is handled once even if onPageStarted reports it again
	 * before the exchange thread finishes.
	 */
	private boolean m_isProcessingUrl = false;

	private ProgressDialog m_progressDialog = null;
	
	/**
	 * Tweet text held from Publish until the post thread sends it; also shown as the confirmation
	 * dialog's message.
	 */
	private String m_messageToPost;
	
	
	public Twitter_Twitter4J(String p_key, String p_secret, TwitterWrapper.ITwitterBase p_mainActivity, TwitterWrapper.TwitterListener p_listener) {
		m_key = p_key;
		m_secret = p_secret;
		m_activity = p_mainActivity;
		m_listener = p_listener;
		m_isWebviewOpen = false;
		
		// Registers this instance with the shared static handler. The handler's queue is first-in
		// first-out, so this message is handled before any step message this instance sends later,
		// and those steps run on this object; a newer instance replaces it.
		Message msg = Message.obtain();
		msg.what = MESSAGE_SET_IMPLEMENTATION;
		msg.obj = this;
		m_handler.sendMessage(msg);
	}
	
	public void Publish(final String p_tweetMsg) 
	{
		m_isWebviewOpen = true;
		
		if (m_progressDialog != null && m_progressDialog.isShowing()) m_progressDialog.dismiss();
		m_progressDialog = new ProgressDialog(m_activity.getActivity());
		m_progressDialog.setMessage(m_activity.getActivity().getString(R.string.sys_cont_twt));
		m_progressDialog.setCancelable(false);
	    m_progressDialog.show();

		m_messageToPost = p_tweetMsg;
		
		// A fresh client is built for each publish, so tokens from an earlier run stay on the old
		// client.
		m_twitter = new TwitterFactory().getInstance();
		m_twitter.setOAuthConsumer(m_key, m_secret);
		// Authorization is queued rather than called, so it runs from the handler after this call
		// returns.
		Message msg = Message.obtain();
		msg.what = MESSAGE_AUTHORIZE;
		m_handler.sendMessage(msg);
	}

	
	
	public void Authorize()
	{
		// The request-token network call runs off the handler's thread. Its outcome picks the next
		// message: MESSAGE_EXCHANGETOKEN on success, or MESSAGE_LOGOUT after reporting code 1 on
		// any exception.
		Thread t = new Thread(new Runnable() {
	        int what = -1;
	
	        public void run() {
	            try { 
	                // Twitter redirects to this callback URL after approval; processUrl watches
	                // for it in the WebView.
	                m_authToken = m_twitter.getOAuthRequestToken("http://localhost/index.html");
	            	what = MESSAGE_EXCHANGETOKEN;
	            } 
	            catch (Exception e) {
	                if ( m_wv != null && m_wv.getVisibility() == View.VISIBLE) { m_wv.setVisibility(View.INVISIBLE); }
	            	what = MESSAGE_LOGOUT;
	            	m_listener.OnTwitterEvent(1);
	            }
	            Message msg = Message.obtain();
	            msg.what = what;
	            m_handler.sendMessage(msg);
	        }
	    });
	    t.start();
	}
	
	
	public void GetAccessToken()
	{
		// The progress dialog from Publish closes now that the authorization page takes over.
		if (m_progressDialog != null && m_progressDialog.isShowing()) m_progressDialog.dismiss();
		m_progressDialog = null;
		
		m_wv = new WebView(m_activity.getActivity());
        m_wv.setLayoutParams( new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        m_wv.requestFocus(View.FOCUS_DOWN);
        // Gives the WebView focus on touch down or up if it lacks it, and returns false so the
        // WebView still handles the touch.
        m_wv.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                case MotionEvent.ACTION_UP:
	                    if (!v.hasFocus()) {
	                        v.requestFocus();
	                    }
	            break;
	            }
	            return false;
	        }
	    });
        
        ViewGroup rootLayout = m_activity.getRootView();
        rootLayout.addView(m_wv);
        
        // Checks each page as its load begins, so the callback is caught as soon as Twitter
        // redirects to it.
        m_wv.setWebViewClient( new WebViewClient() {
        	public void onPageStarted( final WebView p_webview, final String p_url, final Bitmap p_favicon)
        	{
        		processUrl(p_url);
        	}
        	public void onPageFinished( final WebView p_webview, final String p_url)
        	{
        	}
        });
       
        m_isWebviewOpen = true;
        m_wv.loadUrl( m_authToken.getAuthorizationURL() );
        
	}

	private void	processUrl(String p_url)
	{
		if ((p_url.contains("localhost/index.html")) && ( m_isProcessingUrl == false ))
		{
			m_isProcessingUrl = true;
			m_wv.setVisibility( View.INVISIBLE );
			
			Thread t = new Thread(new Runnable() {
		        public void run() {
		        	String oauth_verifyString = Uri.parse(p_url).getQueryParameter("oauth_verifier");
			    	
				    // A missing or empty verifier cancels the flow without attempting the
				    // exchange.
				    if (oauth_verifyString != null && !oauth_verifyString.isEmpty())
				    {
				    	try
				    	{
				    		m_accessToken = m_twitter.getOAuthAccessToken(oauth_verifyString);
				    	}
				    	catch(Exception e)
				    	{
				    		// Exchange failure reports cancellation and frees the guard for a
				    		// later callback.
				    		cancelAuthorization();
				    		m_isProcessingUrl = false;
				    		return;
				    	}
			    		
			        	Message msg = Message.obtain();
	            		msg.what = MESSAGE_POST;
			    		m_handler.sendMessage(msg);
			    		
			    		m_isWebviewOpen = false;
			    		m_isProcessingUrl = false;
			    		
				    }
				    else
				    {
				    	cancelAuthorization();
				    	m_isProcessingUrl = false;
				    }
				    
		        }
		    });
			t.start();
		}
	}

	/**
	 * Static, so it outlives each instance and holds only the most recently registered
	 * implementation. It is created without an explicit looper, so it runs steps on the thread
	 * that initialised the class.
	 */
	@SuppressLint("HandlerLeak")
	private static Handler m_handler = new Handler()
	{
	    TwitterWrapper.ITwitterImpl m_impl = null;
		@Override
        public void handleMessage(Message msg)
        {
			switch( msg.what )
			{
				case MESSAGE_EXCHANGETOKEN:
				{
					m_impl.GetAccessToken();
					break;
				}
				case MESSAGE_AUTHORIZE:
				{
					 m_impl.Authorize();
					 break;
				}
				case MESSAGE_POST:
				{
					m_impl.Post();
					break;
				}
				case MESSAGE_LOGOUT:
				{
					m_impl.Logout();
					break;
				}
				case MESSAGE_SET_IMPLEMENTATION:
				{
					m_impl = (TwitterWrapper.ITwitterImpl) msg.obj;
				}
		 	}
		}
	};

	public void Post()
	{
		// Runs after a successful token exchange. Send leads to startPostThread; cancel or back
		// leads to cancelAuthorization.
		m_activity.getRootView().removeView(m_wv);
		m_isWebviewOpen = false;
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(m_activity.getActivity());
		dlg.setMessage(m_messageToPost);
		dlg.setTitle(R.string.sys_tweet);
		dlg.setPositiveButton(R.string.sys_send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startPostThread();
			}
		});
		dlg.setNegativeButton(R.string.sys_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancelAuthorization();
			}
		});
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelAuthorization();
			}
		});
		dlg.setCancelable(true);
		dlg.show();
		
	}
	
	// Start posting after the user approved the post to twitter
	private void startPostThread()
	{
		// This dialog stays up until Logout dismisses it, after the post thread queues
		// MESSAGE_LOGOUT.
		if (m_progressDialog != null && m_progressDialog.isShowing()) m_progressDialog.dismiss();
		m_progressDialog = new ProgressDialog(m_activity.getActivity());
		m_progressDialog.setMessage(m_activity.getActivity().getString(R.string.sys_tweet));
		m_progressDialog.setCancelable(false);
	    m_progressDialog.show();
		
		Thread t = new Thread(new Runnable() {
	        public void run() {
	            try { 
	            	// Reports 0 on success and 2 on any exception. Either way the finally block
	            	// queues MESSAGE_LOGOUT, even after the return in the catch.
	            	m_twitter.updateStatus(m_messageToPost);
                    m_listener.OnTwitterEvent(0);
	            } 
	            catch (Exception e) {
	            	m_listener.OnTwitterEvent(2);
	            	return;
	            }
	            finally
	            {
	            	Message msg = Message.obtain();
	            	msg.what = MESSAGE_LOGOUT;
					m_handler.sendMessage(msg);
	            }
	        }
	    });
	    t.start();
		
	}
	
	public void Logout()
	{
		// Resets the per-run tokens, text, guard and dialog; the Twitter client and WebView fields
		// are left as they are.
		m_authToken = null;
		m_accessToken = null;
		m_messageToPost = null;
		m_isProcessingUrl = false;
		if ( m_progressDialog != null && m_progressDialog.isShowing() ) m_progressDialog.dismiss(); 
		m_progressDialog = null;
	    m_isWebviewOpen = false;
		
	}
	public boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) m_activity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True only when there is an active network that reports being connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public void onBackPressed()
	{
		// Acts only once a WebView has been created; it then removes the WebView from the root
		// view and reports cancellation.
		if ( m_wv != null )
		{
			m_activity.getRootView().removeView(m_wv);
			cancelAuthorization();
		}
	}

	public boolean isAuthorizationOpen()
	{
		return m_isWebviewOpen;
	}
	public void cancelAuthorization()
	{
		// Reports code 4 to the listener and marks the flow closed.
		m_listener.OnTwitterEvent(4);
		m_isWebviewOpen = false;
	}

}
