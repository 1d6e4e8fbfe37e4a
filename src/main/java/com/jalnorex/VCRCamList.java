/*
 * Keeps a list of IP camera servers in a private pipe-separated text file and shows them in a list
 * with cached icons, letting the user open, replay, edit, add or delete each one. Every onResume
 * reads the whole file into camList, the same list the SimpleAdapter wraps, so changes are made in
 * place and the adapter is then notified. Changes made here or returned by the host editor are
 * applied to camList and then written back whole by saveList, which refuses while listPartial
 * marks an incomplete read. Entries go to other activities as an IPCam in the "ipcam" extra,
 * rebuilt from the map each time.
 */
package com.jalnorex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description VCR Remote list activity
 */
public class VCRCamList extends ListActivity {
    /** An aggregated array of IP Camera servers */
    private List<Map<String, Object>> camList;
    /** Set while camList holds only part of the file, which saveList then must not overwrite */
    private boolean listPartial;
    /** The ListAdapter */
    private SimpleAdapter mAdapter;

    private static final String TAG = "VCR Remote";

    /**
     * Keys of each camera map: ID, NAME, USER and PASS hold Strings, HOST holds a URL, FULLURL
     * holds that URL's text for display, and ICON holds either a drawable resource id or an image
     * Uri.
     */
    private static final String ID = "ID";
    private static final String NAME = "NAME";
    private static final String HOST = "HOST";
    private static final String USER = "USER";
    private static final String PASS = "PASS";
    private static final String FULLURL = "FULLURL";
    private static final String ICON = "ICON";

    /** The name of the files to read and write to for ipcam servers */
    public static final String FILENAME = "ipcams.txt";
    
    /** Context Menu */
    protected static final int CONTEXTMENU_VIEW = 0;
    protected static final int CONTEXTMENU_PLAY = 1;
    protected static final int CONTEXTMENU_EDIT= 2;
    protected static final int CONTEXTMENU_DELETE = 3;

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell an added camera
     * from an edited one.
     */
    private static final int SUB_HOST_ADD = 4;
    private static final int SUB_HOST_EDIT = 5;
    
    /** Temporary reference to the server map */
    Map<String, Object> selectedMap;
    
    /** Menu def */
    private static final int MENU_QUAD = 11;
    /**
     * Options menu ids, matched together with MENU_QUAD in onOptionsItemSelected.
     */
    private static final int MENU_PREFERENCES = 13;
    private static final int MENU_ALERTHISTORY = 14;
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to come before this call, because Android rejects window
        // features once content is set.
        setContentView(R.layout.list);
        
