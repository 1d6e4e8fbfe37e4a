/*
 * Pulls single JPEG frames out of an HTTP multipart/x-mixed-replace stream, one per call to
 * getBitmapBytes. connect opens the connection, checks the content type, and keeps the boundary
 * and a buffered stream. getBitmapBytes reconnects when state is below STATE_READY, then drives a
 * state machine over lines from readLine: find a boundary line, parse part headers, and on the
 * blank line read the body. The state field also carries the negative ERROR_ codes that connect
 * returns, and curFrame and totalFrames are updated from a content-status header.
 */
package com.jalnorex;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MjpegStreamer {
	private static final String TAG = "MjpegStreamer";
	public static final int TIMEOUT = 10000;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_READY = 2;
	public static final int STATE_SEARCH = 3;
	public static final int STATE_HEADERS = 4;
	public static final int ERROR_BAD_URL = -1;
	public static final int ERROR_NO_CONNECTION = -2;
	public static final int ERROR_NOT_FOUND = -3;
	public static final int ERROR_UNAUTHORIZED = -4;
	public static final int ERROR_NOT_SUPPORTED = -5;
	public static final int ERROR_NOT_MJPEG = -6;
	public static final int ERROR_UNKNOWN = -7;
	URL url;
	String boundary, user, pass;
	private BufferedInputStream bis;
	private HttpURLConnection urlConnection;
	private StringBuffer buf;
	public int totalFrames, curFrame;
	/**
	 * Holds a STATE_ value or, after a failure, a negative ERROR_ value; both kinds below
	 * STATE_READY make getBitmapBytes reconnect.
	 */
	int state;
	
	/* MJPEG Streamer: reads JPEG frames from an http connection
	 * to a url that answers in the following format:
	 * 	Content-type: multipart/x-mixed-replace; boundary=myboundary
	 * 	
	 * 	--myboundary
	 * 	
	 * 	Content-type: image/jpeg
	 * 	Content-length: X
	 * 	binarydatagoeshere
	 * 	
	 * 	--myboundary
	 * 	Content-type: image/jpeg
	 * 	Content-length: X
	 * 	binarydatagoeshere
	 *  etc...
	 */
	public MjpegStreamer(URL theUrl, String theUser, String thePass) {
		url = theUrl;
		user = theUser;
		pass = thePass;
		totalFrames = 0;
		curFrame = 0;
		state = STATE_DISCONNECTED;
		buf = new StringBuffer();
	}
	
	public int connect() {
		// Drops any earlier connection before opening a new one.
		disconnect();
		state = STATE_CONNECTING;
		try {
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setConnectTimeout(TIMEOUT);
			urlConnection.setReadTimeout(TIMEOUT);
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setUseCaches(false);
			
			if (user.length() > 0)
				urlConnection.setRequestProperty("Authorization", "basic " + Base64.encodeToString((user+":"+pass).getBytes(), 0));
			
			int res = urlConnection.getResponseCode();
			switch (res) {
			case HttpURLConnection.HTTP_OK:
				String ctype = urlConnection.getContentType();
				int idx = ctype.indexOf("boundary=");
				// Without a "boundary=" parameter there is nothing to find the parts by.
				if (ctype.startsWith("multipart/x-mixed-replace") && idx != -1) {
					// For "multipart/x-mixed-replace; boundary=\"myboundary\"", idx+9 skips the 9
					// characters of "boundary=" and the quotes are stripped, leaving myboundary.
					boundary = ctype.substring(idx+9).replace("\"", "");
					
					bis = new BufferedInputStream(urlConnection.getInputStream(), 4096);
					state = STATE_READY;
				}
				else {
					disconnect();
					state = ERROR_NOT_MJPEG;
				}				
				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				disconnect();
				state = ERROR_UNAUTHORIZED;
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				disconnect();
				state = ERROR_NOT_FOUND;
				break;
			default:
				disconnect();
				Log.e(TAG, "Unhandled error "+urlConnection.getResponseCode()+": "+urlConnection.getResponseMessage());
				state = ERROR_UNKNOWN;
				break;
			}
		} catch(IOException e) {
			disconnect();
			e.printStackTrace();
			state = ERROR_NO_CONNECTION;
		}
		return state;
	}
	
	public void disconnect() {
		// Closes any connection opened, also one left by an error or a refused answer.
		if (urlConnection != null) {
			state = STATE_DISCONNECTED;
			Log.i(TAG, "["+url+"] Connection closed.");
			urlConnection.disconnect();
		}
	}
	
	public byte[] getBitmapBytes() {
		// DISCONNECTED (0), CONNECTING (1) and every ERROR_ code lead to a reconnect; a negative
		// result from connect means no frame can be read.
		if (state < STATE_READY) {
			if (connect() < 0)
				return null;
		}
		// Only the first call after connect starts from READY; later calls resume in the SEARCH
		// state left by the previous frame.
		if (state == STATE_READY) {
			state = STATE_SEARCH;
		}
		int cl = 0;
		String line;
		byte[] data = null;
		while ((line = readLine()) != null) {
			switch (state) {
			case STATE_SEARCH:
				// Matched as a substring, so a line such as "--myboundary" counts.
				if (line.indexOf(boundary) != -1) {
					cl = 0; //reset it for the next part
					state = STATE_HEADERS;
				}
				break;
			case STATE_HEADERS:
				if (line.length() == 0) {
					// Without a length, bytes are read until two LF bytes in a row; the second LF
					// is not stored, so a body ending 0xD9 0x0A 0x0A yields data ending 0xD9 0x0A.
					if (cl == 0) {
						// no content length given: read up to the first empty line
						ByteArrayOutputStream baos = new ByteArrayOutputStream(32);
						int val2, val = 0;
						try {
							while ((val2 = bis.read()) != -1) {
								if (val2 == 0x0A && val == 0x0A) break;
								baos.write(val2);
								val = val2;
							}
						} catch (IOException e) {
							e.printStackTrace();
							state = ERROR_NO_CONNECTION;
							return null;
						}
						
						state = STATE_SEARCH;
						data = baos.toByteArray();
					} else {
						// Capacity is capped at 4096 so a large declared length is not allocated
						// up front; the loop stops at end of stream, so data can be shorter than
						// cl.
						ByteArrayOutputStream frame = new ByteArrayOutputStream(Math.min(cl, 4096));
						int j;
						for (int i=0;i<cl;i++) {
							try {
								j = bis.read();
								if (j == -1)
									break;
								frame.write(j);
							} catch (IOException e) {
								e.printStackTrace();
								state = ERROR_NO_CONNECTION;
								return null;
							}
						}
						data = frame.toByteArray();
						state = STATE_SEARCH;
					}
					return data;
				}
				String cts = "content-type:";
				// Header names are matched case-insensitively anywhere in the line; a type other
				// than exactly image/jpeg sets ERROR_UNKNOWN, so the next call reconnects.
				int idx = line.toLowerCase().indexOf(cts);
				if (idx != -1) {
					if (line.substring(idx+cts.length()).trim().compareTo("image/jpeg") != 0) {
						state = ERROR_UNKNOWN;
						return null;
					}
					break;
				}
				String cls = "content-length:";
				idx = line.toLowerCase().indexOf(cls);
				if (idx != -1) {
					try {
						// A negative or unparsable length leaves cl at 0, falling back to the
						// two-LF scan.
						int len = Integer.parseInt(line.substring(idx+cls.length()).trim());
						if (len >= 0)
							cl = len;
					} catch (NumberFormatException e) {
					}
					break;
				}
				cts = "content-status:";
				idx = line.toLowerCase().indexOf(cts);
				if (idx != -1) {
					// "Content-Status: 5/120" sets curFrame to 5 and totalFrames to 120.
					String[] parts = line.substring(idx+cts.length()).trim().split("/");
					if (parts.length > 1) {
						try {
							curFrame = Integer.parseInt(parts[0]);
							totalFrames = Integer.parseInt(parts[1]);
						} catch (NumberFormatException e) { } // ignore unparsable frame counters
					}
					break;
				}
			// Header lines matching none of the three names fall through here and are skipped.
			default:
				break;
			}
		}	
		// Reached when the stream ends or a read fails before a complete frame.
		return null;
	}
	
	private String readLine() {
		// The buffer is reused across calls; each byte becomes one char, and the LF ending the
		// line is not included.
		buf.delete(0, buf.length());
		int val;
		try {
			while ((val = bis.read()) != -1) {
				if (val == 0x0A)  // lf == 0x0A == \n
					break;
				buf.append((char)val);
			}
			// A final line with no LF after it is dropped and null is returned.
			if (val == -1) {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			state = ERROR_NO_CONNECTION;
			return null;
		} catch (NullPointerException e) {
			// no input stream, so not connected
			return null;
		}
		return buf.toString();
	}
}
