/*
 * Shows one camera's live MJPEG stream. onResume starts a worker thread that connects the streamer
 * and decodes frame after frame; onPause stops that thread, joins it, and saves a scaled copy of
 * the last shown frame as the camera's list icon. Frames and connect failures reach the UI thread
 * through messageHandler, which either displays the bitmap or shows an error dialog that closes
 * the activity. The raw bytes of the last decoded frame are kept so the snapshot button can write
 * them to storage without re-encoding.
 */
package com.jalnorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Live view of one camera: a background thread pulls frames of /cgi-bin/live.cgi from the
 * streamer and posts them to messageHandler, which shows them in the TouchImageView2.
 */
public class VCRImageApp extends Activity implements Runnable {
	private static final int MSG_CONNECT_FAIL = -1;
	private static final int MSG_IMG_COMPLETE = 10;

	/** Error strings for the streamer's codes, ERROR_BAD_URL (-1) first. */
	private static final int[] ERRORS = { R.string.error_badurl, R.string.error_noconnection,
			R.string.error_notfound, R.string.error_unauthorized, R.string.error_unsupported,
			R.string.error_notmjpeg, R.string.error_unknown };

	private Thread t;
	/**
	 * This is volatile because onPause clears it on the UI thread while run reads it on the worker
	 * thread.
	 */
	private volatile boolean bContinue;
	/**
	 * Written by the worker thread and read by SnapshotAction on the UI thread. It stays null
	 * until a frame decodes, and until then the snapshot button shows msg_noimagedata.
	 */
	private byte[] imagebytes = null;

	private TouchImageView2 viewer;
	private TextView status;
	private MjpegStreamer streamer;
	private IPCam cam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.viewer);

		viewer = (TouchImageView2) findViewById(R.id.displayimg); viewer.requestFocus();
		status = (TextView) findViewById(R.id.status);

		cam = (IPCam) getIntent().getSerializableExtra("ipcam");

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(cam.name);
		actionBar.addAction(new SnapshotAction());

		try {
			streamer = new MjpegStreamer(new URL(cam.host, "/cgi-bin/live.cgi"), cam.user, cam.pass);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new Thread is made on each resume because a finished Thread cannot be started again;
		// onPause has already joined the previous one.
		bContinue = true;
		t = new Thread(this);
		t.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		bContinue = false;
		// The thread ends after its current frame, so one resumed at once does not share the streamer
		try { t.join(); } catch (InterruptedException e) { }

		// The last frame shown, scaled, becomes this camera's icon in VCRCamList
		Bitmap bmp = viewer.getBitmap();
		if (bmp != null) {
			try {
				// The file name is keyed on the camera id, so camera 7 writes ipcam_7.png in the
				// cache directory.
				FileOutputStream fOut = new FileOutputStream(new File(getCacheDir(), "ipcam_" + cam.id + ".png"));
				// The frame is scaled to 96x72 whatever its own aspect ratio. PNG is lossless, so
				// the quality argument has no effect here.
				Bitmap.createScaledBitmap(bmp, 96, 72, true).compress(Bitmap.CompressFormat.PNG, 90, fOut);
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void run() {
		int connectResult = streamer.connect();
		// Any result below 1 counts as a failure. The code itself travels in the message so the
		// handler can pick the matching text.
		if (connectResult < 1) {
			messageHandler.sendMessage(Message.obtain(messageHandler, MSG_CONNECT_FAIL, connectResult));
			return;
		}
		byte[] bytes;
		// bContinue is checked before each fetch, so after onPause clears it the loop may still
		// wait for one more frame before it ends. A null from the streamer also ends the loop.
		while (bContinue && (bytes = streamer.getBitmapBytes()) != null) {
			Bitmap bmImg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			// Frames that fail to decode are skipped. The second bContinue check stops a frame
			// from being posted after the pause has begun.
			if (bmImg != null && bContinue) {
				// Only bytes that decoded are kept, so a snapshot holds a frame that made a valid
				// bitmap.
				imagebytes = bytes;
				messageHandler.sendMessage(Message.obtain(messageHandler, MSG_IMG_COMPLETE, bmImg));
			}
		}
		streamer.disconnect();
	}

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECT_FAIL:
				// The index is -1 minus the code, so -1 gives index 0 (bad URL) and -4 gives index
				// 3 (unauthorized).
				errorMsg(ERRORS[-1 - (Integer) msg.obj]);
				break;
			case MSG_IMG_COMPLETE:
				// The status text stays hidden from the first frame on, until errorMsg shows it
				// again.
				status.setVisibility(View.GONE);
				viewer.setImageBitmap((Bitmap) msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void errorMsg(int contents) {
		status.setVisibility(View.VISIBLE);
		status.setText(contents);
		new AlertDialog.Builder(this)
		.setTitle(R.string.error).setMessage(contents).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The dialog's only button finishes the activity, so acknowledging the error
				// leaves the live view.
				finish();
			}
		}).show();
	}

	private void toastMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Writes the last frame's JPEG bytes to ipcam/ on external storage, where VCRRemote's View
	 * snapshots looks.
	 */
	private class SnapshotAction implements ActionBar.Action {
		public int getDrawable() {
			return R.drawable.ab_snapshot;
		}

		public void performAction(View view) {
			// Storage is checked before frame data, so without mounted storage the no-card message
			// appears even when no frame has arrived.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				toastMsg(getString(R.string.msg_nosdcard));
			} else if (imagebytes == null) {
				toastMsg(getString(R.string.msg_noimagedata));
			} else {
				File dir = new File(Environment.getExternalStorageDirectory(), "ipcam");
				// The name is the local time in yyyyMMdd_HHmmss form, so two snapshots taken
				// within the same second go to the same file name.
				File file = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
				try {
					// The result of mkdirs is ignored; if the directory is missing, opening the
					// stream below throws and its message is toasted.
					dir.mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(imagebytes);
					fos.close();
					toastMsg(getString(R.string.msg_wrotefile, file.toString()));
				} catch (IOException e) {
					toastMsg(e.getMessage());
				}
			}
		}
	}
}
