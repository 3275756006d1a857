/*
 * Holds app-wide state in static fields and hands it out through getters that create each object
 * on first use. These cover the node tree, the shared Api and Spider, the navigation history
 * stack, the topic list read from a JSON file, and the install id. The class also stores a
 * one-time flag in shared preferences, checks for an active network, builds a device description
 * string, and sends analytics events tagged with device details. None of the lazy getters is
 * synchronized.
 */
package org.obdato.memberguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.List;
import java.util.Stack;

import org.obdato.memberguide.utils.Api;
import org.obdato.memberguide.utils.Installation;

public class Globals {
	public static boolean DEBUG_MODE = true;
    private static TreeForNodes nodeTree;
    private static TreeForMiniNodes miniNodeTree;
    private static Api api;
    private static Spider spider;
    private static Stack<Node> history;
    private static GoogleAnalyticsTracker tracker;
    private static List<Node> jsonTopics;
    private static int uniqueId = 0;
    private static String UUID; // Set on the first call to getUUID.
    // SHARED PREFERENCES SETTINGS KEYS:
    public static final String SHARED_PREFS_SEEN_SEED_CACHE_MESSAGE = "seedCacheMessage";
    
	protected static final String FEEDBACK_EMAIL_ADDRESS = null;
      
	public static TreeForNodes getNodeTree() {
		if (nodeTree == null) {
			nodeTree = new TreeForNodes();
		}
		
		return nodeTree;
    }
	
	/**
	 * Returns the tree stored through setMiniNodeTree. While none is stored, each call builds a
	 * new TreeForMiniNodes from the context without keeping it.
	 */
	public static TreeForMiniNodes getMiniNodeTree(Context mContext) {
		if (miniNodeTree == null) {
			return new TreeForMiniNodes(mContext);
		}

		return miniNodeTree;
    }
	
	/**
	 * getUUID -- Returns the UUID of the app (aka, Installation.id in the Android implementation)
	 */
	public static String getUUID(Context c) {
	    if (UUID == null) {
	        UUID = Installation.id(c);
	    }
	    return UUID;
	}
	
	public static void setMiniNodeTree(TreeForMiniNodes t, Context mContext) {
		miniNodeTree = t;
    }
	
	/**
	 * The file is read once, through a new Api rather than the shared one from getApi, and the
	 * same list is returned on later calls.
	 */
	public static List<Node> getJsonTopics(Context context) {
		if (jsonTopics == null) {
			jsonTopics = new Api(context).readJSONTopicsFile();
		}
		return jsonTopics;
	}
	
	public static Spider getSpider(Context context) {
		if (spider == null) {
			spider = new Spider(context);
		}
		return spider;
	}
	
	public static Api getApi(Context c) {
		if (api == null) {
			api = new Api(c);
		}
		return api;
	}
	
	/**
	 * Post-increment returns the current value first, so the first call yields 0 and the next
	 * yields 1.
	 */
	public static int getNextUniqueId() {
		return uniqueId++;
	}
	
	public static Stack<Node> getHistory() {
		if (history == null) {
			history = new Stack<Node>();
		}
		return history;
	}


    public static boolean hasSeenSeedCacheMessage(Context context) {
        // The flag is stored in the "userAccount" preferences file, and its default is false.
        SharedPreferences sp = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
        return sp.getBoolean(SHARED_PREFS_SEEN_SEED_CACHE_MESSAGE, false);
    }
    
    public static void setHasSeenSeedCacheMessage(boolean hasSeen, Context context) {
        SharedPreferences sp = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SHARED_PREFS_SEEN_SEED_CACHE_MESSAGE, hasSeen);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        
        // Only checks that the system reports an active network. It does not test whether that
        // network can reach a server.
        return activeNetworkInfo != null;
    }
	    
	/**
	 * Builds a multi-line text describing the OS version, API level, device, app version and
	 * install id, with one parenthesised group per field.
	 */
	public static String getUserSignature(Context context) {
	    String userSig = "";
	    
	    userSig = "(OS: " + System.getProperty("os.version") + " (Incremental: " + android.os.Build.VERSION.INCREMENTAL + ")";
        userSig += "\n(OS API Level: " + android.os.Build.VERSION.SDK + ")";
        userSig += "\n(Brand: " + android.os.Build.BRAND + ")(Device: " + android.os.Build.DEVICE + ")";
        userSig += "\n(Model: " + android.os.Build.MODEL + ")(Product: " + android.os.Build.PRODUCT + ")";
        userSig += "\n(Manufacturer: "+ android.os.Build.MANUFACTURER + ")";
        
        String versionName = null;
        try {
            //AndroidManifest.xml
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup failed, versionName is still null and the text reads "(AppVersion:
        // null)".
        userSig += "\n(AppVersion: " + versionName + ")";
        userSig += "\n(AppUUID: " + getUUID(context) + ")";
        
        return userSig;
	}
	
	public static GoogleAnalyticsTracker getTracker(Context context) {
	    if (tracker == null) {
	        initTracking(context);
	    }
	    return tracker;
	}
	
	/**
	 * The analytics account id comes from the analytics_id string resource. getTracker and track
	 * both call this when no tracker exists yet, so the session starts before the tracker is first
	 * used.
	 */
	private static void initTracking(Context context) {
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession(context.getString(R.string.analytics_id), context);
	}
	/**
	 * Each call tags the event with four custom variables in slots 1 to 4 (install id, model, app
	 * version, API level). It then records the event with value 0 and sends queued hits right away
	 * through dispatchAnalytics.
	 */
	public static void track(String category, String action, String label, Context context) {
        
        if (tracker == null) {
            initTracking(context);
        }
        
        //AppUUID+Model+AppVersion+APILevel
        tracker.setCustomVar(1, "AppUUID", getUUID(context));
        tracker.setCustomVar(2, "Model", android.os.Build.MODEL);
        
        String versionName = null;
        try {
            //AndroidManifest.xml
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
            // Set only when the lookup succeeds; on failure the event is tracked without this
            // call.
            tracker.setCustomVar(3, "AppVersion", versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        tracker.setCustomVar(4, "APILevel", android.os.Build.VERSION.SDK);
        
        tracker.trackEvent(
            category,
            action,
            label,
            0
        );
        
        Globals.dispatchAnalytics();
    }
    /**
     * Does nothing before the tracker has been created.
     */
    static void dispatchAnalytics() {
        if (tracker != null) {
            tracker.dispatch();
        }
    }
}
