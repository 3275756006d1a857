/*
 * Builds the app's content tree by walking a remote API one request at a time, showing progress in
 * a dialog and collecting a text report that finish shows at the end. startSpider resets state
 * through startTree and runs step 1. Each step registers a listener on the shared Api, sends one
 * request, and attaches the reply's nodes under a root of TreeForMiniNodes before the next step is
 * scheduled. Steps 1 to 3 fetch contacts, 4 to 6 fetch a view and then each of its items, 7
 * fetches benefit groups from a fixed key queue, and 8 walks the topic tree breadth-first through
 * mTopicQueue. Replies are matched to requests only by integer ids, so every listener is
 * registered before its request and removes itself when its reply is handled.
 */
package org.obdato.memberguide;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.obdato.memberguide.Enums.CONTENT_SOURCE;
import org.obdato.memberguide.Enums.DATA_RESULT;
import org.obdato.memberguide.utils.Api;
import org.obdato.memberguide.utils.Api.ApiCallFinishedEvent;
import org.obdato.memberguide.utils.Api.OnApiCallFinishedListener;

public class Spider
{
	/**
	 * Number of children the current view step returned, taken before the item walk so the report
	 * can state it.
	 */
	int mInnerContentCount; 
	/**
	 * One id shared by every content request of the current view walk; the requests never overlap
	 * because each is sent only after the previous reply is handled.
	 */
	int mInnerContentUniqueId;
	Queue<Node> mInnerContentQueue;

	/**
	 * Branch roots cached from mTree by startTree; the steps attach their results to these objects
	 * directly.
	 */
	MiniNode mRoot, mRootContact, mRootWhatsNew, mRootEvent, mRootBenefit, mRootMyItem, mRootTopic;

	TreeForMiniNodes mTree;
	
	/**
	 * Next negative id to give a benefit group; each group takes the current value and lowers it
	 * by one.
	 */
	int mFakeBenefitTopicId;
	
	/**
	 * Scratch holder for the most recently built MiniNode, overwritten by step, getInnerNode and
	 * processBenefitsQueue.
	 */
	MiniNode mnn = null;
	boolean subnodefailure;
	
	Person mPerson;
	
	Api mApi;
	
	ProgressDialog mProgressDialog;
	Context mContext;
	/**
	 * Per-run reply ids, read by step number so that a step's request and its listener agree on
	 * the id.
	 */
	List<Integer> mUniqueIds;

	int mTopicBenefitSubConstantAsyncId;
	/**
	 * These two ids stay fixed for the whole topic walk: topic list requests use the outer one and
	 * topic content requests the inner one.
	 */
	int mTopicInnerConstantAsyncId;
	int mTopicOuterConstantAsyncId;

	
	/**
	 * FIFO queue of topics still to fetch; polling from the head is what makes the topic walk
	 * breadth-first.
	 */
	Queue<queueItem> mTopicQueue;
	
	/**
	 * Report text built up line by line during the run and shown by finish.
	 */
	String mReport;
	
	/**
	 * Benefit keys still to request; processBenefitsQueue empties it one key per reply.
	 */
	Queue<String> mBenefitSubTopicQueue;
	
	/**
	 * Filled by the listener from benefitSubLinkListenerActivate and cleared by
	 * getChildNodesFromTopicTree once read.
	 */
	MiniNode mBenefitSubNodeHolder;
	
	//constructor
    public Spider(Context c)
    {
    	mContext = c;
    	// Every listener in this class is registered on this one Api object and tells its own
    	// reply apart only by the event's unique id.
    	mApi = Globals.getApi(mContext);
    	
    	// Created once and reused: startSpider and doTopics each set a new title and show it
    	// again.
    	mProgressDialog = new ProgressDialog(mContext);
	}
    
    /**
     * Fills the benefit key queue in request order; with these seven keys the groups get the fake
     * ids -10000 down to -10006.
     */
    void populatemBenefitSubTopicQueue()
    {
    	mBenefitSubTopicQueue.add("edu-tools");
    	mBenefitSubTopicQueue.add("fspp");
    	mBenefitSubTopicQueue.add("technology");
    	mBenefitSubTopicQueue.add("travel");
    	mBenefitSubTopicQueue.add("marketing");
    	mBenefitSubTopicQueue.add("office-solutions");
    	mBenefitSubTopicQueue.add("insurance");
    }
	
	/**
	 * Resets all per-run state; every id list, queue and root that step and the benefit and topic
	 * methods read is created here, so none of them may run before it.
	 */
	void startTree()
    {
    	// The saved person supplies the state and local ids used by steps 2 and 3.
    	mPerson = Person.getFromSaved(mContext.getApplicationContext());
    	
    	
    	mReport = "Spider Completion Report\n\n";
    	
    	mTree = new TreeForMiniNodes(mContext);

    	subnodefailure = false;
    	mUniqueIds = new ArrayList<Integer>();
    	// Fifteen fresh ids, so mUniqueIds.get(n) is the id for step n; indexes 1 to 8 are read in
    	// this class, 7 by the benefit fetches and 8 by benefitSubLinkListenerActivate.
    	for (int i = 0; i< 15; i++)
    	{
    		mUniqueIds.add(Globals.getNextUniqueId());
    	}
    	
    	mRoot = mTree.getRoot();
    	mRootContact = mTree.getRootContact();
    	mRootWhatsNew = mTree.getRootWhatsNew();
    	mRootEvent = mTree.getRootEvent();
    	mRootTopic = mTree.getRootTopic();
    	mRootMyItem = mTree.getRootMyItem();
    	mRootBenefit = mTree.getRootBenefit();
    	
    	if (Globals.DEBUG_MODE)
            Log.i("MARK3", "mRootBenefit: " + mRootBenefit.toString());
    	
    	
    	mTopicInnerConstantAsyncId = Globals.getNextUniqueId();
    	mTopicOuterConstantAsyncId = Globals.getNextUniqueId();
    	
    	mBenefitSubTopicQueue = new LinkedList<String>();
    	populatemBenefitSubTopicQueue();
    	
    	mFakeBenefitTopicId = -10000;
    }
	
