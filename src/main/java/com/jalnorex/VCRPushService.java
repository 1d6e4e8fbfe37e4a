/*
 * Keeps an MQTT connection to a fixed broker alive in a sticky service and turns each incoming
 * message into a notification, a line in the alert log and optional image files. Control arrives
 * as START, STOP and RECONNECT intents from actionStart, actionStop and the reconnect alarm, all
 * routed through handleIntent. Connection work runs on a new thread through run() and the
 * synchronized connect(), sharing mqttClient and the started flag with the intent handler. A
 * failed connect or lost connection schedules a reconnect 10 s later when the network is up, and
 * regained connectivity schedules one after 1 s.
 */
package com.jalnorex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttSimpleCallback;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * This class handles the lifecycle of the MQTT push connection.
 */
public class VCRPushService extends Service
							implements Runnable, MqttSimpleCallback {

	// Constants
	public static final String TAG = "VCRPushService";
	/**
	 * VCRPreferences stores the Android ID under this key.
	 */
	public static final String PREF_DEVICE_ID = "deviceID";
    private static final String MQTT_HOST = "push-broker.example";
    private static int       MQTT_BROKER_PORT_NUM     	= 1883;
	private static boolean   MQTT_CLEAN_START   		= true;
	/**
	 * The keep-alive is in seconds: 60 * 15 = 900, well inside the short range.
	 */
	private static short     MQTT_KEEP_ALIVE     		= 60 * 15;
	/**
	 * One QoS level is needed for each subscribed topic; connect subscribes exactly one topic, at
	 * level 0.
	 */
	private static int[]     MQTT_QUALITIES_OF_SERVICE  = { 0 } ;
	/**
	 * This also prefixes the action strings, e.g. ipcam.START, and the subscribed topic
	 * ipcam/<deviceID>.
	 */
	public  static String    MQTT_CLIENT_ID             = "ipcam";
	// IBM MQTT connection string format: tcp://host@port
	private static final String    CONNECTION_STRING        = "tcp://" + MQTT_HOST + "@";
	
	// Static 'instance' method
	public static void actionStart(Context ctx) {
		Intent i = new Intent(ctx, VCRPushService.class);
		i.setAction(ACTION_START);
		ctx.startService(i);
	}
	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, VCRPushService.class);
		i.setAction(ACTION_STOP);
		ctx.startService(i);
	}

	// Static members
    private static final String ACTION_START = MQTT_CLIENT_ID + ".START"; 
    /**
     * The alarm intent carries this action so handleIntent can tell a scheduled retry from a user
     * start; unlike START, it neither registers the receiver nor sets started.
     */
    private static final String ACTION_RECONNECT = MQTT_CLIENT_ID + ".RECONNECT";
    private static final String ACTION_STOP = MQTT_CLIENT_ID + ".STOP";
	/**
	 * The title used on every alert notification built in showNotification.
	 */
	public static String NOTIF_TITLE = "IPCam ALERT";

	// Members
	private IMqttClient mqttClient;
	
	/**
	 * These three fields are set in onCreate and are null before it runs.
	 */
	private SharedPreferences mPrefs;
	private ConnectivityManager mConnMan;
	private NotificationManager mNotifMan;

	// Flags
	private boolean started;

	// Listen for network changes
	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra
															(ConnectivityManager.EXTRA_NETWORK_INFO);
			// A missing network extra is treated as no connectivity.
			boolean hasConnectivity = info != null && info.isConnected();

			log("Connectivity changed: connected=" + hasConnectivity);

			// The receiver is registered only by START, so this retry happens only between START
			// and STOP; the RECONNECT handler skips it if a connection already exists.
			if (hasConnectivity)
				scheduleReconnect(1000);
		}
	};

	// Service lifecycle
	@Override
	public void onCreate() {
		super.onCreate();
		log("Creating service");

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mConnMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mNotifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		log("Push Service destroyed");
		
		// Make sure we're disconnected when the service is destroyed
		if (isConnected()) {
			disconnect();
		}
		// This uses the same ID as updateNotification, so it removes the ongoing status
		// notification.
		mNotifMan.cancel(R.string.push_service_started);
		Toast.makeText(this, R.string.push_service_stopped, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// onStartCommand is overridden without calling super, so handleIntent runs once per start;
		// a null intent, as on a sticky restart, is ignored.
		if (intent != null) {
			handleIntent(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			handleIntent(intent);
		}
		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent.
		return Service.START_STICKY;
	}

	public void handleIntent(Intent intent) {
		// Unregistering happens only when started, because unregistering a receiver that is not
		// registered throws. The alarm is cancelled before disconnecting so a pending RECONNECT
		// cannot reopen the link, and clearing started stops run() from rescheduling.
		if (intent.getAction().equals(ACTION_STOP)) {
			// Shut down the connection
			if (started) unregisterReceiver(mConnectivityChanged);
			
			// Cancel any scheduled reconnections
			cancelReconnect();
			
			// Disconnect
			if (isConnected()) {
				disconnect();
			}
			
			// Stop the service
			stopSelf();
			started = false;
			
		} else if (intent.getAction().equals(ACTION_START)) {
			// A START while connected only logs; otherwise the connectivity receiver is registered
			// and a connect thread is spawned.
			if (isConnected()) {
				Log.w(TAG, "Attempt to start connection that is already active");
			} else {
				
				// Register a connectivity listener
				registerReceiver(mConnectivityChanged, new IntentFilter
													   (ConnectivityManager.CONNECTIVITY_ACTION));
				started = true;
				new Thread(this).start();
			}
		} else if (intent.getAction().equals(ACTION_RECONNECT)) {
			if (isConnected()) {
				Log.w(TAG, "Attempt to start connection that is already active");
			} else {
				new Thread(this).start();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// MQTT specific methods
	
	private boolean isConnected() {
		// mqttClient stays null until the first connect.
		return mqttClient != null && mqttClient.isConnected();
	}
	
	private void log(String message) {
		log(message, null);
	}
	
	private void log(String message, Throwable e) {
		if (e != null) {

			Log.e(TAG, message, e);
		} else {
			Log.i(TAG, message);
		}
	}
	
	/**
	 * Cancelling and then re-posting under the same ID replaces the status line. The ongoing flag
	 * keeps it from being cleared, and tapping it opens VCRPreferences.
	 */
	private void updateNotification(CharSequence message) {
		mNotifMan.cancel(R.string.push_service_started);
		Notification note = new Notification(R.drawable.notificationicon2, 
				message, System.currentTimeMillis());

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, VCRPreferences.class), 0);
		note.setLatestEventInfo(this, getText(R.string.app_name), message, 
								contentIntent);
		note.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotifMan.notify(R.string.push_service_started, note);
	}
	
	// Reconnection methods for MQTT
	
	public void scheduleReconnect(long interval) {
		log("Rescheduling connection in " + interval + "ms.");

		// Schedule a reconnect using the alarm manager.
		Intent i = new Intent();
		i.setClass(this, VCRPushService.class);
		i.setAction(ACTION_RECONNECT);
		// Schedule and cancel build the same intent with request code 0, so cancelReconnect
		// matches it. Because set replaces an alarm with the same PendingIntent, at most one retry
		// is pending.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr =
			(AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device to deliver the retry.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, 
					 System.currentTimeMillis() + interval, pi);
	}

	public void cancelReconnect() {
		Intent i = new Intent();
		i.setClass(this, VCRPushService.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr =
			(AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	public void run() {
		try {
			// The port is appended to the host and @ prefix to form the connection string.
			connect(CONNECTION_STRING + MQTT_BROKER_PORT_NUM);
		} catch (MqttException e) {
			// Log the cause of the failed connection
			Throwable cause = e.getCause();
			// When a cause exists, e's message goes first on its own line; then e's string form is
			// appended in every case.
			String exType = "";
			if (cause == null) {
				cause = e;
			} else {
				if (e.getMessage() != null) {
					exType += e.getMessage() + "\n";
				}
			}
			exType += e;
			log("mqtt connect error: " + exType);
			cause.printStackTrace();
		} catch (Exception e) {
			log("mqtt exception");
			e.printStackTrace();
		}

		// Schedule a reconnect, if we failed to connect
		if (!isConnected()) {
			// A retry is scheduled only when a START has not been undone by STOP and a network is
			// active.
			if (isNetworkAvailable() && started) {
				scheduleReconnect(10000);
			}
		}
	}

	/**
	 * The method is synchronized because START and RECONNECT threads can overlap, and both may
	 * create or replace mqttClient.
	 */
	private synchronized void connect(String connStr) throws MqttException {
		updateNotification(getText(R.string.push_service_connecting));
		
		// Replace the MQTT client if the connection string changed
		if (mqttClient != null && !connStr.equals(mqttClient.getConnection())) {
			mqttClient.terminate();
			mqttClient = null;
		}
		
		if (mqttClient == null) {
			mqttClient =
				MqttClient.createMqttClient(connStr, null);
			mqttClient.registerSimpleHandler(this);
		}

		// With the default empty ID, the topic becomes ipcam/.
		String clientID = mPrefs.getString(PREF_DEVICE_ID, "");
		String topic = MQTT_CLIENT_ID + "/" + clientID;
		String[] topics = {topic};
		
		// Connect
		mqttClient.connect(clientID, MQTT_CLEAN_START, MQTT_KEEP_ALIVE);
		// The subscription and the connected status are set only if connect left the client
		// connected.
		if (mqttClient.isConnected()) {
			//Register for message notification
			mqttClient.subscribe(topics, MQTT_QUALITIES_OF_SERVICE);
			updateNotification(getText(R.string.push_service_connected));
		}
	}
	
	public void disconnect() {
		// On a failed disconnect the client is terminated and nulled, so the next connect builds a
		// fresh one.
		updateNotification(getText(R.string.push_service_disconnected));
		
		if (mqttClient != null) {
			try {
				mqttClient.disconnect();
			} catch (Exception e) {
				log("MQTT disconnect error!");
				e.printStackTrace();
				mqttClient.terminate();
				mqttClient = null;
			}
		}
	}
	
	@Override
	public void connectionLost() throws Exception {
		log("Connection Lost!");
		// The MQTT library calls this; unlike run(), it does not check started before scheduling a
		// retry.
		disconnect();

		// Get ready for a reconnect.
		if (isNetworkAvailable()) {
			// Reschedule the reconnect
			scheduleReconnect(10000);
			
		}
	}

	@Override
	public void publishArrived(String topicName, byte[] payload, int qos,
						  	   boolean retained) throws Exception {
		// The payload is decoded with the platform default charset.
		String message = new String(payload);
		showNotification(message);
	}

	// Extra methods
	
	private void showNotification(String message) {
		
		// Notification delay control
		long lastTS = mPrefs.getLong("lastMessageTime", 0); 
		// If the last alert was at 100000 ms and now is 130000 ms, the gap is 30 s, so a delay of
		// 60 suppresses it. With no stored time the gap is huge and the alert shows. The delay
		// value must parse as an integer.
		long secondsSince = (System.currentTimeMillis() - lastTS) / 1000;
		String sInt = mPrefs.getString("noteDelayPref", "0");
		int userInt = Integer.parseInt(sInt);
		
		// The comparison is strict, and a suppressed message is neither logged nor saved and
		// leaves lastMessageTime unchanged.
		if (secondsSince > userInt) {
		
			Notification n = new Notification();
	
			n.flags |= Notification.FLAG_AUTO_CANCEL;
	
	     	if (mPrefs.getBoolean("ledPref", true)) {
	       		n.flags |= Notification.FLAG_SHOW_LIGHTS;
	       		n.ledARGB = 0xFFFF0000;
	       		n.ledOnMS = 300;
	       		n.ledOffMS = 1000;
	     	}
	
	     	if (mPrefs.getBoolean("soundPref", true))
	     		n.sound = Uri.parse("android.resource://com.jalnorex/" + R.raw.alarm);
	
	     	if (mPrefs.getBoolean("vibratePref", true)) { 
	       		// The pattern is no delay, vibrate 500 ms, pause 500 ms, vibrate 500 ms.
	       		n.vibrate = new long[]{0, 500, 500, 500};
	     	}
	    
	      n.icon = R.drawable.notificationicon;
	      n.when = System.currentTimeMillis();

	      PendingIntent pi = PendingIntent.getActivity(this, 0,
					              new Intent(this, VCRCamList.class), 0);
	      
	      // Handle the image in the message
	      String msgTxt = "";
	      String imgTxt = "";
	      // The payload is text, optionally followed by <<< and encoded image data. Splitting at
	      // the last marker turns Door<<<ABCD into msgTxt Door and imgTxt ABCD.
	      int foundIndex = message.lastIndexOf("<<<");
	      
	      if (foundIndex != -1) {
	    	  imgTxt = message.substring(foundIndex+3);
	    	  msgTxt = message.substring(0,foundIndex);
	    	  Log.w(TAG, imgTxt);
	      } else {
	    	  msgTxt = message;
	      }
	      
	      n.setLatestEventInfo(this, NOTIF_TITLE, msgTxt, pi);
	      // Each alert uses its millisecond timestamp, truncated to int, as its ID, so alerts do
	      // not replace each other.
	      mNotifMan.notify((int)n.when, n);

	      SharedPreferences.Editor editor = mPrefs.edit();
	      editor.putLong("lastMessageTime", n.when);
	      editor.commit();
	      
	      // Save the alert message to file
	      BufferedWriter writer;
	      try {
			writer = new BufferedWriter(
					    new OutputStreamWriter(
					      openFileOutput(VCRAlertList.FILENAME, 
					        			     MODE_APPEND)),
					    8192);
	    	  // Each line is when|text, appended to the app-private alert file.
	    	  writer.write(n.when + "|" + msgTxt);
	    	  writer.newLine();
	    	  writer.close();
	      } catch (IOException e) {
	    	  e.printStackTrace();
	      }

	      // Save the received image if one was sent along
	      if (imgTxt.length() > 0) {
	      try {

		      byte[] imgBytes = Base64.decode(imgTxt, 0);
		      Bitmap bmp = BitmapFactory.decodeByteArray
										 (imgBytes, 0, imgBytes.length);
		      // Bytes that are no image save nothing
		      if (bmp == null) return;
		      
		      try {
		    	  if (Environment.getExternalStorageState().equals
						    	  			(Environment.MEDIA_MOUNTED)) {
		    	  
					  File sdCard = Environment.getExternalStorageDirectory();
					  File dir = new File(sdCard, "ipcam");
					  // The alert timestamp names the image, tying it to its log line. The image
					  // goes to external storage only when it is mounted, and mkdir simply fails
					  // if the folder already exists.
					  File file = new File(dir, "alert_" + n.when + ".png");
					  
					  dir.mkdir();
					  file.createNewFile();
					  
					  BufferedOutputStream bufferedOutputStream = 
							  new BufferedOutputStream(new FileOutputStream(file));
					  // PNG is lossless, so the quality argument 90 has no effect.
					  bmp.compress(Bitmap.CompressFormat.PNG, 
							  	   90, bufferedOutputStream); 
					  bufferedOutputStream.close();
		    	  }
		    	  
				  // Save a small copy to the program cache dir
			      File dir2 = this.getCacheDir();
			      // The 96x72 thumbnail is written even when external storage is absent.
			      File file2 = new File(dir2, "alert_" + n.when + "_thumb.png");
			      
			      if (dir2.canWrite()) {
			      
					  FileOutputStream fOut = new FileOutputStream(file2);
			
					  Bitmap scaledBmp = 
						  Bitmap.createScaledBitmap(bmp, 96, 72, true);						 
			
					  scaledBmp.compress(Bitmap.CompressFormat.PNG, 
									     90, fOut);
			    	  
					  fOut.close();
			      }
		      } catch (FileNotFoundException e) {
		    	  e.printStackTrace();
		      } catch (IOException e) {
		    	  e.printStackTrace();
		      }
	      } catch (IllegalArgumentException e) {
	    	  // The image text is not Base64
	    	  e.printStackTrace();
	      }

	      }
		}
	}
	

	private boolean isNetworkAvailable() {
		// Unlike the receiver, this checks the currently active network rather than the network in
		// the broadcast.
		NetworkInfo info = mConnMan.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

}
