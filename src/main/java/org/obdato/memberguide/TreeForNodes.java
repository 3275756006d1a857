/*
 * Holds one ROOT-typed Node per app section, each with a fixed negative id, behind plain getters
 * and setters. addNodeToTree files a node under the parent it already references. It searches that
 * parent's subtree for the node's id. If the id is found, the node is swapped in at the matching
 * child index; otherwise it is appended.
 */
package org.obdato.memberguide;

import android.util.Log;

public class TreeForNodes {
	private Node searchRoot;
	private Node myItemsRoot;
	private Node topicsRoot;
	private Node eventsRoot;
	private Node whatsNewRoot;
	private Node contactRoot;
	
	public TreeForNodes() {
		searchRoot = new Node("Search", -7, Enums.NODE_TYPE.ROOT);
		myItemsRoot = new Node("My Items", -6, Enums.NODE_TYPE.ROOT);
		topicsRoot = new Node("Topics", -5, Enums.NODE_TYPE.ROOT);
		eventsRoot = new Node("Events", -4, Enums.NODE_TYPE.ROOT);
		whatsNewRoot = new Node("What's New", -3, Enums.NODE_TYPE.ROOT);
		contactRoot = new Node("Contacts", -2, Enums.NODE_TYPE.ROOT);
	}

	public Node getTopicsRoot() {
		return topicsRoot;
	}

	public void setTopicsRoot(Node topicsRoot) {
		this.topicsRoot = topicsRoot;
	}

	public Node getEventsRoot() {
		return eventsRoot;
	}

	public void setEventsRoot(Node eventsRoot) {
		this.eventsRoot = eventsRoot;
	}

	public Node getMyItemsRoot() {
		return myItemsRoot;
	}

	public void setMyItemsRoot(Node myItemsRoot) {
		this.myItemsRoot = myItemsRoot;
	}

	public Node getContactRoot() {
		return contactRoot;
	}

	public void setContactRoot(Node contactRoot) {
		this.contactRoot = contactRoot;
	}

	public Node getWhatsNewRoot() {
		return whatsNewRoot;
	}

	public void setWhatsNewRoot(Node whatsNewRoot) {
		this.whatsNewRoot = whatsNewRoot;
	}
	
	public void addNodeToTree(Node node) {
		// is this node in the tree already
		if(Globals.DEBUG_MODE)Log.i("MARK4", "adding node to tree, id:"+node.getmNodeId());
		if(Globals.DEBUG_MODE)Log.i("MARK4", "node has "+node.getmSubNodes().size()+" kids");
		Node parentNode = node.getParent();
		// The parent is read and written back unchanged, so the node must already reference its
		// parent before this call.
		node.setParent(parentNode);
		if(Globals.DEBUG_MODE)Log.i("MARK4", "found parent in tree. id: "+parentNode.getmNodeId());
		
		Node thisNodeInTree = findNodeById(node.getmNodeId(), parentNode);
		// if here replace (removing the old one)
		
		if(thisNodeInTree!=null) {
			if(Globals.DEBUG_MODE)Log.i("MARK4", "node allready in tree. replacing");
	        // Only direct children of parentNode are scanned here, and the replacement keeps the
	        // old child's position in the list.
	        for(int i=0; i<parentNode.getmSubNodes().size(); ++i) {
	        	Node n = parentNode.getmSubNodes().get(i);
	        	// getmNodeId returns a boxed Integer, and == between two Integer objects compares
	        	// references, hence intValue.
	        	if(n.getmNodeId().intValue()==node.getmNodeId().intValue()) {
	        		parentNode.getmSubNodes().remove(i);
	        		parentNode.getmSubNodes().add(i, node);
	        		break;
	        	}
	        }
		}
		else // not in tree so add
		{
			if(Globals.DEBUG_MODE)Log.i("MARK4", "node not in tree. adding.");
			parentNode.getmSubNodes().add(node);
		}
			
	}

	/**
	 * Depth-first search that checks root first, then its children in order. Returns the first
	 * node whose id matches, or null.
	 */
	private Node findNodeById(int id, Node root) {
		int rootId = root.getmNodeId();
		
		Node foundN;
		
		if(rootId != id){
			for(Node n : root.getmSubNodes()){
				foundN = findNodeById(id, n);
				if(foundN!=null) return foundN;
			}
			return null;
		}

		return root;
	}
	
	public Node getSearchRoot() {
		return searchRoot;
	}
	

}