    protected void startSpider()
    {
    	if (Globals.DEBUG_MODE)
            Log.i("MARK3", "Start Spider");
    	startTree();
    	
	    
	    // setup a progress dialog
	    
	    mProgressDialog.setTitle("Spider Progress");
	    mProgressDialog.setMessage("Starting.");
	    // The dialog is shown before step 1 so each request's message is visible as it goes out.
	    mProgressDialog.show();
	    
	    mProgressDialog.setMessage("Starting ...");
    
	    step(1);
    }
    
    /**
     * Runs step(stepNum) 100 ms later through a Handler on the calling thread's looper, so the
     * next step starts from the message queue instead of inside the listener callback that is
     * still finishing.
     */
    void stepdelay(final int stepNum)
    {
    	Runnable r = new Runnable()
    	{
	        @Override
	        public void run()
	        {
	        	step(stepNum);
	        }
    	};
    	
    	Handler handler = new Handler();
	    handler.postDelayed(r, 100);
    }

    /**
     * Runs one numbered step: it first registers a listener for that step's reply, then sends the
     * request chosen by the second switch, so a reply that arrives quickly still finds its
     * listener. Steps 1 to 6 move on through stepdelay from the listener; 7 and 8 hand off to
     * doBenefits and doTopics, which continue through their own listeners.
     */
    void step(final int stepNum)
    {
    	mApi.addOnApiCallFinishedListener(
    			new Api.OnApiCallFinishedListener()
    	{
    		
    		@Override
    		public void onApiCallFinished(ApiCallFinishedEvent evt)
    		{

    			// The listener removes itself on the first event it hears, before the id check, so
    			// it runs at most once whatever reply arrives.
    			mApi.removeOnApiCallFinishedListener(this);
    			
    			if (evt.getUniqueId() == mUniqueIds.get(stepNum))
				{
    				if(evt.getDataResult() == DATA_RESULT.GOOD)
    				{	    					
    					Node n = (Node)evt.getResponse();
    			
    					String title = n.getmTitle();
		
    					String type = n.getmTypePerServer();
    					
    					// The server type profile_assoc is written to the report as Contact.
    					if (type != null && type.equals("profile_assoc"))
    					{
    						type = "Contact";
    					}
    					
    					if (Globals.DEBUG_MODE)
    						Log.i("MARK3", "Retrieved " + title);
    					
    					mProgressDialog.setMessage(stepNum + ". Retrieved: " + title);
    					
    					if (type != null)
    						mReport += type + ": " + title + "\n";
    					
    					// Steps 1 to 3 each add one CONTACT node under the contact root, so after
    					// them the branch holds the national, state and local contacts in that
    					// order.
    					switch(stepNum)
    					{
    					case 1:
    						mnn = new MiniNode(n, mRootContact);
    						mnn.setType(Enums.NODE_TYPE.CONTACT);
    						mRootContact.addSubNode(mnn);
    						
    						if (Globals.DEBUG_MODE)
    							Log.i("MARK3", "TREE****" + mTree.treeToString());
    						
    						stepdelay(stepNum + 1);
    						
    						break;
    					case 2:
    			    		mnn = new MiniNode(n, mRootContact);
    						mnn.setType(Enums.NODE_TYPE.CONTACT);
    						mRootContact.addSubNode(mnn);
    						
    						stepdelay(stepNum + 1);
    						break;
    					case 3:
    			    		mnn = new MiniNode(n, mRootContact);
    						mnn.setType(Enums.NODE_TYPE.CONTACT);
    						mRootContact.addSubNode(mnn);
    						
    						stepdelay(stepNum + 1);
    						break;
    					case 4:
    						// Steps 4 to 6 queue the view's children and give the whole item walk
    						// one new id; getInnerNode then fetches them in turn and calls
    						// stepdelay once the queue is empty. For an events view with 3
    						// children this sends 3 content requests one after another and reports
    						// "Added 3 Events.".
    						mInnerContentQueue = new LinkedList<Node>();
    						mInnerContentUniqueId = Globals.getNextUniqueId();
    						mInnerContentCount = n.getmSubNodes().size();
    						for (Node nn : n.getmSubNodes())
    						{
    							mInnerContentQueue.add(nn);
    						}
 
    						getInnerNode(stepNum, mRootEvent, "Events", "4. Events - get events - got");
    						break;
    					case  5:
    						mInnerContentQueue = new LinkedList<Node>();
    						mInnerContentUniqueId = Globals.getNextUniqueId();
    						mInnerContentCount = n.getmSubNodes().size();
    						for (Node nn : n.getmSubNodes())
    						{
    							mInnerContentQueue.add(nn);
    						}

    						getInnerNode(stepNum, mRootWhatsNew, "What's New Items", "5. What's New - got");
    						break;
    					case  6:
    						mInnerContentQueue = new LinkedList<Node>();
    						mInnerContentUniqueId = Globals.getNextUniqueId();
    						mInnerContentCount = n.getmSubNodes().size();
    						for (Node nn : n.getmSubNodes())
    						{
    							mInnerContentQueue.add(nn);
    						}
 
    						getInnerNode(stepNum, mRootMyItem, "My Items Items", "6. My Items - got");    					
    						break;
    					// Steps 7 and 8 continue through the listeners in processBenefitsQueue and
    					// processQueue; here they only log.
    					case 7:
    						if (Globals.DEBUG_MODE)
    						Log.i("MARK3", "done, step 7, benefits");
    						
    					case 8:
    						if (Globals.DEBUG_MODE)
    							Log.i("MARK3", "done with topics");
    						
    					}
    				}
    		        else
    		        {
    		        	// A failed reply dismisses the progress dialog and shows the problem, and
    		        	// no further step is scheduled.
    		        	mProgressDialog.dismiss();
    			        showProblemDialog("There was a problem during kickoff.");
    		        }
    			}
    		}
    	});
    	
        // Sends this step's request using mUniqueIds.get(stepNum), the same id the listener above
        // waits for.
        switch(stepNum)
        {
	        case 1:
	        	mProgressDialog.setMessage("1. Contact - National");
			    // Step 1 asks for contact 13; steps 2 and 3 use the saved person's state and local
			    // ids.
			    mApi.getContact(mUniqueIds.get(stepNum).intValue(), 13);
	        	break;
	        case 2:
	        	mProgressDialog.setMessage("2. Contact - State");
			    mApi.getContact(mUniqueIds.get(stepNum).intValue(), mPerson.getmStateId());
	        	break;
	        case 3:
	        	mProgressDialog.setMessage("3. Contact - Local");
			    mApi.getContact(mUniqueIds.get(stepNum).intValue(), mPerson.getmLocalId());
	        	break;
	        case 4:
	        	mProgressDialog.setMessage("4. Events - get events");
			    mApi.getView(mUniqueIds.get(stepNum).intValue(), "events");
	        	break;
	        case 5:
	        	mProgressDialog.setMessage("5. What's New - get What's New");
	        	mApi.getView(mUniqueIds.get(stepNum).intValue(), "whats_new");
	        	break;
	        case 6:
	        	mProgressDialog.setMessage("6. My Items - get My Items");
	        	mApi.getView(mUniqueIds.get(stepNum).intValue(), "my_items");
	        	break;
	        case 7:
	        	mProgressDialog.setMessage("7. Benefits");
	        	doBenefits();
	        	break;
	        case 8:
	        	if (Globals.DEBUG_MODE)
		        	Log.i("MARK3", "8");
	        	doTopics();
	        	break;
	        // Step numbers other than 1 to 8 end the run and show the report.
	        default:
	        	finish();
        }

    }

