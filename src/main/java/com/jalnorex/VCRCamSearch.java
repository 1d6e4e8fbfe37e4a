/*
 * Finds cameras on the local Wi-Fi network by broadcasting a UDP request and listing the replies,
 * then returns the chosen camera's name and address to the caller as the activity result. onCreate
 * opens a sending socket on port 10000 and a receiving socket on port 10001 and sends the first
 * request. A background thread started in onResume blocks on the receiving socket, parses each
 * reply and posts it to messageHandler, which adds it to the list on the main thread. The thread
 * stops when onPause clears bContinue or when no reply arrives within the 5 second socket timeout,
 * and Rescan starts a new one.
 */
package com.jalnorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple list activity that allows the user to discover host
 * ip cameras which then can be added to the main camera list
 */
public class VCRCamSearch extends ListActivity implements Runnable {
	// Constants //////////////////////////////////////////////////////////////
	private static final String TAG = "VCR CamSearch";
	
	/**
	 * Request text broadcast to find cameras; it is sent once from onCreate and again on each
	 * rescan.
	 */
	private static final String BROADCASTMSG = "VCRINCIPCAM,0";
	
    /**
     * Message codes for messageHandler; only MSG_DATA_UPDATED changes the list.
     */
    private static final int MSG_DATA_UPDATED = 0;
    private static final int MSG_DATA_CLEAR = 1;

	// Class members //////////////////////////////////////////////////////////
	private ArrayList<HashMap<String, String>> list;
	private SimpleAdapter mAdapter;

	private NetworkInfo mWifiInfo;
    /**
     * send is bound to port 10000 and broadcasts requests, and recv is bound to port 10001 and
     * waits for replies; both stay null when Wi-Fi is unavailable.
     */
    private DatagramSocket send, recv;

    /**
     * Set in onResume and cleared in onPause; the receive loop checks it only between packets, so
     * a blocked receive runs on until a packet arrives or the timeout ends it.
     */
    private boolean bContinue;
    /**
     * The receive thread; after it starts, only RescanAction replaces it, and only once it has
     * ended.
     */
    private Thread t = null;
    
