package org.obdato.memberguide.utils;

import android.text.Html;
import android.util.Log;

import org.obdato.memberguide.Globals;

/**
 * String helpers for logging long server replies and preparing HTML for display.
 */
public class StringManipulation {

	/** Logcat cuts a line at about 4000 characters, so long texts are logged in pieces. */
	private static final int LOG_CHUNK = 4000;

	public static void logLongString(String tag, String text) {
		if (!Globals.DEBUG_MODE || text == null)
			return;
		// A 9000-character text logs as pieces of 4000, 4000 and 1000; an empty text logs nothing.
		for (int i = 0; i < text.length(); i += LOG_CHUNK) {
			Log.i(tag, text.substring(i, Math.min(text.length(), i + LOG_CHUNK)));
		}
	}

	/**
	 * Turns every character above 127 into a numeric entity and keeps the rest, so the tags stay
	 * and a second pass changes nothing.
	 */
	public static String escapeHTML(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Counted per UTF-16 unit: é (233) becomes &#233;, while ASCII and markup pass
			// unchanged.
			if (c > 127)
				sb.append("&#").append((int) c).append(';');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** The plain text of an HTML fragment: tags dropped, entities decoded, trimmed. */
	public static String extractText(String html) {
		if (html == null)
			return null;
		return Html.fromHtml(html).toString().trim();
	}
}