	/**
	 * Starts the benefit walk; processBenefitsQueue runs once per key until the key queue is
	 * empty.
	 */
	private void doBenefits()
	{
		processBenefitsQueue();
	}
	
	/**
	 * Registers a listener for the next benefit reply, then requests the next key through
	 * getBenefitsRootDirectChildren. The listener calls this method again for the following key,
	 * so the seven requests never overlap even though all of them use mUniqueIds.get(7).
	 */
	private void processBenefitsQueue()
	{
		if (Globals.DEBUG_MODE)
		Log.i("MARK3", "pbq: " + mBenefitSubTopicQueue.peek());
		
		mApi.addOnApiCallFinishedListener(
    			new Api.OnApiCallFinishedListener()
    	{
    		@Override
    		public void onApiCallFinished(ApiCallFinishedEvent evt)
    		{

    			// Only a good internet reply with the benefit id is handled; any other event
    			// leaves the listener in place and sends nothing new.
    			if ((evt.getUniqueId() == mUniqueIds.get(7)) && (evt.getContentSource() == CONTENT_SOURCE.INTERNET) && (evt.getDataResult() == DATA_RESULT.GOOD))
    			{
    				mApi.removeOnApiCallFinishedListener(this);
    				
    				Node n = (Node) evt.getResponse();
    				String title = n.getmTitle();
    				String type = n.getmTypePerServer();

    				if (Globals.DEBUG_MODE)
	    				Log.i("MARK3", "Retrieved " + title);

    				mProgressDialog.setMessage("7. Retrieved: " + title);
    				
    				if (type != null)
    					mReport += type + ", " + title + "\n";

						//update node with ever-diminishing id and add to top of benefits
    					n.setmNodeId(mFakeBenefitTopicId--);
    					// The group node now carries its fake id: the first reply gets -10000, the
    					// second -10001, and so on; children are attached below before the group
    					// is added to the benefit root.
    					MiniNode benefitSubTopic = new MiniNode(n, mRootBenefit);
    					
    					if (Globals.DEBUG_MODE)
	    					Log.i("MARK3", "added benefit subnode, up next: " + n.getmNodeId() + " " + benefitSubTopic.getNodestring() + ", " + mBenefitSubTopicQueue.peek());
	    					
    					// Each child becomes a CONTENT node under the group, and its content is
    					// requested with a fresh id that no listener here waits for, so these
    					// fetches do not hold up the walk.
    					for (Node nn : n.getmSubNodes())
    					{
    						mnn = new MiniNode(nn, benefitSubTopic);
    						if (Globals.DEBUG_MODE)
        						Log.i("MARK3", "a " + mnn.getNodeid() + " " + mnn.getTitle());

    						mnn.setType(Enums.NODE_TYPE.CONTENT);
    						if (Globals.DEBUG_MODE)
    							Log.i("MARK3", "added " + mnn.getNodeid() + " to benefit subtopic: " + benefitSubTopic.getTitle() + " " + benefitSubTopic.getNodeid());
    						
    						
    						mApi.getContent(Globals.getNextUniqueId(), mnn.getNodeid());	
    						
        					mProgressDialog.setMessage("Benefit - Retrieved: " + mnn.getTitle());
        					
        					mReport += "Added benefit: " + mnn.getTitle() + "\n";
    					}
    					
    					mRootBenefit.addSubNode(benefitSubTopic);
    					
    					if (Globals.DEBUG_MODE)
        					Log.i("MARK3", "Done adding kids to benefit subtopic " + mBenefitSubTopicQueue.size());

    				// The key for this reply was polled when it was requested, so an empty queue
    				// here means the last key has been answered: with seven keys, the seventh
    				// reply sees size 0 and ends the benefit walk.
    				if(mBenefitSubTopicQueue.size() != 0)
					{
    					processBenefitsQueue();
    					if (Globals.DEBUG_MODE)
    						Log.i("MARK3", "Done adding kids to benefit subtopic" + mBenefitSubTopicQueue.size());
					}
    				else
    				{
    					mTree.replaceSubNode(mRootBenefit, mTree.root.getNodeid(), mTree.root);
    					if (Globals.DEBUG_MODE)
        					Log.i("MARK3", "step 7, benefits, q is empty, we are done");
    					
    					// The topic walk starts directly here, not through stepdelay.
    					step(8);
    				}

    				
    			}
    		}
    	});

    	// Sent after the listener is registered; the first call sends the edu-tools key.
    	getBenefitsRootDirectChildren(mUniqueIds.get(7));
    	
    	
    	
	}

