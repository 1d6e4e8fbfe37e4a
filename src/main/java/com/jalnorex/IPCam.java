/*
 * Holds one camera's id, display name, base URL and credentials, and fetches a text resource
 * relative to that base URL as a list of lines. A request sends an Authorization header built from
 * user and pass only when the user name is non-empty, turns off redirects, caching and
 * compression, and allows 30 seconds each to connect and to read. Any status other than 200, a
 * malformed URL or an I/O error returns null, so callers must check for null.
 */
package com.jalnorex;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class IPCam implements Serializable {
	private static final long serialVersionUID = 1L;
	long id;
	String name, user, pass;
	URL host;
	
	public IPCam(long id, String name, URL host, String user, String pass) {
		this.id = id;
		this.name = name;
		this.host = host;
		this.user = user;
		this.pass = pass;
	}
	
	public String toString() { return name; }
	
	public ArrayList<String> fetchURL(String url_string) {
		try {
			// Resolved against host with the usual URL rules, so a path starting with "/" replaces
			// host's path and an absolute URL replaces host entirely.
			URL theUrl = new URL(host, url_string);
			HttpURLConnection urlConnection = (HttpURLConnection) theUrl.openConnection();
			if (user.length() > 0)
				urlConnection.setRequestProperty("Authorization", "basic " + Base64.encodeToString((user+":"+pass).getBytes(), 0));
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			// With redirects off, a 3xx answer reaches the default branch and returns null.
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setUseCaches(false);
			
			int res = urlConnection.getResponseCode();
			switch (res) {
			case HttpURLConnection.HTTP_OK:
				BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 4096);
				ArrayList<String> data = new ArrayList<String>();
				String line;
				while ((line = br.readLine()) != null)
					data.add(line);
				br.close();
				urlConnection.disconnect();
				return data;
			default:
				Log.e("IPCAM", "HTTP error: "+urlConnection.getResponseMessage()+" with URL: "+theUrl.toString());
				urlConnection.disconnect();
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
