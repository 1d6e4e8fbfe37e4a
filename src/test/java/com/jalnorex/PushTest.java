/*
 * Drives the push service against a live MQTT broker on port 1883, one broker process shared by
 * the whole class. Each test turns alerts on through the preferences and waits for the "connected"
 * ticker. It then publishes to the device's topic and checks the alerts file, the saved image and
 * thumbnail, and the notifications. Robolectric records started services instead of running them,
 * so start() builds the service from the recorded intent and stopService() destroys it after each
 * test. Results appear asynchronously, so checks poll through Recorder.until.
 */
package com.jalnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Push alerts through a real MQTT broker, Debian's mosquitto on 127.0.0.1:1883. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
	private static Process broker;
	private Application app;
	private NotificationManager notifications;
	/**
	 * Set by start() or by a test; it stays null when a test never builds the service, which
	 * stopService() checks.
	 */
	private ServiceController<VCRPushService> service;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", "1883").redirectErrorStream(true)
				.redirectOutput(new File("target/mosquitto.log")).start();
		// Polls the port up to 100 times, 100 ms apart, for about ten seconds; if it never opens,
		// the loop ends without error and the tests fail later.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", 1883).close();
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.destroy();
		broker.waitFor();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// publish sends to ipcam/ followed by this same value, which the preferences screen stores
		// as the device ID.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "cafe01");
		// The alert's full-size image is checked under external storage, so storage must read as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopService() {
		if (service != null) service.destroy();
	}

	/** Turns alerts on in the preferences and runs the service that they start, until it is connected. */
	private void start() throws Exception {
		VCRPreferences prefs = Robolectric.setupActivity(VCRPreferences.class);
		((CheckBoxPreference) prefs.findPreference("notificationsPref")).setChecked(true);
		// startCommand with startId 1 delivers the recorded ipcam.START intent, as Android would
		// after startService.
		service = Robolectric.buildService(VCRPushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Publishing must wait for this: a message sent before the service subscribes would be
		// lost.
		Recorder.until(() -> ticker().equals(app.getString(R.string.push_service_connected)));
	}

	private String ticker() {
		// The status notification is posted under the id R.string.push_service_started, and its
		// ticker text follows the connection state; a missing notification reads as "".
		android.app.Notification note = shadowOf(notifications).getNotification(R.string.push_service_started);
		return note == null ? "" : note.tickerText.toString();
	}

	private static void publish(String message) throws Exception {
		// A fresh in-memory client per message; QoS 0 with retained false means the broker
		// delivers it only to clients already subscribed.
		MqttClient client = new MqttClient("tcp://127.0.0.1:1883", "test", new MemoryPersistence());
		client.connect();
		client.publish("ipcam/cafe01", message.getBytes(), 0, false);
		client.disconnect();
		client.close();
	}

	private String[] alerts() {
		try {
			// Each line of alerts.txt is "ID|text"; a missing file gives an empty array, so
			// until() keeps polling instead of failing.
			return new String(Files.readAllBytes(new File(app.getFilesDir(), "alerts.txt").toPath())).split("\n");
		} catch (IOException e) {
			return new String[0];
		}
	}

	private static Bitmap decode(File file) {
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			// Returns null while the file is missing or not yet a decodable image, which lets
			// until() wait for it to be written.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			return null;
		}
	}

	@Test
	public void alertRaisesNotificationLineImageAndThumbnail() throws Exception {
		start();
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF3366CC);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 90, png);
		// The message is the alert text, then "<<<", then the PNG in Base64.
		publish("Motion at door<<<" + Base64.getEncoder().encodeToString(png.toByteArray()));

		Recorder.until(() -> String.join("", alerts()).contains("|"));
		String[] line = alerts()[0].split("\\|");
		assertEquals("Motion at door", line[1]);
		// line[0] names both files: alert_ID_thumb.png in the cache and ipcam/alert_ID.png on
		// external storage.
		final File small = new File(app.getCacheDir(), "alert_" + line[0] + "_thumb.png");
		Recorder.until(() -> decode(small) != null);
		// 320x240 scaled to 96x72 keeps the 4:3 ratio at a factor of 0.3.
		assertEquals(96, decode(small).getWidth());
		assertEquals(72, decode(small).getHeight());
		assertEquals(320, decode(new File(Environment.getExternalStorageDirectory(), "ipcam/alert_" + line[0] + ".png")).getWidth());
		// The service's status notification plus one more for the alert.
		assertEquals(2, shadowOf(notifications).size());
	}

	@Test
	public void alertInsideTheDelayRaisesNothing() throws Exception {
		// A 60-second delay, so "two" arrives inside it right after "one".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("noteDelayPref", "60").commit();
		start();
		publish("one");
		publish("two");
		// Nothing signals a dropped message, so the test waits a second and then checks that only
		// the first line was written.
		Thread.sleep(1000);
		assertEquals(1, alerts().length);
		assertTrue(alerts()[0].endsWith("|one"));
	}

	@Test
	public void connectivityChangeSchedulesReconnectAndStopDisconnects() throws Exception {
		start();
		// A connected Wi-Fi network in the broadcast is what the service answers by scheduling the
		// ipcam.RECONNECT alarm.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)));
		ShadowLooper.idleMainLooper();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals("ipcam.RECONNECT", shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());

		// actionStop only records a started-service intent; it reaches the running service through
		// startCommand with the next startId.
		VCRPushService.actionStop(app);
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertEquals(app.getString(R.string.push_service_disconnected), ticker());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Stopping also cancels the pending reconnect alarm.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		// A second stop after the service has already stopped itself must go through without
		// throwing.
		VCRPushService.actionStop(app);
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
	}

	@Test
	public void alertWithoutAnImageInItStillKeepsItsLine() throws Exception {
		// Created but never started, so nothing connects to the broker; publishArrived is called
		// directly, in place of the MQTT callback.
		service = Robolectric.buildService(VCRPushService.class).create();
		service.get().publishArrived("ipcam/cafe01", "Door<<<A".getBytes(), 0, false);
		// Clears lastMessageTime so the delay does not hold back the second message.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastMessageTime", 0).commit();
		// Neither payload decodes as an image ("A", and plain text in Base64), yet each message
		// still gets its line.
		service.get().publishArrived("ipcam/cafe01", ("Gate<<<" + Base64.getEncoder().encodeToString("text".getBytes())).getBytes(), 0, false);
		assertTrue(alerts()[0].endsWith("|Door"));
		assertTrue(alerts()[1].endsWith("|Gate"));
	}
}