	/**
	 * Takes the head of the benefit key queue and requests that group under asyncid. With an empty
	 * queue it sends nothing, and the caller's listener stays waiting.
	 */
	private void getBenefitsRootDirectChildren(final int asyncid)
	{

		if (Globals.DEBUG_MODE)
			Log.i("MARK3", "getBenefitsRootDirectChildren " + asyncid + " bq size: " + mBenefitSubTopicQueue.size());
			
		
		
		if (mBenefitSubTopicQueue.size() > 0)
		{
			String key = mBenefitSubTopicQueue.poll();
			
	    	if (Globals.DEBUG_MODE)
				Log.i("MARK3", "getBenefitsRootDirectChildren " + key);
	    	
			mApi.getBenefits(asyncid, key);
		}


	}

	/**
	 * Fetches the queued items of one view in order: each call takes one node, adds it as CONTENT
	 * under parent, and requests its content with the shared mInnerContentUniqueId; on success the
	 * listener calls this method again. The node is in the tree before its content arrives, so
	 * after a failure it stays there while the walk stops with a problem dialog.
	 */
	private void getInnerNode(final int stepNum, final MiniNode parent, final String reportStr, final String dialogStr)
    {
    	if (!mInnerContentQueue.isEmpty())
    	{
    		final Node nn = mInnerContentQueue.poll();
    		mnn = new MiniNode(nn, parent);
    		if (Globals.DEBUG_MODE)
		Log.i("MARK3", "a " + mnn.getNodeid() + " " + mnn.getTitle());

    		mnn.setType(Enums.NODE_TYPE.CONTENT);
    		parent.addSubNode(mnn);
    		if (Globals.DEBUG_MODE)
	Log.i("MARK3", "added " + mnn.getNodeid());

    		
    		mApi.addOnApiCallFinishedListener(new Api.OnApiCallFinishedListener()
    		{
				@Override
				public void onApiCallFinished(ApiCallFinishedEvent evt)
				{

	        		
	        		if (Globals.DEBUG_MODE)
	        			Log.i("MARK3", "innernode listener heard: " + evt.getUniqueId() + " mInnerContentUniqueId is: " + mInnerContentUniqueId);
					
					// Replies from sources other than the internet are ignored and keep the
					// listener registered, so only a network answer moves the walk on.
					if ((evt.getUniqueId() == mInnerContentUniqueId) && (evt.getContentSource() == CONTENT_SOURCE.INTERNET))
					{
						if(evt.getDataResult() == DATA_RESULT.GOOD)
						{
							mApi.removeOnApiCallFinishedListener(this);
							getInnerNode(stepNum, parent, reportStr, dialogStr);
	    				}
		    			else
		    			{
		    				mApi.removeOnApiCallFinishedListener(this);
		    				mProgressDialog.dismiss();
	    	    		        showProblemDialog("There was a problem getting inner content: " + nn.getmTitle());
		    			}
					}

				}
    			
    			
    		});

	        
			mApi.getContent(mInnerContentUniqueId, mnn.getNodeid());
			mProgressDialog.setMessage(dialogStr + " " + mnn.getTitle());
    	}
    	else 
    	{  
    		if (Globals.DEBUG_MODE)
        		Log.i("MARK3", "q is empty");
    		
    		// mInnerContentCount was taken before the walk, so this gives the number of children
    		// the view returned.
    		mReport += "Added " + mInnerContentCount + " " + reportStr + ".\n";
    		
    		stepdelay(stepNum + 1);
        }

    }
	
