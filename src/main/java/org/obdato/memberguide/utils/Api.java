package org.obdato.memberguide.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obdato.memberguide.Card;
import org.obdato.memberguide.Enums.CONTENT_SOURCE;
import org.obdato.memberguide.Enums.CardType;
import org.obdato.memberguide.Enums.DATA_RESULT;
import org.obdato.memberguide.Enums.Designation;
import org.obdato.memberguide.Enums.NODE_TYPE;
import org.obdato.memberguide.Globals;
import org.obdato.memberguide.Node;
import org.obdato.memberguide.Person;
import org.obdato.memberguide.utils.http.AsynchronousHttpClient;
import org.obdato.memberguide.utils.http.AsynchronousHttpResponseHandler;
import org.obdato.memberguide.utils.http.CookieJar;
import org.obdato.memberguide.utils.http.RequestParams;

/**
 * 
 * Use AsynchronousHttpClient and Response Handler to get internets.  
 * 
 */
public class Api {

	/*
	 * Members
	 */
	static AsynchronousHttpClient ahc = null;
	/**
	 * Set to false on "Unauthorized" failures and in logout.
	 */
	boolean loggedIn = false;
	/**
	 * One jar per Api instance. Each fetch hands it to the shared client before sending.
	 */
	final CookieJar myCookieStore;
	Context mContext;

	/*
	 * Constructor
	 */
	public Api(Context ctx) {
		mContext = ctx;
		// ahc is static, so each new Api replaces the client that all instances share. Each fetch
		// method sets its own cookie jar on it before sending.
		ahc = new AsynchronousHttpClient(mContext);
		myCookieStore = new CookieJar(mContext);
		ahc.setCookieStore(myCookieStore);
	}

	/**
	 * Loads topics.json file in assets directory.  Not talking to internets.
	 * 
	 *
	 */
	public List<Node> readJSONTopicsFile() {

		List<Node> ns = new ArrayList<Node>();

		try {
			// Read JSON from assets
			InputStream is = mContext.getResources().getAssets().open("topics.json");
			// build JSONArray
			JSONArray ja = new JSONArray(convertStreamToString(is));

			// loop through the JSONArray building nodes
			for (int i = 0; i < ja.length(); i++) {

				Node n = Node.createNode(ja.getJSONObject(i), NODE_TYPE.TOPIC);

				// Exact, case-sensitive title matches. Other titles keep the TOPIC type given to
				// createNode.
				if (n.getmTitle().equals("Benefits"))
					n.setmNodeType(NODE_TYPE.BENEFITLINK);
				else if (n.getmTitle().equals("Resources"))
					n.setmNodeType(NODE_TYPE.RESOURCELINK);
				else if (n.getmTitle().equals("Education"))
					n.setmNodeType(NODE_TYPE.EDUCATIONLINK);
				else if (n.getmTitle().equals("News & Networking"))
					n.setmNodeType(NODE_TYPE.NNLINK);
				else if (n.getmTitle().equals("Commercial"))
					n.setmNodeType(NODE_TYPE.COMMERCIALLINK);

				ns.add(n);

			}

			return ns;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns null, not an empty list, when the asset cannot be read or parsed.
		return null;
	}

	/**
	 * Gets the "Topics" object according to the id.  Looks through the json file
	 * and walks the neighbors and neighbors children until it finds the topics object
	 * with the matching id.  NO INTERNETS.  Walks the topics.json file in assets folder.
	 * 
	 */
	public Node gettopics(int id)
	{

		List<Node> ns = Globals.getJsonTopics(mContext);

		// walks the topics once; null if no topic carries the id
		while (true)
		{
			for (int i = 0; i < ns.size(); i++) {

				Node n = ns.get(i);

				if (Globals.DEBUG_MODE) Log.i("MARK3","Seeing if " + n.getmNodeId() + " is same as " + id);

				Node checkedNode = checkNode(n, id);

				if (checkedNode != null)
				{
					if (Globals.DEBUG_MODE) Log.i("MARK3","API returning " + checkedNode.getmNodeId());
					return checkedNode;
				}
			}
			return null;
		}

	}
	
	/**
	 * Search node for topic node with specific id.  Just pass a big topic node and this
	 * will walk it looking for the specific id.  
	 * 
	 * @param n The node to be searched.
	 * @param id The id being searched for in node and it's children.
	 * @return The internals node.
	 */
	public Node gettopics(Node n, int id)
	{

		// Only descendants are searched; n itself is never matched against id.
		List<Node> ns = n.getmSubNodes();

		// walks the subnodes once; null if none carries the id
		while (true)
		{
			for (int i = 0; i < ns.size(); i++) {

				Node checkedNode = checkNode(ns.get(i), id);

				if (checkedNode != null)
					return checkedNode;
			}
			return null;
		}

	}

	/**
	 * Async version. Gets topics (recursively). Walks the topics.json file in assets folder.
	 * 
	 * @param id The id being searched.
	 * @param asyncid The response object unique identifier.
	 */
	public void gettopics(int id, int asyncid)
	{
		if (Globals.DEBUG_MODE) Log.i("MARK3","api - gettopics id: " + id + " asyncid: " + asyncid);

		Node nn = gettopics(id);

		if (Globals.DEBUG_MODE) Log.i("MARK3","api - gettopics verify node id: " + nn.getmNodeId());

		// Fires synchronously, before this method returns, so the listener must be registered
		// before the call. Topics come from the bundled file and are never cached.
		successEvent(nn,asyncid,"nowrite");
	}


	/**
	 * Recursively checks a node for it's own id and it's subnodes.
	 * Helper method
	 * 
	 * @param n The node being checked.
	 * @param id The id being searched for.
	 * 
	 */
	private Node checkNode(Node n, int id)
	{
		n.getmTitle();
		n.getmNodeId();

		if(n.getmNodeId() != null)
		{
			// getmNodeId returns an Integer. Comparing it with the int id unboxes it, so values
			// are compared, not references. The null check above is needed because unboxing a null
			// id throws NullPointerException.
			if(n.getmNodeId() == id)
			{
				return n;    
			}
		}



		// Depth-first, checking the parent before its children, and the first match wins. Every
		// node reached must have a non-null subnode list, because size() is called on it.
		List<Node> ns = n.getmSubNodes();       
		for(int j = 0; j < ns.size(); j++)
		{
			Node in = ns.get(j);
			Node found = checkNode(in, id);
			if(found != null)
			{
				return found;
			}
		}

		return null;
	}


	/**
	 * Converts an InputStream into a String.
	 * 
	 * 
	 * @param is
	 * @return String representation of stream.
	 * @throws IOException
	 */
	public String convertStreamToString(InputStream is) throws IOException {
		// A null stream yields an empty string instead of an exception. The stream is closed in
		// finally even when a read fails.
		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return writer.toString();
		} else {
			return "";
		}
	}

	/*
	 * Public methods below.
	 * 
	 * 
	 */


