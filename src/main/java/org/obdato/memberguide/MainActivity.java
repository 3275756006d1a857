/*
 * Runs the main member screen. It shows one Node at a time in a NodeViewLinearLayout and keeps a
 * navigation history stack in Globals that outlives the activity. Each navigation pushes a Node
 * and calls setNode with a parent root, and back pops it. The node view's load start and finish
 * events drive a status drawer through its states (loading cache, cache shown while internet
 * loads, waiting, done, timeout, error) and the tab highlight. A background DrawerSlideThread
 * animates the drawer, while toolsSliderState gates most actions of the sliding tools panel so
 * they run from a settled state.
 */
package org.obdato.memberguide;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import org.obdato.memberguide.DrawerRelativeLayout.DRAWER_STATE;
import org.obdato.memberguide.DrawerRelativeLayout.OnHideDrawerTimeBombListener;
import org.obdato.memberguide.DrawerRelativeLayout.OnShowInternetDataClickListener;
import org.obdato.memberguide.DrawerRelativeLayout.ShowInternetDataClickEvent;
import org.obdato.memberguide.NodeViewLinearLayout.OnLinkClickEvent;
import org.obdato.memberguide.NodeViewLinearLayout.OnLinkClickListener;
import org.obdato.memberguide.NodeViewLinearLayout.OnNodeLoadEvent;
import org.obdato.memberguide.NodeViewLinearLayout.OnNodeLoadListener;
import org.obdato.memberguide.ToolsSliderRelativeLayout.SliderListener;
import org.obdato.memberguide.utils.Api;
import org.obdato.memberguide.utils.Api.ApiCallFinishedEvent;

public class MainActivity extends Activity {
	private Node rootNode;	
	private LinearLayout topicsButton;
	private TextView whatsNewText;
	private TextView nationalText;
	private TextView stateText;
	private TextView localText;
	private FrameLayout whatsNewButton;
	private FrameLayout nationalButton;
	private FrameLayout stateButton;
	private FrameLayout localButton;
	/**
	 * Null until the slide-out started in onCreate begins: its start sets ANIMATING and its end
	 * sets HIDDEN. Until then showTools, which needs HIDDEN, does nothing.
	 */
	private TOOLS_SLIDER_STATE toolsSliderState;
	private NodeViewLinearLayout nodeView;
	private TextView topicTitleText;
	private TextView topicTopText;
	private LinearLayout toolsButton;
	private LinearLayout myItemsButton;
	private Animation toolsSlideInAnimation;
	private Animation toolsSlideOutAnimation;
	private ToolsSliderRelativeLayout toolsSlider;
	private DrawerRelativeLayout drawer;
	private FrameLayout drawerPlaceHolder;
	private FrameLayout drawerShower;
	/**
	 * Holds the one current drawer slide. Every new slide first calls pause() on the old one and
	 * starts from the position it returns, so two threads don't keep moving the same margin.
	 */
	private DrawerSlideThread drawerSlideThread;
	private TAB_STATE tabState;
	private Handler handler;
	private Api api;
	private ListView topicItemList;
	private ImageView logo;
	/**
	 * In dp. DrawerSlideThread turns it into pixels, e.g. 40dp at density 2.0 is 80px of bottom
	 * margin when fully open.
	 */
	private int drawerHeight = 40;
	private int contentUniqueId = Globals.getNextUniqueId();
	
	public enum TOOLS_SLIDER_STATE {ANIMATING, SHOWN, HIDDEN};
	public enum TAB_STATE {WHATS_NEW, NATIONAL, STATE, LOCAL, NONE};
	
	@Override
	public void onPause() {
		Globals.getTracker(this).dispatch();
		super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.main_screen);
		
		handler = new Handler();
		
		if(api == null)
			api = Globals.getApi(this);
		if(rootNode == null)
			rootNode = api.gettopics(0);
		