	/**
	 * Seeds the topic walk with a placeholder node of id 0 titled Root, so the first processQueue
	 * call asks for the top-level topics, whose reply is then recognized by that title.
	 */
	private void doTopics()
	{

		if (Globals.DEBUG_MODE)
			Log.i("MARK3", "doTopics called");
		
	    // setup progress dialog
	    
	    mProgressDialog.setTitle("Topics Spidering Progress");
	    mProgressDialog.setMessage("Starting.");
	    mProgressDialog.show();
	    
	    mProgressDialog.setMessage("Starting ...");
    
	    
	    mTopicQueue = new LinkedList<queueItem>();
	    
	    // This placeholder stays at the head of the queue until the first poll in processQueue's
	    // id 0 branch removes it.
	    queueItem qi = new queueItem(new MiniNode(0, null, "Root", null, null), null);
	    
	    mTopicQueue.add(qi);
	    
	    // Node id 0 with the current topic root as parent starts the walk under the fixed outer
	    // id.
	    processQueue(mTopicOuterConstantAsyncId, 0, mTree.getRootTopic());
	}
	
	/**
	 * Fetches the topics of nodeid, which the caller has taken from the queue. The reply's children
	 * are queued under a new MiniNode, then the walk continues from the queue. A null parent means
	 * the queue was empty: the tree is stored in Globals and the report is shown.
	 */
	void processQueue(final int asyncid, final int nodeid, final MiniNode parent)
	{
		if (Globals.DEBUG_MODE)
			Log.i("MARK3", "Process Queue, node: " + nodeid);
		if (parent != null)
		{
			mApi.addOnApiCallFinishedListener(new Api.OnApiCallFinishedListener()
			{
	    		@Override
	    		public void onApiCallFinished(ApiCallFinishedEvent evt)
	    		{
	    			// Replies are matched by asyncid alone, not by content source; the listener
	    			// removes itself as soon as the matching reply arrives, good or bad.
	    			if (evt.getUniqueId() == asyncid)
					{
	    				mApi.removeOnApiCallFinishedListener(this);
	    				if(evt.getDataResult() == DATA_RESULT.GOOD)
	    				{	    					
	    					Node n = (Node)evt.getResponse();

	    					String title = n.getmTitle();
			
	    					String type = n.getmTypePerServer();
	    					
	    					if (Globals.DEBUG_MODE)
								Log.i("MARK3", "Retrieved " + title + " " + n.getmNodeId());
	    					
	    					
	    					mProgressDialog.setMessage("Topic  Retrieved: " + title);
	    					mReport += "Topic  Retrieved: " + parent.getTitle() + " > " + title + "\n";
	    					
	    					if (n.getmNodeId()==1584)
	    					{
	    					}
	    					
	    					// The reply becomes a MiniNode under parent; its children are queued
	    					// with it as their parent, and a child with id 1562 is never queued in
	    					// either branch.
	    					MiniNode newParent  = new MiniNode(n, parent);
	    					// The top-level reply becomes the Topic root with id -5, and after its
	    					// children are queued it replaces the tree's topic root.
	    					if (n.getmTitle().equals("Root"))
	    					{
	    						newParent.setNodeid(-5);
	    						newParent.setTitle("Topic");
	    						
	    						for (Node nKid : n.getmSubNodes())
	    						{

	    							MiniNode mnKid = new MiniNode(nKid, newParent);				    							
	    							queueItem qi = new queueItem(mnKid, newParent);
	    							if (Globals.DEBUG_MODE)
	        							Log.i("MARK3", "adding kid: " + nKid.getmTitle() + " " + nKid.getmNodeId() + " parent: " + newParent.getTitle() + " q size: [" + mTopicQueue.size() + "]");
	    							if (qi.node.getNodeid() != 1562)
	    								mTopicQueue.add(qi);
	    							else
	    							{
	    								if (Globals.DEBUG_MODE)
	    									Log.i("MARK3", "skipping 1562");
	    							}
	    						}
	    						
	    						mTree.setRootTopic(newParent);
	    					}
	    					else
	    					{
	    						
	    						
								for (Node nKid : n.getmSubNodes())
								{
									MiniNode mnKid = new MiniNode(nKid, newParent);				    										    							

				    				queueItem qi = new queueItem(mnKid, newParent);
	    							if (Globals.DEBUG_MODE)
	    								Log.i("MARK3", "adding kid: " + nKid.getmTitle() + " " + nKid.getmNodeId() + " parent: " + newParent.getTitle() + " q size: [" + mTopicQueue.size() + "]");
	    							if (qi.node.getNodeid() != 1562)
	    							{
	    								mTopicQueue.add(qi);
	
	
	    								// Replacing the tree element for this topic (NoN sub nodes had come back, but now 
	    								//replace instead.)
	
	    								mTree.replaceSubNode(mnKid, n.getmNodeId(), parent);
	    								
	    								if (Globals.DEBUG_MODE)
	    									Log.i("MARK4", "replace subnode: " + mnKid.getmNode().getmTitle() + " id: " + n.getmNodeId() + " parent: " + parent.getNodeid());
	
	    							}
	    							else
	    							{
	    								if (Globals.DEBUG_MODE)
	    									Log.i("MARK3", "skipping 1562");
	    							}
	    						}
	    					}

	    					// Only the top-level reply has id 0: the first poll drops the
	    					// placeholder, the second gives the first real topic, which is fetched
	    					// under the new topic root with no content fetch for the root itself.
	    					// Other topics, except id 1562, go on to getTopicContent, whose
	    					// listener takes the next queue item.
	    					if (n.getmNodeId() == 0)
	    					{
	    						if (Globals.DEBUG_MODE)
	    							Log.i("MARK3", "deal with root which has " + n.getmSubNodes().size() + " kids.");
	    						
	    						mTopicQueue.poll();
	    						queueItem top = mTopicQueue.poll();

	    						if (Globals.DEBUG_MODE)
	    							Log.i("MARK3", "popped off " + top.node.getNodeid() + " from queue of now size: " + mTopicQueue.size());

	    						MiniNode qn1 = top.node;
	    						
	    						if (Globals.DEBUG_MODE)
	    							Log.i("MARK3", "pq - calling pq for: " + qn1.getNodeid() + " with parent: " + newParent.getNodeid());
	    						processQueue(mTopicOuterConstantAsyncId, qn1.getNodeid(), mTree.getRootTopic());
	    					}
	    					else
	    					{
	    						if (n.getmNodeId() != 1562)
	    						{
	    							if (Globals.DEBUG_MODE)
	    					        	Log.i("MARK3", "deal with non-root which has " + n.getmSubNodes().size() + " kids.");
	    							
	    							
	    							getTopicContent(n, parent);
	    						}
	    					}

	
	    				}
				        else
				        {
				        	// A failed topic list reply stops the walk here with a problem dialog.
				        	mProgressDialog.dismiss();
					        showProblemDialog("There was a problem during kickoff.");
				        }
	    					
					}
	    		}
	    	});
			if (Globals.DEBUG_MODE)
				Log.i("MARK3", "pq Outer default, spidering topic tree");
			
	    	// gettopics takes the node id first and the async id second, unlike the other Api
	    	// calls in this class.
	    	mApi.gettopics(nodeid, asyncid);
		}
		else
		{
        	// The finished tree is handed to Globals before the report dialog appears.
        	Globals.setMiniNodeTree(mTree, mContext);
        	
        	if (Globals.DEBUG_MODE)
        		Log.i("MARK3", "set tree");

        	finish();
		}
		
		if (Globals.DEBUG_MODE)
			Log.i("MARK3", "end pq");
	}

