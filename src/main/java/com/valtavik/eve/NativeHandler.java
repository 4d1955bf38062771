package com.valtavik.eve;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

import jp.telrolix.snoopy.Downhill.android.R;
import com.valtavik.commonfeatures.DownloadableContentCF;
import com.valtavik.commonfeatures.FlurryCF;
import com.valtavik.commonfeatures.GaiaCF;
import com.valtavik.commonfeatures.SnsCF;
import com.valtavik.commonfeatures.TwitterWrapper;
import com.valtavik.loc.LocaleTool;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.libsdl.app.SDLActivity;

/**
 * Class for handling request from native code in SDL.
 * Each request has a request ID and content, and multiple responses are handled
 *     by waiting for another request to be sent by SDL to extract result.
 *
 */
public class NativeHandler {
	public static Timer timer;
	
	//define sys prompt msg type
	private final int SYSPROMPT_MSGBOX_OK = 0;
	private final int SYSPROMPT_MSGBOX_YESNO = 1;
	private final int SYSPROMPT_EXIT = 2;
	private final int SYSPROMPT_FB_POST = 3;
	private final int SYSPROMPT_TWITTER_POST = 4;
	private final int SYSPROMPT_GC_SHOWSCORE = 5;
	private final int SYSPROMPT_GC_SHOWACHIEVEMENT = 6;
	private final int SYSPROMPT_GC_POSTSCORE = 7;
	private final int SYSPROMPT_GC_POSTACHIEVEMENT = 8;
	private final int SYSPROMPT_WEBBOX = 9;
	private final int ANDROID_CALLBACK_HANDLER = 10;
	private final int SYSPROMPT_MSGBOX_DIFF = 11;
	private final int SYSPROMPT_MSGBOX_SOUND = 12;
	/**
	 * Detect the language the user is using
	 *
	 * Arg(s): none
	 * Return: language type from LocaleTool
	 */
	private final int SYSPROMPT_GET_LOCALE = 13;
	
	/**
	 * Login to Janus
	 *
	 * Arg(s): two values separated by ':'
	 *
	 */
	private final int GAIA_LOGIN = 14;
	
	/**
	 * Getting the scores
	 *
	 * Arg(s): none
	 * 
	 */
	private final int GAIA_GET_SCORES = 15;
	
	/**
	 * Submit the scores
	 *
	 * Arg(s): deviceUID|gameScore|featureCode
	 * 
	 */
	private final int GAIA_SUBMIT_SCORES = 16;
	
	/**
	 * Get friends list
	 *
	 * Arg(s): none
	 * 
	 */
	private final int SYSPROMPT_GAIA_GET_FRIENDS = 17;
	
	/**
	 * Remove friend
	 *
	 * Arg(s): friendAccountID
	 * 
	 */
	private final int SYSPROMPT_GAIA_REMOVE_FRIEND = 18;
	
	/**
	 * Add friend
	 *
	 * Arg(s): friendAccountID
	 * 
	 */
	private final int SYSPROMPT_GAIA_ADD_FRIEND = 19;
	
	/**
	 * Send gift to friend
	 *
	 * Arg(s): deviceID:friendAccountID
	 * 
	 */
	private final int SYSPROMPT_GAIA_SEND_GIFT = 20;
	
	/**
	 * Get all gifts
	 *
	 * Arg(s): none
	 * 
	 */
	private final int SYSPROMPT_GAIA_GET_GIFTS = 21;
	
	/**
	 * create temp account to Janus
	 *
	 * Arg(s): deviceID string
	 *
	 */
	private final int GAIA_CREATE_ACCOUNT = 22;
	
	/**
	 * Prompts to get deviceID
	 *
	 * Arg(s): none
	 * Return: device ID
	 * 
	 */
	private final int SYSPROMPT_GAIA_GET_DEVICE_ID = 23;
	
	/**
	 * Account login to Janus using the device ID
	 *
	 * Arg(s): deviceID string
	 *
	 */
	private final int GAIA_LOGIN_ACCOUNT = 24;
	
	/**
	 * Link email to account
	 *
	 * Arg(s): deviceID:newEmailAddress:newPassword
	 *
	 */
	private final int SYSPROMPT_GAIA_LINK_EMAIL = 25;
	
	/**
	 * Update email to account
	 *
	 * Arg(s): deviceID:oldEmailAddress:newEmailAddress
	 *
	 */
	private final int SYSPROMPT_GAIA_UPDATE_EMAIL = 26;
	
	/**
	 * getting key
	 * 
	 */
	private final int GAIA_GET_KEY = 27;

	/**
	 * Get user world rank
	 *
	 * Arg(s): deviceUID as the first '|' separated value
	 * 
	 */
	private final int GAIA_GET_USER_STANDING = 35;
	
	/**
	 * Get user score
	 *
	 * Arg(s): deviceUID as the first '|' separated value
	 * 
	 */
	private final int GAIA_GET_SCORE = 36;
	
	/**
	 * Facebook login
	 */
	public static final int FACEBOOK_LOGIN = 40;
	
	/**
	 * Posting to facebook
	 *
	 * Arg(s): five values separated by '|', the first is replaced by the app name
	 * Return: Result
	 * 
	 */
	private final int FACEBOOK_POST = 41;
	
	/**
	 * Get Facebook friend list
	 */
	private final int FACEBOOK_GET_FRIENDS = 42;
	
	/** 
	 * Prompt login status for facebook
	 *
	 * Arg(s): none
	 * Return: loginStatus
	 */
	private final int FACEBOOK_LOGIN_STATUS = 43;
	
	/**
	 * Get Facebook scores rank
	 */
	private final int FACEBOOK_RANK = 44;
	
