/*
 * Plays recorded clips from the camera as a stream of JPEG frames, with pause, frame skip, seeking
 * and stepping between one day's clips. onResume starts a worker thread running run(), which
 * connects the MjpegStreamer, decodes each frame and posts it to messageHandler, which updates the
 * views on the UI thread. playFile stops and joins the worker, rebuilds the playback.cgi URL from
 * date, file name, start frame and skip, and starts a new worker. The end of a clip posts
 * MSG_PLAYBACK_STOP, which moves on to the next clip. The UI thread and the worker share
 * bContinue, bPause and imagebytes.
 */
package com.jalnorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VCRPlayback extends Activity implements Runnable, OnSeekBarChangeListener {
	private static final String TAG = "VCR Playback";
	/**
	 * Menu item ids, offset from Menu.FIRST.
	 */
	private static final int MENU_HIDECONTROLS = Menu.FIRST + 1;
	private static final int MENU_FRAMESKIP = Menu.FIRST + 2;

	/**
	 * Codes the worker posts to messageHandler; for MSG_CONNECT_FAIL, obj carries the value
	 * connect() returned.
	 */
	private static final int MSG_CONNECT_FAIL = -1;
	private static final int MSG_IMG_COMPLETE = 10;	
	private static final int MSG_PLAYBACK_START = 20;	
	private static final int MSG_PLAYBACK_STOP = 21;

	private Thread t = null;
	/**
	 * bContinue keeps the worker loop alive and is cleared by endThread or at the end of a clip;
	 * bPause makes the loop stop reading frames while the connection stays open.
	 */
	private volatile boolean bContinue, bPause;
	
	/**
	 * Index into times and filenames, which share one ordering from the intent.
	 */
	private int position;
	/**
	 * Last undecoded frame, written by the worker and read on the UI thread by SnapshotAction.
	 */
	private byte[] imagebytes = null;
	/**
	 * skip is the frame step sent to the server; curFrame is the start frame used for the next URL
	 * and is also moved by the seek bar.
	 */
	private int skip = 0, curFrame = 0;
	
	private TouchImageView2 viewer;
	private ProgressBar progress2;
	private SeekBar progress;
	private TextView status, frametext, timetext;
	private MjpegStreamer streamer;
	private Button playpause, next, previous;
	private AlertDialog frameskipdialog;
	private LinearLayout controls;

	private IPCam cam;
	private String date;
	private String[] times, filenames;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.playback);

		controls = (LinearLayout) findViewById(R.id.controls);
		viewer = (TouchImageView2) findViewById(R.id.displayimg); viewer.requestFocus();
		progress = (SeekBar) findViewById(R.id.progress); progress.setOnSeekBarChangeListener(this);
		frametext = (TextView) findViewById(R.id.frametext);
		timetext = (TextView) findViewById(R.id.timetext);
		// The worker sees the new bPause value on its next pass through the loop.
		playpause = (Button) findViewById(R.id.playpause); playpause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bPause) {
					bPause = false;
					playpause.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_pause, 0, 0, 0);
				} else {
					bPause = true;
					playpause.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_play, 0, 0, 0);
				}
			}
		});
		next = (Button) findViewById(R.id.next); next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playFile(position + 1, 0);
			}
		});
		previous = (Button) findViewById(R.id.previous); previous.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playFile(position - 1, 0);
			}
		});
		status = (TextView) findViewById(R.id.status);
		progress2 = (ProgressBar) findViewById(R.id.progress2);

		Intent i = getIntent();

		cam = (IPCam) i.getSerializableExtra("ipcam");
		date = i.getStringExtra("date");
		position = i.getIntExtra("position", 0);
		times = i.getStringArrayExtra("times");
		filenames = i.getStringArrayExtra("filenames");

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(cam.name+" - "+i.getStringExtra("formatteddate"));
		actionBar.addAction(new SnapshotAction());

		// The default step of 10 matches the "10" entry, so the frame-skip dialog opens with it
		// checked.
		skip = 10;
		curFrame = 0;

		// At either end of the list the matching button is disabled; playFile also rejects
		// out-of-range positions.
		if (position == 0) previous.setEnabled(false); else previous.setEnabled(true);
		if (position == (times.length - 1)) next.setEnabled(false); else next.setEnabled(true);

		timetext.setText(times[position]);

		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// The dialog is shown but setup continues; its OK button finishes the activity.
		if (info == null || !info.isConnected()) {
			errorMsg(R.string.error, R.string.error_internet);
		}

		try {
			// For a first start with skip 10 the query reads date/filename+0+10.
			streamer = new MjpegStreamer(new URL(cam.host, "/cgi-bin/playback.cgi?"+date+"/"+filenames[position]+"+"+curFrame+"+"+skip), cam.user, cam.pass);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// Restores the frame kept by onRetainNonConfigurationInstance across a configuration
		// change; on a first start this is null.
		Bitmap bmImg = (Bitmap) getLastNonConfigurationInstance();
		viewer.setImageBitmap(bmImg);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return(viewer.getBitmap());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (controls.getVisibility() == View.GONE) {
			menu.add(0, MENU_HIDECONTROLS, 0, R.string.menu_showcontrols).setIcon(android.R.drawable.ic_menu_view);
		} else {
			menu.add(0, MENU_HIDECONTROLS, 0, R.string.menu_hidecontrols).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		menu.add(0, MENU_FRAMESKIP, 0, R.string.menu_setframeskip).setIcon(android.R.drawable.ic_menu_set_as);
		return(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
			case MENU_HIDECONTROLS:
				if (controls.getVisibility() == View.GONE) {
					controls.setVisibility(View.VISIBLE);
				} else {
					controls.setVisibility(View.GONE);
				}
				break;
			case MENU_FRAMESKIP:
				final CharSequence[] items = { "1", "2", "3", "5", "10", "25", "50", "100" };
				// With skip 10 the loop sets checked to 4; a skip not in the list leaves -1, so no
				// entry is selected.
				int checked = -1;
				for (int i=0;i<items.length;i++) {
					if (skip == Integer.parseInt(items[i].toString())) {
						checked = i;
					}
				}
				frameskipdialog = new AlertDialog.Builder(this)
					.setTitle(R.string.msg_setframeskip)
					.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							skip = Integer.parseInt(items[item].toString());
							// Restarts the current clip at the current frame so only the step
							// changes.
							playFile(position, curFrame);
							frameskipdialog.dismiss();
						}
					})
					.create();
				frameskipdialog.show();
				break;
			default:
				super.onOptionsItemSelected(item);
				result = false;
				break;
		}
		return(result);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The worker lives only while the activity is resumed; the new thread reuses the
		// streamer's current URL, so it starts from the last requested start frame.
		startThread();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Joins the worker so no frames are read or posted while paused.
		endThread(true);
	}
	
	@Override
	public void run() {
		Bitmap bmImg = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 decodes at half width and half height, a quarter of the pixels;
		// snapshots still save the full-size bytes.
		options.inSampleSize = 2;		

		int connectResult = streamer.connect();
		// A result below 1 is a failure code, which the handler maps to an error message.
		if (connectResult < 1) {
			Message sendMsg = Message.obtain(messageHandler);
			sendMsg.what = MSG_CONNECT_FAIL;
			sendMsg.obj = connectResult;
			if (messageHandler != null) messageHandler.sendMessage(sendMsg);
		} else {
			if (messageHandler != null) messageHandler.sendMessage(Message.obtain(messageHandler, MSG_PLAYBACK_START));
			while (bContinue) {
				// While paused the loop keeps spinning without reading, so the stream resumes
				// where it was.
				if (!bPause) {
					if ((imagebytes = streamer.getBitmapBytes()) != null) {
						try {
							bmImg = BitmapFactory.decodeByteArray(imagebytes, 0, imagebytes.length, options);
							if (bmImg != null) {
								Message sendMsg = Message.obtain(messageHandler);
								sendMsg.what = MSG_IMG_COMPLETE;
								sendMsg.obj = bmImg;

								// Checks bContinue again so a frame decoded after a stop request
								// is not shown.
								if (bContinue) if (messageHandler != null) messageHandler.sendMessage(sendMsg);
							}
						} catch (OutOfMemoryError E) {
							Log.e(TAG, "Memory: "+Runtime.getRuntime().freeMemory()/1000+" KB out of "+Runtime.getRuntime().totalMemory()/1000+" KB available.");
							Runtime.getRuntime().gc();
						}
					} else {
						// Null bytes mark the end of the clip: the loop ends and the handler
						// advances, which at the last clip only shows the end toast.
						bContinue = false;
						if (messageHandler != null) messageHandler.sendMessage(Message.obtain(messageHandler, MSG_PLAYBACK_STOP));
					}
				}
			}
			streamer.disconnect();
		}
	}

	public void startThread() {
		bContinue = true;
		t = new Thread(this);
		t.start();
	}
	
	/**
	 * With wait set, join is retried through interrupts until the worker exits; clearing t makes a
	 * second call do nothing.
	 */
	public void endThread(boolean wait) {
		if (t != null) {
			bContinue = false;
			if (wait) {
				boolean retry = true;
				while (retry) {
					try {
						t.join();
						retry = false;
					} catch (InterruptedException e) {
					}
				}
			}
			t = null;
		}
	}

	/**
	 * An out-of-range pos only shows a toast and a negative start is only logged; in both cases
	 * playback goes on unchanged.
	 */
	public void playFile(int pos, int start) {
		if (pos >= times.length) {
			toastMsg(R.string.msg_end);
		} else if (pos < 0) {
			toastMsg(R.string.msg_beginning);
		} else if (start < 0) {
			Log.e(TAG, "Error offset is < 0 ("+start+")");
		} else {
			// The worker reads streamer, so it must be stopped before url and totalFrames change.
			endThread(true);
			position = pos;
			curFrame = start;

			try {
				streamer.url = new URL(cam.host, "/cgi-bin/playback.cgi?"+date+"/"+filenames[position]+"+"+curFrame+"+"+skip);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			// Clearing the count keeps the handler from updating the seek bar with the previous
			// clip's total until the new stream reports one.
			streamer.totalFrames = 0;
			timetext.setText(times[position]);
			// This fires onProgressChanged, which sets curFrame to the same value.
			progress.setProgress(curFrame);
			
			if (position == 0) previous.setEnabled(false); else previous.setEnabled(true);
			if (position == (times.length - 1)) next.setEnabled(false); else next.setEnabled(true);

			status.setVisibility(View.VISIBLE);
			status.setText(getString(R.string.status_loading));
			progress2.setVisibility(View.VISIBLE);

			startThread();
		}
	}

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_CONNECT_FAIL:
					// msg.obj holds the failure code returned by MjpegStreamer.connect()
					switch((Integer) msg.obj) {
						case MjpegStreamer.ERROR_NOT_SUPPORTED:
							errorMsg(R.string.error, R.string.error_unsupported);
							break;
						case MjpegStreamer.ERROR_UNAUTHORIZED:
							errorMsg(R.string.error, R.string.error_unauthorized);
							break;
						case MjpegStreamer.ERROR_NOT_FOUND:
							errorMsg(R.string.error, R.string.error_notfound);
							break;
						case MjpegStreamer.ERROR_NO_CONNECTION:
							errorMsg(R.string.error, R.string.error_noconnection);
							break;
						case MjpegStreamer.ERROR_BAD_URL:
							errorMsg(R.string.error, R.string.error_badurl);
							break;
						case MjpegStreamer.ERROR_NOT_MJPEG:
							errorMsg(R.string.error, R.string.error_notmjpeg);
							break;
						default:
							errorMsg(R.string.error, R.string.error_unknown);
					}
					break;
				case MSG_IMG_COMPLETE:
					status.setVisibility(View.GONE);
					progress2.setVisibility(View.GONE);

					viewer.setImageBitmap((Bitmap) msg.obj);
					// The seek bar range and position change only once the streamer knows the
					// clip's frame count.
					if (streamer.totalFrames > 0) {
						progress.setMax(streamer.totalFrames);
						progress.setProgress(streamer.curFrame);
						frametext.setText(streamer.curFrame+"/"+streamer.totalFrames);
					}
					break;
				case MSG_PLAYBACK_START:
					bPause = false;
					playpause.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_pause, 0, 0, 0);
					break;
				case MSG_PLAYBACK_STOP:
					// Automatically moves on to the next clip when the current one ends.
					playFile(position + 1, 0);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Shows the error in the status line and in a dialog whose OK button closes the activity.
	 */
	public void errorMsg(int title, int contents) {
		status.setVisibility(View.VISIBLE);
		status.setText(contents);
		progress2.setVisibility(View.GONE);
		new AlertDialog.Builder(this)
		.setTitle(title).setMessage(contents).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { 
				finish();
			}
		}).show();
	}
	
	private void toastMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	private void toastMsg(int msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	private class SnapshotAction implements ActionBar.Action {
		/**
		 * The snapshot holds the raw JPEG bytes of the last frame, saved under a timestamp name in
		 * a directory created on first use.
		 */
		private final File ext = Environment.getExternalStorageDirectory();
		public final File fileDir = new File(ext, "/Android/data/com.jalnorex/files/");

		public int getDrawable() {
			return(R.drawable.ab_snapshot);
		}

		public void performAction(View view) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				if (imagebytes != null) {
					try {
						File snapshot = new File(fileDir, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+".jpg");
						if (!fileDir.exists()) fileDir.mkdirs();
						if (!snapshot.exists()) snapshot.createNewFile();

						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(snapshot), 8192);
						bos.write(imagebytes, 0, imagebytes.length);
						bos.flush();
						bos.close();
						toastMsg(getString(R.string.msg_wrotefile, snapshot.toString()));
					} catch (IOException E) {
						toastMsg(E.getMessage());
					}
				} else {
					toastMsg(R.string.msg_noimagedata);
				}
			} else {
				toastMsg(R.string.msg_nosdcard);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for programmatic changes as well as drags, since fromUser is ignored, so curFrame
		// follows the shown frame as well as the thumb.
		frametext.setText(progress+"/"+streamer.totalFrames);
		curFrame = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Restarts only if the drop point differs from the streamer's frame: dropping at 120 while
		// at 80 calls playFile(position, 120).
		if (curFrame != streamer.curFrame) playFile(position, curFrame);
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball events go to the image view.
		return(viewer.onTrackballEvent(event));
	}	
}