	/**
	 * Fetches content for a topic node. A node with a node string is fetched as benefits by that
	 * key, otherwise by node id. When the reply arrives, good or bad, the next queued item is
	 * processed under its own recorded parent, or the walk ends when none is left.
	 */
	private void getTopicContent(final Node n, final MiniNode parent)
	{
    	if (Globals.DEBUG_MODE)
			Log.i("MARK3", "inner async task to pull content from NAR server for node: " + n.getmNodeId());
		
		mApi.addOnApiCallFinishedListener(new Api.OnApiCallFinishedListener()
		{
    		@Override
    		public void onApiCallFinished(ApiCallFinishedEvent evt)
    		{
    			if (Globals.DEBUG_MODE)
        			Log.i("MARK3", "inner topic - finish event " + evt.getUniqueId() + " " + evt.getContentSource() + " " + evt.getDataResult());
    			
    			// Only internet replies with the fixed inner id count; a bad one shows a problem
    			// dialog without dismissing the progress dialog, and the walk still goes on below.
    			if ((evt.getContentSource() == CONTENT_SOURCE.INTERNET) && (evt.getUniqueId() == mTopicInnerConstantAsyncId))
        		{
	    			if (evt.getDataResult() == DATA_RESULT.GOOD)
					{
	    				mApi.removeOnApiCallFinishedListener(this);
    	    			if (Globals.DEBUG_MODE)
    	        			Log.i("MARK3", "inner topic - data result good, mq size: " + mTopicQueue.size());

					}
	    			else
	    			{
	    				mApi.removeOnApiCallFinishedListener(this);
		    			if (Globals.DEBUG_MODE)
		    				Log.i("MARK3", "*&*&*& Node: " + n.getmNodeId() + " " + n.getmTitle() + " timed out.");
		    			
		    			if (Globals.DEBUG_MODE)
	    	        		Log.i("MARK3", "inner topic - data result bad: id:" + n.getmNodeId());
	    	        	
	    	        	showProblemDialog("There was a problem during inner topic: " + n.getmNodeId() + " " + n.getmTitle());
	    			}
	    			if (!mTopicQueue.isEmpty())
	    			{
	    				queueItem q1 = mTopicQueue.poll();


	    				if (Globals.DEBUG_MODE)
		    				Log.i("MARK3", "popped off " + q1.node.getNodeid() + " from queue of now size: " + mTopicQueue.size());

	    				MiniNode qn1 = q1.node;
	    				
	    				if (Globals.DEBUG_MODE)
	    					Log.i("MARK3", "pq - calling pq for: " + qn1.getNodeid() + " with parent: " + qn1.getParentnodeid().getNodeid());
	    				
	    				// The next item is fetched under the parent stored in its MiniNode rather
	    				// than the queueItem's parentnode field.
	    				processQueue(mTopicOuterConstantAsyncId, qn1.getNodeid(), qn1.getParentnodeid());
	    			}
	    			else
	    				// the last topic is done: processQueue ends the walk
	    				processQueue(mTopicOuterConstantAsyncId, 0, null);
        		}
    		}
    	});
    	
    	if (Globals.DEBUG_MODE)
    		Log.i("MARK3", "inner topic");
    	
    	if (n.getmNodeString() != null)
    	{
    		if (Globals.DEBUG_MODE)
        		Log.i("MARK3", "inner topic - benefit");
    		
			mApi.getBenefits(mTopicInnerConstantAsyncId, n.getmNodeString());
    	}
    	else
    	{
    		if (Globals.DEBUG_MODE)
        		Log.i("MARK3", "inner topic - not benefit");

			mApi.getContent(mTopicInnerConstantAsyncId, n.getmNodeId());
    	}
	}
	