	/**
	 * Get list of invitable Facebook friends
	 */
	private final int FACEBOOK_GET_INVITABLES = 45;
	
	/**
	 * Invite to Facebook
	 *
	 * Arg(s): two values separated by '|'
	 * Return: empty string
	 * 
	 */
	private final int FACEBOOK_INVITE = 46;
	
	/**
	 * Link Gaia account to Facebook
	 *
	 * Arg(s): deviceUID as the first ':' separated value
	 * 
	 */
	private final int LINK_GAIA_TO_FB = 47;
	
	/** 
	 * 	Get name of current facebook account
	 *
	 * Arg(s): none
	 */
	private final int GET_FACEBOOK_NAME = 48;
	
	/**
	 * Get score list of Facebook friends
	 * 
	 */
	private final int GET_FB_FRIENDS_SCORES = 49;

	/** 
	 * 	Get FBID of current facebook account
	 *
	 * Arg(s): none
	 */
	private final int GET_FACEBOOK_ID = 50;
	
	/**
	 * Prompts to get Facebook user Picture
	 *
	 * Arg(s): none
	 * Return: picture URL
	 */
	private final int FACEBOOK_GET_USER_PIC = 51;
	
	/**
	 * Facebook logout
	 */
	private final int FACEBOOK_LOGOUT = 52;
	
	/**
	 * Get Global score
	 * 
	 */
	private final int FACEBOOK_GLOBAL_SCORES = 53;
	
	/**
	 * Download Profile Picture of Facebook User
	 *
	 * Arg(s): two values separated by '|'
	 * Return: 0
	 */
	private final int DOWNLOAD_PROFILE_PICTURE_FACEBOOK_USER = 54;
	
	/**
	 * Download Profile Picture of Friends of Facebook User
	 *
	 * Arg(s): two values separated by '|'
	 * Return: 0
	 */
	private final int DOWNLOAD_PROFILE_PICTURE_FB_FRIENDS = 55;
	
	/**
	 * Download Profile Picture of people from the leaderboards
	 *
	 * Arg(s): two values separated by '|'
	 * Return: 0
	 */
	private final int DOWNLOAD_PROFILE_PICTURE_SOCIAL_LEADERBOARDS = 56;
	
	/**
	 * Download Profile Picture of people from the leaderboards
	 *
	 * Arg(s): two values separated by '|'
	 * Return: 0
	 */
	private final int DOWNLOAD_PROFILE_PICTURE_GLOBAL_LEADERBOARDS = 57;
	
	public static final int FACEBOOK_GET_INVITED_LIST = 58;
	
	/**
	 * 	Check facebook account link.
	 *
	 * Arg(s): two values separated by '|'
	 */
	private final int FACEBOOK_CHECK_LINK = 59;
	
	/**
	 * Get Account Achievement
	 * 
	 */
	private final int GAIA_GET_ACHIEVEMENTS = 60;
	
	/**
	 * 	contact us
	 *
	 * Arg(s): email address|mail subject|mail message
	 */
	private final int SYSPROMPT_CONTACT_US = 70;
	
	/**
	 * 	rate us
	 */
	private final int SYSPROMPT_RATE_US = 80;
	
	/**
	* Open url to external default browser
	*
	* Arg(s): url to be opened in browser
	* Return: 0
	*/
	private final int SYSPROMPT_OPEN_TO_BROWSER = 81;
	/**
	* get user login info
	*/
	private final int SYSPROMPT_GAIA_GET_LOGIN_DAYS = 90;
	/**
	* get user login info
	*/
	private final int SYSPROMPT_GAIA_GET_LAST_LOGIN = 91;
	/**
	 * get list of daily rewards
	 */
	private final int SYSPROMPT_GAIA_GET_DAILY_REWARD_LIST = 92;
	/**
	 * Save local data to cloud, result is passed to the registered callback.
	 */
	private final int SAVE_DATA_TO_CLOUD = 100;
	/**
	 * Download data from cloud, result is passed to the registered callback.
	 */
	private final int DOWNLOAD_DATA_FROM_CLOUD = 101;
	
	/**
	 * Request list of IAP items from Gaia
	 */
	private static final int GAIA_IAP_UPDATE_ITEMLIST = 151;
	/**
	 * Buy item
	 *
	 * Arg(s): three values separated by '|'
	 */
	private static final int GAIA_IAP_BUY_ITEM = 152;
	/**
	 * IAP purchase response
	 */
	public static final int GAIA_IAP_RESPONSE = 1501;
	/**
	 * sell item
	 *
	 * Arg(s): Item code
	 */
	private static final int GAIA_IAP_SELL_ITEM = 153;
	
	/**
	 * DLC: download the specified DLC pack
	 *
	 * Arg(s): pack|prompt flag (1 = use prompt)
	 * Return: 1
	 */
	public static final int UPDATE_DOWNLOAD = 102;
	
	/**
	 * DLC: get the DLC xml
	 *
	 * Arg(s): none
	 * 
	 */
	private final int UPDATE_GET_XML = 103;
	
	/**
	 * DLC: update check
	 */
	private final int UPDATE_CHECK = 104;
	
	/**
	 * DLC: get url of DLC item
	 */
	private final int UPDATE_GET_URL = 105;
	
	/**
	 * DLC: get update description
	 */
	private final int UPDATE_GET_DESCRIPTION = 106;
	
	public static final int UPDATE_CHECK_STATUS = 107;
	
	/**
	 * Internet connection check
	 *
	 * Arg(s): none
	 * Return: true / false
	 */
	private final int CHECK_INTERNET_STATUS = 108;
	
