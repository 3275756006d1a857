/*
 * Shows a "more" screen that swaps among four panels inside one activity: a top menu, a feedback
 * panel, cache tools and an about panel. The current panel lives in activityState, and every
 * change sets it and then calls applyState, which runs one build method to clear itemHolder and
 * refill the header, the instructions and the clickable rows. The panel name is saved to the
 * instance bundle and read back in onCreate, so a recreated activity reopens the same panel. The
 * back key returns any sub-panel to the top menu before the default back handling applies.
 * Tracking, the Api and the spider are reached through Globals.
 */
package org.obdato.memberguide;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.obdato.memberguide.utils.Api;

public class MoreActivity extends Activity {

	/**
	 * The panels. Their names are stored as strings in the saved bundle and read back with
	 * valueOf, so renaming a constant makes a bundle saved under the old name throw
	 * IllegalArgumentException on restore.
	 */
	private enum ACTIVITY_STATE { MORE_MENU, FEEDBACK_MENU, CACHE_TOOLS, ABOUT }
	/**
	 * Bundle key that onSaveInstanceState writes and onCreate reads. Both go through this one
	 * constant, so the spelling only has to match itself.
	 */
	private final String SAVED_ACTIVITY_STATE = "activitySatate";
	
	// widgets
	private LinearLayout    itemHolder;
	/**
	 * root carries the gradient background. itemHolder is emptied and refilled by every build
	 * method.
	 */
	private LinearLayout    root;
	/**
	 * The header and the instructions are hidden in the top menu and shown with text in the three
	 * sub-panels.
	 */
	private TextView        headerText;
	private TextView        instructionText;
	
	// misc
	private ACTIVITY_STATE  activityState;
	/**
	 * Built once in onCreate and passed to every divider addView, so the build methods must not
	 * run before onCreate sets it.
	 */
	private LinearLayout.LayoutParams dividerLp;
	
	@Override
	public void onPause()
	{
		// The tracker's dispatch is called before the activity pauses.
		Globals.getTracker(this).dispatch();
		super.onPause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the findViewById calls, which return views from this layout.
		setContentView(R.layout.more_screen);
		
		// Get references to ui widgets
		itemHolder = (LinearLayout)findViewById(R.id.itemHolder);
		root = (LinearLayout)findViewById(R.id.root);
		headerText = (TextView)findViewById(R.id.headerText);
		instructionText = (TextView)findViewById(R.id.instructionText);
		
		// The gradient runs from R.color.blue to R.color.light_blue.
		final int blue = getResources().getColor(R.color.blue);
		final int lightBlue = getResources().getColor(R.color.light_blue);
		// The drawable calls resize with its current size. The gradient therefore always runs
		// diagonally from the top-left corner (blue) to the bottom-right corner (light blue),
		// whatever size root takes, and the stops 0 and 1 pin the two colors to the ends.
		ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory()
        {
            @Override
            public Shader resize(int width, int height)
            {
            	LinearGradient lg = new LinearGradient(0, 0, width, height, new int[] { blue, lightBlue }, new float[] { 0, 1 }, Shader.TileMode.REPEAT);
                return lg;
            }
        };
        PaintDrawable pd = new PaintDrawable();
        pd.setShape(new RectShape());
        pd.setShaderFactory(sf);
        root.setBackgroundDrawable(pd);
        
        // Build divider that goes between the more items
		// get the measurement of 5 dips and 1 dip in pixels
		int dividerMarginSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		// applyDimension multiplies dips by the screen density, and the int cast drops the
		// fraction. At density 2.0, 5 dip gives 10 px and 1 dip gives 2 px. At density 1.5, 1 dip
		// gives 1.5, which becomes 1 px.
		int dividerMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		int dividerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		dividerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight);
		dividerLp.rightMargin = dividerMarginSide;
		dividerLp.leftMargin = dividerMarginSide;
		dividerLp.topMargin = dividerMarginTop;
		dividerLp.bottomMargin = dividerMarginTop;
		