	/**
	 * Requests content for mn after recursing into mn's current subnodes whenever the local topic
	 * tree lists at least one child for it, so descendants are requested before the node itself. A
	 * null lookup skips mn's request too; every request uses a fresh id with no listener, so
	 * replies are not awaited.
	 */
	private void writeKids(final MiniNode mn)
	{
		List<MiniNode> mnl = getChildNodesFromTopicTree(mn);
	
		
		if (mnl != null)
		{
			if (mnl.size() > 0)
			{
		
				for (MiniNode node : mn.getSubNodes())
				{
					
					writeKids(node);
				}

				
			}

		
			mApi.getContent(Globals.getNextUniqueId(), mn.getNodeid());
		}
		
		return;
	}

	/**
	 * Depth-first search of n and its descendants for the given id, returning the first match in
	 * pre-order or null. A node with a null id ends the search of its branch. Example: looking for
	 * 7 under root 0 with children 1 (child 3) and 7 visits 0, 1, 3, then 7.
	 */
	private Node checkNode(Node n, final int id)
	{
		Node in;
		if (n.getmNodeId() == null)
			return null;
		
		if (n.getmNodeId().intValue() != id)
		{
			List<Node> ns = n.getmSubNodes();
			for (int i = 0; i < ns.size(); i++)
			{
				in = ns.get(i);
				Node nn = checkNode(in, id);
				if (nn != null)
					return nn;
			}
			
			return null;
		}
		else
			return n;
	}
	