	/**
	 * Program version update check
	 *
	 * Arg(s): two values separated by '|'
	 */
	private final int VERSION_CHECK = 109;
	
	/**
	 * Display push notifications
	 *
	 * Arg(s): three values separated by '|'
	 * Return: empty string
	 */
	private final int SYSPROMPT_NOTIFICATION_PUSH = 110;

	/**
	 * news check
	 *
	 * Arg(s): none
	 */
	private final int NEWS_CHECK = 111;
	/**
	 * Get version link
	 *
	 * Arg(s): two values separated by '|'
	 */
	private final int VERSION_GET_LINK = 112;
	/**
	 * open market with link provided
	 *
	 * Arg(s): url
	 * Return: 0
	 */
	private final int OPEN_LINK_TO_MARKET = 113;
	
	// TAPJOY
	private final int SYSPROMPT_TAPJOY_BANNER_ADS_SHOW = 120;
	private final int SYSPROMPT_TAPJOY_BANNER_ADS_CLOSE = 121;
	private final int SYSPROMPT_TAPJOY_VIDEO_ADS_SHOW = 122;
	private final int SYSPROMPT_TAPJOY_OFFER_WALL_SHOW = 123;
	
	// NOTE: Used to track event with Flurry Analytics Framework
	private final int EVENT_TRACKING  = 301;
	
	
	private final int SYSPROMPT_FORCE_SHUTDOWN = 777;
	private final int SYSPROMPT_NEEDS_DECODE = 778;
	private final int ANDROID_VERSION_NAME = 779;
	private final int ANDROID_VERSION_CODE = 780;
	
	
	/**
	 * Shows a loading bar on screen
	 *
	 * Arg(s): none
	 * Return: empty string
	 */
	private final int PROGRESS_DIALOG_SHOW = 200;
	/**
	 * Dismisses a loading bar from screen
	 *
	 * Arg(s): none
	 * Return: empty string
	 */
	private final int PROGRESS_DIALOG_DISMISS = 201;
	
	private final int FACEBOOK_LOGIN_TIMEOUT = 180;

	
	/**
	 * Android Alert message box
	 *
	 * Arg(s): message|positive button|negative button
	 * Return: Button Pushed: 1 - OK / 0 - CANCEL
	 * 
	 */
	public static final int SYSPROMPT_MSGBOX_CUSTOM_BUTTON = 991;
	/**
	 * Android toast popup
	 *
	 * Arg(s): string to pop up
	 * Return: 1
	 * 
	 */
	public static final int SYSPROMPT_POP_TOAST = 990;
	/**
	 * AP Mode - screen is always on when AP
	 *
	 * Arg(s): AP value 1 = on, 0 = off
	 * Return: 1
	 * 
	 */
	public static final int SYSPROMPT_AP_MODE = 999;
	/**
	 * send local notification
	 *
	 * Arg(s): int|string|int
	 * Return: 0
	 * 
	 */
	private static final int SEND_LOCAL_NOTIFICATION = 155;
	
	/**
	 * clear local notification
	 *
	 * Arg(s): id
	 * Return: 0
	 * 
	 */
	private static final int CLEAR_LOCAL_NOTIFICATION = 156;
	/**
	 * set notifications on and off
	 *
	 * Arg(s): notification 1 = on / 0 = off
	 * 
	 */
	private static final int SET_NOTIFICATION = 157;
	/**
	 * Save the daily rewards day to the default preferences
	 *
	 * Arg(s): day
	 * Return: 1
	 */
	 public static final int DEVICE_SAVE_DAILY_REWARDS_DAY = 997; 
	/**
	 * Read the daily rewards day from the default preferences
	 *
	 * Arg(s): none
	 * Return: day, -1 if not saved
	 */
	 public static final int DEVICE_GET_DAILY_REWARDS_DAY = 998; 
	 /**
	  * Default-preferences key holding the daily rewards day as an int.
	  */
	 private static final String DEVICE_DAILYREWARDS_KEY = "user_save";
	
	//define callback map for native call
	public static Map<String, String> callbacksMap;