        // The action bar is a view inside the list layout; InfoAction shows the About dialog and
        // AddAction opens the host editor for a new camera.
        ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);
        actionBar.setTitle(R.string.app_name);
        actionBar.addAction(new InfoAction());
        actionBar.addAction(new AddAction());

        // The adapter below keeps a reference to this list, so readList and the edit paths change
        // it in place rather than replacing it; each row shows ICON, NAME and FULLURL.
        camList = new ArrayList<Map<String, Object>>();
        
        // Create the views to be used for the list items
        mAdapter = new SimpleAdapter(this, camList, R.layout.icon_detail_list_item, 
        		new String[] { ICON, NAME, FULLURL }, 
        		new int[] { R.id.icon, R.id.text1, R.id.text2 });
        setListAdapter(mAdapter);

        getListView().setBackgroundResource(R.drawable.gradient);
		// A transparent cache color hint keeps the gradient background visible while the list
		// scrolls, and dithering smooths the gradient's color steps.
		getListView().setCacheColorHint(0x00000000);
		getListView().getBackground().setDither(true);
        // Context menu
        registerForContextMenu(getListView());
        
        // Register for push notifications if set in preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The push service is started only when the notifications preference is on; the key
        // defaults to false.
        if (preferences.getBoolean("notificationsPref", false)) {
        	VCRPushService.actionStart(getApplicationContext());
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();

		// The firstRun2 flag in vcrAppPrefs records that the demo entries were written; until it
		// is set, each resume shows the About dialog and writes them.
		SharedPreferences settings = getApplicationContext().getSharedPreferences("vcrAppPrefs", 0);
		if (!settings.getBoolean("firstRun2", false)) {
			// Populate demo servers for first run
			aboutDialog();
			try {
				// MODE_PRIVATE replaces any existing file, so these four demo lines become the
				// whole camera list, in the id|name|url|user|pass format that readList parses.
				BufferedWriter ipWriter = new BufferedWriter(new OutputStreamWriter(openFileOutput(FILENAME, MODE_PRIVATE)), 8192);
				ipWriter.write("0|Road Traffic|http://democams.example:80|guest|guest");
				ipWriter.newLine();
				ipWriter.write("1|Parking Lot|http://democams.example:81|guest|guest");
				ipWriter.newLine();
				ipWriter.write("2|Lobby|http://democams.example:82|guest|guest");
				ipWriter.newLine();
				ipWriter.write("3|Lobby 2|http://democams.example:83|guest|guest");
				ipWriter.newLine();
				ipWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The flag is set even when writing failed, so the demo entries are attempted only
			// once.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("firstRun2", true);
			editor.commit();
		}

    	try {
    		// The file is read again on every resume, so entries saved while another activity was
    		// on top appear here. If the file cannot be opened, openFileInput throws before
    		// camList is cleared, so the previous entries stay.
    		readList();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
	    // An empty list here means the file had no lines or no read has succeeded yet.
	    if (camList.isEmpty()) {
	    	toastMsg(R.string.msg_nosaved); // No saved ip servers, possibly first time run
	    }
    }
    
    /**
     * Read ip servers from file to memory
     * @throws IOException
     */
    private void readList() throws IOException {
		// openFileInput throws if the file is missing, before any state in this method changes.
		BufferedReader ipReader = new BufferedReader(new InputStreamReader(openFileInput(FILENAME)), 8192);
		String strLine;
		Map<String, Object> curMap;
		camList.clear();
		// listPartial stays true until the loop finishes, so a read or parse failure part way
		// leaves saveList refusing to overwrite the file with the shortened list.
		listPartial = true;
		while ((strLine = ipReader.readLine()) != null)   {
			String[] split = TextUtils.split(strLine, "\\|");
			if (split.length > 0) {
				curMap = convertIPCam(new IPCam(Integer.parseInt(split[0]), 
						split[1], new URL(split[2]), 
						split[3], split[4]));
				
		        File dir = getCacheDir();
		        // The cached icon for camera 0 is ipcam_0.png in the cache directory; the delete
		        // handler removes the same file name.
		        File iconFile = new File(dir, "ipcam_" + split[0] + ".png");
		        if (iconFile.exists() && iconFile.canRead()) {
		        	// SimpleAdapter shows an Integer as a drawable resource and any other value
		        	// through its string as an image URI, so ICON may hold either type.
		        	curMap.put(ICON, Uri.parse(iconFile.getAbsolutePath()));
		        } else {
		        	curMap.put(ICON, R.drawable.icon);
		        }

		        camList.add(curMap);
			}
		}
		listPartial = false;
		ipReader.close();
		// The adapter already wraps camList, so it only needs to be told that the contents
		// changed.
		mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Save ip servers from memory to file
     * @throws IOException
     */
    private void saveList() throws IOException {
		// Writing while listPartial is set would replace the file with only the lines read so far.
		if (listPartial) throw new IOException("Camera list not read whole");
		// The file is rewritten whole, in camList order and in the format readList parses; FULLURL
		// and ICON are derived again on each read, so they are not saved.
		BufferedWriter ipWriter = new BufferedWriter(new OutputStreamWriter(openFileOutput(FILENAME, MODE_PRIVATE)), 8192);
		String strLine;
		for (Map<String, Object> curMap : camList) {
			strLine =  curMap.get(ID) + "|" + curMap.get(NAME) + "|" + 
			((URL)curMap.get(HOST)).toString() + "|" + curMap.get(USER) + "|" + curMap.get(PASS);
			ipWriter.write(strLine);
			ipWriter.newLine();
		}
		ipWriter.close();
    }
    
    /**
     * Builds the map form of an IPCam that camList and the adapter use. The id is stored as a
     * String, which is why callers parse it back with Long.parseLong or Integer.parseInt. HOST
     * keeps the URL object for saving, while FULLURL holds its text for the row's second line. No
     * ICON is set here.
     */
    private Map<String, Object> convertIPCam(IPCam cam) {
		Map<String, Object> curMap = new HashMap<String, Object>();
		curMap.put(ID, Long.toString(cam.id));
		curMap.put(NAME, cam.name);
		curMap.put(HOST, cam.host);
		curMap.put(FULLURL, cam.host.toString());
		curMap.put(USER, cam.user);
		curMap.put(PASS, cam.pass);
		return curMap;
    }
    
    /**
     * List item click handler. Call the ImageView activity with the selected
     * ip server.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // SimpleAdapter returns the row position as the item id, so the id indexes camList
        // directly.
        selectedMap = camList.get((int)id);
        Intent i = new Intent(this, VCRImageApp.class);
        try {
        	// The map's fields are rebuilt into an IPCam and passed as the ipcam extra; a
        	// non-numeric ID throws NumberFormatException, and then no activity is started.
        	IPCam selected = new IPCam(Long.parseLong((String)selectedMap.get(ID)), (String)selectedMap.get(NAME), 
        		(URL)selectedMap.get(HOST), (String)selectedMap.get(USER), (String)selectedMap.get(PASS));
            i.putExtra("ipcam", selected);
			startActivity(i);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
    }  

    /** 
     * Called when the options menu needs to be shown. Create all the menu items
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is rebuilt each time it is shown, and clearing it first keeps items from being
    	// added twice.
    	menu.clear();
    	
    	MenuItem mi = menu.add(0, MENU_QUAD, 0, R.string.menu_quadview);
        mi.setIcon(R.drawable.large_tiles);
        
    	mi = menu.add(0, MENU_PREFERENCES, 0, R.string.menu_preferences);
        mi.setIcon(R.drawable.ic_menu_preferences);
    	
    	mi = menu.add(0, MENU_ALERTHISTORY, 0, R.string.menu_alerthistory);
        mi.setIcon(R.drawable.ic_menu_recent_history);

    	return true;
	}
    
	/**
	 * Called when we select a options item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only for the three ids handled here; any other id goes to the superclass
		// and reports false.
		boolean bRet = true;
		Intent i;
	    switch (item.getItemId()) {
		case MENU_QUAD:
		    i = new Intent(this, VCRRemote.class);
			startActivity(i);
	        break;
		case MENU_PREFERENCES:
			i = new Intent(this, VCRPreferences.class);
			startActivity(i);
			break;
		case MENU_ALERTHISTORY:
			i = new Intent(this, VCRAlertList.class);
			startActivity(i);
			break;
	    default:
	    	super.onOptionsItemSelected(item);
	    	bRet = false;
	    	break;
	    }
	    return bRet;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.options);
		menu.add(0, CONTEXTMENU_VIEW, 0, R.string.menu_viewcamera);
		menu.add(0, CONTEXTMENU_PLAY, 0, R.string.menu_viewrecorded);
		menu.add(0, CONTEXTMENU_EDIT, 0, R.string.menu_editconnection);
		menu.add(0, CONTEXTMENU_DELETE, 0, R.string.menu_deletecamera);		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    boolean bRet = true;
		AdapterView.AdapterContextMenuInfo info;
		try {
		    // The menu info comes from the list view registered in onCreate; any other kind
		    // returns false without acting.
		    info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
		    Log.e(TAG, "bad menuInfo", e);
		    return false;
		}
		
		// The id equals the position. selectedMap keeps the chosen entry in a field because the
		// delete dialog's button reads it after this method has returned.
		long id = getListAdapter().getItemId(info.position);
		selectedMap = camList.get((int)id);
		
		IPCam selected;
		try {
			// The IPCam is built once and used by all four actions; a non-numeric ID stops here
			// and returns false.
			selected = new IPCam(Long.parseLong((String)selectedMap.get(ID)), (String)selectedMap.get(NAME), 
				(URL)selectedMap.get(HOST), (String)selectedMap.get(USER), (String)selectedMap.get(PASS));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
			return false;
		}

		Intent i;
	    switch (item.getItemId()) {
		case CONTEXTMENU_VIEW:
	        i = new Intent(this, VCRImageApp.class);
	        i.putExtra("ipcam", selected);
	        startActivity(i);	    	
	        break;
		case CONTEXTMENU_PLAY:
			i = new Intent(this, VCRPlaybackSearch.class);
			i.putExtra("ipcam", selected);
			startActivity(i);
			break;
		case CONTEXTMENU_EDIT:
		    i = new Intent(this, VCRHostEditor.class);
		    i.putExtra("ipcam", selected);
		    // onActivityResult reads an index extra from the returned intent to replace the entry
		    // at this position.
		    i.putExtra("index", (int)id);
			startActivityForResult(i, SUB_HOST_EDIT);
			break;
			
		case CONTEXTMENU_DELETE:
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    // The confirmation is not cancelable, so only its two buttons close it.
		    builder.setMessage(R.string.msg_areyousure)
		    	   .setCancelable(false)
		    	   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    		   public void onClick(DialogInterface dialog, int id) {
		    			   // Delete saved icon
				            File dir = getCacheDir();
				            // The icon name matches the one readList looks for, ipcam_<id>.png.
				            File iconFile = new File(dir, "ipcam_" + (String)selectedMap.get(ID) + ".png");
		    			   
		    			   try {
		    				   iconFile.delete();
		    				   // The entry leaves camList before saving, so if saveList throws,
		    				   // the row disappears from the screen but stays in the file until
		    				   // the next readList.
		    				   camList.remove(selectedMap);
		    				   saveList();
		    				   toastMsg(getString(R.string.msg_deleted, selectedMap.get(NAME)));
		    				   mAdapter.notifyDataSetChanged();
						} catch (IOException e) {
							toastMsg(getString(R.string.error_deleted, selectedMap.get(NAME)));
							e.printStackTrace();
						}
		    			}
		    	   })
		    	 .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    			   public void onClick(DialogInterface dialog, int id) {
		    				   dialog.cancel();
		    			   }
		    	});
		    builder.create().show();
			break;
	    default:
	    	super.onContextItemSelected(item);
	    	bRet = false;
	    	break;
	    }
	    return bRet;
	}
	
	/**
	 * What to do when a subactivity finishes. In this case an ip server was 
	 * added or edited, so save it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result intent, as when the editor finishes without one, skips all handling.
		if (data != null) {
			switch (requestCode) {
				case SUB_HOST_ADD:
				case SUB_HOST_EDIT:
					try {
						// Reading first makes camList match the saved file and clears listPartial
						// after a full read, so the save below writes over the current contents.
						readList();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					IPCam cam = (IPCam)data.getSerializableExtra("ipcam");
					if (cam != null) {
						if (requestCode == SUB_HOST_ADD) {
							// The new id is one more than the largest existing id: ids 0, 1 and 3
							// give 4, and an empty list gives 1. Gaps left by deletions are not
							// reused.
							int maxID = 0;
							for (Map<String, Object> map : camList) {
								int id = Integer.parseInt((String)map.get(ID));
								if (id > maxID) {
									maxID = id;
								}
							}
							
							cam.id = maxID+1;
							Map<String, Object> curMap = convertIPCam(cam);
							
							Log.e(TAG, "cam ID added: " + cam.id);
							try {
								camList.add(curMap);
								saveList();
								toastMsg(getString(R.string.msg_added, cam.name));
							} catch (IOException e) {
								toastMsg(getString(R.string.error_added, cam.name));
								e.printStackTrace();
								// Leaving the switch here skips notifyDataSetChanged; the onResume
								// that follows reads the file again.
								break;
							}
						} else if (requestCode == SUB_HOST_EDIT) {
							
							// -1 is the default when the result carries no index extra, and it is
							// reported as a failed edit.
							int i = data.getIntExtra("index", -1);
							Map<String, Object> curMap = convertIPCam(cam);
							if (i == -1) {
								toastMsg(getString(R.string.error_edited, cam.name));
								break;
							}
							
							try {
								// The edited entry replaces the map at the position chosen in the
								// context menu, so it keeps its place in the file order.
								camList.set(i, curMap);
								saveList();
								toastMsg(getString(R.string.msg_edited, cam.name));
							} catch (IOException e) {
								toastMsg(getString(R.string.error_edited, cam.name));
								e.printStackTrace();
								break;
							}
						}
						
						// Entries built by convertIPCam have no ICON until the next readList,
						// which onResume runs after this method.
						mAdapter.notifyDataSetChanged();
					} else {
						Log.w(TAG, "No ipcam info!");
					}
					break;
			}
		}
	}

	/**
	 * Shows a modal message whose OK button finishes this activity.
	 */
	public void errorMsg(String title, String contents) {
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(contents)
		.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				VCRCamList.this.finish();
			}
		})
		.show();
	}
	
	/**
	 * Show toast message
	 */
	private void toastMsg(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Overload that takes a string resource id instead of text.
	 */
	private void toastMsg(int msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Opens the host editor with no ipcam extra; its result comes back under SUB_HOST_ADD.
	 */
	private class AddAction implements ActionBar.Action {
		public void performAction(View view) {
			Intent i = new Intent(VCRCamList.this, VCRHostEditor.class);
			VCRCamList.this.startActivityForResult(i, SUB_HOST_ADD);
		}
		public int getDrawable() {
			return R.drawable.ab_add;
		}
	}
	
	/**
	 * Shows the About dialog from the action bar.
	 */
	private class InfoAction implements ActionBar.Action {
		public void performAction(View view) {
			VCRCamList.this.aboutDialog();
		}
		public int getDrawable() {
			return R.drawable.ab_info;
		}
	}
	
	/**
	 * Show an "About" dialog
	 */
	private void aboutDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setIcon(R.drawable.about);
		ad.setTitle(R.string.about);
		
	    LayoutInflater factory = LayoutInflater.from(this);
	    // The layout is inflated without a parent because the dialog hosts it.
	    View viewAbout = factory.inflate(R.layout.about, null);
	    ad.setView(viewAbout);
	    
		ad.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
		// The positive button opens the web address below in whatever app handles ACTION_VIEW.
		ad.setPositiveButton(R.string.visitwebsite, new DialogInterface.OnClickListener()  {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
				startActivity(i);
			}
		});
		ad.show();
	}
}
