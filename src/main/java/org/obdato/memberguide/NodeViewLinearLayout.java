/*
 * A custom LinearLayout that shows one guide node: its title, header image, HTML description,
 * contact and offer blocks, social links and a list of child links, with back, email and sibling
 * up/down buttons. setNode clears the screen, draws fresh request ids and asks the shared Api for
 * data. For most node types it first fetches the "my_items" view, and the shared callback uses the
 * reply's id to send the real request, so every reply can be matched to the current load. When the
 * main reply arrives, the callback keeps it as the cache or internet copy and notifies the
 * OnNodeLoadListener, which then calls populateCacheResult or populateInternetResult to draw it.
 * Drawing fills the result's missing fields from the requested node, replaces the top of the
 * global history with it and adds it to the node tree; taps on child rows go out through the
 * OnLinkClickListener.
 */
package org.obdato.memberguide;

import static org.obdato.memberguide.Globals.DEBUG_MODE;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

import org.obdato.memberguide.Enums.CONTENT_SOURCE;
import org.obdato.memberguide.Enums.DATA_RESULT;
import org.obdato.memberguide.Enums.NODE_TYPE;
import org.obdato.memberguide.utils.Api;

public class NodeViewLinearLayout extends LinearLayout {

	/**
	 * MIME type and charset passed to every WebView.loadData call in this view.
	 */
	private static final String MIME_TYPE = "text/html";
	private static final String ENCODING = "utf-8";
	private WebView contentWebView;
	private WebView contactWebView;
	private WebView offerWebView;
	private ImageView contentImage;
	private ImageView emailButton;
	private ImageView facebookImage;
	private ImageView twitterImage;
	private ImageView linkedinImage;
	private Context mContext;
	private ImageView backButton;
	private LinearLayout linkHolder;
	/**
	 * Node the caller asked to show; its type, id, node string, title and children fill gaps in
	 * the fetched result when it is drawn.
	 */
	private Node mNode;
	private TextView titleText;	
	private TextView readOnText;
	private TextView newText;
	private TextView modifiedText;
	/**
	 * Parent passed to setNode; drawn results are linked to it and the up/down buttons step
	 * through its children, so its child list must not be null.
	 */
	private Node mParentNode;
	/**
	 * Latest reply of each source for the current load; setNode clears both, so the timestamp
	 * getters and populate calls do not see an earlier node's data.
	 */
	private Node mNodeInternetResult;
	private Node mNodeCacheResult;
	/**
	 * Result currently drawn; the email, up and down handlers read it.
	 */
	private Node mNodeDisplayResult;
	/**
	 * Id of the request whose reply is the node to show. The ids below tag the preliminary
	 * "my_items" request for each node type; setNode redraws all of them, so replies to an earlier
	 * load match none and are dropped.
	 */
	private int uniqueId;
	private int uniqueIdMyItemsBeforeWhatsNew;
	private int uniqueIdMyItemsBeforeWhatsNewLink;
	private int uniqueIdMyItemsBeforeEvents;
	private int uniqueIdMyItemsBeforeEventsLink;
	private int uniqueIdMyItemsBeforeContent;
	private int uniqueIdMyItemsBeforeSearch;
	private int uniqueIdMyItemsBeforeBenefit;
	private int uniqueIdMyItemsBeforeTopic;
	private int uniqueIdMyItemsBeforeBenefitLink;
	private int uniqueIdMyItemsBeforeMyItem;
	private int uniqueIdMyItemsBeforeSearchLink;
	/**
	 * Children of the latest "my_items" reply; a child row is starred when this list contains its
	 * node.
	 */
	private List<Node> myItemsRefList;
	private OnNodeLoadListener onNodeLoadListener;
	private String searchTerm;  // <-- needed for search request
	private OnLinkClickListener onLinkClickListener;
	/**
	 * True while the full description is shown with the links hidden.
	 */
	private boolean showingReadOn;
	private ScrollView layoutScroller;
    private ImageView upButton;
    private ImageView downButton;	

