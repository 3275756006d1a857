/*
 * Shows a status drawer that reports cache and network loading progress and hides itself after a
 * delay. A caller passes one of the DRAWER_STATE values to setDrawerState, which updates the
 * status text and spinner and then either cancels or restarts a four-second timer. When the timer
 * fires, the registered hide listener is called with this layout. Clicking the layout notifies the
 * show-data listener only while the state says newer content is waiting. Cancelling the timer on
 * detach keeps the delayed callback from firing after the view leaves the window.
 */
package org.obdato.memberguide;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Timer;
import java.util.TimerTask;

public class DrawerRelativeLayout extends RelativeLayout {
    private OnShowInternetDataClickListener onShowInternetDataClickListener;
    private OnHideDrawerTimeBombListener onHideDrawerTimeBombListener;
    private Timer timer;
    private ProgressBar progressSpinner;
    private TextView statusText;
    private ImageView backgroundImage;
    /**
     * Null until the first setDrawerState call, so clicks before then do nothing.
     */
    private DRAWER_STATE drawerState;
    
    public enum DRAWER_STATE {
        LOADING_CACHE,
        DONE,
        LOADED_CACHE_INTERNET_WAITING,
        LOADED_CACHE_INTERNET_LOADING,
        ERROR,
        TIMEOUT;
    }

	public DrawerRelativeLayout(Context context) {
		super(context);
		setStuff(context);
	}
	
	public DrawerRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStuff(context);
	}
	
	public DrawerRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStuff(context);
	}

	/**
	 * Every constructor ends here. The inflated drawer layout has to contain the statusText and
	 * progressSpinner ids, or the later setText and setVisibility calls throw
	 * NullPointerException.
	 */
	private void setStuff(Context context) {
	    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.drawer, this);
        
        statusText = (TextView) findViewById(R.id.statusText);
        
        progressSpinner = (ProgressBar) findViewById(R.id.progressSpinner);
        
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks in any other state, or with no listener registered, are ignored.
                if (drawerState == DRAWER_STATE.LOADED_CACHE_INTERNET_WAITING && onShowInternetDataClickListener != null) {
                    onShowInternetDataClickListener.onShowInternetDataClick(new ShowInternetDataClickEvent(DrawerRelativeLayout.this));
                }
            }
            
        });
	}
	
	/**
	 * The state must not be null, because switching on a null enum throws NullPointerException.
	 */
	public void setDrawerState(DRAWER_STATE state, String timeStamp) 
	{
	    this.drawerState = state;
	    
	    // Format the last-update timestamp (seconds since epoch).
	    try {
	        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy h:mm aaa");
	        Calendar calendar = Calendar.getInstance();
	        // Seconds are multiplied by 1000 to get milliseconds, so "5" becomes 5000. A null or
	        // non-numeric string throws NumberFormatException, which is caught, so the state below
	        // is still applied.
	        calendar.setTimeInMillis(Long.valueOf(timeStamp) * 1000);
	        timeStamp = formatter.format(calendar.getTime());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

		switch (state) {
			case LOADING_CACHE:
				statusText.setText("Loading ...");
				
				progressSpinner.setVisibility(View.VISIBLE);
				// Loading is the only state that stops the hide timer, which keeps the drawer
				// visible until a later state arrives.
				defuseTimebomb();
				break;
			case DONE:
				statusText.setText("Viewing newest content.");
				
				progressSpinner.setVisibility(View.GONE);
				// Each state other than loading restarts the four-second countdown, so every new
				// state gets a full delay before the hide listener runs.
				startTimebomb();
				break;
			case LOADED_CACHE_INTERNET_WAITING:
				statusText.setText("Found newer content: click to view.");
				
				progressSpinner.setVisibility(View.GONE);
				startTimebomb();
				break;
			case LOADED_CACHE_INTERNET_LOADING:
				statusText.setText("Seeking newer content");
				
				progressSpinner.setVisibility(View.VISIBLE);
				startTimebomb();
				break;
		    case ERROR:
                statusText.setText("Failed!");
                progressSpinner.setVisibility(View.GONE);
                startTimebomb();
                break;
			case TIMEOUT:
			    statusText.setText("Timeout.");
                progressSpinner.setVisibility(View.GONE);
                startTimebomb();
                break;

		}
	}
	
	public DRAWER_STATE getDrawerState() {
	    return this.drawerState;
	}

	public void setOnShowInternetDataClickListener(OnShowInternetDataClickListener o) {
	    this.onShowInternetDataClickListener = o;
	}
	
	public void setOnHideDrawerTimeBombListener(OnHideDrawerTimeBombListener o) {
	    this.onHideDrawerTimeBombListener = o;
	}
	
	public class ShowInternetDataClickEvent extends EventObject {

	    public ShowInternetDataClickEvent(Object source) {
            super(source);
        }
	    
	}
	
	public interface OnShowInternetDataClickListener extends EventListener {
	    void onShowInternetDataClick(ShowInternetDataClickEvent e);
	}
	
	public interface OnHideDrawerTimeBombListener extends EventListener {
	    void onHideDrawerTimeBombDetonate(Object o);
	}
	
	/**
	 * Does nothing when no timer has been started. A cancelled Timer cannot schedule again, which
	 * is why startTimebomb builds a new one.
	 */
	public void defuseTimebomb() {
	    if (timer != null) {
    	    timer.cancel();
	    }
	}

	@Override
	protected void onDetachedFromWindow() {
	    // the timer's thread ends with the view
	    defuseTimebomb();
	    super.onDetachedFromWindow();
	}
	
	/**
	 * Cancels any pending countdown first, so only one hide callback is outstanding, then
	 * schedules it after 1000 * 4 = 4000 milliseconds.
	 */
	public void startTimebomb() {
	    defuseTimebomb();
	    
	    timer = new Timer();
	    
	    TimerTask timeBomb = new HideDrawerTimeBomb();
	    timer.schedule(timeBomb, 1000 * 4);
	}

	/**
	 * Runs on the Timer's own background thread, not the UI thread, so a listener that changes
	 * views has to post that work to the UI thread.
	 */
	public class HideDrawerTimeBomb extends TimerTask {

        @Override
        public void run() {
            if (Globals.DEBUG_MODE) { Log.i("MARK", "Hide drawer time bomb detonate"); }
            if (onHideDrawerTimeBombListener != null) {
                onHideDrawerTimeBombListener.onHideDrawerTimeBombDetonate(DrawerRelativeLayout.this);
            }
        }
	    
	}
}
