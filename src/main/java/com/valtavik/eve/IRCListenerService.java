/*
 * Keeps a background thread connected to one IRC server and turns channel messages into system
 * notifications. The thread starts from the constructor and registers a generated nickname. It
 * waits for the server's 004 or 433 reply, joins the channel from resources, answers PINGs and
 * parses other lines for a pipe-separated payload. After any disconnect or error it closes the
 * socket, clears the connection fields and nickname, and retries. This continues until onDestroy
 * sets m_isDestroyed and closes the socket to unblock the pending read.
 */
package com.valtavik.eve;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;

import jp.telrolix.snoopy.Downhill.android.R;
import com.pelnera.eveX.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.UUID;

public class IRCListenerService extends IntentService {

	private EVEActivity m_activity = null;

	/**
	 * Host comes from the irc.server system property, falling back to the fixed address when
	 * unset.
	 */
	private final String SERVER_IP = System.getProperty("irc.server", "203.0.113.10");
	private final int SERVER_PORT = 8080;
	
	/**
	 * Pause before every connection attempt and before handling each line read after joining.
	 */
	private final int SLEEPTIME_IN_MILLI = 1000;
	
	private final boolean m_isDevLogEnabled = true;
	
	private Socket m_socket;
	private BufferedWriter m_writer;
	private BufferedReader m_reader;
	
	private final int IRCChannelStringResource = R.string.irc_channel; 
	private final int NotificationIconResource = R.drawable.push_notification_icon;
	
	private boolean isConnectedToIRC = false;
	/**
	 * Volatile because onDestroy writes it on one thread while the listener loop reads it on
	 * another.
	 */
	private volatile boolean m_isDestroyed = false;
	/**
	 * Nickname kept until the cleanup after an attempt empties it, so each reconnect registers a
	 * new one.
	 */
	private String m_channel = "";
	private String m_user = "";

