/*
 * Shows the alert history kept in the private file alerts.txt, where each line is an epoch time in
 * milliseconds, a pipe and a message. refreshList parses the file into notificationList, newest
 * first, and the SimpleAdapter renders each map with its date header, time, message and thumbnail.
 * Deleting one entry rewrites the file from the list and removes that entry's full image on
 * external storage and its thumbnail in the cache dir. Deleting all removes every entry's images
 * and truncates the file. The list is rebuilt on each resume, so edits made elsewhere to the file
 * appear on return.
 */
package com.jalnorex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VCRAlertList extends ListActivity {

    private static final String TAG = "VCR Alert List";
    protected static final int MENU_DELETEALL = 1;
    protected static final int CONTEXTMENU_DELETE = 0;
    public static final String FILENAME = "alerts.txt";

    /**
     * Backed directly by notificationList, so any change to that list must be followed by
     * notifyDataSetChanged or a refreshList call.
     */
    private SimpleAdapter mAdapter;
    private List<Map<String, Object>> notificationList;
    
    /**
     * Map keys for each row; the key strings are only used inside this class.
     */
    private static final String ID = "ID";
    private static final String DATE = "DATE"; 
    private static final String TIME = "TIME"; 
    private static final String MESSAGE = "MESSAGE";
    private static final String THUMB = "THUMB";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        notificationList = new ArrayList<Map<String, Object>>();
        mAdapter = new SimpleAdapter(this, notificationList, R.layout.listview_with_sections, new String[] { 
                THUMB, DATE, TIME, MESSAGE }, new int[] { 
                R.id.preview, R.id.date_header, R.id.title, R.id.summary});
        // setListAdapter must run before the view binder is set or the list view is used below,
        // since getListView relies on the content set up by ListActivity.
        setListAdapter(mAdapter);
        
        // SimpleAdapter hands an empty text for a key that a row's map lacks, so rows without DATE
        // get their date header hidden, which gives the one-header-per-day look.
        mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {

                if (textRepresentation.length() == 0) view.setVisibility(View.GONE);
                else view.setVisibility(View.VISIBLE);

                // Returning false keeps the adapter's own binding of the text or image after the
                // visibility is set.
                return false;
            }
        });
        
        setTitle(R.string.menu_alerthistory);
        registerForContextMenu(getListView());
        
        getListView().setBackgroundResource(R.drawable.gradient);
        // A transparent cache colour hint keeps the gradient visible while the list scrolls.
        getListView().setCacheColorHint(0);
        getListView().getBackground().setDither(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up alerts written to the file while the activity was not in front.
        refreshList();
    }

    /**
     * Rebuilds notificationList from the file; if opening or reading fails, the old list stays and
     * is still re-notified.
     */
    public void refreshList() {
    	
    	DateFormat date = android.text.format.DateFormat.getDateFormat(getBaseContext());
    	DateFormat time = android.text.format.DateFormat.getTimeFormat(getBaseContext());
    	
        String line;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(FILENAME)),8192);
            
            ArrayList<String> alerts = new ArrayList<String>();
            
            while ((line = br.readLine()) != null) {
            	alerts.add(line);
            }
            
            // The file is appended in time order, so reversing gives newest first. For example,
            // lines at times 100, 200, 300 are shown as 300, 200, 100.
            Collections.reverse(alerts);
            
            notificationList.clear();
            
            String lastDate = "";

            for (String alert : alerts) {
            	Log.e(TAG,alert); 

                // TextUtils.split takes a regular expression, so the pipe must be escaped.
                String[] split = TextUtils.split(alert, "\\|");
                
                // An empty line still yields one element. Long.parseLong then throws
                // NumberFormatException, which is not an IOException and is not caught here. A
                // line with no pipe fails on its message the same way.
                if (split.length > 0) {
                    Map<String, Object> curMap = new HashMap<String,Object>();
                    
                    Date current = new Date(Long.parseLong(split[0]));
                    String formattedDate = date.format(current);
                    
                    curMap.put(ID, split[0]);
                    // DATE is only put when the day differs from the previous row, so only the
                    // first row of each day carries a header.
                    if(lastDate.compareTo(formattedDate) != 0) {
                        curMap.put(DATE, formattedDate);
                    }
                    curMap.put(TIME, time.format(current));
                    // Everything after the first pipe is the message, so a message that itself
                    // holds pipes stays whole. For 1000|a|b the message is a|b.
                    curMap.put(MESSAGE, alert.substring(split[0].length() + 1));
                    
                    File dir = getCacheDir();
                    File thumb = new File(dir,"alert_" + split[0] + "_thumb.png");
                    
                    // Uses the cached thumbnail when present, otherwise the app icon resource id;
                    // SimpleAdapter binds either to the image view.
                    if (thumb.exists() && thumb.canRead()) curMap.put(THUMB, Uri.parse(thumb.getAbsolutePath()));
                    else curMap.put(THUMB, R.drawable.icon);

                    lastDate = formattedDate;
                    notificationList.add(curMap);
                }
            }

            br.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.msg_nosdcard, Toast.LENGTH_LONG).show();
        } else {
            
            // SimpleAdapter's item id is the row position, so it indexes notificationList
            // directly.
            Map<String, Object> curMap = notificationList.get((int)id);
            
            File dir = new File(Environment.getExternalStorageDirectory(),"ipcam");
            // The full-size image lives on external storage under ipcam, named by the same ID as
            // its thumbnail.
            File image = new File(dir,"alert_" + ((String)curMap.get(ID)) + ".png");

            if (image.exists() && image.canRead()) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.fromFile(image), "image/*");
                startActivity(i);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.options);
        menu.add(0, CONTEXTMENU_DELETE, 0, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
    	boolean handled = false;
    	
        AdapterView.AdapterContextMenuInfo info;

        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return handled;
        }

        // Looked up before the switch so the entry's ID is still known after it is removed from
        // the list.
        long id = getListAdapter().getItemId(info.position);
        Map<String,Object> curMap = notificationList.get((int)id);

        switch (item.getItemId()) {
            case CONTEXTMENU_DELETE: {
            
                notificationList.remove((int)id);
                
                try {
                    // MODE_PRIVATE truncates the file, so every remaining entry must be written
                    // back.
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput(FILENAME, MODE_PRIVATE)), 8192);

                    // The list is newest first; the file keeps the oldest first, as it is appended.
                    Collections.reverse(notificationList);
                    for (Map<String,Object>theMap : notificationList) {
                        // Writes the same ID|message form that refreshList parses.
                        bw.write(((String)theMap.get(ID)) + "|" + ((String)theMap.get(MESSAGE)));
                        bw.newLine();
                    }
                    
                    bw.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                    
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File dir = new File(Environment.getExternalStorageDirectory(),"ipcam");
                    File image = new File(dir,"alert_" + ((String)curMap.get(ID)) + ".png");
                     
                    if (image.exists() && image.canWrite()) image.delete();
                }
                
                File dir = getCacheDir();
                File thumb = new File(dir,"alert_" + ((String)curMap.get(ID)) + "_thumb.png");
                
                if (thumb.exists() && thumb.canWrite()) thumb.delete();
                
                toastMsg(R.string.msg_notedeleted);
                
                // Re-reading the file turns the list, left reversed by the rewrite, back to newest
                // first.
                refreshList();
                handled = true;
                break;
            }
            // The super result is discarded, so other items report not handled.
            default: super.onContextItemSelected(item);
        }
        
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) { 
        // Clearing first stops the item from being added again each time the menu opens.
        menu.clear();
        menu.add(0, MENU_DELETEALL, 0, R.string.menu_deleteall).setIcon(android.R.drawable.ic_menu_delete); 
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	boolean handled = false;
    	
        switch (item.getItemId()) {
            case MENU_DELETEALL: {
                
                // Images are deleted before the list is cleared, since their names come from each
                // entry's ID.
                for (Map<String,Object>theMap : notificationList) {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        File dir = new File(Environment.getExternalStorageDirectory(),"ipcam");
                        File image = new File(dir,"alert_" + ((String)theMap.get(ID)) + ".png");
                        
                        if (image.exists() && image.canWrite()) image.delete();
                    }
                    
                    File dir = getCacheDir();
                        
                    File thumb = new File(dir,"alert_" + ((String)theMap.get(ID)) + "_thumb.png");
                        
                    if (thumb.exists() && thumb.canWrite()) thumb.delete();
                }
        
                notificationList.clear();

                try {
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput(FILENAME, MODE_PRIVATE)), 8192);
                    // Opening with MODE_PRIVATE empties the file; only a newline is written back.
                    bw.newLine();
                    bw.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                mAdapter.notifyDataSetChanged();
                handled = true;
                break;
            }
            default: super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    /**
     * The dialog's OK button closes the whole activity, not just the dialog.
     */
    public void errorMsg(String title, String contents) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(contents)
        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                     finish();
                 }
             })
             .show();
    }
    
    private void toastMsg(int msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
