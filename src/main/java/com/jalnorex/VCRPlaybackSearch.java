/*
 * Shows the camera's recordings as an expandable list whose groups are dates and whose children
 * are that date's clips; clicking a loaded clip opens VCRPlayback. getDatesTask fetches the dates
 * when the activity starts and gives each group one placeholder child. Expanding a group without
 * the LOADED key runs getTimesTask, which fetches that date's clips and replaces the placeholder.
 * Both tasks build lists in the background and change groupData and childData, which back
 * mAdapter, only in onPostExecute.
 */
package com.jalnorex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VCRPlaybackSearch extends ExpandableListActivity {
	/**
	 * Map keys: NAME is the shown text, FILENAME the raw server value, FILESIZE the child's second
	 * line, and LOADED marks a group whose clips are loaded.
	 */
	private static final String NAME = "NAME";
	private static final String FILENAME = "FILENAME";
	private static final String FILESIZE = "FILESIZE";
	private static final String LOADED = "LOADED";

	private IPCam cam;
	private ProgressDialog progressDialog;
	private List<Map<String, String>> groupData;
	private List<List<Map<String, String>>> childData;
	private SimpleExpandableListAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cam = (IPCam) getIntent().getSerializableExtra("ipcam");

		groupData = new ArrayList<Map<String, String>>();
		childData = new ArrayList<List<Map<String, String>>>();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.expandable_list);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(cam.name+" - "+"Recorded Files Search");

		// Groups show NAME; children show NAME and FILESIZE.
		mAdapter = new SimpleExpandableListAdapter(
				this, groupData, android.R.layout.simple_expandable_list_item_1,
				new String[] { NAME }, new int[] { android.R.id.text1 },
				childData, R.layout.playback_list_item,
				new String[] { NAME, FILESIZE }, new int[] { android.R.id.text1, android.R.id.text2 });

		setListAdapter(mAdapter);
		getExpandableListView().setBackgroundResource(R.drawable.gradient);
		getExpandableListView().setCacheColorHint(0);
		getExpandableListView().getBackground().setDither(true);

		new getDatesTask().execute();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.status_loading));
		return(progressDialog);
	}
	
	@Override
	public void onGroupExpand(int groupPosition) {
		// Clips are fetched once per group; later expansions reuse the loaded children.
		Map<String, String> curGroupMap = groupData.get(groupPosition);
		if (curGroupMap.get(LOADED) == null) {
			new getTimesTask().execute(curGroupMap.get(FILENAME), groupPosition);
		}
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Map<String, String> curGroupMap = groupData.get(groupPosition);
		List<Map<String, String>> children = childData.get(groupPosition);

		// Before loading, the only child is the placeholder, so the click is not handled.
		if (curGroupMap.get(LOADED) != null) {
			// Every child of the group is passed on so VCRPlayback can step between clips;
			// position is the clicked index.
			String[] times = new String[children.size()], filenames = new String[children.size()];
			for (int i=0;i<filenames.length;i++) {
				Map<String, String> curChildMap = children.get(i);
				times[i] = curChildMap.get(NAME);
				filenames[i] = curChildMap.get(FILENAME);
			}

			Intent i = new Intent(this, VCRPlayback.class);
			i.putExtra("ipcam", cam);
			i.putExtra("formatteddate", curGroupMap.get(NAME));
			i.putExtra("date", curGroupMap.get(FILENAME));
			i.putExtra("position", childPosition);
			i.putExtra("times", times);
			i.putExtra("filenames", filenames);
			startActivity(i);

			return(true);
		} else {
			return(false);
		}
	}
	
	private class getDatesTask extends AsyncTask<Void, Void, Integer> {
		// Filled in the background; the adapter's lists change only in onPostExecute, on the UI
		// thread.
		private List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
		private List<List<Map<String, String>>> lists = new ArrayList<List<Map<String, String>>>();

		@Override
		protected void onPreExecute() {
			showDialog(0);
		}

		@Override
		protected Integer doInBackground(Void... unused) {
			ArrayList<String> data = cam.fetchURL("/cgi-bin/records.cgi");
			if (data != null) {
				DateFormat newformat = android.text.format.DateFormat.getDateFormat(VCRPlaybackSearch.this.getBaseContext());
				SimpleDateFormat oldformat = new SimpleDateFormat("yyyyMMdd");
				// yyyyMMdd strings sort lexically in date order, so sorting and then reversing
				// puts the newest date first.
				Collections.sort(data);
				Collections.reverse(data);
				for (String line : data) {
					Map<String, String> curGroupMap = new HashMap<String, String>();
					// Parses the server value as yyyyMMdd and reformats it in the device's date
					// format.
					curGroupMap.put(NAME, 
						newformat.format(oldformat.parse(line, new ParsePosition(0)))
					);
					curGroupMap.put(FILENAME, line);
					groups.add(curGroupMap);
					List<Map<String, String>> children = new ArrayList<Map<String, String>>();
					// Placeholder child showing the no-records text until getTimesTask replaces
					// it.
					Map<String, String> curChildMap = new HashMap<String, String>();
					children.add(curChildMap);
					curChildMap.put(NAME, getString(R.string.error_norecords));
					lists.add(children);
				}
				return(1);
			} else {
				return(-1);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result > 0) {
				dismissDialog(0);
				groupData.clear();
				groupData.addAll(groups);
				childData.clear();
				childData.addAll(lists);
				mAdapter.notifyDataSetChanged();
				// An empty reply still counts as success; the message dialog then closes the
				// activity.
				if (groupData.isEmpty()) {
					errorMsg(R.string.message, R.string.error_norecords);
				}
			} else {
				// fetchURL returned null.
				errorMsg(R.string.message, R.string.error_noconnection);
			}
		}
	}
	
	private class getTimesTask extends AsyncTask<Object, Void, Integer> {
		// The group's children are replaced by times, and the group marked loaded, in onPostExecute,
		// on the UI thread.
		private List<Map<String, String>> children, times = new ArrayList<Map<String, String>>();
		private Map<String, String> curGroupMap;

		@Override
		protected void onPreExecute() {
			showDialog(0);
		}

		@Override
		protected Integer doInBackground(Object... chd) {
			// chd[0] is the group's FILENAME date value and chd[1] the group index.
			ArrayList<String> data = cam.fetchURL("/cgi-bin/records.cgi?"+chd[0]);
			if (data != null) {
				DateFormat newformat = android.text.format.DateFormat.getTimeFormat(VCRPlaybackSearch.this.getBaseContext());
				SimpleDateFormat oldformat = new SimpleDateFormat("HHmmss");
				children = childData.get((Integer) chd[1]);
				curGroupMap = groupData.get((Integer) chd[1]);
				for (String line : data) {
					Map<String, String> curChildMap = new HashMap<String, String>();
					String[] split = TextUtils.split(line, ":");
					if (split.length > 0) {
						// The first six characters of the first field are read as HHmmss and shown
						// in the device's time format; the whole field becomes the FILENAME used
						// in the playback URL.
						curChildMap.put(NAME, newformat.format(oldformat.parse(split[0].substring(0, 6), new ParsePosition(0))));
						// The second field is a byte count shown in decimal megabytes: 2500000
						// becomes "2.50 MB".
						curChildMap.put(FILESIZE, String.format("%.2f", Integer.parseInt(split[1])/1000000.0)+" MB");
						curChildMap.put(FILENAME, split[0]);
						times.add(curChildMap);
					}
				}
				return(1);
			} else {
				return(-1);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result > 0) {
				dismissDialog(0);
				children.clear();
				children.addAll(times);
				// Only the key's presence matters, since onGroupExpand and onChildClick test it
				// for null.
				curGroupMap.put(LOADED, "");
				mAdapter.notifyDataSetChanged();
			} else {
				errorMsg(R.string.message, R.string.error_noconnection);
			}
		}	
	}

    /**
     * The OK button closes this activity.
     */
    public void errorMsg(int title, int contents) {
    	new AlertDialog.Builder(this)
    		.setTitle(title).setMessage(contents).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) { 
    				finish();
    			}
    		}).show();
    }
}