 // String constants for SimpleAdapter
 	private static final String NAME = "NAME";
 	private static final String LOCATION = "LOCATION";

 	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ArrayList<HashMap<String, String>>();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list);
		
        ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);
        actionBar.setTitle(R.string.menu_scancamera);
        actionBar.addAction(new RescanAction());
		
		mAdapter = new SimpleAdapter(this, 
				list,
				android.R.layout.simple_list_item_2, 
				new String[] { NAME, LOCATION }, 
				new int[] {android.R.id.text1, android.R.id.text2});
		setListAdapter(mAdapter);
		
        // Scanning is only done over Wi-Fi
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Without Wi-Fi no sockets are opened, and the dialog's OK button closes this activity.
        if (!mWifiInfo.isAvailable()) {
        	errorMsg(R.string.error, R.string.msg_searchwifionly);
        } else {
	        try {
	            send = new DatagramSocket(10000);
	            recv = new DatagramSocket(10001);
	            
	            send.setBroadcast(true);
	            // With a 5000 ms timeout, receive throws once no reply has arrived for 5 seconds,
	            // and that ends the receive thread.
	            recv.setSoTimeout(5000);
	            
	            toastMsg(R.string.scanning);
	            sendBroadcast(BROADCASTMSG);
	        } catch (SocketException e) {
	        	Log.e(TAG, e.getMessage());
	        	errorMsg(R.string.error, R.string.error_noconnection);
	        }
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		bContinue = true;
		// Only the first resume starts a receive thread. After its loop exits, t stays non-null,
		// so resuming does not restart listening; Rescan does.
		if (t == null) {
			 t = new Thread(this);
			 t.start();
		}
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
		bContinue = false;
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing recv also makes a receive that is still blocked throw, which ends the thread.
		if (send != null) {
			send.close();
		}
		if (recv != null) {
			recv.close();
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent();
		// The selected row's name and address go back to the caller as the name and host extras.
		i.putExtra("name", list.get(position).get(NAME));
		i.putExtra("host", list.get(position).get(LOCATION));
		setResult(Activity.RESULT_OK, i);
		finish();
	}
    
 	/**
 	 * Runs on the background thread, receiving replies until bContinue is false or receive throws,
 	 * and hands each valid reply to messageHandler so that only the main thread changes the
 	 * adapter's list.
 	 */
 	public void run() {
	    messageHandler.sendMessage(Message.obtain(messageHandler, MSG_DATA_CLEAR));
	    // No socket was opened
	    if (recv == null) {
	    	return;
	    }
		
	    // Replies longer than 256 bytes are truncated.
	    byte[] buf = new byte[256];
	    
	    // Loop waiting for a VCR device to respond
	    try {
	    	while (bContinue) {
		        // One buffer is reused for every packet, so its text is copied into a String
		        // before the next receive overwrites it.
		        DatagramPacket packet = new DatagramPacket(buf, buf.length);
				recv.receive(packet);
	
				String[] response = new String(packet.getData(), 0, packet.getLength(), "US-ASCII").split(",");
				if (response.length >= 9) {
					int idx = response[3].indexOf(":");
					// A field 3 without ':' holds the address alone.
					if (idx != -1) response[3] = response[3].substring(0, idx);
					
					Bundle b = new Bundle();
					b.putString(NAME, response[6]);
					b.putString(LOCATION, response[3]);
			        // The parsed fields travel to the main thread in a Bundle as the message
			        // object.
			        Message sendMsg = Message.obtain(messageHandler);
			        sendMsg.what = MSG_DATA_UPDATED;
			        sendMsg.obj = b;
		            messageHandler.sendMessage(sendMsg);
				}

	    	}
	
		} catch (IOException e) {
	    	// A socket timeout lands here too, which ends the loop and the thread.
	    	Log.w(TAG, e.getMessage());
		}
	}
	
	/**
	 * Sends sMsg as bytes in the platform default charset to port 10000 at the subnet broadcast
	 * address; failures are only logged.
	 */
	private void sendBroadcast(String sMsg) {
	    // Send to the subnet broadcast address of the Wi-Fi network
	    try {
	        byte[] sData = sMsg.getBytes();
	        DatagramPacket packet = new DatagramPacket(sData, sData.length, getBroadcastAddress(), 10000);
			send.send(packet);
		} catch (IOException e) {
	    	Log.w(TAG, e.getMessage());
	    }
	}
	
	/**
	 * Works out the Wi-Fi subnet's broadcast address from the DHCP info, or returns null when
	 * there is none.
	 */
	private InetAddress getBroadcastAddress() throws IOException {
	    WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	    DhcpInfo dhcp = wifi.getDhcpInfo();

	    if(dhcp != null) {
		    int broadcast = dhcp.ipAddress & dhcp.netmask | ~dhcp.netmask;
		    byte[] quads = new byte[4];
		    // quads[0] comes from the lowest byte, which is where DhcpInfo keeps the first octet.
		    for (int k = 0; k < 4; k++) {
		    	quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		    }
		    return InetAddress.getByAddress(quads);
	    } else {
	    	Log.d(TAG, "Could not get dhcp info");
	    	return null;
		}
	}
    
	private void toastMsg(int msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}

    private class RescanAction implements ActionBar.Action {
		public void performAction(View view) {
			// Sends a new request and, when the receive thread has ended, starts a new one, so
			// replies are received for the next socket timeout.
			list.clear();
			mAdapter.notifyDataSetChanged();
			// A thread still in its loop keeps receiving replies to the new request, so no second
			// thread is started.
			if (!t.isAlive()) {
				t = new Thread(VCRCamSearch.this);
				t.start();
			}

			VCRCamSearch.this.toastMsg(R.string.scanning);
			sendBroadcast(BROADCASTMSG);
		}
		public int getDrawable() {
			return R.drawable.ab_refresh;
		}
	}
	
    /**
     * The handler is created with the activity on the main thread, so handleMessage runs there and
     * every change to the list stays on the UI thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
			case MSG_DATA_UPDATED:
				Bundle b = (Bundle) message.obj;
				HashMap<String, String> item = new HashMap<String, String>();
				item.put(NAME, b.getString(NAME));
				item.put(LOCATION, b.getString(LOCATION));
				list.add(item);
				mAdapter.notifyDataSetChanged();
	            break;
            }
            super.handleMessage(message);
        }
    };

	/**
	 * Shows an error dialog whose OK button ends the search by finishing this activity.
	 */
	public void errorMsg(int title, int contents) {
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(contents)
		.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				VCRCamSearch.this.finish();
			}
		})
		.show();
	}
}