	/**
	 * The listener sits on the shared Api, so it receives replies for other views too; the request
	 * id decides whether a reply belongs to this view's current load and what happens next.
	 */
	Api.OnApiCallFinishedListener apiFinishListener = new Api.OnApiCallFinishedListener(){

		public void onApiCallFinished(Api.ApiCallFinishedEvent evt) {
			
			if (Globals.DEBUG_MODE)
			{
				Log.i("MARK", "###callback start "+evt.getDataResult()+" "+evt.getUniqueId()+" "+evt.getResponse());
			}
			// Successful replies: only ids of the current load are acted on; a GOOD reply with any
			// other id falls through every branch below.
			if (evt.getDataResult() == DATA_RESULT.GOOD)
				
			{
				// The main request: the node is kept per source for populateCacheResult,
				// populateInternetResult and the timestamp getters. A source other than INTERNET
				// or UPDATEDCACHE is stored nowhere but is still reported.
				if (evt.getUniqueId() == uniqueId)
				{
					if (Globals.DEBUG_MODE)
					{
						Log.i("MARK", "###callback progress "+evt.getDataResult()+" "+evt.getUniqueId()+" "+evt.getResponse());
					}

					Node result = (Node) evt.getResponse();
					switch (evt.getContentSource())
					{
						case INTERNET:
							mNodeInternetResult = result;
							
							
							break;
						case UPDATEDCACHE:
							mNodeCacheResult = result;

							break;
							
						default:
							break;
					}

					
					// to keep it simple, always assume that the view should be updated immediately,
					// regardless if it's from cache or internet
					
					if (onNodeLoadListener != null)
					{
						onNodeLoadListener.onNodeFinishLoad(new OnNodeLoadEvent(result,evt.getContentSource(),evt.getDataResult(),this));
					}

				}

				else if (evt.getUniqueId() == uniqueIdMyItemsBeforeWhatsNew)
				{
					Node result =  (Node) evt.getResponse();
					myItemsRefList = result.getmSubNodes();
					Globals.getApi(getContext()).getContent(uniqueId, mNode.getmNodeId(), NODE_TYPE.WHATSNEW);
				}
				
				else if (evt.getUniqueId() == uniqueIdMyItemsBeforeWhatsNewLink)
				{
					Node result =  (Node) evt.getResponse();
					myItemsRefList = result.getmSubNodes();
					Globals.getApi(getContext()).getView(uniqueId, "whats_new");
				}
			
				else if (evt.getUniqueId() == uniqueIdMyItemsBeforeEvents)
				{
					Node result =  (Node) evt.getResponse();
					myItemsRefList = result.getmSubNodes();
					Globals.getApi(getContext()).getContent(uniqueId, mNode.getmNodeId(), NODE_TYPE.EVENT);
				}
			
				
				else if (evt.getUniqueId() == uniqueIdMyItemsBeforeEventsLink)
				{
					Node result =  (Node) evt.getResponse();
					myItemsRefList = result.getmSubNodes();
					Globals.getApi(getContext()).getView(uniqueId, "events");
				}
					
				else if (evt.getUniqueId() == uniqueIdMyItemsBeforeContent)
				{
					Node result =  (Node) evt.getResponse();
					myItemsRefList = result.getmSubNodes();
					Globals.getApi(getContext()).getContent(uniqueId, mNode.getmNodeId());
				}
				
				else if (evt.getUniqueId() == uniqueIdMyItemsBeforeSearch)
				{
					// SEARCH loads by id like CONTENT and TOPIC, with no type argument.
					Node result =  (Node) evt.getResponse();
					myItemsRefList = result.getmSubNodes();
					Globals.getApi(getContext()).getContent(uniqueId, mNode.getmNodeId());
				}

				else if (evt.getUniqueId() == uniqueIdMyItemsBeforeBenefit)
				{
					Node result =  (Node) evt.getResponse();
					myItemsRefList = result.getmSubNodes();
					Globals.getApi(getContext()).getContent(uniqueId, mNode.getmNodeId(),NODE_TYPE.BENEFIT);
				}
				
				else if (evt.getUniqueId() == uniqueIdMyItemsBeforeBenefitLink)
				{
					// Benefit links are fetched by the node's string, not by its id.
					Node result =  (Node) evt.getResponse();
					myItemsRefList = result.getmSubNodes();
					Globals.getApi(getContext()).getBenefits(uniqueId, mNode.getmNodeString());
				}
				
				
				else if (evt.getUniqueId() == uniqueIdMyItemsBeforeTopic)
				{
					Node result =  (Node) evt.getResponse();
					myItemsRefList = result.getmSubNodes();
					Globals.getApi(getContext()).getContent(uniqueId, mNode.getmNodeId());
				}
				
				else if (evt.getUniqueId() == uniqueIdMyItemsBeforeMyItem)
				{
					Node result =  (Node) evt.getResponse();
					myItemsRefList = result.getmSubNodes();
					Globals.getApi(getContext()).getContent(uniqueId, mNode.getmNodeId(),NODE_TYPE.MYITEM);
				}
				
				else if (evt.getUniqueId() == uniqueIdMyItemsBeforeSearchLink)
				{
					// Uses the term from setSearchTerm, which must be set before this reply
					// arrives.
					Node result =  (Node) evt.getResponse();
					myItemsRefList = result.getmSubNodes();
					Globals.getApi(getContext()).search(uniqueId, searchTerm);
				}
				
				
			}
			else if (!Arrays.asList(uniqueId, uniqueIdMyItemsBeforeWhatsNew, uniqueIdMyItemsBeforeWhatsNewLink,
					uniqueIdMyItemsBeforeEvents, uniqueIdMyItemsBeforeEventsLink, uniqueIdMyItemsBeforeContent,
					uniqueIdMyItemsBeforeSearch, uniqueIdMyItemsBeforeBenefit, uniqueIdMyItemsBeforeTopic,
					uniqueIdMyItemsBeforeBenefitLink, uniqueIdMyItemsBeforeMyItem, uniqueIdMyItemsBeforeSearchLink)
					.contains(evt.getUniqueId()))
			{
				// an error for another view's request, or an earlier node's, is not this load's
			}
			else if (evt.getDataResult() == DATA_RESULT.SERVER_ERROR)
			{
				// Each listed failure reports a finish with a null node. A failed preliminary
				// request ends the load the same way, since no follow-up is sent. Any other result
				// value for an id of this load gets no finish event.
				if (onNodeLoadListener != null)
				{
					onNodeLoadListener.onNodeFinishLoad(new OnNodeLoadEvent(null, evt.getContentSource(), evt.getDataResult(),this));
				}
			}
			else if (evt.getDataResult() == DATA_RESULT.PARSE_ERROR)
			{
				if (onNodeLoadListener != null)
				{
					onNodeLoadListener.onNodeFinishLoad(new OnNodeLoadEvent(null, evt.getContentSource(), evt.getDataResult(),this));
				}
			}
			else if (evt.getDataResult() == DATA_RESULT.AUTH_ERROR)
			{
				if (onNodeLoadListener != null)
				{
					onNodeLoadListener.onNodeFinishLoad(new OnNodeLoadEvent(null, evt.getContentSource(), evt.getDataResult(),this));
				}
			}
			else if (evt.getDataResult() == DATA_RESULT.TIMEOUT)
			{
				if (onNodeLoadListener != null)
				{
					onNodeLoadListener.onNodeFinishLoad(new OnNodeLoadEvent(null, evt.getContentSource(), evt.getDataResult(),this));
				}
			}
		}
		
	};

	
	public NodeViewLinearLayout(Context context) {
		super(context);

		// Both constructors inflate the layout and wire the children through setStuff.
		setStuff(context);
	}
	public NodeViewLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		setStuff(context);
	}
	
	/**
	 * Inflates node_view into this layout. In the layout editor it stops after inflating, so no
	 * child lookups, listeners or Api registration happen there.
	 */
	private void setStuff(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.node_view, this);

		if (!isInEditMode())
		{
			backButton = (ImageView) findViewById(R.id.backButton);
			emailButton = (ImageView) findViewById(R.id.emailButton);
			contentWebView = (WebView) findViewById(R.id.contentWebView);
			contactWebView = (WebView) findViewById(R.id.contactWebView);
			offerWebView = (WebView) findViewById(R.id.offerWebView);
			linkHolder = (LinearLayout) findViewById(R.id.linkHolder);
			titleText = (TextView) findViewById(R.id.titleText);
			readOnText = (TextView) findViewById(R.id.readOnText);
			newText = (TextView) findViewById(R.id.newText);
			modifiedText = (TextView) findViewById(R.id.modifiedText);
			contentImage = (ImageView) findViewById(R.id.contentImage);
			layoutScroller = (ScrollView) findViewById(R.id.layoutScroller);
			facebookImage = (ImageView) findViewById(R.id.facebookImage);
			twitterImage = (ImageView) findViewById(R.id.twitterImage);
			linkedinImage = (ImageView) findViewById(R.id.linkedinImage);
			upButton = (ImageView) findViewById(R.id.upButton);
			downButton = (ImageView) findViewById(R.id.downButton);

			mContext = getContext();
		
			// Only the description WebView gets this client: its page loads scroll the screen to
			// the top and tapped links open outside the app.
			contentWebView.setWebViewClient(new ContentWebViewClient());
			contentWebView.getSettings().setSupportZoom(false);
		
		
			// Tapping "read on" expands the description and hides the child links.
			readOnText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showReadOn();
				}
			});
		
			// The listener is registered once per instance on the shared Api and removed when the
			// view leaves its window, so the Api keeps no finished screen.
			Globals.getApi(getContext()).addOnApiCallFinishedListener(apiFinishListener);
		
			// Sends the displayed node by email: the subject is a breadcrumb of titles up to the
			// root's child, the body is the long description converted from HTML. The button is
			// shown only after a leaf node is drawn, so mNodeDisplayResult is set by then.
			emailButton.setOnClickListener(new View.OnClickListener() {
				public void onClick (View arg0)
				{
					if (!DEBUG_MODE)
					{
						Globals.track("Content", "View", ""+mNodeDisplayResult.getmNodeId(),getContext());
					}

					Node currentNode = mNodeDisplayResult;
					String breadcrumb = "";
					boolean hasParentBelowRoot;
					// Builds the breadcrumb from the node upward. Example: C under B under A under
					// ROOT gives " > C", then " > B > C", then at A the parent is ROOT, so no
					// separator, "A > B > C", and the loop stops.
					do
					{
						hasParentBelowRoot = (currentNode != null && currentNode.getParent() != null && currentNode.getParent().getmNodeType() != NODE_TYPE.ROOT);
										
						Node currentParent = currentNode.getParent();
						
						// A missing title adds an empty segment, so a separator can still appear
						// next to it.
						String title = (currentNode.getmTitle() != null ? currentNode.getmTitle() : "");
						String separator = (hasParentBelowRoot && title != null ? " > " : "");

						breadcrumb = separator + title + breadcrumb;
						
						
						currentNode = currentParent;

					} while (hasParentBelowRoot);
					
					breadcrumb = "Acme® Member Guide > " + breadcrumb;
					
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

					emailIntent.setType("text/html");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, breadcrumb);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(mNodeDisplayResult.getmDescriptionLong() != null ? mNodeDisplayResult.getmDescriptionLong() : ""));
					
					getContext().startActivity(emailIntent);
				}
			});
			
			// Moves to the previous sibling, wrapping from the first to the last.
			upButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					int nextSibIndex = 0;

					int sibCount = mParentNode.getmSubNodes().size();

					for (int i = 0; i < sibCount; i++)
					{
						// Siblings match by node id; a null id matches a displayed node whose id
						// is also null. If nothing matches, the index stays 0.
						Integer siblingId = mParentNode.getmSubNodes().get(i).getmNodeId();
						if (siblingId != null ? siblingId.equals(mNodeDisplayResult.getmNodeId()) : mNodeDisplayResult.getmNodeId() == null)
						{
							nextSibIndex = i;
							break;
						}
					}
					
					// Example with four siblings: the current node at index 0 gives -1, which
					// wraps to 3; at index 2 it gives 1.
					nextSibIndex--;
					
					if (nextSibIndex < 0)
						nextSibIndex = sibCount-1;
					
					Node nextSib = mParentNode.getmSubNodes().get(nextSibIndex); 
					// The sibling is pushed before setNode because drawing the result pops the top
					// history entry and pushes the result in its place.
					Globals.getHistory().push(nextSib);
					
					setNode(nextSib, mParentNode);
				}
			});
			
			// Mirror of the up handler, stepping forward: with four siblings, index 3 gives 4,
			// which wraps to 0; an unmatched node starts from 0 and moves to index 1.
			downButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					int nextSibIndex = 0;

					int sibCount = mParentNode.getmSubNodes().size();

					for (int i = 0; i < sibCount; i++)
					{
						Integer siblingId = mParentNode.getmSubNodes().get(i).getmNodeId();
						if (siblingId != null ? siblingId.equals(mNodeDisplayResult.getmNodeId()) : mNodeDisplayResult.getmNodeId() == null)
						{
							nextSibIndex = i;
							break;
						}
					}
					
					nextSibIndex++;
					
					if (nextSibIndex > sibCount-1)
						nextSibIndex = 0;
					
					Node nextSib = mParentNode.getmSubNodes().get(nextSibIndex); 
					Globals.getHistory().push(nextSib);
					
					setNode(nextSib, mParentNode);
				}
			});
		}
	}
	

	/**
	 * Starts loading node as a child of parentNode: it clears the previous display, draws new
	 * request ids, reports onNodeStartLoad with the requested node and a null source and result,
	 * and sends the first request for the node type. Nothing is drawn here; the listener must call
	 * a populate method after onNodeFinishLoad. A type not listed in the switch sends no request,
	 * so no finish event follows.
	 */
	public void setNode (Node node, Node parentNode)
	{
		
		
		// Tracking runs only outside debug mode.
		if (!DEBUG_MODE)
		{
			Globals.track("Content", "View", ""+node.getmNodeId(),getContext());
		}
				
		mParentNode = parentNode;
		
		mNode = node;

		mNodeCacheResult = null;
		mNodeInternetResult  = null;
		readOnText.setVisibility(View.GONE);
		newText.setVisibility(View.GONE);
		modifiedText.setVisibility(View.GONE);
		titleText.setText("");
		contentWebView.setVisibility(View.GONE);
		contactWebView.setVisibility(View.GONE);
		offerWebView.setVisibility(View.GONE);
		facebookImage.setVisibility(View.GONE);
		twitterImage.setVisibility(View.GONE);
		linkedinImage.setVisibility(View.GONE);
		contentImage.setImageBitmap(null);
		linkHolder.removeAllViews();
		// INVISIBLE keeps these buttons' space, unlike the GONE used for the up/down buttons.
		emailButton.setVisibility(View.INVISIBLE);
		backButton.setVisibility(View.INVISIBLE);
		upButton.setVisibility(View.GONE);
		downButton.setVisibility(View.GONE);
		
		
		// Fresh ids from the global counter; replies tagged with the previous load's ids now match
		// none of these and the callback drops them.
		uniqueId = Globals.getNextUniqueId();
		
		
		uniqueIdMyItemsBeforeWhatsNew = Globals.getNextUniqueId();
		uniqueIdMyItemsBeforeWhatsNewLink = Globals.getNextUniqueId();
		uniqueIdMyItemsBeforeEvents = Globals.getNextUniqueId();
		uniqueIdMyItemsBeforeEventsLink = Globals.getNextUniqueId();
		uniqueIdMyItemsBeforeContent = Globals.getNextUniqueId();
		uniqueIdMyItemsBeforeSearch = Globals.getNextUniqueId();
		uniqueIdMyItemsBeforeBenefit = Globals.getNextUniqueId();
		uniqueIdMyItemsBeforeTopic = Globals.getNextUniqueId();
		uniqueIdMyItemsBeforeBenefitLink = Globals.getNextUniqueId();
		uniqueIdMyItemsBeforeMyItem = Globals.getNextUniqueId();
		uniqueIdMyItemsBeforeSearchLink = Globals.getNextUniqueId();
		
		if (onNodeLoadListener != null)
		{
			onNodeLoadListener.onNodeStartLoad(new OnNodeLoadEvent(node,null,null,this));
		}
		
		// most node types first fetch the "my_items" view so links can be starred;
		// the matching unique id tells the callback which request follows
		
		showingReadOn = false;
		// Undoes a read-on expansion left from the previous node, which hid the links.
		linkHolder.setVisibility(View.VISIBLE);
		
		switch (node.getmNodeType())
		{
			
			case EVENT:
				Globals.getApi(getContext()).getView(uniqueIdMyItemsBeforeEvents, "my_items");
				break;
			case TOPIC:
				Globals.getApi(getContext()).getView(uniqueIdMyItemsBeforeTopic, "my_items");
				break;
			case CONTENT:
				Globals.getApi(getContext()).getView(uniqueIdMyItemsBeforeContent, "my_items");
				break;
			case BENEFITLINK:
				Globals.getApi(getContext()).getView(uniqueIdMyItemsBeforeBenefitLink, "my_items");
				break;
			case SEARCH:
				Globals.getApi(getContext()).getView(uniqueIdMyItemsBeforeSearch, "my_items");
				break;
			// CONTACT skips the my_items step and requests the contact directly under uniqueId.
			case CONTACT:
				Globals.getApi(getContext()).getContact(uniqueId, node.getmNodeId());
				break;

			case WHATSNEW:
				Globals.getApi(getContext()).getView(uniqueIdMyItemsBeforeWhatsNew, "my_items");
				break;
			case MYITEM:
				Globals.getApi(getContext()).getView(uniqueIdMyItemsBeforeMyItem, "my_items");
				break;
			
			case BENEFIT:
				Globals.getApi(getContext()).getView(uniqueIdMyItemsBeforeBenefit, "my_items");
				break;
			
			case EVENTLINK:
				Globals.getApi(getContext()).getView(uniqueIdMyItemsBeforeEventsLink, "my_items");
				break;
			case WHATSNEWLINK:
				Globals.getApi(getContext()).getView(uniqueIdMyItemsBeforeWhatsNewLink, "my_items");
				break;
			
			
			// MYITEMLINK's main request is the my_items view itself, and its rows are all starred
			// when drawn.
			case MYITEMLINK:
				Globals.getApi(getContext()).getView(uniqueId, "my_items");
				break;
			
					
			case SEARCHLINK:
				Globals.getApi(getContext()).getView(uniqueIdMyItemsBeforeSearchLink, "my_items");
				break;
			
			default:
				break;
		}
	}

	/**
	 * Must be set before the my_items reply of a SEARCHLINK load, which sends the search with this
	 * term.
	 */
	public void setSearchTerm(String term)
	{
		searchTerm = term;
	}
	
	/**
	 * Background for the alternating link rows: light gray or white.
	 */
	private int getColor(boolean isGray)
	{
		if (isGray)
		{
			return getResources().getColor(R.color.light_gray);
		}
		else
			return Color.WHITE;
		
	}


	/**
	 * Draws the copy kept from the internet reply. It must have arrived for the current load: a
	 * null result fails at its first dereference in populateDisplayFromNode.
	 */
	public void populateInternetResult()
	{			
		mNodeDisplayResult = mNodeInternetResult;
		populateDisplayFromNode(mNodeDisplayResult);
	}

	/**
	 * Same as populateInternetResult for the updated-cache copy.
	 */
	public void populateCacheResult()
	{			
		mNodeDisplayResult = mNodeCacheResult;
		populateDisplayFromNode(mNodeDisplayResult);
	}
	
	/**
	 * Modification value of each stored copy as the Node reports it, or null when that source has
	 * not answered this load.
	 */
	public String getCacheTimeStamp()
	{
		return mNodeCacheResult != null ? mNodeCacheResult.getmDateModified() : null;
	}
	
	public String getInternetTimeStamp()
	{
		return mNodeInternetResult != null ? mNodeInternetResult.getmDateModified() : null;
	}
	

	/**
	 * Fills result's gaps from the requested node, records it in history and the node tree, and
	 * redraws each part of the screen from it. It changes result in place, and mNode and
	 * mParentNode must belong to the same load.
	 */
	private void populateDisplayFromNode(final Node result)
	{
		
		
		
		
		if (DEBUG_MODE)
		{
			Log.i("MARK4", "populateDisplayFromNode called");
			Log.i("MARK4", "node title: " + result.getmTitle());			
			Log.i("MARK4", "node id: " + result.getmNodeId());
			Log.i("MARK4", "subnodes size: " + result.getmSubNodes().size());
			Log.i("MARK4", "event date: " + result.getmEventDate());
			Log.i("MARK4", "modifying node properties...");
		}
		
		// some properties might be null, should add check for null and put in master obj
		// from initial call if so.  New one is likely lacking properties from old one
		result.setmNodeType( mNode.getmNodeType() );
		
		
		// it is possible that result has no id, but node has one...
		
		if (mNode.getmNodeId() != null)
		{
			result.setmNodeId( mNode.getmNodeId() );
		}
		// The string is filled only when the result lacks one, while a known id always overrides
		// the result's.
		if (mNode.getmNodeString() != null && result.getmNodeString() == null)
		{
			result.setmNodeString( mNode.getmNodeString() );
		}

		
		// Replaces the top history entry, which was pushed before setNode (as the up and down
		// handlers do). Drawing both the cache and the internet copy replaces it twice instead of
		// adding two entries.
		Globals.getHistory().pop();
		Globals.getHistory().push(result);

		// An empty child list counts as missing: a result with 0 children and a requested node
		// with 5 gets those 5.
		if (result.getmSubNodes() == null || result.getmSubNodes().size() == 0)
		{
			result.setmSubNodes( mNode.getmSubNodes() );
		}
		if (result.getmTitle() == null)
		{
			result.setmTitle( mNode.getmTitle() );
		}

		// This parent link is what the email breadcrumb walks.
		result.setParent(mParentNode);
		
		if (DEBUG_MODE)
		{
			Log.i("MARK4", "new node properties:");
			Log.i("MARK4", "node title: " + result.getmTitle());			
			Log.i("MARK4", "node id: " + result.getmNodeId());
			Log.i("MARK4", "subnodes size: " + result.getmSubNodes().size());
			Log.i("MARK4", "event date: " + result.getmEventDate());
		}
		
		Globals.getNodeTree().addNodeToTree(result);
		

		// A null bitmap clears the image.
		contentImage.setImageBitmap(result.getmHeaderGraphic());
		
		// Offer and contact HTML each get a bold heading prepended; with no HTML the view is
		// emptied and hidden.
		if (result.getmBenefitOffer() != null)
		{
			String offerStr = "<p><strong>Contacts:</strong></p>";
			offerWebView.loadData(offerStr + result.getmBenefitOffer(), MIME_TYPE, ENCODING);
			offerWebView.setVisibility(View.VISIBLE);
		}
		else
		{
			offerWebView.loadData("",MIME_TYPE, ENCODING);
			offerWebView.setVisibility(View.GONE);
		}
		
		if (result.getmContactHtml() != null)
		{
			String contactsStr = "<p><strong>Contacts:</strong></p>";
			contactWebView.loadData(contactsStr + result.getmContactHtml(), MIME_TYPE, ENCODING);
			contactWebView.setVisibility(View.VISIBLE);
		}
		else
		{
			contactWebView.loadData("",MIME_TYPE, ENCODING);
			contactWebView.setVisibility(View.GONE);
		}
		
		if (result.getmContactFacebookUrl() != null)
		{
			facebookImage.setVisibility(View.VISIBLE);
			// The listener captures result, so it opens the URL of the node drawn when it was set;
			// a later draw sets a new listener.
			facebookImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(result.getmContactFacebookUrl()));
					getContext().startActivity(intent);
				}
			});
				
		}
		else
		{
			facebookImage.setVisibility(View.GONE);
		}
		
		if (result.getmContactTwitterUrl() != null)
		{
			twitterImage.setVisibility(View.VISIBLE);
			twitterImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(result.getmContactTwitterUrl()));
					getContext().startActivity(intent);
				}
			});
				
		}
		else
		{
			twitterImage.setVisibility(View.GONE);
		}
		
		if (result.getmContactLinkedInUrl() != null)
		{
			linkedinImage.setVisibility(View.VISIBLE);
			linkedinImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(result.getmContactLinkedInUrl()));
					getContext().startActivity(intent);
				}
			});
		}
		else
		{
			linkedinImage.setVisibility(View.GONE);
		}
		
		// Back is offered only when history holds more than the current entry.
		if (Globals.getHistory().size() > 1)
		{
			backButton.setVisibility(View.VISIBLE);
		}
		else
		{
			backButton.setVisibility(View.INVISIBLE);
		}
		
		// Email is offered only for leaf nodes, those without children.
		if (result.getmSubNodes() == null || result.getmSubNodes().size() == 0)
		{
			emailButton.setVisibility(View.VISIBLE);
		}
		else
		{
			emailButton.setVisibility(View.INVISIBLE);
		}
		
		titleText.setText((result.getmTitle() != null ? result.getmTitle() : mNode.getmTitle()));
		
		// One row per child; rows alternate starting with gray, so three children give gray,
		// white, gray.
		if (result.getmSubNodes() != null)
		{
			boolean isGray = true;
			
			// Rows of the event, what's-new and search link lists show descriptions; only search
			// results show the type.
			boolean showDescription = (result.getmNodeType()==NODE_TYPE.EVENTLINK || result.getmNodeType()==NODE_TYPE.WHATSNEWLINK || result.getmNodeType()==NODE_TYPE.SEARCHLINK ? true : false);
			boolean showType = (result.getmNodeType()==NODE_TYPE.SEARCHLINK ? true : false);
			
			linkHolder.removeAllViews();
			
			for (final Node subNode:result.getmSubNodes())
			{
				final NodeLinkRelativeLayout nlrl = new NodeLinkRelativeLayout(getContext());

				nlrl.setNode(subNode, showDescription, showType);

				final int unselectedColor = getColor(isGray);
				nlrl.setBackgroundColor(unselectedColor);

				// Touch down moves focus to the row to show the selector; returning false lets the
				// click still be handled.
				nlrl.setOnTouchListener(new OnTouchListener() {

				    @Override
				    public boolean onTouch(View arg0, MotionEvent evt) {

				            switch (evt.getAction()) {

				            case MotionEvent.ACTION_DOWN:
				            	
				            	nlrl.requestFocus();
				            	
				                break;
				            }

				        return false;
				    }
				});

				// Focus swaps the row to the system list selector, and losing it restores the
				// row's own stripe color.
				nlrl.setOnFocusChangeListener(new OnFocusChangeListener() {
			        @Override
			        public void onFocusChange(View arg0, boolean isFocused) {

						if (isFocused) {

							nlrl.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.list_selector_background)); 

						} else {

							nlrl.setBackgroundDrawable(null);
							nlrl.setBackgroundColor(unselectedColor);
						}
			        }
			    });

				isGray = (isGray ? false : true);
				linkHolder.addView(nlrl);
				
				// A row is starred when the my_items children contain its node (by Node.equals),
				// or for each row of a MYITEMLINK list.
				if (myItemsRefList != null)
				{
					nlrl.setStarred(myItemsRefList.contains(subNode) || result.getmNodeType()==NODE_TYPE.MYITEMLINK);
				}
				else
				{
					nlrl.setStarred(result.getmNodeType()==NODE_TYPE.MYITEMLINK);
				}
				
				// Row taps only report the child; the listener decides what to open.
				nlrl.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (onLinkClickListener != null)
						{
							onLinkClickListener.onLinkClick(new OnLinkClickEvent(subNode));
						}
					}
				});

			}
		}
	
		// isNew codes: "0" hides both labels, "1" shows the new label, "2" shows the modification
		// time; null or any other value leaves both labels unchanged.
		if (result.getmIsNew() != null)
		{

			if (result.getmIsNew().equals("0"))
			{
				newText.setVisibility(View.GONE);
				modifiedText.setVisibility(View.GONE);
			}
			else if (result.getmIsNew().equals("1"))
			{
				newText.setVisibility(View.VISIBLE);
				modifiedText.setVisibility(View.GONE);
			}
			else if (result.getmIsNew().equals("2"))
			{
				newText.setVisibility(View.GONE);

				try
				{
					// The modified value is read as seconds since the epoch and scaled to
					// milliseconds, so "90" becomes 90000 ms, then formatted in the device's
					// default time zone and locale. A null or non-numeric value throws inside the
					// try and hides the label.
					SimpleDateFormat formatter = new SimpleDateFormat ("MM/dd/yyyy h:mm aaa");
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(Long.valueOf(result.getmDateModified()) * 1000);
	
					String dateStr = formatter.format(calendar.getTime());
					modifiedText.setText(dateStr);
					modifiedText.setVisibility(View.VISIBLE);
				}
				catch (Exception e)
				{
					modifiedText.setVisibility(View.GONE);
				}
			}
		}
		
		// With children, the description is cut to an 80dp preview above the links and "read on"
		// is offered; otherwise it takes its full height. On a density 2.0 screen 80dp is 160px,
		// the float truncated to int.
		if (result.getmSubNodes() != null && result.getmSubNodes().size() > 0)
		{
			readOnText.setVisibility(View.VISIBLE);

			
			// 80dp, but need pixels for webview.height
			int heightPx = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
	        
			// get the layout params:
			LayoutParams contentWebViewLp = (LayoutParams) contentWebView.getLayoutParams();
	        contentWebViewLp.height = heightPx;
	        contentWebView.setLayoutParams(contentWebViewLp);
		}
		else
		{
			readOnText.setVisibility(View.GONE);
			
			// get the layout params:
			LayoutParams contentWebViewLp = (LayoutParams) contentWebView.getLayoutParams();
	        contentWebViewLp.height = LayoutParams.WRAP_CONTENT;
	        contentWebView.setLayoutParams(contentWebViewLp);

			
		}
		
		String description = "";

		if (result.getmDescriptionLong() != null)
		{
			description = result.getmDescriptionLong().trim();
		}

		// A blank description does not show the WebView and withdraws "read on", since there is
		// nothing to expand.
		if (description.length() > 0)
		{
			contentWebView.clearView();
			contentWebView.loadData(description, MIME_TYPE, ENCODING);
			contentWebView.setVisibility(View.VISIBLE);
		}
		else
		{
			readOnText.setVisibility(View.GONE);
		}
		
		// Sibling stepping is offered only under a non-root parent with two or more children;
		// otherwise the buttons stay hidden from setNode.
		boolean upAndDownVis = mParentNode.getmSubNodes().size() > 1 && mParentNode.getmNodeType() != NODE_TYPE.ROOT;

		if (upAndDownVis)
		{
			upButton.setVisibility(View.VISIBLE);
			downButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener)
	{
		this.onLinkClickListener = onLinkClickListener;
	}

	public void setOnNodeLoadListener(OnNodeLoadListener onNodeLoadListener)
	{
		this.onNodeLoadListener = onNodeLoadListener;
	}
	
	private class ContentWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			
			// Each finished page load, including loadData, scrolls the outer ScrollView back to
			// its top for the new content.
			layoutScroller.scrollTo(0, 0);
			
			super.onPageFinished(view, url);
		}
	
		/**
		 * Link navigation in the description opens outside the app: first the stock browser
		 * activity by explicit component, then any app that views the URL. Returning true stops
		 * the WebView from loading it itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	
			final String packageName = "com.android.browser";
			final String className = "com.android.browser.BrowserActivity";
	
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setClassName(packageName, className);
	
			try {
				getContext().startActivity(i);
			} catch (ActivityNotFoundException e) {
				// no such browser on this device: any app that views the url
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
	
			return true;
		}
	}
	
	public void facebookClick (View v)
	{
	}
	
	public void twitterClick (View v)
	{
	}
	

	public void linkedinClick (View v)
	{
	}
	
	/**
	 * Carries a load's outcome: on start, the requested node with null source and result; on
	 * success, the fetched node and its source; on failure, a null node and the failure kind. Its
	 * source is this view.
	 */
	public class OnNodeLoadEvent extends EventObject {

		private Node node;
		private CONTENT_SOURCE contentSource;
		private DATA_RESULT dataResult;

		public OnNodeLoadEvent(Node node, CONTENT_SOURCE contentSource, DATA_RESULT dataResult, Object objectSource)
		{
			super(objectSource);
			this.node = node;
			this.contentSource = contentSource;
			this.dataResult = dataResult;
		}
		
		public Node getNode()
		{
			return node;
		}
		
		public CONTENT_SOURCE getContentSource()
		{
			return contentSource;
		}
		
		public DATA_RESULT getDataResult()
		{
			return dataResult;
		}
	}

	/**
	 * onNodeStartLoad fires once per setNode; onNodeFinishLoad fires for each GOOD main reply, so
	 * it can come once for the cached and again for the internet copy.
	 */
	public interface OnNodeLoadListener extends EventListener {
		public void onNodeStartLoad(OnNodeLoadEvent evt);
		public void onNodeFinishLoad(OnNodeLoadEvent evt);
	}

	/**
	 * Event for a tapped child row; its source is the child node itself.
	 */
	public class OnLinkClickEvent extends EventObject {

		private Node node;

		public OnLinkClickEvent(Node node)
		{
			super(node);
			this.node = node;
		}
		
		public Node getNode()
		{
			return node;
		}
	}

	public interface OnLinkClickListener extends EventListener {
		public void onLinkClick(OnLinkClickEvent evt);
	}
	
	
	/**
	 * Shows the whole description: hides the links and the read-on label and lets the WebView wrap
	 * its content.
	 */
	public void showReadOn()
	{
		readOnText.setVisibility(View.GONE);
		linkHolder.setVisibility(View.GONE);
		showingReadOn = true;
		
		LayoutParams contentWebViewLp = (LayoutParams) contentWebView.getLayoutParams();
        contentWebViewLp.height = LayoutParams.WRAP_CONTENT;
        contentWebView.setLayoutParams(contentWebViewLp);
	}

	/**
	 * Reverses showReadOn, restoring the same 80dp preview height that populateDisplayFromNode
	 * sets for nodes with children.
	 */
	public void hideReadOn()
	{
		readOnText.setVisibility(View.VISIBLE);
		linkHolder.setVisibility(View.VISIBLE);		
		showingReadOn = false;
	
        
		int heightPx = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        LayoutParams contentWebViewLp = (LayoutParams) contentWebView.getLayoutParams();
        contentWebViewLp.height = heightPx;
        contentWebView.setLayoutParams(contentWebViewLp);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		Globals.getApi(getContext()).removeOnApiCallFinishedListener(apiFinishListener);
		super.onDetachedFromWindow();
	}

	/**
	 * Null until a populate call has run; after setNode it still returns the previous node's
	 * result until the new one is drawn.
	 */
	public Node getCurrentlyDisplayedNode()
	{
		return mNodeDisplayResult;
	}
	
	public boolean isShowingReadOn()
	{
		return showingReadOn;
	}
	
	
	
}