	/**
	 * Asynchronously sends login request to server, then fires onSuccess response.
	 * If server says user is not logged in, this method sets loggedIn field to false.
	 * 
	 * @param asyncid
	 * @param userid
	 * @param name
	 */
	public void login(final int asyncid, String userid, String name)
	{
		mContext.getSharedPreferences("cookiePrefs", Context.MODE_PRIVATE).getString("sess_id", "no value");

		if (Globals.DEBUG_MODE) Log.i("MARK2","cookie store pre clear: " + myCookieStore.print());
		// The store is emptied before the request, so the login post goes out without cookies from
		// an earlier session.
		myCookieStore.clear();
		if (Globals.DEBUG_MODE) Log.i("MARK2","cookie store post clear: " + myCookieStore.print());

		RequestParams params = new RequestParams();
		params.put("nrds_id", userid);
		params.put("lastname", name);

		AsynchronousHttpResponseHandler handler = new AsynchronousHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response) {

				JSONObject jo = null;

				// LOGIN SUCCESSFUL
				try {

					if (Globals.DEBUG_MODE) Log.i("MARK2","cookie store size: " + myCookieStore.getCookies().size());

					jo = new JSONObject(response);
					logjo(jo, "login - /nrds_login");

					// Build sessid and session_name cookies from the server response.
					String sessid = jo.getString("sessid");
					BasicClientCookie sid = new BasicClientCookie("sessid", jo.getString("sessid"));
					sid.setVersion(1);
					sid.setDomain("app-server.example");
					sid.setPath("/");
					if (Globals.DEBUG_MODE) Log.i("MARK2","cookie store size: " + myCookieStore.getCookies().size());

					String sname = jo.getString("session_name");
					BasicClientCookie sn = new BasicClientCookie("session_name", jo.getString("session_name"));
					sn.setVersion(1);
					sn.setDomain("app-server.example");
					sn.setPath("/");

					new BasicClientCookie(sname, sessid);
					sn.setVersion(1);
					sn.setDomain("app-server.example");
					sn.setPath("/");
					if (Globals.DEBUG_MODE) Log.i("MARK2","cookie store size: " + myCookieStore.getCookies().size());
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (Globals.DEBUG_MODE) Log.i("MARK2","cookie store post login success: " + myCookieStore.print());


				// jo is still null here if the body did not parse as JSON. A null Person becomes
				// SERVER_ERROR, and a valid one is fired but not cached.
				Person p = Person.createPerson(jo);
				if (p==null)
				{
					failEvent("Problem logging in and creating a valid user.  Check that your device has proper Internet access with a browser.",asyncid);
					return;
				}

				successEvent(p,asyncid,"nowrite");
			}

			@Override
			public void onFailure(Throwable error)
			{
				if (Globals.DEBUG_MODE) Log.i("MARK","*******fail");
				if (Globals.DEBUG_MODE) Log.i("MARK",error + " - " + error.getMessage());

				if (error.getMessage()!=null)
				{
					// "Not Acceptable" is reported as success, with a String payload instead of a
					// Person, so listeners must check the response type. "Unauthorized" gives
					// AUTH_ERROR. Anything else, including a null message, gives TIMEOUT.
					if (error.getMessage().equals("Not Acceptable"))
					{
						if (Globals.DEBUG_MODE) Log.i("MARK","already logged in");
						successEvent("already logged in",asyncid,"nowrite");
						return;
					}
					else if (error.getMessage().equals("Unauthorized"))
					{
						loggedIn = false;
						failAuthEvent(error.toString(), asyncid);
						if (Globals.DEBUG_MODE) Log.i("MARK","not logged in");
						return;
					}
				}
				
				failTimeoutEvent(error.toString(), asyncid);
			}
		};

