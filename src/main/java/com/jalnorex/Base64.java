package com.jalnorex;

/**
 * Hands on to android.util.Base64. Encoding always leaves out line breaks, since the result goes
 * into an HTTP Authorization header.
 */
public class Base64 {
	public static String encodeToString(byte[] input, int flags) {
		// NO_WRAP is added to whatever flags the caller passes, so callers cannot turn wrapping
		// back on.
		return android.util.Base64.encodeToString(input, flags | android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