	/**
	 * Looks parent up by id in the bundled topics.json asset, whose first array element is parsed
	 * as the NodeTopic root, and wraps the matched node's children as MiniNodes under parent.
	 * Returns null when no node has parent's id; the file is read and parsed again on every call.
	 */
	List<MiniNode> getChildNodesFromTopicTree(final MiniNode parent)
	{
		List<MiniNode> mnList = new ArrayList<MiniNode>();
		
        InputStream is = null;
        JSONArray ja;
        
        NodeTopic n;
        List<Node> nl;
        
        n = null;
        Node nn = null;
        
        
        
		try {
			is = mContext.getResources().getAssets().open("topics.json");
			ja = new JSONArray(convertStreamToString(is));
			
			n = new NodeTopic(ja.getJSONObject(0));
			
			nn = checkNode(n, parent.getNodeid());
			if (nn == null)
				return null;
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
	    }

		
		if (nn.getmNodeId().equals("") && nn.getmNodeString().length()> 0)
		{
				// The listener registered here fills mBenefitSubNodeHolder, which the loop below
				// checks every 200 ms on this thread.
				this.benefitSubLinkListenerActivate();
			
			
				
				// poor man's mutex - wait here until the benefit subnode has arrived,
				// then return its subnodes

				while (mBenefitSubNodeHolder == null)
				{
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// The holder is cleared after it is read, so the next wait starts empty and blocks
				// until a new benefit subnode arrives.
				MiniNode mn = mBenefitSubNodeHolder;
				mBenefitSubNodeHolder = null;
				
				return mn .getSubNodes();
		}
		else
		{

		
			// Every case, including default, wraps each direct child of the matched node in a
			// MiniNode under parent; the numbered cases differ only in their debug log line.
			switch(nn.getmNodeId())
			{
				case 1:
					if (Globals.DEBUG_MODE)
			        	Log.i("MARK3", "resources!!!");
			        nl = nn.getmSubNodes();
			        for (Node n3 : nl)
					{
						mnList.add(new MiniNode(n3, parent));
					}
					break;
				case 7:
					if (Globals.DEBUG_MODE)
						Log.i("MARK3", "news!!!");						
	        		nl = nn.getmSubNodes();
			        for (Node n3 : nl)
					{

						mnList.add(new MiniNode(n3, parent));
					}
	        		
	        		break;
				case 1550:
					if (Globals.DEBUG_MODE)
			        	Log.i("MARK3", "commercial!!!");						
	        		nl = nn.getmSubNodes();
			        for (Node n3 : nl)
					{
						mnList.add(new MiniNode(n3, parent));
					}
					break;
				case 1562:
					if (Globals.DEBUG_MODE)
			        	Log.i("MARK3", "benefits!!!");						
					
	        		nl = nn.getmSubNodes();
		        	
	        		
	        		
		        	for (Node n3 : nl)
	        		{
	        			mnList.add(new MiniNode(n3, parent));
	        		}
	
					break;
				default:
					for (Node n3 : nn.getmSubNodes())
					{
						mnList.add(new MiniNode(n3, parent));
					}
				
			}
		}
		
        return mnList;

	}
	
	/**
	 * Registers a listener that removes itself on the first event it hears; if that event has the
	 * id mUniqueIds.get(8) and is good, the reply becomes a MiniNode under the benefit root,
	 * stored in mBenefitSubNodeHolder for getChildNodesFromTopicTree. It sends no request itself.
	 */
	private void benefitSubLinkListenerActivate()
	{
		
    	 mApi.addOnApiCallFinishedListener(new OnApiCallFinishedListener()
    	 {
    		 
     		@Override
    		public void onApiCallFinished(ApiCallFinishedEvent evt)
    		{

     			mApi.removeOnApiCallFinishedListener(this);
     			
    			if (evt.getUniqueId() == mUniqueIds.get(8))
				{
		    		if(evt.getDataResult() == DATA_RESULT.GOOD)
		    		{	    					
		    			Node n = (Node)evt.getResponse();
		    			mBenefitSubNodeHolder = new MiniNode(n, mRootBenefit);
		    		}
			        else
			        {
			        	mProgressDialog.dismiss();
				        showProblemDialog("There was a problem getting a benefit subnode.");
			        }
				}
    		}
    	});
	}


	
	/**
	 * Entry of mTopicQueue: a topic node still to be fetched and the node it was queued under.
	 */
	class queueItem
	{
		MiniNode node = null;
		MiniNode parentnode = null;
		
		public queueItem(MiniNode n, MiniNode p)
		{
			node  =n;
			parentnode = p;
		}
	}

	
    /**
     * Standalone fetch of the state contact: it adds the contact under the contact root and shows
     * the report at once through finish. It uses its own fresh id and a listener that removes
     * itself on the first event, whether or not the id matches.
     */
    void stepTwo()
    {
    	if (Globals.DEBUG_MODE)
        	Log.i("MARK3", "stepTwo");
    	
	    /* 2. pull state content
	    *  add contact to Contact branch
	    *  */
	    
	    mProgressDialog.setMessage("Seeking step two");
	    final int steptwoid = Globals.getNextUniqueId(); 
	    
	    mApi.addOnApiCallFinishedListener(new Api.OnApiCallFinishedListener()
	    {
    		@Override
    		public void onApiCallFinished(ApiCallFinishedEvent evt)
    		{

    			mApi.removeOnApiCallFinishedListener(this);
    			
    			if (evt.getUniqueId() == steptwoid)
				{
	    			if(evt.getDataResult() == DATA_RESULT.GOOD)
	    			{	    					
	    				Node n = (Node)evt.getResponse();
	    				
	    				
	    				String title = n.getmTitle();
	    				String type = n.getmTypePerServer();
	    				
	    				if (Globals.DEBUG_MODE)
	                    	Log.i("MARK3", "Retrieved :" + title);
	    				
	    				
	    				mProgressDialog.setMessage("Retrieved :" + title);
	    				mReport += type + ", " + title + "\n";
	    				mTree.getRootContact().addSubNode(new MiniNode(n, mRootContact));
	    				
	    				finish();				
	    			}
    		        else
    		        {
    		        	mProgressDialog.dismiss();
    			        showProblemDialog("There was a problem during kickoff.");
    		        }
				}
    		}
    	});
	    
	    // do the step two pull
	    
	    mApi.getContact(steptwoid, mPerson.getmStateId());
    }
    
    /**
     * Shows the accumulated report in a dialog that cannot be cancelled; the progress dialog stays
     * behind it until OK dismisses it.
     */
    void finish()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setMessage(mReport)
    	       .setCancelable(false)
    	       .setTitle("Spider Completion Report")
    	       .setPositiveButton("OK", new DialogInterface.OnClickListener()
    	       {
    	           public void onClick(DialogInterface dialog, int id)
    	           {
    	        	   if (Globals.DEBUG_MODE)
	    					Log.i("MARK3", "finish, dismiss progress dialog");
        				
    	        	   if (mProgressDialog.isShowing())
    	        		   mProgressDialog.dismiss();
    	        	   
    	        	   
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    	
    	if (Globals.DEBUG_MODE)
    	{
    		Log.i("MARK3", "TREE REPORT*************");
    		Log.i("MARK3", mTree.treeToString());
    	}
    	
    }

    /**
     * Shows message in a dialog that cannot be cancelled and whose OK only closes it; nothing is
     * resumed from here, so the walk stays stopped unless the caller carries on itself, as
     * getTopicContent does.
     */
    private void showProblemDialog(String message)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setMessage(message)
    	       .setCancelable(false)
    	       .setTitle("Spider Problem")
    	       .setPositiveButton("OK", new DialogInterface.OnClickListener()
    	       {
    	           public void onClick(DialogInterface dialog, int id)
    	           {
    	        	   
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    }    
    
    /**
     * Reads the whole stream as UTF-8 in 1024-character chunks into one string; the stream is
     * closed even when reading throws, and a null stream gives an empty string instead of an
     * exception.
     */
    public String convertStreamToString(InputStream is) throws IOException {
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

	

}