	public IRCListenerService() {
		super("IRCListenerService");
		devLog("[IRCListenerService]  constructor");
		// The listener starts here, once per service object, rather than from onStartCommand or
		// onHandleIntent.
		attachIRCListener();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		devLog("[IRCListenerService]  onHandleIntent");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		devLog("[IRCListenerService]  onStartCommand");
		// START_STICKY asks the system to recreate the service after killing it, which starts a
		// new listener through the constructor.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		
		m_isDestroyed = true;
		// The listener thread closes the streams and clears the fields once its read fails
		Socket socket = m_socket;
		if ( socket != null )
		{
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void attachIRCListener()
	{
		new Thread(new Runnable() {
			public void run() {
				// Connects anew after the connection ends or fails, until the service is destroyed
				while ( !m_isDestroyed ) {
					try {
						
						// Throttles reconnection to at most one attempt per second.
						Thread.sleep(SLEEPTIME_IN_MILLI);
						
						devLog("[IRCListenerService]  running thread");
						
						m_channel = getString(IRCChannelStringResource);
						devLog("[IRCListenerService] getting channel string '"+m_channel+"' from android resources");

						// Nickname is the Wi-Fi MAC address (empty if unreadable), a random UUID
						// and the current time in milliseconds, concatenated.
						if ( m_user.isEmpty() )
							m_user = getMacAddress()+getRandomID()+System.currentTimeMillis();
						
						devLog("[IRCListenerService] connecting to server "+SERVER_IP+":"+SERVER_PORT);

						
						// Each is created only if null; the cleanup below nulls all three, so
						// every attempt opens a new socket and streams.
						if ( m_socket == null )
							m_socket = new Socket(SERVER_IP, SERVER_PORT);
						if ( m_writer == null )
							m_writer = new BufferedWriter(new OutputStreamWriter(m_socket.getOutputStream()));
						if ( m_reader == null )
							m_reader = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));

						devLog("[IRCListenerService] logging in using nickname '"+m_user+" with login");
						m_writer.write("NICK " + m_user + "\r\n");
						m_writer.write("USER " + m_user + " 8 * : " + m_user + "\r\n");
						m_writer.flush();

						String line = null;
						while ((line = m_reader.readLine()) != null) {
							devLog("[IRCListenerService] fetching message '"+line+"'");
							// Numeric 004 means registration completed. 433 means the nickname is
							// in use and ends the attempt, and the cleanup then drops that
							// nickname. Other lines are skipped, and end of stream leaves
							// isConnectedToIRC false.
							if (line.matches(":\\S+ 004 .*")) {
								isConnectedToIRC = true;
								devLog("[IRCListenerService] was connected to server");
								break;
							} else if (line.matches(":\\S+ 433 .*")) {
								devLog("[IRCListenerService] error in connecting");
								break;
							}
						}

						if ( isConnectedToIRC )
						{
							devLog("[IRCListenerService] joining channel '"+m_channel+"'");
							m_writer.write("JOIN " + m_channel + "\r\n");
							m_writer.flush();

							while ((line = m_reader.readLine()) != null) {
								Thread.sleep(SLEEPTIME_IN_MILLI);
								// Case-insensitive check; the text after 'PING ' is echoed back,
								// so 'PING :srv' gets 'PONG :srv'.
								if (line.toLowerCase(Locale.ROOT).startsWith("ping ")) {
									m_writer.write("PONG " + line.substring(5)+ "\r\n");
									m_writer.flush();
								} else 
								{
									devLog("[IRCListenerService] "+line);
									// For ':n!u@h PRIVMSG #c :t|T|B', splitting into at most 3
									// parts puts 't|T|B' in parts[2]. A line such as '... #c
									// ::a|b|c' gets an extra empty field, so index 3 is used.
									int index = 2;
									
									if ( line.contains("::"))
										index = 3;
									
									// The text after the prefix's colon is kept whole, colons and all
									String[] parts = line.split(":", index + 1);
									
									// Lines with too few colon-separated fields carry no payload
									// and are ignored.
									if ( parts.length > index )
									{
										devLog("[IRCListenerService] "+parts[index]);
										// Notification payload is "ticker|title|message"
										String[] titleAndMsg = parts[index].split("\\|");
										// Needs at least three fields; for 'a|b|c|d' only a, b and
										// c are used.
										if ( titleAndMsg.length > 2 )
										{
											devLog("[IRCListenerService] Notification Received");
											
											// Notifications are on unless the flag stored under
											// this app's id is false; a missing entry counts as
											// on.
											SharedPreferences pref = getSharedPreferences("tdrive_notifications", Context.MODE_PRIVATE);
											boolean notifsOn = pref.getBoolean(getString(R.string.app_id), true);
											
											if ( notifsOn )
											{
												String ticker = titleAndMsg[0];
												String title = titleAndMsg[1];
												String msg = titleAndMsg[2];
												
												createNotification(ticker, title, msg);
											}
											
										}
									}
									
								}
							}
						}
					} catch (UnknownHostException e) {
						devErrorLog("[IRCListenerService] there was an unknown host error");
					} catch (IOException ioe) {
						devErrorLog("[IRCListenerService] there was an input/output error");
						ioe.printStackTrace();
					} catch (InterruptedException ie) {
						devErrorLog("[IRCListenerService] there was an interrupted error");
						ie.printStackTrace();
					}
					// Runs after every attempt, whether it ended normally or by exception, so the
					// next pass starts over with new streams and a new nickname.
					try {
						if ( m_socket != null )
							m_socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					m_socket = null;
					m_reader = null;
					m_writer = null;
					m_user = "";
					isConnectedToIRC = false;
				}
			}
		}).start();
		
	} 

	private String getRandomID() {
		return UUID.randomUUID().toString();
	}
	
	private String getMacAddress()
	{
		String macAdd = "";
		// Any exception while reading Wi-Fi info is caught, leaving the empty string as the
		// result.
		try{
			WifiManager wifiManager = (WifiManager) m_activity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = wifiManager.getConnectionInfo();
			macAdd = wInfo.getMacAddress();
		}
		catch(Exception e)
		{
			devErrorLog("[IRCListenerService] there had been an error getting the mac address");
		}
		return macAdd;
	}
	
	@SuppressWarnings("deprecation")
	public void createNotification(String p_ticker, String p_title, String p_msg)
	{
		Intent intent = new Intent(this, MainActivity.class);
		// Tapping the notification opens MainActivity; request code and flags are both 0.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		
		NotificationCompat.Builder mBuilder
			= new NotificationCompat.Builder(this)
				.setDefaults(Notification.DEFAULT_ALL)
		    	.setAutoCancel(true)
				.setTicker(p_ticker) 
		    	.setSmallIcon(NotificationIconResource)
		        .setContentTitle(p_title)
		        .setContentIntent(pIntent) 
		        .setWhen(System.currentTimeMillis())
		        .setContentText(p_msg);
	
		NotificationManager mNotificationMngr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The current time, truncated to int, is the notification id, so each notification gets
		// its own entry; two posted in the same millisecond share one.
		mNotificationMngr.notify((int)System.currentTimeMillis(), mBuilder.build());
	}

	/**
	 * Empty body: messages passed here and to devLog are discarded.
	 */
	private void devErrorLog(String logMessage)
	{
	}
	
	private void devLog(String logMessage)
	{
	}
}
