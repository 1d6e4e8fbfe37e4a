/*
 * Shows up to four saved IP cameras at a time as live thumbnails in a landscape grid, paging
 * through the camera list four entries at a time. onResume reads the camera file into results, and
 * refreshList assigns the current page to four slots and starts one DownloadThread for each filled
 * slot. Each thread connects an MjpegStreamer, decodes frames at reduced size into the shared
 * images and imagebytes arrays, and posts its slot index to messageHandler, which updates the
 * caption, thumbnail and spinner on the UI thread. Threads are stopped by clearing bContinue, both
 * in refreshList and in onPause. Tapping a slot that has shown a frame opens VCRImageApp for that
 * camera.
 */
package com.jalnorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class VCRRemote extends Activity implements View.OnClickListener {
	private static final String TAG = "VCR Remote"; //Application log/debug tag

	/**
	 * Sent by DownloadThread with msg.obj set to the boxed slot index.
	 */
	private static final int MSG_IMG_COMPLETE = 1; //Message codes for handler
	private static final int MSG_CONNECTED = 2;
	private static final int MSG_IMG_FAIL = 3;
	
	int width;
	int height;
	
	/**
	 * The four-element arrays are parallel: index i always describes grid slot i, 0 to 3.
	 */
	IPCam[] videos = new IPCam[4]; //Array to store video sources
	TextView[] captions = new TextView[4]; //Views for displaying names or camera, status, etc.
	ImageButton[] buttons = new ImageButton[4]; //Used to display the thumb and start video on click
	DownloadThread[] threads = new DownloadThread[4]; //Current threads
	ProgressBar[] spinners = new ProgressBar[4]; //Display progress or failed connection
	/**
	 * Written by download threads and read by onClick, which treats a non-null entry as proof that
	 * the slot has received a frame.
	 */
	byte[][] imagebytes = new byte[4][]; //Last received images

	Bitmap[] images = new Bitmap[4]; //Decoded images for display
	ArrayList<IPCam> results; //For loading files
	IPCam chosen= null;
	/**
	 * Position in results of the camera shown in slot 0; it only moves in steps of 4, so it is
	 * always 0, 4, 8 and so on.
	 */
	int offset=0; //Allows display of next 4 cameras

	protected static final int CONTEXTMENU_VIEW = 0; //Context menu options
	protected static final int CONTEXTMENU_PLAY = 1;
	protected static final int CONTEXTMENU_EDIT = 2;
	protected static final int CONTEXTMENU_DELETE = 3;

	private static final int MENU_VIEW_SNAPSHOTS = 14; //Main menu options
	private static final int SUB_GET_PICTURE = 6;

	private static final int MENU_PREVIOUS = 10;
	private static final int MENU_NEXT = 15;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display awake while the live thumbnails are on screen.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.main);
		//Get display views as controllable elements
		buttons[0] = (ImageButton) findViewById(R.id.widget1);
		buttons[1] = (ImageButton) findViewById(R.id.widget2);
		buttons[2] = (ImageButton) findViewById(R.id.widget3);
		buttons[3] = (ImageButton) findViewById(R.id.widget4);

		captions[0] = (TextView) findViewById(R.id.title1);
		captions[1] = (TextView) findViewById(R.id.title2);
		captions[2] = (TextView) findViewById(R.id.title3);
		captions[3] = (TextView) findViewById(R.id.title4);
		
		spinners[0] = (ProgressBar) findViewById(R.id.progress1);
		spinners[1] = (ProgressBar) findViewById(R.id.progress2);
		spinners[2] = (ProgressBar) findViewById(R.id.progress3);
		spinners[3] = (ProgressBar) findViewById(R.id.progress4);

		//Use the setups for each item
		for (int i = 0; i < 4; i++) {
			buttons[i].setOnClickListener(this);
			registerForContextMenu(buttons[i]);
			imagebytes[i] = null;
			images[i] = null;
		}
		//Verify we have a network connection
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// With no active network, or one that is not connected, the dialog's OK button closes the
		// activity.
		if (ni == null || ni.isConnected() == false) {
			errorMsg(getResources().getString(R.string.error),
					getString(R.string.error_internet));
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) { //Set up the main menu
		// The menu is rebuilt each time it opens, so the same items are never added twice.
		menu.clear();
		menu.add(0, MENU_PREVIOUS, 0, R.string.menu_prev).setIcon(
				R.drawable.ic_menu_back);
		menu.add(0, MENU_NEXT, 0, R.string.menu_next).setIcon(
				R.drawable.ic_menu_forward);

		menu.add(0, MENU_VIEW_SNAPSHOTS, 0, R.string.menu_viewsnapshot).setIcon(
				android.R.drawable.ic_menu_gallery);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { //Detect user selection
		Intent myIntent;
		switch (item.getItemId()) {
		case MENU_PREVIOUS: //Move forward/back through list
			// An offset of 0 means the first page is already shown.
			if (offset == 0) {
				toastMsg(R.string.msg_beginning);
			} else {
				offset -= 4;
				refreshList();
			}
			break;
		case MENU_NEXT:
			// With 5 cameras and offset 0, 4 > 4 is false, so the page advances and shows one
			// camera; with 4 cameras, 4 > 3 stops at the end.
			if (offset+4 > results.size()-1) {
				toastMsg(R.string.msg_end);
			} else {
				offset += 4;
				refreshList();
			}
			break;
		case MENU_VIEW_SNAPSHOTS: //View images in defined storage directory
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				toastMsg(R.string.msg_nosdcard);
			} else {
				// listFiles returns null when this directory does not exist, which the check below
				// treats the same as having no snapshots.
				File images = new File("/sdcard/ipcam/");
				File[] imagelist = images.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(".jpg");
					}
				});
				if (imagelist == null || imagelist.length < 1) {
					toastMsg(R.string.msg_nosnapshots);
				} else {
					Uri[] mUrls = new Uri[imagelist.length];
					for (int i = 0; i < imagelist.length; i++) {
						mUrls[i] = Uri.fromFile(imagelist[i]);
					}
					// The chosen image comes back through onActivityResult under SUB_GET_PICTURE.
					myIntent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(myIntent, SUB_GET_PICTURE);
				}
			}
			break;
		default:
			super.onOptionsItemSelected(item);
			return false;
		}
		return true;
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// A cancelled picker returns no data, so nothing is opened.
		if (data != null) { //If result is good, carry on
			switch (reqCode) {
			case (SUB_GET_PICTURE):
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				Uri targetUri = data.getData();
				intent.setDataAndType(targetUri, "image/*");
				startActivity(intent);
			}
		}
	}
	
	public void errorMsg(String title, String contents) { //Displays error message
		new AlertDialog.Builder(this).setTitle(title).setMessage(contents)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).show();
	}

	public void refreshList() { //Loads images into main screens, resets threads
		int i=0;
		for (i = 0; i < 4; i++) {
			buttons[i].setImageBitmap(null);
			videos[i] = null;
			// Clearing the flag does not wait for the thread; it ends after its current frame
			// read.
			if (threads[i] != null) {
				threads[i].bContinue = false;
			}
			threads[i] = null;
			captions[i].setVisibility(View.VISIBLE);
			spinners[i].setVisibility(View.VISIBLE);
		}
		i=0;
		// Copies results[offset] to results[offset+3] into the slots; with 6 cameras and offset 4,
		// slots 0 and 1 get entries 4 and 5, and slots 2 and 3 stay null.
		Iterator<IPCam> itr = results.iterator();
		int index=-1;
		while (itr.hasNext()) {
			index++;
			IPCam elem = itr.next();
			if (index>=offset && i<4) {
				videos[i]=elem;
				i++;
			}
		}
		for (i = 0; i < 4; i++) {
			if(videos[i] != null) {
				captions[i].setText(R.string.status_connecting);
				threads[i] = new DownloadThread(i, videos[i]);
				threads[i].start();
			} else {
				// Empty slots hide their caption and spinner.
				captions[i].setText("");
				captions[i].setVisibility(View.GONE);
				spinners[i].setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onClick(View clicked) {
		for(int i=0; i<4; i++) {
			// A slot opens the full view only once its thread has stored a frame.
			if (clicked==buttons[i] && videos[i]!=null && imagebytes[i]!=null) {
				Intent in = new Intent(this, VCRImageApp.class);
				in.putExtra("ipcam", videos[i]);
				startActivity(in);
				break;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The list is reread from the file on every resume, while offset keeps its value.
		results = new ArrayList<IPCam>();
		try {
			BufferedReader br = new BufferedReader(
					new InputStreamReader(openFileInput(VCRCamList.FILENAME)), 8192);
			String inLine;
			String[] tokens;
			while( (inLine=br.readLine()) != null) {
				// TextUtils.split takes a regular expression, so the pipe is escaped; a blank line
				// yields no tokens and is skipped.
				tokens = TextUtils.split(inLine, "\\|");
				if(tokens.length > 0) {
					// Each line holds five pipe-separated fields: an integer, a string, a URL and
					// two strings.
					results.add(new IPCam(Integer.parseInt(tokens[0]), tokens[1], new URL(tokens[2]), tokens[3], tokens[4]));
				}
			}
			br.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		if (results.isEmpty()) {
			toastMsg(R.string.msg_nosaved);
		} else {
			refreshList();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// onResume later reloads the list and starts new threads through refreshList.
		for(int i=0; i<4; i++) {
			if(threads[i] != null) {
				threads[i].bContinue = false;
				threads[i]=null;
			}
		}
	}
	
	private void toastMsg(int msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Created as an activity field, so it is bound to the main thread's looper and its handler
	 * code may touch views.
	 */
	private Handler messageHandler = new Handler() { //Receives events from threads and handles them accordingly
		@Override
		public void handleMessage(Message msg) {
			int index = -1;
			switch (msg.what) {
			case MSG_IMG_COMPLETE:
				// The index was boxed into msg.obj by the DownloadThread that sent it, so it is
				// always in 0..3. A frame queued before refreshList emptied the slot is dropped.
				index = (Integer) msg.obj;
				if (images[index] != null && videos[index] != null) {
					captions[index].setText(videos[index].name);
					buttons[index].setImageBitmap(images[index]);
					spinners[index].setVisibility(View.GONE);
				} else {
					Log.w(TAG, "["+index+"] Decode jpeg failed");
				}
				break;
			case MSG_CONNECTED:
				index = (Integer) msg.obj;
				captions[index].setText(R.string.status_connected);
				break;
			case MSG_IMG_FAIL:
				index = (Integer) msg.obj;
				// INVISIBLE keeps the spinner's space in the layout, unlike GONE.
				spinners[index].setVisibility(View.INVISIBLE);
				// threads[index] is null once refreshList or onPause has released the slot, and
				// then the caption keeps its old text.
				if(threads[index] != null) {
					//Streamer failure states
					switch (threads[index].streamer.state) {
					case MjpegStreamer.ERROR_UNAUTHORIZED:
						captions[index].setText(R.string.status_unauthorized);
						break;
					case MjpegStreamer.ERROR_BAD_URL:
						captions[index].setText(R.string.status_badurl);
						break;
					case MjpegStreamer.ERROR_NOT_FOUND:
						captions[index].setText(R.string.status_notfound);
						break;
					case MjpegStreamer.ERROR_NO_CONNECTION:
						captions[index].setText(R.string.status_noconnection);
						break;
					case MjpegStreamer.ERROR_NOT_SUPPORTED:
						captions[index].setText(R.string.status_unsupported);
						break;
					case MjpegStreamer.ERROR_NOT_MJPEG:
						captions[index].setText(R.string.status_notmjpeg);
						break;
					case MjpegStreamer.ERROR_UNKNOWN:
						captions[index].setText(R.string.status_unknown);
						break;
					}
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private class DownloadThread extends Thread { //In charge of downloading bitmaps safely

		/**
		 * Grid slot that this thread fills in the shared arrays.
		 */
		private int index;
		/**
		 * volatile so the UI thread's write of false is seen by the download loop.
		 */
		public volatile boolean bContinue;
		MjpegStreamer streamer = null;

		private DownloadThread(int index, IPCam src) {
			this.index = index;
			bContinue = true;
			try {
				this.streamer = new MjpegStreamer(new URL(src.host,"/cgi-bin/live.cgi"), src.user, src.pass);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {

			// A connect result below 1 counts as failure; the handler then reads streamer.state to
			// choose the caption.
			if (this.streamer.connect() < 1) {
				Message sendMsg = Message.obtain(messageHandler);
				sendMsg.what = MSG_IMG_FAIL;
				sendMsg.obj = this.index;
				if (messageHandler != null) {
					messageHandler.sendMessage(sendMsg);
				}
			} else {
				Message sendMsg = Message.obtain(messageHandler);
				sendMsg.what = MSG_CONNECTED;
				sendMsg.obj = this.index;
				if (messageHandler != null) {
					messageHandler.sendMessage(sendMsg);
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at one eighth of the width and height, so a 640x480 frame becomes 80x60,
				// which keeps four streams small in memory.
				options.inSampleSize = 8;
				while (this.bContinue) {
					byte[] frame = streamer.getBitmapBytes();
					// A thread stopped while it read leaves the slot to the camera that has it now.
					if (!this.bContinue) { break; }
					imagebytes[this.index] = frame;
					// A null frame ends the stream for this slot.
					if (imagebytes[this.index] == null) { break; }
					try {
						images[this.index] = BitmapFactory.decodeByteArray(
								imagebytes[this.index], 0,
								imagebytes[this.index].length, options);
						if (images[this.index] != null) {
							sendMsg = Message.obtain(messageHandler);
							sendMsg.what = MSG_IMG_COMPLETE;
							sendMsg.obj = this.index;
							// The flag is checked again because refreshList may have stopped the
							// thread while it was decoding.
							if (this.bContinue && messageHandler != null) {
								messageHandler.sendMessage(sendMsg);
							}
						}
					} catch (OutOfMemoryError e) {
						// The frame is dropped and the loop keeps reading after asking for garbage
						// collection.
						Log.e(TAG, "Memory: "+Runtime.getRuntime().freeMemory() / 1000L+ " KB out of "+ Runtime.getRuntime().totalMemory() / 1000L+ " KB available.");
		            	Runtime.getRuntime().gc();
					}
				}
				// Runs after the loop ends, whether the thread was stopped or the stream returned
				// no frame.
				streamer.disconnect();
			}
		}
	}
}
