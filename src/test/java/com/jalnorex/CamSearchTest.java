/*
 * Tests VCRCamSearch by sending UDP replies from the test itself to port 10001 on loopback, with
 * Wi-Fi shadowed as connected. The tests check which replies get listed, that a picked camera
 * fills the editor's name and host, that a rescan listens again after the first listening period,
 * and that without Wi-Fi a dialog says the search needs it.
 */
package com.jalnorex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CamSearchTest {
	/** Wi-Fi on or off; its DHCP information makes 127.0.0.1 the broadcast address. */
	private static void wifi(boolean on) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(on ? DetailedState.CONNECTED
						: DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, on, on));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0xFFFFFFFF;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	private static void reply(String text) throws Exception {
		// Each reply comes from a fresh socket on a free local port; only the destination port
		// matters.
		DatagramSocket device = new DatagramSocket();
		// text.length() is used as the byte count, which matches getBytes().length only for
		// single-byte text such as these ASCII replies.
		device.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), 10001));
		device.close();
	}

	@Test
	public void pickedCameraFillsTheEditor() throws Exception {
		wifi(true);
		VCRHostEditor editor = Robolectric.setupActivity(VCRHostEditor.class);
		// Menu item 1 is VCRHostEditor's MENU_SCANCAMERA, which starts the search for a result.
		shadowOf(editor).clickMenuItem(1);
		IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		ActivityController<VCRCamSearch> controller = Robolectric.buildActivity(VCRCamSearch.class, started.intent).setup();
		final VCRCamSearch search = controller.get();
		// This reply has fewer fields than the other two and is not listed, which is why only two
		// rows appear.
		reply("VCRINCIPCAM,1,0,127.0.0.9:80,0,0,Short");
		reply("VCRINCIPCAM,1,0,127.0.0.7,0,0,Porch,0,0");
		reply("VCRINCIPCAM,1,0,127.0.0.1:8080,0,0,Garage,0,0");
		// Rows appear some time after the replies are sent, so the test polls for them instead of
		// asserting at once.
		Recorder.until(() -> search.getListAdapter().getCount() == 2);
		assertEquals("127.0.0.7", ((Map<?, ?>) search.getListAdapter().getItem(0)).get("LOCATION"));
		assertEquals("127.0.0.1", ((Map<?, ?>) search.getListAdapter().getItem(1)).get("LOCATION"));

		search.getListView().performItemClick(null, 1, 1);
		shadowOf(editor).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		controller.pause().destroy();
		assertEquals("Garage", ((EditText) editor.findViewById(R.id.name_edit)).getText().toString());
		// The host field gets the address without its port. The pick sets only name and host.
		assertEquals("127.0.0.1", ((EditText) editor.findViewById(R.id.host_edit)).getText().toString());
	}

	@Test
	public void rescanListensAgainAfterTheTimeout() throws Exception {
		wifi(true);
		ActivityController<VCRCamSearch> controller = Robolectric.buildActivity(VCRCamSearch.class).setup();
		final VCRCamSearch search = controller.get();
		// The sleep outlasts the first listening period, so the reply can only be caught by the
		// listen that the rescan button starts.
		Thread.sleep(5500);
		CamListTest.action(search, 0).performClick();
		reply("VCRINCIPCAM,1,0,127.0.0.1:8080,0,0,Garage,0,0");
		Recorder.until(() -> search.getListAdapter().getCount() == 1);
		controller.pause().destroy();
	}

	@Test
	public void withoutWifiSaysWifiOnly() {
		wifi(false);
		ActivityController<VCRCamSearch> controller = Robolectric.buildActivity(VCRCamSearch.class).setup();
		assertEquals(controller.get().getString(R.string.msg_searchwifionly),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		controller.pause().destroy();
	}
}