	private EVEActivity m_activity = null;
	private int m_msgType = -1;
	private String m_msg = "";
	/**
	 * Written by the UI thread, dialog listeners and worker threads, and read by the waiting
	 * caller thread, so it is volatile.
	 */
	private volatile String m_callResult = "-1"; //-99 - call in progress, 0 - no, 1 - yes/ok, other - return value
	private int m_timerInSecs;
	private TimerTask m_timerTask;
	private ProgressDialog progressDialog;
	
	
	public NativeHandler(){
		callbacksMap = new HashMap<String, String>();
		// The callback map is static and is replaced here, so constructing another instance drops
		// every callback registered so far.
		m_activity = (EVEActivity) EVEActivity.getContext();
		
		m_twitterlistener = new TwitterWrapper.TwitterListener() {
			@Override
			public void OnTwitterEvent(final int p_eventId) {
				// Toasts are shown from the UI thread, so the listener may be called from any
				// thread.
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Event 0 and 4 get their own toasts. Every other id shows the error
						// toast.
						switch(p_eventId) {
							case 0: // sent
								Toast.makeText(m_activity, R.string.sys_twt_sent, Toast.LENGTH_LONG).show();
								break;
								
							case 4: // cancelled
								Toast.makeText(m_activity, R.string.sys_twt_cancel, Toast.LENGTH_LONG).show();
								break;
							default:
								Toast.makeText(m_activity, R.string.sys_twt_err, Toast.LENGTH_LONG).show();
								break;
						}
					}
				});
			}
		};
	}
	
	private TwitterWrapper.TwitterListener m_twitterlistener;

	/**
	 * Handles one request from native code, formatted "<id>|<payload>", and returns the result as
	 * a string. Because the method is synchronized, requests run one at a time. The split limit of
	 * 2 keeps any further '|' inside the payload. For example, "990|Hi" shows a toast "Hi" and
	 * returns "1". A missing '|' or a non-numeric id throws before anything is dispatched.
	 */
	public synchronized String onCallFromNative(final String p_msg){
	    //decode
	    String[] t_msgArray = p_msg.split("\\|", 2);
	    m_msgType = Integer.parseInt(t_msgArray[0]); 
	    m_msg = t_msgArray[1];
	    // Reset to the in-progress marker before posting to the UI thread, so the wait loop cannot
	    // return the previous request's result.
	    m_callResult = "-99";
	        
	    //need to decode
	    if(m_msgType == SYSPROMPT_NEEDS_DECODE){
	            
	           //decode
	            String ret = "";
	            int int_dec = 0;
	            int base1 = 65, base2 = 25;
	            int l1 = 0, l2 = 0;
	            
	            int len =  m_msg.length()/ 2;
	            int shift = 1;
	            // Each output character uses four input characters: two for the low part, then two
	            // for the high part shifted left by 8. Each pair gives (c1 - 65) * 25 + (c2 - 65).
	            // For example, "BC" gives 1*25+2 = 27 and "AB" gives 1 << 8 = 256, so the
	            // character value is 283. An odd trailing input character is ignored, and so is a
	            // low half with no high half after it.
	            for (int i = 0, n = 0; i < len; i += 1) {
	                l1 = n++;
	                int char1 = m_msg.charAt(l1);
	                
	                l2=n++;
	                int char2 = m_msg.charAt(l2);
	                    
	                if(shift == 1){
	                    int_dec = (char1- base1) * base2 + (char2 - base1);
	                    shift = 2;
	                }else{
	                    int_dec += ((char1 - base1) *  base2 + (char2 - base1)) << 8;
	                    ret += Character.toString((char)int_dec);
	                    shift = 1;
	                }
	                
	            }
	            // The decoded text replaces both the id and the payload, then goes through the
	            // normal UI dispatch. A decoded id of 778 again is not a switch case, so it falls
	            // to the default and returns "0".
	            t_msgArray = ret.split("\\|", 2);
	            m_msgType = Integer.parseInt(t_msgArray[0]); 
	            m_msg = t_msgArray[1];
	            m_callResult = "-99";
	    }
	        
	    else if (m_msgType == SYSPROMPT_FORCE_SHUTDOWN){
	        m_callResult = "-99";
	        SharedPreferences settings = m_activity.getSharedPreferences("ForceCache", 0);
	        SharedPreferences.Editor editor = settings.edit();
	        //Set 'forceShutdown' to true as a boolean
	        editor.putBoolean("forceShutdown", true);
	        // Commit the edits!
	        editor.commit();
	     
	        m_callResult = "1";
	        return "0";
	    }
	        
	        
	   
		//All Native Call must call in UI thread.
		m_activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){				
				switch(m_msgType){
				//SYSPROMPT_MSGBOX
				case SYSPROMPT_MSGBOX_OK:{
					m_callResult = "-99";
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(m_activity);
			        dlgAlert.setMessage(m_msg);
			        dlgAlert.setTitle(R.string.app_name);
			          
			        dlgAlert.setPositiveButton(R.string.sys_ok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface arg0, int arg1) {
			               //OK click
			            	m_callResult = "1";
			            }
			        });
			
			        // Not cancelable, so only the OK button ends the caller's wait.
			        dlgAlert.setCancelable(false);
			        dlgAlert.create().show();
			        break;
				}
				
				case SYSPROMPT_MSGBOX_YESNO:{
					m_callResult = "-99";
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(m_activity);
			        dlgAlert.setMessage(m_msg);
			        dlgAlert.setTitle(R.string.app_name);
			        dlgAlert.setCancelable(true);
			        dlgAlert.setPositiveButton(R.string.sys_yes, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface arg0, int arg1) {
			                  //Yes click
			            	   m_callResult = "1";
			               }
			        });
			        dlgAlert.setNegativeButton(R.string.sys_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface arg0, int arg1) {
			              //No click
			        	   m_callResult = "0";
			           }
			        });
		        	// Back or an outside tap counts as "No", so every way of closing the dialog
		        	// ends the caller's wait.
		        	dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface arg0) {
							//No click
				        	   m_callResult = "0";
						}});
			        dlgAlert.create().show();
			        break;
					    }
				case SYSPROMPT_MSGBOX_CUSTOM_BUTTON:{
					m_callResult = "-99";
					
					// The message and labels cannot contain '|'. The limit of -1 keeps an empty
					// negative label as the third element.
					String[] t_items = m_msg.split("\\|", -1);
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(m_activity);
			        dlgAlert.setMessage(t_items[0]);
			        dlgAlert.setTitle(R.string.app_name);
			        dlgAlert.setCancelable(true);
			        dlgAlert.setPositiveButton(t_items[1], new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface arg0, int arg1) {
			                  //Yes click
			            	   m_callResult = "1";
			               }
			        });
			        dlgAlert.setNegativeButton(t_items[2], new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface arg0, int arg1) {
			              //No click
			        	   m_callResult = "0";
			           }
			        });
		        	dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface arg0) {
							//No click
				        	   m_callResult = "0";
						}});
			        dlgAlert.create().show();
			        break;
					    }
				
				case SYSPROMPT_POP_TOAST:{
					Toast.makeText(m_activity, m_msg, Toast.LENGTH_SHORT).show();
					m_callResult = "1";
				    break;
				    }
				    
				case SYSPROMPT_TWITTER_POST:{
					String[] keyTokens = m_msg.split("\\|");
					// Missing parts default to empty strings instead of throwing. Each part is
					// trimmed.
					String consumerKey = keyTokens.length < 1 ? "" : keyTokens[0].trim();
					String consumerSecret = keyTokens.length < 2 ? "" : keyTokens[1].trim();
					String _textToShare = keyTokens.length < 3 ? "" : keyTokens[2].trim();
					
					TwitterWrapper.CreateInstance(consumerKey, consumerSecret, m_activity, m_twitterlistener);
					TwitterWrapper.instance.Publish(_textToShare);
					m_callResult = "1";
					break;
				}
				
				case SYSPROMPT_AP_MODE:{
				    // Only exactly 1 keeps the screen on. Any other number clears the flag, and
				    // non-numeric input throws.
				    if(Integer.parseInt(m_msg)==1){
				        m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				    }else{
				        m_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				    }
				    m_callResult = "1";
					break;
				}
				
				case SYSPROMPT_GET_LOCALE:{
					int langType = LocaleTool.LangType();
					
					m_callResult = ""+langType;
					
					break;
				}
				
				case SYSPROMPT_GAIA_GET_FRIENDS:{
					m_callResult = GaiaCF.getInstance().getFriends();
					break;
				}
				
				case SYSPROMPT_GAIA_ADD_FRIEND:{
					m_callResult = GaiaCF.getInstance().addFriend(m_msg);
					break;
				}
				
				case SYSPROMPT_GAIA_REMOVE_FRIEND:{
					m_callResult = GaiaCF.getInstance().removeFriend(m_msg);
					break;
				}
				
				case SYSPROMPT_GAIA_GET_GIFTS:{
					m_callResult = GaiaCF.getInstance().getGifts();
					break;
				}
				
				case SYSPROMPT_GAIA_SEND_GIFT:{
					// Limit 2, so the receiver may contain ':' but the device ID may not.
					String[] t_items = m_msg.split(":", 2);
					String deviceID = t_items[0];
					String receiverNo = t_items[1];
					
					m_callResult = GaiaCF.getInstance().sendGift(deviceID, receiverNo);
					break;
				}
				
				case GAIA_LOGIN:{
					String[] t_items = m_msg.split(":", 2);
					m_callResult = GaiaCF.getInstance().loginToJanus(t_items[0], t_items[1]);
					break;
				}
				
				case GAIA_GET_SCORES:{
					m_callResult = GaiaCF.getInstance().getScores();
					break;
				}
				
				case GAIA_SUBMIT_SCORES:{
					
					// Needs all three '|' parts. featureCode keeps any further '|'.
					String[] t_items = m_msg.split("\\|", 3);
					String deviceUID = t_items[0];
					String gameScore = t_items[1];
					String featureCode = t_items[2];
					
					m_callResult = GaiaCF.getInstance().submitScore(deviceUID, gameScore, featureCode);
					break;
				}
				
				case GAIA_CREATE_ACCOUNT:{
					m_callResult = GaiaCF.getInstance().createTempAccountUsingDeviceID(m_msg);
					break;
				}
				
				case SYSPROMPT_GAIA_GET_DEVICE_ID:{
					m_callResult = GaiaCF.getInstance().getDeviceUID();
					break;
				}
				
				case GAIA_LOGIN_ACCOUNT:{
					m_callResult = GaiaCF.getInstance().loginToJanusUsingDeviceID(m_msg);
					break;
				}
				
				case SYSPROMPT_GAIA_LINK_EMAIL:{
					// Limit 3, so only the last field may contain ':'.
					String[] t_items = m_msg.split(":", 3);
					String deviceID = t_items[0];
					String newEmailAddress = t_items[1];
					String newPassword = t_items[2];
					
					m_callResult = GaiaCF.getInstance().linkEmailToGaiaAccount(deviceID, newEmailAddress, newPassword);
					break;
				}
				
				case SYSPROMPT_GAIA_UPDATE_EMAIL:{
					String[] t_items = m_msg.split(":", 3);
					String deviceID = t_items[0];
					String oldEmailAddress = t_items[1];
					String newEmailAddress = t_items[2];
					
					m_callResult = GaiaCF.getInstance().updateEmailFromGaiaAccount(deviceID, oldEmailAddress, newEmailAddress);
					break;
				}
				
				case GAIA_GET_KEY:{
					m_callResult = GaiaCF.getInstance().getGaiakey(m_msg);
					break;
				}
				
				case GAIA_GET_SCORE:{
					// Only the first field is used. The limit of 3 keeps any '|' in later fields
					// out of the device UID.
					String[] t_items = m_msg.split("\\|", 3);
					String deviceUID = t_items[0];
					
					m_callResult = GaiaCF.getInstance().getScore(deviceUID);
					break;
				}
				
				case GAIA_GET_USER_STANDING:{
					
					String[] t_items = m_msg.split("\\|", 3);
					String deviceUID = t_items[0];
					
					m_callResult = GaiaCF.getInstance().getWorldRank(deviceUID);
					
					break;
				}
				
				case GAIA_GET_ACHIEVEMENTS:{
					m_callResult = GaiaCF.getInstance().getAchievement(m_msg);
					break;
				}

				
				case SYSPROMPT_GC_POSTACHIEVEMENT:{
					m_callResult = GaiaCF.getInstance().setAchievement(m_msg);
					break;
				}
				
				case FACEBOOK_LOGIN:{
					m_callResult = SnsCF.getInstance().loginFacebook();
					
					// Callback to java to continuously check login status
					if (callbacksMap.containsKey(String.valueOf(FACEBOOK_LOGIN))) {
						// Polls the login status on a worker thread with no delay between checks
						// until it is non-zero. Only status 1 fires the registered native
						// callback, and only when one was registered under "40". Any other
						// non-zero value ends polling silently.
						new Thread(new Runnable() {
							@Override
							public void run() {
								
								int status = 0;
									
								// Check login status
								while (status == 0) {
									status = Integer.parseInt(SnsCF.getInstance().getFacebookLoginStatus());
									
									if (status == 1) {
										try {
											Thread.sleep(100);
											// Call C++ to do something when login is successful
											SDLActivity.nativeCall(String.valueOf(FACEBOOK_LOGIN), callbacksMap.get(String.valueOf(FACEBOOK_LOGIN)));
											
											// Check the Facebook login status on the UI thread
											m_activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													m_activity.checkFbLoginStatus();
												}
											});
											
											// Removed after firing, so a later login fires the
											// callback only if native code registers it again.
											callbacksMap.remove(String.valueOf(FACEBOOK_LOGIN));
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}).start();
					}
					break;
				}
				case FACEBOOK_POST:{
					String[] t_items = m_msg.split("\\|", 5);
					// The first field is ignored and replaced by the app name. The payload must
					// have five '|' parts or indexing throws.
					m_callResult = SnsCF.getInstance().postFacebook(m_activity.getString(R.string.app_name), t_items[1], t_items[2], t_items[3], t_items[4]);
					break;
				}
				case FACEBOOK_GET_FRIENDS:{					
					m_callResult = GaiaCF.getInstance().getFBFriendList(m_msg);
					break;
				}
				
				case FACEBOOK_LOGOUT:{
					m_callResult = SnsCF.getInstance().logoutFacebook();
					break;
				}
				
				case FACEBOOK_LOGIN_STATUS:{
					m_callResult = SnsCF.getInstance().getFacebookLoginStatus();
					// Marks Facebook as checked whatever the returned status is.
					SDLActivity.sharedPrefs.edit().putString(SDLActivity.FB_CHECKED, "true").commit();
					break;
				}
				case FACEBOOK_RANK:{
					String[] t_items = m_msg.split("\\|", 3);
					m_callResult = GaiaCF.getInstance().getFBScoresRank(t_items[0]);
					
					break;
				}
				case FACEBOOK_GLOBAL_SCORES:{
					m_callResult = GaiaCF.getInstance().getGlobalScores(m_msg);
					break;
				}
				case FACEBOOK_GET_INVITABLES:{
					m_callResult = GaiaCF.getInstance().getInvitableList(m_msg);
					break;
				}
				case FACEBOOK_INVITE:{
					String[] t_items = m_msg.split("\\|", 2);
					
					SnsCF.getInstance().inviteToFB(t_items[0], t_items[1]);
					m_callResult = "";
					break;
				}
				case LINK_GAIA_TO_FB:{				
					String[] t_items = m_msg.split(":", 2);
					String deviceUID = t_items[0];
		    	
					m_callResult = GaiaCF.getInstance().linkGaiaToFacebook(deviceUID, SnsCF.getInstance().getFacebookID(), SnsCF.getInstance().getFacebookToken(), SnsCF.getInstance().getFacebookName());
					break;
				}
				
				case FACEBOOK_CHECK_LINK:{
					String[] t_items = m_msg.split("\\|", 2);
					
					m_callResult = GaiaCF.getInstance().checkFacebookLink(t_items[0], t_items[1]);
					break;
				}
				
				case GET_FACEBOOK_ID:{
					m_callResult = m_activity.facebookID();
					break;
				}
				
				case FACEBOOK_GET_USER_PIC:{
					String userID = SnsCF.getInstance().getFacebookID();
					// Built from the current Facebook ID only. The payload is ignored.
					String picURL = "https://graph.facebook.com/" + userID + "/picture";
					m_callResult = picURL;	
					break;
				}
				
				case GET_FACEBOOK_NAME:{
					m_callResult = m_activity.facebookName();
					break;
				}
				
				case GET_FB_FRIENDS_SCORES:{
					String[] t_items = m_msg.split("\\|", 3);
					m_callResult = GaiaCF.getInstance().getFBFriendsScoreList(t_items[0]);
					break;
				}
				
				case DOWNLOAD_PROFILE_PICTURE_FACEBOOK_USER:{
					// Split without a limit. Only the first two fields are passed on, and the
					// request id tells GaiaCF which picture list this is.
					String[] t_items = m_msg.split("\\|");
					GaiaCF.getInstance().downloadProfileImage(t_items[0], t_items[1], String.valueOf(DOWNLOAD_PROFILE_PICTURE_FACEBOOK_USER));
					m_callResult = "0";
					break;
				}
				
				case DOWNLOAD_PROFILE_PICTURE_FB_FRIENDS:{
					String[] t_items = m_msg.split("\\|");
					GaiaCF.getInstance().downloadProfileImage(t_items[0], t_items[1], String.valueOf(DOWNLOAD_PROFILE_PICTURE_FB_FRIENDS));
					m_callResult = "0";
					break;
				}
				
				case DOWNLOAD_PROFILE_PICTURE_SOCIAL_LEADERBOARDS:{
					String[] t_items = m_msg.split("\\|");
					GaiaCF.getInstance().downloadProfileImage(t_items[0], t_items[1], String.valueOf(DOWNLOAD_PROFILE_PICTURE_SOCIAL_LEADERBOARDS));
					m_callResult = "0";
					break;
				}
				
				case DOWNLOAD_PROFILE_PICTURE_GLOBAL_LEADERBOARDS:{
					String[] t_items = m_msg.split("\\|");
					GaiaCF.getInstance().downloadProfileImage(t_items[0], t_items[1], String.valueOf(DOWNLOAD_PROFILE_PICTURE_GLOBAL_LEADERBOARDS));
					m_callResult = "0";
					break;
				}
				
				case SYSPROMPT_NOTIFICATION_PUSH:{
					String[] t_items = m_msg.split("\\|");
					GaiaCF.getInstance().createNotification(t_items[0], t_items[1], t_items[2]);
					m_callResult = "";
					break;
				}
				case NEWS_CHECK: {
					m_callResult = GaiaCF.getInstance().checkNewsUpdate();
					break;
				}
				
				case SYSPROMPT_CONTACT_US:{
					String[] t_items = m_msg.split("\\|", 3);
					m_callResult = GaiaCF.getInstance().sendEmail(t_items[0], t_items[1], t_items[2]);
					break;
				}
					
				case SYSPROMPT_RATE_US:{
					m_callResult = GaiaCF.getInstance().launchRating();
					break;
				}
	
				case SYSPROMPT_OPEN_TO_BROWSER:{
					if (m_msg.startsWith("http://") == false && m_msg.startsWith("https://") == false){
						m_msg = "http://" + m_msg;
					}
					
					Uri link = Uri.parse(m_msg);
					Intent openBrowser = new Intent(Intent.ACTION_VIEW, link);
					
					try{
						m_activity.startActivity(openBrowser);
					}catch(ActivityNotFoundException ex){
						ex.printStackTrace();
					}
					
					m_callResult = "0";
					break;
				}
				
				case SYSPROMPT_GAIA_GET_LOGIN_DAYS:{
					// Both login-info requests call getLoginInfo() and return the same value.
					m_callResult = String.valueOf(GaiaCF.getInstance().getLoginInfo());
					break;
				}
				
				case SYSPROMPT_GAIA_GET_LAST_LOGIN:{
					m_callResult = String.valueOf(GaiaCF.getInstance().getLoginInfo());
					break;
				}
				
				case  SYSPROMPT_GAIA_GET_DAILY_REWARD_LIST:{
					m_callResult = GaiaCF.getInstance().getRewardsList(m_msg);
					break;
				}
				
				case SAVE_DATA_TO_CLOUD:{
					// The non-cancelable dialog blocks the UI until the worker thread dismisses it
					// through runOnUiThread.
					final ProgressDialog waitDialog = new ProgressDialog(EVEActivity.getContext());
					waitDialog.show();
					waitDialog.setMessage(m_activity.getString(R.string.com_facebook_loading));
					waitDialog.setCancelable(false);
					

					new Thread(new Runnable(){
						@Override
						public void run() {
							// The result is set on the worker thread, so the waiting caller
							// returns once saveToCloud finishes. The native callback and the
							// dialog dismissal follow after that point.
							m_callResult = GaiaCF.getInstance().saveToCloud(m_msg);
							SDLActivity.nativeCall(String.valueOf(SAVE_DATA_TO_CLOUD), callbacksMap.get(String.valueOf(SAVE_DATA_TO_CLOUD)));
							((Activity) EVEActivity.getContext()).runOnUiThread( new Runnable() {
								@Override
								public void run() {
									waitDialog.dismiss();
								}
							});	
						}
					}).start();
					break;
				}
				
				case DOWNLOAD_DATA_FROM_CLOUD:{
					final ProgressDialog waitDialog = new ProgressDialog(EVEActivity.getContext());
					waitDialog.show();
					waitDialog.setMessage(m_activity.getString(R.string.com_facebook_loading));
					waitDialog.setCancelable(false);
					
					new Thread(new Runnable(){
						@Override
						public void run() {
							m_callResult = GaiaCF.getInstance().downloadFromCloud();
							SDLActivity.nativeCall(String.valueOf(DOWNLOAD_DATA_FROM_CLOUD), callbacksMap.get(String.valueOf(DOWNLOAD_DATA_FROM_CLOUD)));
							((Activity) EVEActivity.getContext()).runOnUiThread( new Runnable() {
								@Override
								public void run() {
									waitDialog.dismiss();
								}
							});
						}
					}).start();				
					break;
				}
				
				case GAIA_IAP_UPDATE_ITEMLIST:{
					m_callResult = GaiaCF.getInstance().iapGetItemList(m_msg);
					break;
				}
				
				case GAIA_IAP_BUY_ITEM:{
					String[] t_items = m_msg.split("\\|");
					m_callResult = GaiaCF.getInstance().iapBuyItem(t_items[0], t_items[1], t_items[2]);

					break;
				}
				
				case GAIA_IAP_SELL_ITEM:{
					m_callResult = GaiaCF.getInstance().iapSellItem(m_msg);

					break;
				}
				
				case UPDATE_DOWNLOAD:{
					String[] t_items = m_msg.split("\\|");

					boolean notSilent = false;

					// Only "1" shows the download prompt. Any other flag downloads silently.
					if(t_items[1].equalsIgnoreCase("1")){
						notSilent = true;
					}
					
					
					DownloadableContentCF.getInstance().download_DLC_Pack(t_items[0], notSilent);
					m_callResult = "1";
					break;
				}
				
				case UPDATE_GET_XML: {
					m_callResult = DownloadableContentCF.getInstance().get_DLC_xml();
					break;
				}
				
				case UPDATE_CHECK: {
		    		
					m_callResult = GaiaCF.getInstance().checkDLCUpdate(m_msg);
					// The registered callback is invoked synchronously on the UI thread after the
					// result is set, possibly before the waiting caller has returned it.
					SDLActivity.nativeCall(String.valueOf(UPDATE_CHECK), callbacksMap.get(String.valueOf(UPDATE_CHECK)));
					break;
				}
				
				case UPDATE_GET_URL: {
		    		
					m_callResult = GaiaCF.getInstance().getDLCUrl(m_msg);
					SDLActivity.nativeCall(String.valueOf(UPDATE_GET_URL), callbacksMap.get(String.valueOf(UPDATE_GET_URL)));
					break;
				}
				
				case UPDATE_GET_DESCRIPTION: {
					m_callResult = GaiaCF.getInstance().getUpdateDescription(m_msg);
					break;
				}
				
				case CHECK_INTERNET_STATUS: {
					m_callResult = Boolean.toString(m_activity.isNetworkAvailable());
					break;
				}
				
				// Version update check
				// 1st and 2nd argument are passed to GaiaCF
				case VERSION_CHECK: {
					String[] t_items = m_msg.split("\\|");
					m_callResult = GaiaCF.getInstance().checkVersionUpdate(t_items[0], t_items[1]);
					break;
				}
				
				case VERSION_GET_LINK: {
					String[] t_items = m_msg.split("\\|");
					m_callResult = GaiaCF.getInstance().getVersionLink(t_items[0], t_items[1]);
					break;
				}
				
				// Jump to market
				case OPEN_LINK_TO_MARKET: {
					
					if (m_msg.startsWith("http://") == false && m_msg.startsWith("https://") == false){
						m_msg = "http://" + m_msg;
					}
					
					try{
						m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_msg)));
					}catch(ActivityNotFoundException ex){
						ex.printStackTrace();
					}
					
					m_callResult = "0";
					break;
				}
	
				
				// Local notification system
				case SEND_LOCAL_NOTIFICATION:
				{
					String[] t_items = m_msg.split("\\|");
					// The first and third fields must be integers, or parseInt throws.
					m_activity.setLocalNotification(Integer.parseInt(t_items[0]), t_items[1], Integer.parseInt(t_items[2]));
					
					m_callResult = "0";
					
					break;
				}
				
				case DEVICE_SAVE_DAILY_REWARDS_DAY:{
					int currDay = Integer.parseInt(m_msg);
					// commit() writes synchronously, so a read right after this request sees the
					// new day.
					PreferenceManager.getDefaultSharedPreferences( m_activity ).edit().putInt(DEVICE_DAILYREWARDS_KEY, currDay).commit();
				
					m_callResult = "1";
					break;
				}
				
				case DEVICE_GET_DAILY_REWARDS_DAY:{
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( m_activity );		
					int days = sp.getInt(DEVICE_DAILYREWARDS_KEY, -1);
					m_callResult = String.valueOf(days);
					break;
				}
				
                                // Set notifications to on or off
				case SET_NOTIFICATION:
				{
					m_activity.getSharedPreferences("tdrive_notifications", Context.MODE_PRIVATE)
						.edit()
						.putBoolean(m_activity.getString(R.string.app_id), Integer.parseInt(m_msg) != 0)
						.apply();
					// falls through to CLEAR_LOCAL_NOTIFICATION
				}
				
				case CLEAR_LOCAL_NOTIFICATION:
				{
					m_activity.clearLocalNotification(Integer.parseInt(m_msg));
					m_callResult = "0";
					
					break;
				}
				
				case PROGRESS_DIALOG_SHOW:
				{
					// A single dialog is reused. It is dismissed before showing again, so repeated
					// show requests never stack dialogs.
					if (progressDialog != null)
					{
						progressDialog.dismiss();
					}
					else
					{
						progressDialog = new ProgressDialog(EVEActivity.getContext());
					}
					
					progressDialog.show();
					m_callResult = "";
					break;
				}
				
				case PROGRESS_DIALOG_DISMISS:
				{
					if (progressDialog != null)
					{
						progressDialog.dismiss();
					}
					m_callResult = "";
					break;
				}
				
				// Registers the native callback payload for a request id, for example
				// "100|<payload>" for SAVE_DATA_TO_CLOUD. Callers look it up with
				// String.valueOf(id). A second registration under the same key replaces the first.
				// With no '|', both key and value stay null and are stored that way.
				case ANDROID_CALLBACK_HANDLER:{
					String[] t_items = m_msg.split("\\|", 2);
					
					String _key = null;
					String _value = null;
					
					if (t_items.length > 1) {
						_key = t_items[0];
						_value = t_items[1];
					}
					
					callbacksMap.put(_key, _value);
					m_callResult = "";
					
					break;
				}
			
				/**
				 * Used to send event tracking data using Flurry Analytics Framework
				 */
				case EVENT_TRACKING:
				{
					// Needs at least one '|'. The event parameters keep any further '|'.
					String[] t_items = m_msg.split("\\|",2);
					FlurryCF.logEvent(t_items[0], t_items[1]);
					m_callResult = "0";
					break;
				}
				
				/**
				 * Gets version name from the manifest
				 */
				case ANDROID_VERSION_NAME:
				{
					try {
						// Read from the installed package's own manifest.
						m_callResult = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					
				    
				    break;
				}
	
				/**
				 * Gets version code from the manifest
				 */
				case ANDROID_VERSION_CODE:
				{
					try {
						m_callResult = String.valueOf(m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0).versionCode);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				    
				    break;
				}
				
				// Unknown ids, including a decoded 778, return "0" so the caller never waits.
				default: {
					m_callResult = "0";
				}
				}
			}	
		});

		//Block the return if result is not done yet.
		while(true){
			try{
				Thread.sleep(100);
			}catch(Exception e){}
			
			if(!m_callResult.contentEquals("-99")){
				return m_callResult;
			}
		}
	}
}