		ahc.post("http://app-server.example/mobileapp/user/nrds_login", params, handler);
	}

	public void logout(final int asyncid, String userid, String name)
	{
		RequestParams params = new RequestParams();
		params.put("nrds_id", userid);
		params.put("lastname", name);

		AsynchronousHttpResponseHandler handler = new AsynchronousHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response) {

				try {
					// Cleared before parsing, so it is false even when the body is not JSON. The
					// cookies below are cleared in either case.
					loggedIn = false;
					if (Globals.DEBUG_MODE) Log.i("MARK","*******success");
					JSONObject jo = new JSONObject(response);
					logjo(jo, "logout - /nrds_logout");

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Server terminates sessions, so destroy our copy of the cookies.
				// Erase local cookies
				if (Globals.DEBUG_MODE) Log.i("MARK2","cookie store pre clear: " + myCookieStore.print());
				myCookieStore.clear();
				if (Globals.DEBUG_MODE) Log.i("MARK2","cookie store post clear: " + myCookieStore.print());

				
				successEvent(response,asyncid,"nowrite");
			}

			@Override
			public void onFailure(Throwable error)
			{
				if (Globals.DEBUG_MODE) Log.i("MARK","*******fail");
				if (Globals.DEBUG_MODE) Log.i("MARK",error + " - " + error.getMessage());

				if (error.getMessage()!=null)
				{
					// Unlike login, "Not Acceptable" here is reported as AUTH_ERROR.
					if (error.getMessage().equals("Not Acceptable"))
					{
						failAuthEvent(error.toString(), asyncid);
						if (Globals.DEBUG_MODE) Log.i("MARK","already logged in");
						return;
					}
					if (error.getMessage().equals("Unauthorized"))
					{
						loggedIn = false;
						failAuthEvent(error.toString(), asyncid);
						if (Globals.DEBUG_MODE) Log.i("MARK","not logged in");
						return;
					}
				}
				
				failTimeoutEvent(error.toString(), asyncid);
			}
		};

		ahc.setCookieStore(myCookieStore);

		ahc.post("http://app-server.example/mobileapp/user/logout", params, handler);

	}


	/**
	 * Gets a view asynchronously.  Internets!
	 * 
	 * What this does is use the view name to figure out which next url to
	 * pull data from.  Also based on the view you can assume interesting
	 * things based on the data.  Always firesEvent of response.
	 *
	 * @param asyncid The response object unique identifier.
	 * @param view The view to be pulled from the server.
	 */
	public void getView(final int asyncid, final String view)
	{
		// call api
		AsynchronousHttpResponseHandler handler = new AsynchronousHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response) {

				StringManipulation.logLongString("getView response", response);

				try {

					JSONArray ja = new JSONArray(response);

					NODE_TYPE nodeType = null;
					if (view.equals("whats_new"))
						nodeType = NODE_TYPE.WHATSNEWLINK;
					if (view.equals("events"))
						nodeType = NODE_TYPE.EVENTLINK;
					if (view.equals("my_items"))
						nodeType = NODE_TYPE.MYITEMLINK;
					// Only events, whats_new and my_items get a type and title. Any other view
					// leaves nodeType null and keeps the view name as the title. The container id
					// is always -1.
					Node n = new Node(view, -1, nodeType);

					if (view.equals("events"))
						n.setmTitle("Events");
					else if (view.equals("whats_new"))
						n.setmTitle("What's New");
					else if (view.equals("my_items"))
						n.setmTitle("My Items");

					List<Node> ns = new ArrayList<Node>();

					for (int i = 0; i < ja.length(); i++) {

						Node in = Node.createNode(ja.getJSONObject(i), nodeType);

						if (view.equals("events"))
						{
							in.setmNodeType(NODE_TYPE.EVENT);
							in.setmParentBreadcrumbString("Events");
						}
						else if (view.equals("whats_new"))
						{
							in.setmNodeType(NODE_TYPE.WHATSNEW);
							in.setmParentBreadcrumbString("What's New");
						}
						// MY ITEMS CAN BE SEVERAL DIFFERENT THINGS, SORT IT OUT
						else if (view.equals("my_items"))
						{
							// Null is checked first because equals on a null type would throw.
							// Null, "page" and unknown types all become CONTENT.
							if (in.getmTypePerServer() == null)
							{
								in.setmNodeType(NODE_TYPE.CONTENT);
								in.setmParentBreadcrumbString("Content");
							}
							else if (in.getmTypePerServer().equals("page"))
							{
								in.setmNodeType(NODE_TYPE.CONTENT);
								in.setmParentBreadcrumbString("Content");
							}
							else if (in.getmTypePerServer().equals("event"))
							{
								in.setmNodeType(NODE_TYPE.EVENT);
								in.setmParentBreadcrumbString("Event");
							}
							else if (in.getmTypePerServer().equals("benefit"))
							{
								in.setmNodeType(NODE_TYPE.BENEFIT);
								in.setmParentBreadcrumbString("Benefit");
							}
							else
							{
								in.setmNodeType(NODE_TYPE.CONTENT);
								in.setmParentBreadcrumbString("Content");
							}
						}

						ns.add(in);

					}

					n.setmSubNodes(ns);

					successEvent(n,asyncid,"VIEW."+view);


				} catch (JSONException e) {
					if(Globals.DEBUG_MODE) Log.i("MARK", "json e - " + e);
					e.printStackTrace();
					failParseEvent(e.toString(),asyncid);
				}

			}

			@Override
			public void onFailure(Throwable error)
			{
				if (Globals.DEBUG_MODE) Log.i("MARK","*******fail");
				if (Globals.DEBUG_MODE) Log.i("MARK",error + " - " + error.getMessage());

				// Only an "Unauthorized" message is told apart. Every other failure, including
				// other HTTP errors and a null message, is reported as TIMEOUT.
				if (error.getMessage()!=null && error.getMessage().equals("Unauthorized"))
				{
					loggedIn = false;
					failAuthEvent(error.toString(), asyncid);
					if (Globals.DEBUG_MODE) Log.i("MARK","not logged in");
					return;
				}
				failTimeoutEvent(error.toString(), asyncid);
			}



		};

		int num = 1;
		if (view.equals("whats_new"))
			num = 2;

		if (Globals.DEBUG_MODE) Log.i("MARK2","getview cookiestore:" + myCookieStore.print());
		ahc.setCookieStore(myCookieStore);
		// The view name is placed into the path unencoded. For example, "events" requests
		// views/events.json?display_id=services_views_service_1, and only "whats_new" uses
		// service_2.
		ahc.get("http://app-server.example/mobileapp/views/"+view+".json?display_id=services_views_service_"+num,handler);


		// After calling for new data we see if there is local data.
		// If so we fire it, since we already started the asynch call 
		// above to pull latest from web.
		Node n = (Node)loadFromCache("VIEW."+view);
		if (n != null)
			successEventCache(n,asyncid,"VIEW."+view);

	}

	/**
	 * Gets benefits asynchronously.  Internet retrieval.  
	 * 
	 * Note: leads to Benefits index page.  Always fires event of response.
	 * 
	 * @param asyncid The response object unique identifier.
	 * @param benefitCategoryKey Key for the specific benefit you are looking for.
	 *               values include: office-solutions, insurance, travel, marketing, etc.
	 * 
	 */
	public void getBenefits(final int asyncid, final String benefitCategoryKey ) {
		// call api
		AsynchronousHttpResponseHandler handler = new AsynchronousHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response) {
				if (Globals.DEBUG_MODE) Log.i("MARK", response);
				try {
					JSONArray ja = new JSONArray(response);

					// The category is taken from the first element only. An empty array makes
					// getJSONObject(0) throw JSONException, which is reported as PARSE_ERROR.
					String key = ja.getJSONObject(0).getString(
							"node_data_field_benefit_category_field_benefit_category_value");


					// Keys not listed below keep the title "unset" and the id -100000. Each listed
					// key gets its own fixed negative id, from -20000 for "edu-tools" to -20007
					// for "coming-soon".
					String faketitle = "unset";
					int fakeid = -100000;
					if (key.equals("edu-tools")) {
						fakeid = -20000;
						faketitle = "Educational Tools";
					}
					if (key.equals("fspp")) {
						fakeid = -20001;
						faketitle = "Financial Services & Personal Protection";
					}
					if (key.equals("technology")) {
						fakeid = -20002;
						faketitle = "Technology";
					}
					if (key.equals("travel")) {
						fakeid = -20003;
						faketitle = "Travel";
					}
					if (key.equals("marketing")) {
						fakeid = -20004;
						faketitle = "Marketing";
					}
					if (key.equals("office-solutions")) {
						fakeid = -20005;
						faketitle = "Office Solutions";
					}
					if (key.equals("insurance")) {
						fakeid = -20006;
						faketitle = "Insurance";
					}
					if (key.equals("coming-soon")) {
						fakeid = -20007;
						faketitle = "Coming Soon";
					}

					Node n = new Node(faketitle, fakeid,
							NODE_TYPE.BENEFITLINK);

					List<Node> ns = new ArrayList<Node>();

					for (int i = 0; i < ja.length(); i++) {

						Node in = Node.createNode(ja.getJSONObject(i),
								NODE_TYPE.BENEFITLINK);

						// NEED TO CHANGE IT TO INDIVIDUAL BENEFIT
						// as we are coming from dynamically parsed list.

						in.setmNodeType(NODE_TYPE.BENEFIT);
						in.setmParentBreadcrumbString("Benefit");

						ns.add(in);

					}

					n.setmSubNodes(ns);

					successEvent(n,asyncid,"BENEFIT."+benefitCategoryKey);

				} catch (JSONException e) {
					if (Globals.DEBUG_MODE) Log.i("MARK", "json e - " + e);
					e.printStackTrace();
					failParseEvent(e.toString(),asyncid);
				}

			}

			@Override
			public void onFailure(Throwable error) {
				if (Globals.DEBUG_MODE) Log.i("MARK", "*******fail");
				if (Globals.DEBUG_MODE) Log.i("MARK", error + " - " + error.getMessage());

				if (error.getMessage()!=null && error.getMessage().equals("Unauthorized"))
				{
					loggedIn = false;
					failAuthEvent(error.toString(), asyncid);
					if (Globals.DEBUG_MODE) Log.i("MARK","not logged in");
					return;
				}
				failTimeoutEvent(error.toString(), asyncid);
			}

		};


		// Fire cached data first if there is any, then pull latest from web.
		Node n = (Node)loadFromCache("BENEFIT."+benefitCategoryKey);
		if (n != null)
			successEventCache(n,asyncid,"BENEFIT."+benefitCategoryKey);


		
		if (Globals.DEBUG_MODE) Log.i("MARK2","benefits cookiestore:" + myCookieStore.print());
		ahc.setCookieStore(myCookieStore);
		// The category key is appended to args unencoded.
		ahc.get("http://app-server.example/mobileapp/views/benefits.json?display_id=services_views_service_1&args="+benefitCategoryKey,handler);

	}



	/**
	 * Asks the server for the subtopics associated with a content node
	 * and fires them to the listeners as a list of nodes.
	 * 
	 */
	public void addSubnodesFromInternet(final JSONObject incoming, 
			                            final int id,
			                            final int uniqueid,
			                            final String breadcrumb)
	{
		    if (Globals.DEBUG_MODE) Log.i("MARK2","Gonna add some subnodes yo! " + id);
		
			// Maps the content id to a block number for the URL: 1 gives block_1, 1563 gives
			// block_2, 7 gives block_3, 1550 gives block_5. Any other id gives block_0.
			int blockid = 0;
			if (id == 1)
				blockid = 1;
			else if (id== 1563)
				blockid =2;
			else if (id== 7)
				blockid =3;
			else if (id== 1550)
				blockid =5;
			final int bid = blockid;

		    
			// pull down subnodes urls from internet
			final List<Node> ns = new ArrayList<Node>();
			
			AsynchronousHttpResponseHandler handler = new AsynchronousHttpResponseHandler()
			{
				
				@Override
				public void onSuccess(String response) {
					
					if (Globals.DEBUG_MODE) Log.i("MARK2","subnodes inner response: " + response);
					if (Globals.DEBUG_MODE) Log.i("MARK2","Got the subnodes from inets: " + id +". blockid: " + bid);

					
					
					try {

						JSONArray ja = new JSONArray(response);
						
						for (int i = 0; i < ja.length(); i++) {

							Node n = Node.createNode(ja.getJSONObject(i), NODE_TYPE.TOPIC);

							// ADD ! TO TITLE, TO DISTINGUISH EXTERNAL TITLES FROM 
							// INTERNAL TITLES IN MAIN TOPICS JSON FILE.  AESTHETICS.
							n.setmTitle(n.getmTitle()+"!");
							
							// NEED TO DERIVE ID FROM MENU LINKS LINK PATH
							// .../node/91
							// string looks like: "menu_links_link_path":"node\/91","
							// Get index of \  next char
							String nodestring = ja.getJSONObject(i).getString("menu_links_link_path");
							// Takes everything after the first '/', e.g. "node/91": indexOf gives
							// 4, substring(5) gives "91", and the id becomes 91. With no '/',
							// indexOf returns -1 and the whole string is parsed.
							int index = nodestring.indexOf('/');
							nodestring = nodestring.substring(index+1);
							n.setmNodeId(Integer.parseInt(nodestring));
							
							n.setmParentBreadcrumbString(breadcrumb);
							

							ns.add(n);

						}
						
						if (Globals.DEBUG_MODE) Log.i("MARK2",ns.size() + " items in ns.");

					} catch (JSONException e) {
						if (Globals.DEBUG_MODE) Log.i("MARK", "json e - " + e);
						e.printStackTrace();
					}
					
					// Fires as a success even after a JSONException. Listeners then get the nodes
					// parsed before the error, possibly an empty list. Nothing is cached.
					successEvent(ns, uniqueid, "nowrite");
				}

				@Override
				public void onFailure(Throwable error)
				{
					if (Globals.DEBUG_MODE) Log.i("MARK2","Failed getting the subnodes from inets: " + id);

					failEvent("failure getting dynamic subtopics for content: "+id, uniqueid);

				}
			};

			String url = "http://app-server.example/mobileapp/views/subtopics.json?display_id=block_"+bid;
			if (Globals.DEBUG_MODE) Log.i("MARK2","subtopics cookiestore:" + myCookieStore.print());
			ahc.setCookieStore(myCookieStore);
			ahc.get(url, handler);

			if (Globals.DEBUG_MODE) Log.i("MARK2","get: " + url);

	}
	


	
	
	
	/**
	 * Gets content asynchronously.  Internets!  Assumes content is the default nodetype.
	 * 
	 * Note: Content - always fires event with response
	 * 
	 * @param asyncid The response object unique identifier.
	 * @param nid The node id being queried for.   
	 * @return The result object passes to the Listener, will either be the Node, 
	 *         or a string result if no node needs to be returned
	 */
	public void getContent(final int asyncid, final int nid) {
		getContent(asyncid, nid,NODE_TYPE.CONTENT);
	}

	/**
	 * Gets content asynchronously.  Internets!
	 * 
	 * Note: Content - always fires event with response
	 * 
	 * @param asyncid The response object unique identifier.
	 * @param nid The node id.   
	 * @param nodetype Calling method explicitly sets the node type being returned.
	 * @return The result object passes to the Listener, will either be the Node, 
	 *         or a string result if no node needs to be returned
	 */
	public void getContent(final int asyncid, final int nid, final NODE_TYPE nodetype) {
		if (Globals.DEBUG_MODE) Log.i("MARK3","api - get content " + nid);

		// call api
		AsynchronousHttpResponseHandler handler = new AsynchronousHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response) {
				if (Globals.DEBUG_MODE) Log.i("MARK", response);
				if (Globals.DEBUG_MODE) Log.i("MARK3","api - onSuccess, response: " + response);
				try {
					JSONObject jo = new JSONObject(response);

					Node n2 = Node.createNode(jo,nodetype);

					if (Globals.DEBUG_MODE) Log.i("MARK3","api - getContent, node: " + n2.getmNodeId() + " about to fire with asyncid: " + asyncid);
					successEvent(n2,asyncid,"CONTENT."+nid);

				} catch (JSONException e) {
					if (Globals.DEBUG_MODE) Log.i("MARK", "json e - " + e);
					e.printStackTrace();
					failParseEvent(e.toString(),asyncid);
				}


			}

			@Override
			public void onFailure(Throwable error)
			{
				if (Globals.DEBUG_MODE) Log.i("MARK3","*******fail");
				if (Globals.DEBUG_MODE) Log.i("MARK", error + " - " + error.getMessage());

				if (error.getMessage()!=null && error.getMessage().equals("Unauthorized"))
				{
					loggedIn = false;
					failAuthEvent(error.toString(), asyncid);
					if (Globals.DEBUG_MODE) Log.i("MARK","not logged in");
					return;
				}

				failTimeoutEvent(error.toString(), asyncid);

			}

		};

		if (Globals.DEBUG_MODE) Log.i("MARK2","getnode cookiestore:" + myCookieStore.print());
		ahc.setCookieStore(myCookieStore);
		ahc.get("http://app-server.example/mobileapp/node/"+nid+".json",handler);

		// After calling for new data we see if there is local data.
		// If so we fire it, since we already started the asynch call 
		// above to pull latest from web.
		Node n = (Node)loadFromCache("CONTENT."+nid);
		if (n != null)
			successEventCache(n,asyncid,"CONTENT."+nid);

	}

	/**
	 * Gets individual contact asynchronously.  Internets!
	 * 
	 * The contact is fetched using the node.json api call.
	 * 
	 * Note: Contact - always fires event with response
	 * 
	 * @param asyncid The response object unique identifier.
	 * @param nid The node id being queried for.   
	 * @return The result object passes to the Listener, will either be the Node, 
	 *         or a string result if no node needs to be returned
	 */
	public void getContact(final int asyncid, final int nid ) {

		// call api
		AsynchronousHttpResponseHandler handler = new AsynchronousHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response) {
				if (Globals.DEBUG_MODE) Log.i("MARK", response);
				try {
					JSONObject jo = new JSONObject(response);

					Node n2 = Node.createNode(jo,NODE_TYPE.CONTACT);

					// Use the requested id rather than the one in the response.
					n2.setmNodeId(nid);

					successEvent(n2,asyncid,"CONTACT."+nid);

				} catch (JSONException e) {
					if (Globals.DEBUG_MODE) Log.i("MARK", "json e - " + e);
					e.printStackTrace();
					failParseEvent(e.toString(),asyncid);
				}


			}

			@Override
			public void onFailure(Throwable error)
			{
				if (Globals.DEBUG_MODE) Log.i("MARK","*******fail");
				if (Globals.DEBUG_MODE) Log.i("MARK", error + " - " + error.getMessage());

				if (error.getMessage()!=null && error.getMessage().equals("Unauthorized"))
				{
					loggedIn = false;
					failAuthEvent(error.toString(), asyncid);
					if (Globals.DEBUG_MODE) Log.i("MARK","not logged in");
					return;
				}
				
				failTimeoutEvent(error.toString(), asyncid);
			}

		};

		if (Globals.DEBUG_MODE) Log.i("MARK2","getnode cookiestore:" + myCookieStore.print());
		ahc.setCookieStore(myCookieStore);
		ahc.get("http://app-server.example/mobileapp/node/"+nid+".json",handler);

		// After calling for new data we see if there is local data.
		// If so we fire it, since we already started the asynch call 
		// above to pull latest from web.
		Node n = (Node)loadFromCache("CONTACT."+nid);
		if (n != null)
			successEventCache(n,asyncid,"CONTACT."+nid);

	}


	/**
	 * Get nodes that match search term asynchronously.  Internets!
	 * 
	 * Note: term - search term used, e.g., "animals"
	 *       
	 *       Always fires event with response
	 * 
	 * @param asyncid The response object unique identifier.
	 * @param term The term being queried for.   
	 * @return The result object passes to the Listener, will either be the Node, 
	 *         or a string result if no node needs to be returned
	 */
	public void search(final int asyncid, final String term ) {

		// call api
		AsynchronousHttpResponseHandler handler = new AsynchronousHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response) {

				if (Globals.DEBUG_MODE) Log.i("MARK", response);
				try {
					JSONArray ja = new JSONArray(response);

					Node n = new Node("Search", -1, NODE_TYPE.SEARCH);

					List<Node> ns = new ArrayList<Node>();

					for (int i = 0; i < ja.length(); i++) {

						Node in = Node.createNode(ja.getJSONObject(i), NODE_TYPE.SEARCH);


						// SEARCH WILL BE OF MANY TYPES, MAKE SURE WE SET TYPE PRETTY
						if (in.getmTypePerServer() == null)
						{
							in.setmNodeType(NODE_TYPE.CONTENT);
							in.setmParentBreadcrumbString("Content");
						}
						else if (in.getmTypePerServer().equals("page"))
						{
							in.setmNodeType(NODE_TYPE.CONTENT);
							in.setmParentBreadcrumbString("Content");
						}
						else if (in.getmTypePerServer().equals("event"))
						{
							in.setmNodeType(NODE_TYPE.EVENT);
							in.setmParentBreadcrumbString("Event");
						}
						else if (in.getmTypePerServer().equals("benefit"))
						{
							in.setmNodeType(NODE_TYPE.BENEFIT);
							in.setmParentBreadcrumbString("Benefit");
						}
						else
						{
							in.setmNodeType(NODE_TYPE.CONTENT);
							in.setmParentBreadcrumbString("Content");
						}



						ns.add(in);

					}

					n.setmSubNodes(ns);

					successEvent(n, asyncid,"nowrite");

				} catch (JSONException e) {
					if (Globals.DEBUG_MODE) Log.i("MARK", "json e - " + e);
					e.printStackTrace();
					failParseEvent(e.toString(),asyncid);
				}


			}

			@Override
			public void onFailure(Throwable error)
			{
				if (Globals.DEBUG_MODE) Log.i("MARK","*******fail");
				if (Globals.DEBUG_MODE) Log.i("MARK", error + " - " + error.getMessage());

				if (error.getMessage()!=null && error.getMessage().equals("Unauthorized"))
				{
					loggedIn = false;
					failAuthEvent(error.toString(), asyncid);
					if (Globals.DEBUG_MODE) Log.i("MARK","not logged in");
					return;
				}
				
				failTimeoutEvent(error.toString(), asyncid);
			}

		};

		if (Globals.DEBUG_MODE) Log.i("MARK2","search cookiestore:" + myCookieStore.print());
		
		// encode the term so it can't break out of the query parameter
		String query = term;
		// A null term skips encoding. Otherwise reserved characters are escaped so they stay
		// inside the s parameter, e.g. "a b&c" becomes "a+b%26c".
		try {
			if (term != null)
				query = URLEncoder.encode(term, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		ahc.setCookieStore(myCookieStore);
		ahc.get("http://app-server.example/mobileapp/views/node_search.json?display_id=services_views_service_1&s=" + query, handler);
	}


	/**
	 * Flags a new bookmark on server asynchronously.  Internets!
	 * 
	 * @param asyncid The response object unique identifier.
	 * @param nodeid The id of the node being bookmarked.
	 * @return The result object passes to the Listener, will either be the Node, 
	 *         or a string result if no node needs to be returned
	 */
	public void flag(final int asyncid, final int nodeid )
	{
		// HANDLE RESPONSE
		AsynchronousHttpResponseHandler handler = new AsynchronousHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response) {

				if (Globals.DEBUG_MODE) Log.i("MARK", response);
				try {
					JSONObject jo = new JSONObject(response);

					// A body without a "response" key throws JSONException and becomes
					// PARSE_ERROR. Any value other than "success" becomes SERVER_ERROR.
					String rresp = jo.getString("response");

					// FLAG WORKED
					if (rresp.equals("success"))
					{
						if (Globals.DEBUG_MODE) Log.i("MARK","flag worked" + nodeid);
						successEvent("flag success", asyncid,"nowrite");
					}
					else
						failEvent("unflag failed - " + response, asyncid);

				} catch (JSONException e) {
					if (Globals.DEBUG_MODE) Log.i("MARK", "json e - " + e);
					e.printStackTrace();
					failParseEvent(e.toString(),asyncid);
				}


			}

			@Override
			public void onFailure(Throwable error)
			{
				if (Globals.DEBUG_MODE) Log.i("MARK","*******fail");
				if (Globals.DEBUG_MODE) Log.i("MARK", error + " - " + error.getMessage());

				if (error.getMessage()!=null && error.getMessage().equals("Unauthorized"))
				{
					loggedIn = false;
					failAuthEvent(error.toString(), asyncid);
					if (Globals.DEBUG_MODE) Log.i("MARK","not logged in");
					return;
				}
				
				failTimeoutEvent(error.toString(), asyncid);
			}
		};


		// POST TO SERVER RETURN
		RequestParams params = new RequestParams();
		params.put("flag_name", "bookmarks");
		// The node id is sent both in the path and as content_id.
		params.put("content_id", nodeid + "");

		ahc.post("http://app-server.example/mobileapp/node/"+nodeid+"/flag.json",params,handler);

	}

	/**
	 * Un-flags a bookmark on server asynchronously.  Takes off bookmark.  Internets!
	 * 
	 * @param asyncid The response object unique identifier.
	 * @param nodeid The id of the node being unbookmarked.
	 * @return The result object passes to the Listener, will either be the Node, 
	 *         or a string result if no node needs to be returned
	 */
	public void unflag(final int asyncid, final int nodeid )
	{
		// HANDLE RESPONSE
		AsynchronousHttpResponseHandler handler = new AsynchronousHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response) {

				if (Globals.DEBUG_MODE) Log.i("MARK", response);
				try {
					JSONObject jo = new JSONObject(response);

					// Same rule as flag: a missing "response" key gives PARSE_ERROR, and any value
					// other than "success" gives SERVER_ERROR.
					String rresp = jo.getString("response");

					// UNFLAG WORKED
					if (rresp.equals("success"))
					{
						if (Globals.DEBUG_MODE) Log.i("MARK","unflag worked " + nodeid);
						successEvent("unflag success", asyncid,"nowrite");
					}
					else
						failEvent("unflag failed - " + response, asyncid);

				} catch (JSONException e) {
					if (Globals.DEBUG_MODE) Log.i("MARK", "json e - " + e);
					e.printStackTrace();
					failParseEvent(e.toString(),asyncid);
				}

			}

			@Override
			public void onFailure(Throwable error)
			{
				if (Globals.DEBUG_MODE) Log.i("MARK","*******fail");
				if (Globals.DEBUG_MODE) Log.i("MARK", error + " - " + error.getMessage());

				if (error.getMessage()!=null && error.getMessage().equals("Unauthorized"))
				{
					loggedIn = false;
					failAuthEvent(error.toString(), asyncid);
					if (Globals.DEBUG_MODE) Log.i("MARK","not logged in");
					return;
				}
				
				failTimeoutEvent(error.toString(), asyncid);
			}
		};


		// POST TO SERVER RETURN
		RequestParams params = new RequestParams();
		params.put("flag_name", "bookmarks");
		// The node id is sent both in the path and as content_id.
		params.put("content_id", nodeid + "");

		ahc.post("http://app-server.example/mobileapp/node/"+nodeid+"/unflag.json",params,handler);

	}



	/**
	 * Gets card (background and designations) asynchronously, saves it
	 * and fires the updated card to the listeners.
	 * 
	 * 
	 * @param asyncid The response object unique identifier.
	 * @param p The person the card belongs to.
	 * @param card The card to be updated with the server values.
	 */
	public void getCard(final int asyncid, final Person p, final Card card )
	{

		AsynchronousHttpResponseHandler handler = new AsynchronousHttpResponseHandler()
		{

			@Override
			public void onSuccess(String response) {
				if (Globals.DEBUG_MODE) Log.i("MARK", response);
				try {
					JSONObject jo = new JSONObject(response);

					String background = jo.getString("background");
					String designations = jo.getString("designations");

					List<Designation> ds = new ArrayList<Designation>();
					if (designations.length()>0)
					{
						// An empty string is skipped first, because "".split(",") yields one empty
						// element and valueOf would reject it. A name that is not a Designation
						// constant throws IllegalArgumentException, which the generic catch below
						// reports as SERVER_ERROR.
						String[] dls = designations.split(",");
						for (String d: dls)
						{
							ds.add(Designation.valueOf(d));
						}
					}

					if (Globals.DEBUG_MODE) Log.i("MARK2","((((((((((((((((((((((( " + card.getmCardBackground());
					card.setmCardBackground(background);
					if (Globals.DEBUG_MODE) Log.i("MARK2","((((((((((((((((((((((( " + card.getmCardBackground());

					card.setmCardDesignationList(ds);

					// The card is saved before listeners are told. A parse or save failure fires
					// an error instead, and the card object may already hold the new background.
					Card.save(card, mContext);

					successEvent(card,asyncid,"nowrite");

				} catch (JSONException e) {
					if (Globals.DEBUG_MODE) Log.i("MARK", "json e - " + e);
					e.printStackTrace();
					failParseEvent(e.toString(),asyncid);
				}
				catch(Exception e)
				{
					failEvent(e.toString(),asyncid);
				}


			}

			@Override
			public void onFailure(Throwable error)
			{
				if (Globals.DEBUG_MODE) Log.i("MARK","*******fail");
				if (Globals.DEBUG_MODE) Log.i("MARK", error + " - " + error.getMessage());

				if (error.getMessage()!=null && error.getMessage().equals("Unauthorized"))
				{
					loggedIn = false;
					failAuthEvent(error.toString(), asyncid);
					if (Globals.DEBUG_MODE) Log.i("MARK","not logged in");
					return;
				}

				failTimeoutEvent(error.toString(), asyncid);

			}



		};

		// No setCookieStore call here, so the post uses whatever store was last set on the shared
		// client. No parameters are sent.
		ahc.post("http://app-server.example/mobileapp/user/get_card.json",handler);

	}


	/**
	 * Sends user selected card status items to server (cardtype, designations).
	 * Asynch web call.
	 * 
	 * 
	 * @param asyncid The response object unique identifier.
	 * @param ct The selected card background.
	 * @param ds The selected designations.
	 */
	public void setCard(final int asyncid, final CardType ct, final List<Designation> ds )
	{

		AsynchronousHttpResponseHandler handler = new AsynchronousHttpResponseHandler()
		{

			@Override
			public void onSuccess(String response) {
				if (Globals.DEBUG_MODE) Log.i("MARK", response);

				// Only a body that is exactly "true" counts as success. Any other text, including
				// "true" with surrounding whitespace, fires SERVER_ERROR.
				if (response.equals("true"))
				{
					successEvent("set card true",asyncid,"nowrite");
				}
				else
				{
					failEvent("set card false",asyncid);
				}


			}

			@Override
			public void onFailure(Throwable error)
			{
				if (Globals.DEBUG_MODE) Log.i("MARK","*******fail");
				if (Globals.DEBUG_MODE) Log.i("MARK", error + " - " + error.getMessage());

				if (error.getMessage()!=null && error.getMessage().equals("Unauthorized"))
				{
					loggedIn = false;
					failAuthEvent(error.toString(), asyncid);
					if (Globals.DEBUG_MODE) Log.i("MARK","not logged in");
					return;
				}

				failTimeoutEvent(error.toString(), asyncid);
			}


		};


		// POST TO SERVER RETURN
		RequestParams params = new RequestParams();
		
		if (Globals.DEBUG_MODE) Log.i("MARK","set card background: " + ct.toString());
		params.put("background", ct.toString());
		// Joins the names with commas and strips the one trailing comma, e.g. [A, B] gives "A,B,"
		// and then "A,B". An empty list sends "".
		String dString = "";
		for (Designation d: ds)
		{
			dString += d + ",";
		}
		if (Globals.DEBUG_MODE) Log.i("MARK2","setcard, dstring: " + dString);
		if (dString.length() >0 )
		{
			if (dString.substring(dString.length()-1).equals(","))
				dString = dString.substring(0,dString.length()-1);

		}
		if (Globals.DEBUG_MODE) Log.i("MARK","set card designation: " + dString);
		params.put("designations", dString);

		ahc.post("http://app-server.example/mobileapp/user/set_card.json",params,handler);

	}



	/**
	 * What to do on parse failure.
	 * 
	 * This will parse the return and see if the results
	 * are because you are not logged in or they are an issue at the server end.
	 * 
	 */
	void parseFail(Throwable error)
	{
		if (Globals.DEBUG_MODE) Log.i("MARK","*******fail");
		if (Globals.DEBUG_MODE) Log.i("MARK", error + " - " + error.getMessage());

		String s = error.getMessage();

		if (s != null)
		{
			// Only logs and clears loggedIn; it fires no event.
			if (error.getMessage().equals("Not Acceptable"))
			{
				if (Globals.DEBUG_MODE) Log.i("MARK","already logged in");
			}
			if (error.getMessage().equals("Unauthorized"))
			{
				loggedIn = false;
				if (Globals.DEBUG_MODE) Log.i("MARK","not logged in");
			}
		}
		else if (error.toString().equals("java.net.ConnectException"))
		{
			if (Globals.DEBUG_MODE) Log.i("MARK","Common site not available problem");
		}

	}


	/**
	 * Logs the names and values of a JSONObject.
	 * 
	 * This is just for units to debug.
	 * 
	 * @param jo  The object to be logged.
	 * @param title A description of what the object is if needed.
	 *
	 */
	private void logjo(JSONObject jo, String title)
	{

		if (Globals.DEBUG_MODE) Log.i("MARK",jo.toString());
		try {
			if (Globals.DEBUG_MODE) Log.i("MARK","** " + title + " **");

			JSONArray nameArray = jo.names();
			// Values line up with nameArray by index, so each pair logged is one key and its
			// value.
			JSONArray valArray = jo.toJSONArray(nameArray);
			for (int i =0; i< valArray.length(); i++)
			{
				String p = nameArray.getString(i) + "," + valArray.getString(i);
				if (Globals.DEBUG_MODE) Log.i("MARK",p);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Logs the names and values of a JSONArray.
	 * 
	 * This is just for units to debug.
	 * 
	 * @param ja  The array to be logged.
	 * @param title A description of what the object is if needed.
	 *
	 */
	private void logja(JSONArray ja, String title)
	{
		if (Globals.DEBUG_MODE) Log.i("MARK",ja.toString());
		try {
			if (Globals.DEBUG_MODE) Log.i("MARK","** " + title + " **");

			for (int i=0; i< ja.length(); i++)
			{
				JSONObject jo = ja.getJSONObject(i);
				// Logs every key and value of each object in the array, with a "." line after each
				// object.
				for (int j=0; j< jo.names().length(); j++)
				{
					JSONArray nameArray = jo.names();
					JSONArray valArray = jo.toJSONArray(nameArray);

					String p = nameArray.getString(j) + "," + valArray.getString(j);
					if (Globals.DEBUG_MODE) Log.i("MARK",p);
				}
				if (Globals.DEBUG_MODE) Log.i("MARK",".");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	/*
	 * ########################################################################
	 * 
	 * EVENTS FOR LISTENERS
	 * 
	 * ########################################################################
	 */

	/**
	 *  This class is what listeners will respond to when the event fires.
	 * 
	 */
	public class ApiCallFinishedEvent extends EventObject
	{
		private DATA_RESULT dataResult;
		private Object response;
		private int uniqueId;
		private CONTENT_SOURCE contentSource;

		/**
		 * 
		 * @param response The object which is being passed back to listener.
		 * @param dataResult The return status for this API call.
		 * @param id The unique id passed in originally by caller.  (for now. int)
		 * @param cs The source of data - for cases of duplicate firing a cache and then an internet.
		 */
		public ApiCallFinishedEvent(Object response, DATA_RESULT dataResult, int id, CONTENT_SOURCE cs)
		{
			// EventObject uses the data result as its source and rejects a null source with
			// IllegalArgumentException, so every fire helper must pass a non-null DATA_RESULT.
			super(dataResult);
			this.dataResult = dataResult;
			this.response = response;
			this.uniqueId = id;
			this.setContentSource(cs);
		}

		public DATA_RESULT getDataResult() {
			return dataResult;
		}
		public Object getResponse() {
			return response;
		}

		public void setResponse(Object o) {
			response = o;
		}

		public void setDataResult(DATA_RESULT d) {
			dataResult = d;
		}

		public int getUniqueId() {
			return uniqueId;
		}
		public CONTENT_SOURCE getContentSource() {
			return contentSource;
		}
		public void setContentSource(CONTENT_SOURCE contentSource) {
			this.contentSource = contentSource;
		}




	}

	/**
	 *  Interface for listeners.
	 * 
	 */
	public interface OnApiCallFinishedListener extends EventListener
	{
		public void onApiCallFinished(ApiCallFinishedEvent evt);
	}

	/**
	 *  List of listeners.
	 */
	private List<OnApiCallFinishedListener> onApiCallFinishedListenerList = null;


	/**
	 * Add a listener to be notified when the response is returned.
	 * 
	 * @param onApiCallFinishedListener The listener chosen to respond to the event fired.
	 * 
	 */
	public void addOnApiCallFinishedListener(OnApiCallFinishedListener onApiCallFinishedListener) {
		// The list is created on the first add. Before that, remove, clear and fire do nothing.
		if (onApiCallFinishedListenerList == null)
			onApiCallFinishedListenerList = new ArrayList<OnApiCallFinishedListener>();

		synchronized (onApiCallFinishedListenerList) {
			if (Globals.DEBUG_MODE) Log.i("MARK", "Ading to list which is now size: " + onApiCallFinishedListenerList.size());
			onApiCallFinishedListenerList.add(onApiCallFinishedListener);
		}
	}

	/**
	 * Remove a listener added with addOnApiCallFinishedListener.
	 * 
	 * @param onApiCallFinishedListener The listener you want removed.
	 * 
	 */
	public void removeOnApiCallFinishedListener(OnApiCallFinishedListener onApiCallFinishedListener) {
		if (onApiCallFinishedListenerList != null) {

			synchronized (onApiCallFinishedListenerList) {
				onApiCallFinishedListenerList.remove(onApiCallFinishedListener);
			}
		}
	}

	/**
	 * Sends success result from cache to onApiCallFinishedListenerList.
	 * Similar to successEvent but w/o caching.
	 * 
	 * @param obj The data being sent back to listener(s).
	 * @param uniqueId Unique identifier for the caller/object.
	 * @param serializeFileName Where the data is stored.
	 */
	private void successEventCache(Object obj, int uniqueId, String serializeFileName) {
		// Marks the event UPDATEDCACHE and never writes to disk, so replaying cached data does not
		// rewrite the file it came from.
		ApiCallFinishedEvent evt = new ApiCallFinishedEvent(obj, DATA_RESULT.GOOD, uniqueId,CONTENT_SOURCE.UPDATEDCACHE);
		fireListenerList(evt);

		if (Globals.DEBUG_MODE) Log.i("MARK", "##########Sent object fire: " + uniqueId + " " + obj);
	}

	
	/**
	 * Sends success result to onApiCallFinishedListenerList.
	 *
	 * Note: We write to deviceCache what firing, thus the bad naming
	 * 
	 * If there are any listeners this method assembles and sends that 
	 * listener the object and success to ApiCallFinishedEvent in that object.
	 * 
	 * @param obj The data being sent back to listener(s).
	 * @param uniqueId Unique identifier for the caller/object.
	 * @param serializeFileName Where the data is stored, or "nowrite" to skip storing.
	 */
	private void successEvent(Object obj, int uniqueId, String serializeFileName) {
		// Listeners are told before the object is written. A failed write is only logged and does
		// not change the result they receive. Any name other than "nowrite" becomes a file under
		// getFilesDir, and loadFromCache later reads it back, e.g. "CONTENT.91".
		ApiCallFinishedEvent evt = new ApiCallFinishedEvent(obj, DATA_RESULT.GOOD, uniqueId,CONTENT_SOURCE.INTERNET);
		
		if (Globals.DEBUG_MODE) Log.i("MARK", "##########Sent (no cache) object fire: " + uniqueId + " " + obj);
		fireListenerList(evt);

		if (!serializeFileName.equals("nowrite"))
			serializeObject(obj, serializeFileName);
	}

	/**
	 * Sends failed parse result to onApiCallFinishedListenerList
	 * 
	 * @param result The data being sent back to listener(s).
	 * @param uniqueId Unique identifier for the caller/object.
	 */
	private void failParseEvent(String result, int uniqueId) {
		ApiCallFinishedEvent evt = new ApiCallFinishedEvent(result, DATA_RESULT.PARSE_ERROR, uniqueId,CONTENT_SOURCE.INTERNET);
		fireListenerList(evt);
	}

	/**
	 * Sends failure results to onApiCallFinishedListenerList
	 * 
	 * @param error The data being sent back to listener(s).
	 * @param uniqueId Unique identifier for the caller/object.
	 */
	private void failEvent(String error, int uniqueId) {
		ApiCallFinishedEvent evt = new ApiCallFinishedEvent(error, DATA_RESULT.SERVER_ERROR, uniqueId,CONTENT_SOURCE.INTERNET);
		fireListenerList(evt);
	}

	/**
	 * Sends failure auth results to onApiCallFinishedListenerList,  usually
	 * an expired session.
	 * 
	 * @param error The data being sent back to listener(s).
	 * @param uniqueId Unique identifier for the caller/object.
	 */
	private void failAuthEvent(String error, int uniqueId) {
		ApiCallFinishedEvent evt = new ApiCallFinishedEvent(error, DATA_RESULT.AUTH_ERROR, uniqueId,CONTENT_SOURCE.INTERNET);
		fireListenerList(evt);
	}

	/**
	 * Sends timeout results to onApiCallFinishedListenerList.
	 * 
	 * @param error The data being sent back to listener(s).
	 * @param uniqueId Unique identifier for the caller/object.
	 */
	private void failTimeoutEvent(String error, int uniqueId) {
		ApiCallFinishedEvent evt = new ApiCallFinishedEvent(error, DATA_RESULT.TIMEOUT, uniqueId,CONTENT_SOURCE.INTERNET);
		fireListenerList(evt);
	}

	/**
	 * Clears all listeners from list.
	 * 
	 */
	public void clearListenerList()
	{
		if (onApiCallFinishedListenerList != null)
			synchronized (onApiCallFinishedListenerList) {
				onApiCallFinishedListenerList.clear();
			}
	}

	/**
	 * Sends results to onApiCallFinishedListenerList. It walks a copy, so a listener that removes
	 * itself, or adds another, does not make the walk skip the listener after it.
	 * 
	 * @param evt The data being sent back to listener(s).
	 */
	private void fireListenerList(ApiCallFinishedEvent evt)
	{
		if (onApiCallFinishedListenerList != null)
		{
			List<OnApiCallFinishedListener> copy;
			synchronized(onApiCallFinishedListenerList) {
				// Only the copy is taken under the lock. Listeners run outside it, so one that
				// adds or removes listeners does not block or disturb the walk.
				copy = new ArrayList<OnApiCallFinishedListener>(onApiCallFinishedListenerList);
			}
			for (OnApiCallFinishedListener oacfl : copy)
				oacfl.onApiCallFinished(evt);
		}

	}

	/**
	 * Creates directory structure on file, then writes string to specified file.
	 * 
	 * 
	 * @param filename Name of the file to be written.
	 * @param filetype What subdirectory to be created in the cache directory.
	 * @param data Data to be written to the filename value.
	 * 
	 */
	public boolean writeDataToDisk(String filename, String filetype, String data) {
		String root = "cache";

		// Make sure main "cache" directory exists
		String absolutePath = mContext.getFilesDir().toString();
		absolutePath = absolutePath + File.separator + root;
		File f = new File(absolutePath);
		if (!f.exists()) {

			File myNewFolder = new File(absolutePath);
			myNewFolder.mkdir();
		}

		// Make sure subdirectory exists in cache
		absolutePath = mContext.getFilesDir().toString();
		absolutePath = absolutePath + File.separator + root + File.separator + filetype;
		File f1 = new File(absolutePath);
		if (!f1.exists()) {

			File myNewFolder = new File(absolutePath);
			myNewFolder.mkdir();
		}

		boolean dataWritten = false;
		// FileWriter replaces any existing file and uses the platform default charset. Returns
		// false on any write failure.
		try (BufferedWriter out = new BufferedWriter(new FileWriter(absolutePath + File.separator + filename))) {
			out.write(data);

			dataWritten = true;

		} catch (IOException e) {
			e.printStackTrace();

			dataWritten = false;
		}

		return dataWritten;
	}


	/*
	 * ########################################################################
	 * 
	 * CACHE SPIDERING METHODS
	 * 
	 * ########################################################################
	 */

	/**
	 * Spider the cache for started files, and report on them in string
	 * 
	 * @return String report of spider
	 */
	public String showSpider()
	{
		String t = "";
		int benefit = 0;
		int view = 0;
		int content = 0;
		int contact = 0;
		int total = 0;

		File rootDir = new File(mContext.getFilesDir() + File.separator);

		for (File f: rootDir.listFiles())
		{

			// Counts only files written by serializeObject directly under getFilesDir. Files from
			// writeDataToDisk live under cache/ and are not seen. The prefixes are distinct, so
			// each file is counted once.
			if (f.getName().startsWith("BENEFIT"))
			{
				benefit++;
				total++;
				t += f.getName() + "\n";
			}
			if (f.getName().startsWith("VIEW"))
			{
				view++;
				total++;
				t += f.getName() + "\n";
			}
			if (f.getName().startsWith("CONTENT"))
			{
				content++;
				total++;
				t += f.getName() + "\n";
			}
			if (f.getName().startsWith("CONTACT"))
			{
				contact++;
				total++;
				t += f.getName() + "\n";
			}

		}


		return "SHOW CACHE\n" + "Benefit: " + benefit + "\nView: " + view + "\nContent: " +content + "\nContact: " + contact + "\n\n" + total + " total files.\n\n" + t;
	}


	/**
	 * Deletes cached objects that start with VIEW / BENEFIT etc
	 * 
	 * @return String report of spider
	 */
	public String unSpider()
	{

		int benefit = 0;
		int view = 0;
		int content = 0;
		int contact = 0;
		int total = 0;

		File rootDir = new File(mContext.getFilesDir() + File.separator);

		for (File f: rootDir.listFiles())
		{

			// Counted even when delete returns false, so the report can overstate what was
			// removed.
			if (f.getName().startsWith("BENEFIT"))
			{
				benefit++;
				total++;
				f.delete();
			}
			if (f.getName().startsWith("VIEW"))
			{
				view++;
				total++;
				f.delete();
			}
			if (f.getName().startsWith("CONTENT"))
			{
				content++;
				total++;
				f.delete();
			}
			if (f.getName().startsWith("CONTACT"))
			{
				contact++;
				total++;
				f.delete();
			}

		}


		return "ERASE CACHE\n" + "Benefit: " + benefit + "\nView: " + view + "\nContent: " +content + "\nContact: " + contact + "\n\n" + total + " total files deleted.";
	}




	/**
	 * Gets everything reachable by the api
	 * 
	 * Returns immediately, then attempts its crazy fetches of the Internets. 
	 * 
	 * @return String report the nodes encountered.  WILL BE INCOMPLETE
	 * since report generated immediately, rather than when done actually
	 * pulling things from web.
	 * 
	 */
	public String startSpider()
	{
		// Contacts use ids -1 to -3 and views use -4 to -6. The listener below reacts only to GOOD
		// results for the view ids and walks their subnodes.
		getContact(-1, 13);
		Person person = Person.getFromSaved(mContext.getApplicationContext());
		getContact(-2, person.getmStateId());
		getContact(-3, person.getmLocalId());

		Api api = Globals.getApi(mContext);

		api.addOnApiCallFinishedListener(new OnApiCallFinishedListener()
		{
			@Override
			public void onApiCallFinished(ApiCallFinishedEvent evt)
			{

				if (Globals.DEBUG_MODE) Log.i("MARK2","event fire.");

				switch(evt.getUniqueId())
				{


				case -4:
					if (evt.getDataResult() == DATA_RESULT.GOOD)
					{
						if (Globals.DEBUG_MODE) Log.i("MARK2","event fire - match!!!!!!!!!");

						getAllSubNodes(((Node)evt.getResponse()).getmSubNodes());
					}
					break;

				case -5:
					if (evt.getDataResult() == DATA_RESULT.GOOD)
					{
						if (Globals.DEBUG_MODE) Log.i("MARK2","event fire - match!!!!!!!!!");

						getAllSubNodes(((Node)evt.getResponse()).getmSubNodes());
					}
					break;
				case -6:
					if (evt.getDataResult() == DATA_RESULT.GOOD)
					{
						if (Globals.DEBUG_MODE) Log.i("MARK2","event fire - match!!!!!!!!!");

						getAllSubNodes(((Node)evt.getResponse()).getmSubNodes());
					}
					break;
				case -7:
					if (evt.getDataResult() == DATA_RESULT.GOOD)
					{
						if (Globals.DEBUG_MODE) Log.i("MARK2","event fire - match!!!!!!!!!");

						getAllSubNodes(((Node)evt.getResponse()).getmSubNodes());
					}
					break;

				default:
					break;
				}
			}

		}
		);


		// call views
		getView(-4, "events");
		// whats_new is the only view fetched with display_id services_views_service_2; see
		// getView.
		getView(-5, "whats_new");
		getView(-6, "my_items");


		Node rootnode = gettopics(0);
		getAllSubNodes(rootnode.getmSubNodes());


		return "Done kicking off pulls, will finish asynchronously.";
	}


	private void getAllSubNodes(List<Node> subNodes)
	{

		for (Node n: subNodes)
		{
			// Nodes without an id are skipped, along with their subnodes.
			if (n.getmNodeId() == null)
			{

				if (Globals.DEBUG_MODE) Log.i("MARK2","***BAD NODE - null id");
			}
			else
			{
				if (Globals.DEBUG_MODE) Log.i("MARK2","pulling " + n.getmNodeId() + " " + n.getmNodeType() + " " + n.getmTitle());

				boolean badNode = false;

				// Only the top level topic links get pulled, everything else is skipped.
				if (n.getmTitle().equals("Benefits"))
					n.setmNodeType(NODE_TYPE.BENEFITLINK);
				else if (n.getmTitle().equals("Resources"))
					n.setmNodeType(NODE_TYPE.RESOURCELINK);
				else if (n.getmTitle().equals("Education"))
					n.setmNodeType(NODE_TYPE.EDUCATIONLINK);
				else if (n.getmTitle().equals("News & Networking"))
					n.setmNodeType(NODE_TYPE.NNLINK);
				else if (n.getmTitle().equals("Commercial"))
					n.setmNodeType(NODE_TYPE.COMMERCIALLINK);
				else
				{
					if (Globals.DEBUG_MODE) Log.i("MARK2","&&&&PROBLEM - " + n.getmNodeType());
					badNode = true;
				}

				if (badNode==false)
				{
					// Each fetch gets a fresh unique id. The result is cached as "CONTENT." plus
					// the node id, the same prefix showSpider and unSpider count.
					getContent(Globals.getNextUniqueId(),n.getmNodeId());

					if (n.getmSubNodes() != null)
						getAllSubNodes(n.getmSubNodes());
				}

			}
		}
	}

	/*
	 * ########################################################################
	 * 
	 * OBJECT SERIALIZATION METHODS
	 * 
	 * ########################################################################
	 */

	/**
	 * Writes object to disk
	 * 
	 */
	public void serializeObject(Object o, String filename)
	{
		try (FileOutputStream fos = new FileOutputStream(mContext.getFilesDir() + File.separator + filename);
				ObjectOutputStream out = new ObjectOutputStream(fos))
		{
			out.writeObject(o);

			if (Globals.DEBUG_MODE) Log.i("MARK","&*^%$^&Object Persisted: " + filename);
		}
		catch (IOException e) {
			e.printStackTrace();

			if (Globals.DEBUG_MODE) Log.i("MARK","&*^%$^&Object Persisted: " + e);

		}

	}


	/**
	 * Reads object from disk
	 * 
	 * @return Saved object
	 * 
	 */
	public Object deSerializeObject(String filename)
	{
		// Unlike serializeObject, this takes a full path, not a bare name. loadFromCache builds
		// that path from getFilesDir, so a bare name passed here resolves against the process
		// working directory.
		try (FileInputStream fis = new FileInputStream(filename);
				ObjectInputStream in = new ObjectInputStream(fis)) {
			Object o = in.readObject();

			if (Globals.DEBUG_MODE) Log.i("MARK","&*^%$^&Object Deserialized");

			return o;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads object from disk
	 * 
	 * @return The object if it exists in cache, null if it doesn't
	 * 
	 */
	public Object loadFromCache(String filename)
	{
		if (Globals.DEBUG_MODE) Log.i("MARK", "Loading from cache - " + filename);
		Object o = null;

		File f = new File(mContext.getFilesDir() + File.separator + filename);

		// A missing file gives null without opening a stream. A file that fails to deserialize
		// also gives null.
		if (f.exists())
			o = deSerializeObject(mContext.getFilesDir() + File.separator + filename);

		if (Globals.DEBUG_MODE) Log.i("MARK", "Loaded from cache - " + filename);

		return o;
	}

}
