/*
 * Collects a camera's name, host, port and credentials and returns them as the activity result.
 * Name, host and port must be filled, and together they must make a valid http URL. When the
 * activity is started with an existing camera, it fills the fields from that camera and keeps its
 * id; a new camera gets id 0. The options menu starts VCRCamSearch for a result, and a camera
 * picked there overwrites the name and host fields before the user saves.
 */
package com.jalnorex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Form to add a camera, or to edit the one passed as "ipcam". The result holds the camera as
 * "ipcam" and hands back the "index" it was started with.
 */
public class VCRHostEditor extends Activity {
	private static final int MENU_SCANCAMERA = 1;
	/**
	 * The request code for the camera search; onActivityResult acts only on results that carry it.
	 */
	private static final int SUB_CAM_SEARCH = 7;

	private EditText name, host, port, user, pass;
	private IPCam cam;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		name = (EditText) findViewById(R.id.name_edit);
		host = (EditText) findViewById(R.id.host_edit);
		port = (EditText) findViewById(R.id.port_edit);
		user = (EditText) findViewById(R.id.user_edit);
		pass = (EditText) findViewById(R.id.pass_edit);

		// This is null when a camera is being added, which is why the fields are filled only under
		// the check below and why save falls back to id 0.
		cam = (IPCam) getIntent().getSerializableExtra("ipcam");
		if (cam != null) {
			name.setText(cam.name);
			host.setText(cam.host.getHost());
			// A URL built without an explicit port reports -1, so the scheme's default is shown
			// instead: an http URL with no port fills in 80.
			port.setText(Integer.toString(cam.host.getPort() == -1 ? cam.host.getDefaultPort() : cam.host.getPort()));
			user.setText(cam.user);
			pass.setText(cam.pass);
		}

		findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void save() {
		String sName = name.getText().toString().trim();
		String sHost = host.getText().toString().trim();
		String sPort = port.getText().toString().trim();
		if (sName.length() == 0 || sHost.length() == 0 || sPort.length() == 0) {
			toastMsg(R.string.error_requiredfields);
			return;
		}

		URL url;
		try {
			// Host and port are joined into an http URL, and toURI is called only as a second
			// check, for text that URL accepts but URI rejects. Either failure shows the same
			// bad-URL toast and leaves the form open.
			url = new URL("http://" + sHost + ":" + sPort);
			url.toURI();
		} catch (MalformedURLException e) {
			toastMsg(R.string.error_badurl);
			return;
		} catch (URISyntaxException e) {
			toastMsg(R.string.error_badurl);
			return;
		}

		Intent i = new Intent();
		// Unlike the other fields, username and password are neither trimmed nor required, so
		// empty strings are stored as they are.
		i.putExtra("ipcam", new IPCam(cam == null ? 0 : cam.id, sName, url,
				user.getText().toString(), pass.getText().toString()));
		// The index the caller passed in comes back unchanged, or -1 if none was given, so the
		// caller can tell which row the result belongs to.
		i.putExtra("index", getIntent().getIntExtra("index", -1));
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs each time the menu opens, so the menu is cleared first to keep
		// the scan item from being added again.
		menu.clear();
		menu.add(0, MENU_SCANCAMERA, 0, R.string.menu_scancamera).setIcon(R.drawable.ab_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SCANCAMERA) {
			startActivityForResult(new Intent(this, VCRCamSearch.class), SUB_CAM_SEARCH);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A camera picked in VCRCamSearch fills the name and host fields.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the data intent is checked, not the result code. Port and credentials keep whatever
		// they held before the pick.
		if (requestCode == SUB_CAM_SEARCH && data != null) {
			name.setText(data.getStringExtra("name"));
			host.setText(data.getStringExtra("host"));
		}
	}

	private void toastMsg(int msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
}
