/*
 * Stand-in for the analytics SDK's tracker, which no package registry serves. It keeps the
 * tracked events in memory and dispatch() hands them to the log and clears them. No network.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static GoogleAnalyticsTracker instance;
	private final List<String> events = new ArrayList<String>();
	private final String[] customVars = new String[6];
	private String accountId;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null)
			instance = new GoogleAnalyticsTracker();
		return instance;
	}

	public void startNewSession(String accountId, Context context) {
		this.accountId = accountId;
		events.clear();
	}

	public boolean setCustomVar(int index, String name, String value) {
		if (index < 1 || index >= customVars.length)
			return false;
		customVars[index] = name + "=" + value;
		return true;
	}

	public void trackEvent(String category, String action, String label, int value) {
		StringBuilder vars = new StringBuilder();
		for (String v : customVars)
			if (v != null)
				vars.append(' ').append(v);
		events.add(category + "/" + action + "/" + label + "/" + value + vars);
	}

	public boolean dispatch() {
		for (String e : events)
			Log.i("Analytics", accountId + " " + e);
		events.clear();
		return true;
	}
}