		topicsButton = (LinearLayout)findViewById(R.id.topicsButton);
		whatsNewText = (TextView)findViewById(R.id.whatsNewText);
		nationalText = (TextView)findViewById(R.id.nationalText);
		stateText = (TextView)findViewById(R.id.stateText);
		localText = (TextView)findViewById(R.id.localText);
		whatsNewButton = (FrameLayout)findViewById(R.id.whatsNewButton);
		nationalButton = (FrameLayout)findViewById(R.id.nationalButton);
		stateButton = (FrameLayout)findViewById(R.id.stateButton);
		localButton = (FrameLayout)findViewById(R.id.localButton);
		nodeView = (NodeViewLinearLayout)findViewById(R.id.nodeView);
		toolsButton = (LinearLayout)findViewById(R.id.toolsButton);
		drawer = (DrawerRelativeLayout)findViewById(R.id.drawer);
		drawerPlaceHolder = (FrameLayout)findViewById(R.id.drawerPlaceHolder);
		toolsSlider = (ToolsSliderRelativeLayout)findViewById(R.id.toolsSlider);
		drawerShower = (FrameLayout)findViewById(R.id.drawerShower);
		logo = (ImageView)findViewById(R.id.logoImage);
		
		// Tapping the shower slides the drawer fully open from wherever the last slide stopped.
		// The true flag starts the drawer's time bomb once the slide ends, and its listener then
		// slides the drawer closed.
		drawerShower.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				int currentDrawerPosition = drawerSlideThread.pause();				
				drawerSlideThread = new DrawerSlideThread(currentDrawerPosition, 1, true);				
				drawerSlideThread.start();
			}
		});
		
		// Created but not started, so the first pause() from any listener has a thread to stop and
		// returns its start position 0.
		drawerSlideThread = new DrawerSlideThread(0, 1, false);
		
		// Card and logout act only when the slider is SHOWN and then slide it out. More opens its
		// activity in any state.
		toolsSlider.setSliderListener(new SliderListener() {
			public void onHideDrawerClick() {
				if(toolsSliderState == TOOLS_SLIDER_STATE.SHOWN) {
					toolsSlider.startAnimation(toolsSlideOutAnimation);
				}
			}
			
			public void onCardClick() {
				if(toolsSliderState == TOOLS_SLIDER_STATE.SHOWN) {
					Intent i = new Intent(MainActivity.this, Card3DActivity.class);
					startActivity(i);
					toolsSlider.startAnimation(toolsSlideOutAnimation);
				}
			}
			
			public void onLogoutClick() {
				if(toolsSliderState == TOOLS_SLIDER_STATE.SHOWN) {
					String s = (Globals.isNetworkAvailable(MainActivity.this) ? "Online" : "Offline");
					if(!Globals.DEBUG_MODE) Globals.track("Logout", "Launch", s, MainActivity.this);
					// The Api listener also receives events from other calls, so the id ties the
					// finish event to this logout. The listener removes itself once it has
					// matched.
					final int uniqueId = Globals.getNextUniqueId();
					Person person = Person.getFromSaved(getApplicationContext());
					Globals.getApi(MainActivity.this).addOnApiCallFinishedListener(new Api.OnApiCallFinishedListener() {
						public void onApiCallFinished(ApiCallFinishedEvent evt) {
							if(evt.getUniqueId() == uniqueId) {
								Globals.getApi(MainActivity.this).removeOnApiCallFinishedListener(this);
								// Both outcomes return to the splash screen and finish this
								// activity. Only a GOOD result clears the saved Person.
								if(evt.getDataResult() == Enums.DATA_RESULT.GOOD)	{
									Person.clearSaved(MainActivity.this);									
									Intent i = new Intent(MainActivity.this, SplashScreenActivity.class);
									startActivity(i);
									finish();
								}
								else {									
									Intent i = new Intent(MainActivity.this, SplashScreenActivity.class);
									startActivity(i);
									finish();
								}
							}
						}
					});
					// Sent after the listener is registered, so the finish event cannot arrive
					// before a listener exists.
					Globals.getApi(MainActivity.this).logout(uniqueId, person.getmId(), person.getmLastName());
					toolsSlider.startAnimation(toolsSlideOutAnimation);
				}
			}

			public void onMoreClick() {
				Intent i = new Intent(MainActivity.this, MoreActivity.class);  
    			startActivity(i);
			}			
		});
		
		// The slider gains focus when its slide-in ends, so moving focus elsewhere hides it again.
		toolsSlider.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean focused) {
				if(!focused) {
					if(toolsSliderState == TOOLS_SLIDER_STATE.SHOWN) {
						toolsSlider.startAnimation(toolsSlideOutAnimation);
					}					
				}				
			}			
		});
		
		drawer.setOnShowInternetDataClickListener(new OnShowInternetDataClickListener() {
			public void onShowInternetDataClick(
					ShowInternetDataClickEvent evt) {
				// The internet timestamp is read before the result is shown and goes into the DONE
				// state. This is the tap that follows LOADED_CACHE_INTERNET_WAITING.
				String timeStamp = nodeView.getInternetTimeStamp();
				nodeView.populateInternetResult();
				drawer.setDrawerState(DRAWER_STATE.DONE, timeStamp);
			}
		});
		
		// The time bomb is started by a DrawerSlideThread made with startTimeBombOnFinish.
		// Detonation slides the drawer closed (direction -1) from its current position.
		drawer.setOnHideDrawerTimeBombListener(new OnHideDrawerTimeBombListener() {
			public void onHideDrawerTimeBombDetonate(Object source) {
				int currentDrawerPosition = drawerSlideThread.pause();				
				drawerSlideThread = new DrawerSlideThread(currentDrawerPosition, -1, false);				
				drawerSlideThread.start();
			}
		});
		
		myItemsButton = (LinearLayout)findViewById(R.id.myItemsButton);
		myItemsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				showMyItems(null);
			}
		});
		
		// Both 300ms animations set ANIMATING when they start. Slide-in ends SHOWN and takes
		// focus, and slide-out ends HIDDEN and GONE.
		toolsSlideInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		toolsSlideInAnimation.setDuration(300);
		toolsSlideInAnimation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				toolsSliderState = TOOLS_SLIDER_STATE.ANIMATING;
			}
			
			public void onAnimationRepeat(Animation animation) {				
			}
			
			public void onAnimationEnd(Animation animation) {
				toolsSliderState = TOOLS_SLIDER_STATE.SHOWN;
				toolsSlider.setFocusable(true);
				toolsSlider.requestFocus();
			}
		});
		
		toolsSlideOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
		toolsSlideOutAnimation.setDuration(300);
		toolsSlideOutAnimation.setAnimationListener(new Animation.AnimationListener() {			
			
			public void onAnimationStart(Animation animation) {
				toolsSliderState = TOOLS_SLIDER_STATE.ANIMATING;
			}
			
			public void onAnimationRepeat(Animation animation) {				
			}
			
			public void onAnimationEnd(Animation animation) {
				toolsSliderState = TOOLS_SLIDER_STATE.HIDDEN;
				toolsSlider.setVisibility(View.GONE);
			}
		});
		
		// Hides the slider at startup and gives toolsSliderState its first settled value, HIDDEN.
		toolsSlider.startAnimation(toolsSlideOutAnimation);
		
		nodeView.setOnLinkClickListener(new OnLinkClickListener() {
			public void onLinkClick(OnLinkClickEvent evt) {
				Node node = evt.getNode();
				// Null-safe id comparison: a push happens only when the clicked node differs from
				// the history top. With top id 5, clicking node 5 adds nothing and clicking 7
				// pushes. Two null ids count as equal.
				Integer topNodeId = Globals.getHistory().peek().getmNodeId();
				if(topNodeId == null ? node.getmNodeId() != null : !topNodeId.equals(node.getmNodeId()))
					Globals.getHistory().push(node);						 
				// The node shown now becomes the parent of the linked node.
				nodeView.setNode(node, nodeView.getCurrentlyDisplayedNode());
			}
		});
		
		nodeView.setOnNodeLoadListener(new OnNodeLoadListener() {
			public void onNodeStartLoad(OnNodeLoadEvent evt) {
				// Highlights the tab for the history top, which the caller pushed before setNode,
				// then opens the drawer in LOADING_CACHE.
				applyTabState();
								
				drawer.setDrawerState(DrawerRelativeLayout.DRAWER_STATE.LOADING_CACHE, "");
				int currentDrawerPosition = drawerSlideThread.pause();
				drawerSlideThread = new DrawerSlideThread(currentDrawerPosition, 1, false);				
				drawerSlideThread.start();
				
			}
			
			public void onNodeFinishLoad(OnNodeLoadEvent evt) {
				// Each finish also slides the drawer open, continuing from the current slide's
				// position.
				int currentDrawerPosition = drawerSlideThread.pause();				
				drawerSlideThread = new DrawerSlideThread(currentDrawerPosition, 1, false);						
				drawerSlideThread.start();
									
				if(evt.getDataResult() == Enums.DATA_RESULT.GOOD) {
					// Only INTERNET and UPDATEDCACHE change the drawer. Other sources leave it as
					// it is.
					switch(evt.getContentSource()) {
						case INTERNET: {
							// With cache content already shown, newer internet data waits for a tap
							// on the drawer; a missing timestamp counts as 0, so a list, which has
							// none, is never newer and its server copy replaces the cached one.
							if(drawer.getDrawerState() == DRAWER_STATE.LOADED_CACHE_INTERNET_LOADING) {								
								String cacheTimeStampStr = nodeView.getCacheTimeStamp();
								// Long.valueOf throws NumberFormatException for a non-numeric
								// timestamp string.
								long cacheTimeStamp = 0;
								if(cacheTimeStampStr != null)
									cacheTimeStamp = Long.valueOf(cacheTimeStampStr);
								
								String internetTimeStampStr = nodeView.getInternetTimeStamp();
								long internetTimeStamp = 0;
								if(internetTimeStampStr != null)
									internetTimeStamp = Long.valueOf(internetTimeStampStr);
								
								// Newer internet data is kept in the view but the drawer waits
								// for the user; its click listener then shows the data and sets
								// DONE.
								if(internetTimeStamp > cacheTimeStamp) {																								
									drawer.setDrawerState(
											DRAWER_STATE.LOADED_CACHE_INTERNET_WAITING,
											evt.getNode().getmDateModified());
								}
								else {									
									drawer.setDrawerState(
											DRAWER_STATE.DONE,
											evt.getNode().getmDateModified());
									nodeView.populateInternetResult();
								}
							}
							else if(drawer.getDrawerState() == DRAWER_STATE.LOADING_CACHE) {
								drawer.setDrawerState(
										DRAWER_STATE.DONE,
										evt.getNode().getmDateModified());
								nodeView.populateInternetResult();
							}
							break;
						}
						case UPDATEDCACHE: {
							// The cached result is shown first. LOADED_CACHE_INTERNET_LOADING
							// makes the later INTERNET event compare timestamps instead of
							// replacing the content.
							if(drawer.getDrawerState() == DRAWER_STATE.LOADING_CACHE) {
								drawer.setDrawerState(
										DRAWER_STATE.LOADED_CACHE_INTERNET_LOADING,
										evt.getNode().getmDateModified());
								nodeView.populateCacheResult();
							}
							break;
						}
					}
				}
				else if(evt.getDataResult() == Enums.DATA_RESULT.TIMEOUT) {
					drawer.setDrawerState(DrawerRelativeLayout.DRAWER_STATE.TIMEOUT, "");
				}
				else {
					drawer.setDrawerState(DrawerRelativeLayout.DRAWER_STATE.ERROR, "");
				}
			}
		});
		
		// The menu is built only when the current layout contains R.id.topicsMenu.
		if(findViewById(R.id.topicsMenu) != null) {
			populateTopicsMenu();					
		}
		
		// The history lives in Globals and can outlast this activity. A returning screen
		// redisplays its top with that node's parent instead of pushing What's New.
		if(Globals.getHistory().isEmpty()) {
			showWhatsNew(null);
		}
		else {
			Node topOfHistory = Globals.getHistory().peek();
			nodeView.setNode(topOfHistory, topOfHistory.getParent());																		
		}				
	}
		
	/**
	 * The View parameter matches the layout onClick signature and is unused, so code calls these
	 * handlers with null. Taps while animating or shown are ignored.
	 */
	public void showTools(View target) {
		if(toolsSliderState == TOOLS_SLIDER_STATE.HIDDEN) {
			toolsSlider.setVisibility(View.VISIBLE);
			toolsSlider.startAnimation(toolsSlideInAnimation);			
		}		
	}
	
	/**
	 * The selection is read when the dialog is cancelled. A null node means nothing was chosen,
	 * and then no history entry is pushed.
	 */
	public void showTopicsClick(View target) {		
        final TopicsDialog td = new TopicsDialog(this, rootNode);
        td.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Node dialogNode = td.getSelectedNode();
				if(dialogNode != null) {					
					nodeView.setSearchTerm(td.getSearchTerm());
					Globals.getHistory().push(dialogNode);
					nodeView.setNode(dialogNode, Globals.getNodeTree().getTopicsRoot());
				}
			}      	
        });
         
        td.show();
	}
	
	public void showWhatsNew(View target) {
		// Each call pushes a new node, even when What's New is already on top. applyTabState maps
		// WHATSNEWLINK to the What's New tab.
		Node whatsNewNode = new Node("What's New", -1, Enums.NODE_TYPE.WHATSNEWLINK);
		Globals.getHistory().push(whatsNewNode);
		nodeView.setNode(whatsNewNode, Globals.getNodeTree().getWhatsNewRoot());				
	}
	
	public void showNational(View target) {
		// applyTabState marks a CONTACT node National when its id matches neither the saved
		// person's state id nor local id.
		Node nationalNode = new Node("National", 13, Enums.NODE_TYPE.CONTACT);
		Globals.getHistory().push(nationalNode);
		nodeView.setNode(nationalNode, Globals.getNodeTree().getContactRoot());		
	}
	
	public void showState(View target) {
		// State and local ids come from the saved Person, so these tabs follow the logged-in
		// member.
		Person person = Person.getFromSaved(getApplicationContext());
		Node stateNode = new Node("State", person.getmStateId(), Enums.NODE_TYPE.CONTACT);		
		Globals.getHistory().push(stateNode);
		nodeView.setNode(stateNode, Globals.getNodeTree().getContactRoot());
	}
	
	public void showLocal(View target) {
		Person person = Person.getFromSaved(getApplicationContext());
		Node localNode = new Node("Local", person.getmLocalId(), Enums.NODE_TYPE.CONTACT);		
		Globals.getHistory().push(localNode);
		nodeView.setNode(localNode, Globals.getNodeTree().getContactRoot());
	}
	
	/**
	 * Back key order: ignore it while the slider animates, hide a shown slider, close read-on,
	 * then pop history. Once one history entry is left, Activity's default handling runs. The
	 * repeat-count check keeps a held key from popping several entries.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	if(toolsSliderState == TOOLS_SLIDER_STATE.ANIMATING) {
	    		return true;
	    	}
	    	else if(toolsSliderState == TOOLS_SLIDER_STATE.SHOWN) {
	    		toolsSlider.startAnimation(toolsSlideOutAnimation);
	    		return true;
	    	}
	    	else if(nodeView.isShowingReadOn()) {
	    		nodeView.hideReadOn();
	    		return true;
	    	}
	    	else if(Globals.getHistory().size() > 1) {
		    	Globals.getHistory().pop();
		    	Node topOfHistory = Globals.getHistory().peek();
		    	nodeView.setNode(topOfHistory, topOfHistory.getParent());	    		
				return true;
	    	}
	    }	    
        return super.onKeyDown(keyCode, event);
	}
		
	/**
	 * Clears all four tab selections, then picks one from the history top's node type. Any type
	 * other than CONTACT or WHATSNEWLINK gives NONE, which leaves every tab unselected.
	 */
	private void applyTabState() {
		whatsNewButton.setSelected(false);
		nationalButton.setSelected(false);
		stateButton.setSelected(false);
		localButton.setSelected(false);				
		FrameLayout activeButton = null;
		Node currentNode = Globals.getHistory().peek();
		Person person = Person.getFromSaved(getApplicationContext());
		switch(currentNode.getmNodeType()) {
			case CONTACT:
				// State is checked before local, so a node whose id matches both gets the State
				// tab.
				if(currentNode.getmNodeId() == person.getmStateId()) {
					tabState = TAB_STATE.STATE;
				}
				else if(currentNode.getmNodeId() == person.getmLocalId()) {
					tabState = TAB_STATE.LOCAL;
				}
				else {
					tabState = TAB_STATE.NATIONAL;
				}
				break;
			case WHATSNEWLINK:
				tabState = TAB_STATE.WHATS_NEW;
				break;
			default:
				tabState = TAB_STATE.NONE;
				break;										
		}
		switch(tabState) {
			case WHATS_NEW: 
				activeButton = whatsNewButton;
				break;
			case NATIONAL: 
				activeButton = nationalButton;
			    break;
			case STATE: 
				activeButton = stateButton;
				break;
			case LOCAL: 
				activeButton = localButton;
				break;
		}		
		
		if(activeButton != null) {
			activeButton.setSelected(true);
		}
	}
	
	/**
	 * Unlike the back key, with one history entry it pops nothing and reloads the top node.
	 */
	public void backButtonClick(View target) {
		if(nodeView.isShowingReadOn()) {
    		nodeView.hideReadOn();    		
    	}
    	else {
	    	if(Globals.getHistory().size() > 1)
		    	Globals.getHistory().pop();
	    	Node topOfHistory = Globals.getHistory().peek();
	    	nodeView.setNode(topOfHistory, topOfHistory.getParent());
    	}
	}
	
	public void showMyItems(View target) {
		// My Items and Events nodes get TAB_STATE.NONE, so no tab is highlighted while they show.
		Node myItemNode = new Node("My Items", -1, Enums.NODE_TYPE.MYITEMLINK);
		Globals.getHistory().push(myItemNode);
		nodeView.setNode(myItemNode, Globals.getNodeTree().getMyItemsRoot());		
	}
	
	public void showEventsClick(View target) {
		Node eventsNode = new Node("Events", -1, Enums.NODE_TYPE.EVENTLINK);
		Globals.getHistory().push(eventsNode);
		nodeView.setNode(eventsNode, Globals.getNodeTree().getEventsRoot());				
	}
	
	private void populateTopicsMenu() {
		// The gradient runs from R.color.blue to R.color.light_blue.
		final int blue = getResources().getColor(R.color.blue);
		final int lightBlue = getResources().getColor(R.color.light_blue);		
		// resize runs with the drawable's size, so the diagonal gradient is rebuilt from the
		// top-left to the bottom-right corner whenever the menu's bounds change.
		ShapeDrawable.ShaderFactory sf=new ShapeDrawable.ShaderFactory() {
		    public Shader resize(int width, int height) {
		    LinearGradient lg=new LinearGradient(0, 0, width, height,
		          new int[] {blue, lightBlue},
		          new float[] { 0, 1 },
		          Shader.TileMode.REPEAT);
		    return(lg);
		    }
		};
		
		PaintDrawable pd=new PaintDrawable();
		pd.setShape(new RectShape());
		pd.setShaderFactory(sf);		
		findViewById(R.id.topicsMenu).setBackgroundDrawable(pd);
		
		LinearLayout topicHolder = (LinearLayout)findViewById(R.id.topicsHolder);
		
		// Converts dp to whole pixels by truncation, e.g. at density 1.5, 5dp becomes 7px and 1dp
		// becomes 1px.
		int dividerMarginSide = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
		int dividerMarginTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
		int dividerHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
		
		// One LayoutParams object is shared by every divider added below.
		LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, dividerHeight);
		dividerLp.rightMargin = dividerMarginSide;
		dividerLp.leftMargin = dividerMarginSide;
		dividerLp.topMargin = dividerMarginTop;
		dividerLp.bottomMargin = dividerMarginTop;
				
		// Set to the first topic that passes the filter, which gets focus at the end of the
		// method.
		TopicMenuItemRelativeLayout firstNodeLayout = null;
		
		Person p = Person.getFromSaved(this);
		boolean hasAbrDesig = p.getmDesignationList().contains(Enums.Designation.ABR);
		boolean hasCommercialStatus = p.ismCommercialStatus();
		for(Node node : rootNode.getmSubNodes()) {
			// Skip the ABR and commercial topics for members without that designation or status
			boolean abrNode = (node.getmNodeId() == 33);
			boolean commercialNode = (node.getmNodeId() == 1550);
			if((abrNode && !hasAbrDesig) || (commercialNode && !hasCommercialStatus))
				continue;
			
			// Each shown topic is followed by a white divider, so the holder alternates item,
			// divider.
			TopicMenuItemRelativeLayout topicItem = new TopicMenuItemRelativeLayout(this);
			if(firstNodeLayout == null)
				firstNodeLayout = topicItem;
			topicItem.setNode(node);
			topicHolder.addView(topicItem);
			
			topicItem.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Each item's listener captures its own loop node. It hides a shown slider,
					// and when the slider is mid-slide it cancels that animation and slides it
					// out.
					Globals.getHistory().push(node);
					nodeView.setNode(node, Globals.getNodeTree().getTopicsRoot());
					if(toolsSliderState == TOOLS_SLIDER_STATE.SHOWN) {
						toolsSlider.startAnimation(toolsSlideOutAnimation);						
					}
					else if(toolsSliderState == TOOLS_SLIDER_STATE.ANIMATING) {
						toolsSlider.clearAnimation();
						toolsSlider.startAnimation(toolsSlideOutAnimation);
					}
				}				
			});
			
			View divider = new View(this);
			divider.setBackgroundColor(Color.WHITE);
			topicHolder.addView(divider, dividerLp);
		}
		
		// Drop the divider after the last topic
		topicHolder.removeViewAt(topicHolder.getChildCount() - 1);
		
		final TextView searchEntryText = (TextView)findViewById(R.id.searchText);
		
		logo.setFocusable(true);
		logo.setFocusableInTouchMode(true);
		logo.requestFocus();
		
		searchEntryText.setOnEditorActionListener(new OnEditorActionListener() {			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Some keyboards send an Enter key event instead of the search action, so both
				// count (the key's press, not its release); the event is null for plain editor
				// actions.
				if(actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
					// The search is pushed as its own history entry. The term goes to the node
					// view before setNode so the load can use it.
					if(!Globals.DEBUG_MODE) Globals.track("Search", "Launch", searchEntryText.getText().toString(), MainActivity.this);
					Node searchNode = new Node("Search", -1, Enums.NODE_TYPE.SEARCHLINK);
					Globals.getHistory().push(searchNode);
					nodeView.setSearchTerm(searchEntryText.getText().toString());					
					nodeView.setNode(searchNode, Globals.getNodeTree().getSearchRoot());										
					return true;
				}
				return false;
			}
		});
		
		firstNodeLayout.requestFocus();		
	}
	
	// Slides the drawer placeholder's bottom margin in steps towards the drawer height (direction 1) or zero (direction -1)
	public class DrawerSlideThread extends Thread {
		int direction;
		int currentPosition;
		/**
		 * The drawer height in pixels, worked out once for each thread from drawerHeight in dp.
		 */
		int height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, drawerHeight, getResources().getDisplayMetrics()));
		private boolean running = true;
		private boolean startTimeBombOnFinish;
		
		public DrawerSlideThread(int startingPosition, int direction, boolean startTimeBombOnFinish) {
			this.currentPosition = startingPosition;
			this.direction = direction;
			this.startTimeBombOnFinish = startTimeBombOnFinish;
		}
		
		public void run() {
			// 3px every 20ms. Opening to 80px from 0 posts 0, 3, ..., 78, then clamps 81 to 80: 28
			// steps, about 560ms.
			int frameOffset = 3;
			while(running) {
				if(direction == 1) {
					// Any direction other than 1 is treated as closing towards 0.
					if(currentPosition > height) {
						currentPosition = height;
						running = false;
					}
				}
				else {
					if(currentPosition < 0) {
						currentPosition = 0;
						running = false;
					}
				}
				// The Runnable runs later on the UI thread, after currentPosition may have moved,
				// so it gets a fixed copy.
				final int currentPositionFinal = currentPosition;
				try {
					Thread.sleep(20);
					// The Handler was made in onCreate on the main thread, so layout changes are
					// posted there rather than made on this thread.
					handler.post(new Runnable() {
						public void run() {
							RelativeLayout.LayoutParams drawerPlaceHolderLp = (RelativeLayout.LayoutParams)drawerPlaceHolder.getLayoutParams();
							drawerPlaceHolderLp.bottomMargin = currentPositionFinal;
							drawerPlaceHolder.setLayoutParams(drawerPlaceHolderLp);
						}						
					});
					// Once clamped, running is false and the final position is not stepped past
					// its limit.
					if(running) {
						currentPosition += (direction * frameOffset);
					}
				} catch (InterruptedException e) {
					running = false;
					e.printStackTrace();
				}				
			}
			
			// pause() clears this flag, so a slide that was replaced does not start the time bomb.
			if(startTimeBombOnFinish) {
				handler.post(new Runnable() {
					public void run() {
						drawer.startTimebomb();						
					}					
				});				
			}
		}
		
		// Stops the slide and returns the position reached so a new slide can continue from there
		public int pause() {
			startTimeBombOnFinish = false;
			running = false;
			return currentPosition;
		}
	}
}
