package org.obdato.memberguide.utils.http;

import android.content.Context;

import com.loopj.android.http.PersistentCookieStore;

import org.apache.http.cookie.Cookie;

/**
 * Cookies kept across starts in the app's preferences (loopj's PersistentCookieStore).
 */
public class CookieJar extends PersistentCookieStore {
	public CookieJar(Context context) {
		super(context);
	}

	/** Lists the cookies as name=value pairs, for the debug log. */
	public String print() {
		StringBuilder sb = new StringBuilder();
		// An empty store gives ""; each pair ends in "; ", e.g. "a=1; b=2; ".
		for (Cookie c : getCookies()) {
			sb.append(c.getName()).append('=').append(c.getValue()).append("; ");
		}
		return sb.toString();
	}
}