		// build state
		String startState = null;
		// On a first launch the bundle is null. With no saved name the screen opens on the top
		// menu.
		if(savedInstanceState != null)
		{
			startState = savedInstanceState.getString(SAVED_ACTIVITY_STATE);
		}
		if(startState == null)
		{
			activityState = ACTIVITY_STATE.MORE_MENU;
		}
		else
		{
			// Restores the exact panel from its enum name.
			activityState = ACTIVITY_STATE.valueOf(startState);
		}
		// Runs last, because the build methods need the widget references and dividerLp set above.
		applyState();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// An enum's toString returns its name, which is the form valueOf in onCreate expects.
		outState.putString(SAVED_ACTIVITY_STATE, activityState.toString());
		super.onSaveInstanceState(outState);
	}
	
	private void buildMoreMenu()
	{
		// Each build method starts by emptying the rows, so switching panels never stacks rows
		// from the previous panel.
		itemHolder.removeAllViews();
		headerText.setText("");
		instructionText.setText("");
		instructionText.setVisibility(View.GONE);
		headerText.setVisibility(View.GONE);
		// Each build method sets the header's long-click listener, so only the cache-tools panel
		// keeps one. Clearing it here stops a long press from seeding after leaving that panel.
		headerText.setOnLongClickListener(null);

		// About Item
		MoreItem mi1 = new MoreItem(this);
        mi1.setFocusable(true);
        mi1.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.list_selector_background));
		mi1.setText(getString(R.string.more_menu_about));
		// Row clicks only change the state and rebuild. The next build's removeAllViews drops
		// these rows together with their listeners.
		mi1.setOnClickListener(new View.OnClickListener() {   
			@Override
            public void onClick(View v) {
				activityState = ACTIVITY_STATE.ABOUT;
				applyState();
            }
		});
		itemHolder.addView(mi1);
		
		// divider
		View divider1 = new View(this);
		divider1.setBackgroundColor(Color.WHITE);
		// Dividers are added only between rows, never after the last one.
		itemHolder.addView(divider1, dividerLp);
		
		// Feedback Item
		MoreItem mi2 = new MoreItem(this);
        mi2.setFocusable(true);
        mi2.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.list_selector_background));
		mi2.setText(getString(R.string.more_menu_feedback));
		mi2.setOnClickListener(new View.OnClickListener() {   
			@Override
            public void onClick(View v) {
				activityState = ACTIVITY_STATE.FEEDBACK_MENU;
				applyState();
            }
		});
		itemHolder.addView(mi2);
		
		// divider
		View divider2 = new View(this);
		divider2.setBackgroundColor(Color.WHITE);
		itemHolder.addView(divider2, dividerLp);
		
		// Cache Tools Item
		MoreItem mi3 = new MoreItem(this);
        mi3.setFocusable(true);
        mi3.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.list_selector_background));
		mi3.setText(getString(R.string.more_menu_cache_tools));
		mi3.setOnClickListener(new View.OnClickListener() {   
			@Override
            public void onClick(View v) {
				activityState = ACTIVITY_STATE.CACHE_TOOLS;
				applyState();
            }
		});
		itemHolder.addView(mi3);
	}

	private void buildFeedbackMenu()
	{
		// Every tracking call in this class is skipped when DEBUG_MODE is true.
		if(!Globals.DEBUG_MODE)
		{
			Globals.track("Feedback", "Launch", "", this);
		}
		
		itemHolder.removeAllViews();
		headerText.setText(getString(R.string.more_menu_feedback_header));
		instructionText.setText(getString(R.string.more_menu_feedback_text));
		instructionText.setVisibility(View.VISIBLE);
		headerText.setVisibility(View.VISIBLE);
		headerText.setOnLongClickListener(null);
		
		// rate in market
		MoreItem mi1 = new MoreItem(this);
        mi1.setFocusable(true);
        mi1.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.list_selector_background));
		mi1.setText(getString(R.string.more_menu_feedback_rate_in_market));
		mi1.setOnClickListener(new View.OnClickListener() {   
			@Override
            public void onClick(View v) {
			    // FLAG_ACTIVITY_NEW_TASK opens the store page in its own task. If no activity
			    // handles the intent, the exception is caught and a toast is shown instead.
			    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.obdato.memberguide"));
			    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    try {
			        startActivity(marketIntent);
			    } catch (ActivityNotFoundException e) {
			        Toast.makeText(MoreActivity.this, "No app store on this device.", Toast.LENGTH_LONG).show();
			    }
				
			    // Runs after the try block, so the tap is tracked whether or not the store opened.
			    if(!Globals.DEBUG_MODE)
				{
					Globals.track("Feedback", "Market", "", MoreActivity.this);
				}
			}
		});
		itemHolder.addView(mi1);

		// divider
		View divider2 = new View(this);
		divider2.setBackgroundColor(Color.WHITE);
		itemHolder.addView(divider2, dividerLp);
		
		// Send Email
		MoreItem mi2 = new MoreItem(this);
        mi2.setFocusable(true);
        mi2.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.list_selector_background));
		mi2.setText(getString(R.string.more_menu_feedback_email));
		mi2.setOnClickListener(new View.OnClickListener() {   
			@Override
            public void onClick(View v) {

				// Builds the mailto URI from string resources. With placeholders to T, subject S
				// and body B, it gives mailto:T?subject=S&body= followed by two newlines and then
				// B, so the body starts with a blank gap.
				String message = "mailto:" + getString(R.string.feedback_email_to) + "?subject=" + getString(R.string.feedback_email_subject) + "&body=\n\n" + getString(R.string.feedback_email_body);
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
				        Uri.parse(message));
				// With no app that handles the mailto URI the user is told so; the same holds for
				// the store intent above.
				try {
					startActivity(emailIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(MoreActivity.this, "No app here can send email.", Toast.LENGTH_LONG).show();
				}
				
				if(!Globals.DEBUG_MODE)
				{
					Globals.track("Feedback", "Email", "", MoreActivity.this);
				}
			}
		});
		itemHolder.addView(mi2);
	}

	private void buildCacheTools()
	{

		if(!Globals.DEBUG_MODE)
		{
			Globals.track("Cache Tools", "Launch", "", this);
		}

		itemHolder.removeAllViews();
		headerText.setText(getString(R.string.more_menu_cache_tools_header));
		instructionText.setText(getString(R.string.more_menu_cache_tools_text));
		instructionText.setVisibility(View.VISIBLE);
		headerText.setVisibility(View.VISIBLE);
		// A long press on the header starts seeding the cache. This is the only seeding path that
		// is tracked.
		headerText.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View view) {
                // The listener is registered before startSpider, so it is already in place
                // whenever the Api reports a finished call. It does not check the event, so the
                // first finished call of any kind removes it. Each press adds one more such
                // listener.
                Globals.getApi(MoreActivity.this).addOnApiCallFinishedListener(new Api.OnApiCallFinishedListener() {
                    
                    @Override
                    public void onApiCallFinished(Api.ApiCallFinishedEvent evt) {
                        Globals.getApi(MoreActivity.this).removeOnApiCallFinishedListener(this);
                        if(Globals.DEBUG_MODE)
                        {
                            Log.i("MARK", "spider click finished");
                        }
                        
                    }
                });
                Globals.getSpider(MoreActivity.this).startSpider();
                
                if(!Globals.DEBUG_MODE)
    			{
    				Globals.track("Cache Tools", "Seed Cache", "", MoreActivity.this);
    			}
                
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
		
		// Seed Cache (not added to the list; seeding is reached by long-pressing the header)
		MoreItem mi1 = new MoreItem(this);
        mi1.setFocusable(true);
        mi1.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.list_selector_background));
		mi1.setText(getString(R.string.more_menu_cache_seed_cache));
		// Same listener-then-startSpider sequence as the header long press, without tracking.
		mi1.setOnClickListener(new View.OnClickListener() {   
			@Override
            public void onClick(View v) {
				Globals.getApi(MoreActivity.this).addOnApiCallFinishedListener(new Api.OnApiCallFinishedListener() {
                    
                    @Override
                    public void onApiCallFinished(Api.ApiCallFinishedEvent evt) {
                        Globals.getApi(MoreActivity.this).removeOnApiCallFinishedListener(this);
                        if(Globals.DEBUG_MODE)
                        {
                            Log.i("MARK", "spider click finished");
                        }
                        
                    }
                });
                Globals.getSpider(MoreActivity.this).startSpider();
			}
		});

		// divider
		View divider1 = new View(this);
		divider1.setBackgroundColor(Color.WHITE);
		itemHolder.addView(divider1, dividerLp);
		
		// Clear Cache
		MoreItem mi2 = new MoreItem(this);
        mi2.setFocusable(true);
        mi2.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.list_selector_background));
		mi2.setText(getString(R.string.more_menu_cache_clear_cache));
		mi2.setOnClickListener(new View.OnClickListener() {   
			@Override
            public void onClick(View v) {
				// Like the seeding listeners, this one removes itself on the first event it hears.
				Globals.getApi(MoreActivity.this).addOnApiCallFinishedListener(new Api.OnApiCallFinishedListener() {
				    @Override
				    public void onApiCallFinished(Api.ApiCallFinishedEvent evt) {
				        Globals.getApi(MoreActivity.this).removeOnApiCallFinishedListener(this);
				        if(Globals.DEBUG_MODE)
				        {
				            Log.i("MARK", "un spider click finished");
				        }
				    }
				});
				// unSpider returns a string, and the toast shows that string as it is.
				String result = Globals.getApi(MoreActivity.this).unSpider();
				Toast.makeText(MoreActivity.this, result, Toast.LENGTH_LONG).show();
				
				// Tracked after unSpider has returned.
				if(!Globals.DEBUG_MODE)
				{
					Globals.track("Cache Tools", "Clear Cache", "", MoreActivity.this);
				}
					
			}
		});
		itemHolder.addView(mi2);
	}
	
	private void buildAbout()
	{
		// The about panel has no rows, only the header and the instruction text.
		if(!Globals.DEBUG_MODE)
		{
			Globals.track("About", "Launch", "", this);
		}
		
		itemHolder.removeAllViews();
		headerText.setText(getString(R.string.more_menu_about_header));
		instructionText.setText(getString(R.string.more_menu_about_text));
		instructionText.setVisibility(View.VISIBLE);
		headerText.setVisibility(View.VISIBLE);
		// Drops the seeding long press that the cache-tools panel attaches.
		headerText.setOnLongClickListener(null);
	}
	
	private void applyState()
	{
		// The switch has one case for each of the four constants.
		switch(activityState)
		{
			case MORE_MENU:
				buildMoreMenu();
				break;
			case FEEDBACK_MENU:
				buildFeedbackMenu();
				break;
			case CACHE_TOOLS:
				buildCacheTools();
				break;
			case ABOUT:
				buildAbout();
				break;
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	   //override the back key
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	// MORE_MENU has no case, so back from the top menu reaches super.onKeyDown and gets
	    	// the default activity behavior.
	    	switch(activityState)
	    	{
	    		case FEEDBACK_MENU:
	    			activityState = ACTIVITY_STATE.MORE_MENU;
	    			applyState();
	    			// Returning true consumes the key, so the activity stays open and shows the
	    			// top menu.
	    			return true;
	    		case CACHE_TOOLS:
	    			activityState = ACTIVITY_STATE.MORE_MENU;
	    			applyState();
	    			return true;
	    		case ABOUT:
	    			activityState = ACTIVITY_STATE.MORE_MENU;
	    			applyState();
	    			return true;
	    	}
	    }	    		
	    return super.onKeyDown(keyCode, event);
    }
}
