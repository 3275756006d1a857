/*
 * Serializable tree of MiniNodes whose root holds six fixed section nodes, with ids -2 to -7. The
 * getters find these sections by depth-first search instead of keeping references to them.
 * setRootTopic and replaceSubNode swap out a child by matching ids. treeToString resets the shared
 * treeString field and fills it through traverse. The Context is transient, so it is null after
 * deserialization.
 */
package org.obdato.memberguide;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

public class TreeForMiniNodes implements Serializable {
	
	MiniNode root;
	transient Context mContext;

	String treeString;
	
	public TreeForMiniNodes(Context context) {
		mContext = context;
		
		
		root = new MiniNode(-1, null, "NAR Member Guide", null, new ArrayList<MiniNode>());


		MiniNode rootContact = new MiniNode(-2, root, "RootContact", null, new ArrayList<MiniNode>());
		root.addSubNode(rootContact);
		MiniNode rootWhatsNew = new MiniNode(-3, root, "WhatsNew", Enums.NODE_TYPE.WHATSNEW, new ArrayList<MiniNode>());
		root.addSubNode(rootWhatsNew);
		MiniNode rootEvent = new MiniNode(-4, root, "Event", Enums.NODE_TYPE.EVENT, new ArrayList<MiniNode>());
		root.addSubNode(rootEvent);
		MiniNode rootTopic = new MiniNode(-5, root, "Topic", Enums.NODE_TYPE.TOPIC, new ArrayList<MiniNode>());
		root.addSubNode(rootTopic);
		MiniNode rootMyitem = new MiniNode(-6, root, "MyItem", Enums.NODE_TYPE.MYITEM, new ArrayList<MiniNode>());
		root.addSubNode(rootMyitem);
		MiniNode rootBenefit = new MiniNode(-7, root, "Benefit", Enums.NODE_TYPE.BENEFIT, new ArrayList<MiniNode>());
		root.addSubNode(rootBenefit);
		
		
	}

	public MiniNode getRoot() {
		return root;
	}
	
	public MiniNode getRootContact() {

		return find(-2, root);
		
	}

	public MiniNode getRootWhatsNew() {

		return find(-3, root);
		
	}

	public MiniNode getRootEvent() {

		return find(-4, root);
		
	}

	public MiniNode getRootTopic() {

		return find(-5, root);
		
	}
	
	/**
	 * Removes the first root child with id -5 and appends n at the end. The topic section
	 * therefore moves to the last position among root's children.
	 */
	public void setRootTopic(MiniNode n) {

		int i=0;
		for(MiniNode mn : root.getSubNodes()) {
			if(mn.getNodeid()==-5) break;
			i++;
		}
		root.getSubNodes().remove(i);
		root.addSubNode(n);
		
	}

	public MiniNode getRootMyItem() {

		return find(-6, root);
		
	}
	
	public MiniNode getRootBenefit() {

		return find(-7, root);
		
	}
	
	public String treeToString() {
		treeString = "";
		traverse(root);
		return treeString;
	}
	
	public void replaceSubNode(MiniNode sn, int parentid, MiniNode startNode) {

		// parent node in tree
		MiniNode target = find(parentid, startNode);

		// remove old version from parent
		int i=0;
		// Finds the index of the first child whose id equals sn's. The new node is then appended
		// last rather than put back at that index.
		for(MiniNode mn : target.getSubNodes()) {
			if(mn.getNodeid()==sn.getNodeid()) break;
			i++;
		}
		target.getSubNodes().remove(i);

		// add new one to parent
		target.addSubNode(sn);
		
	}

	public void traverse(MiniNode parentNode) {
		
		// Pre-order walk: each child's line is written before its own descendants, so a parent
		// always precedes them in the output.
		if(parentNode.getSubNodes()==null) return;
		for(MiniNode mn : parentNode.getSubNodes()) {
			treeString += mn.getType() + ", " + mn.getTitle() + ", " + mn.getNodeid() + "\n";
			traverse(mn);
		}
		
	}


	/**
	 * Checks startNode itself, then each child subtree in list order, and returns the first node
	 * with the given id. Returns null when nothing under startNode matches.
	 */
	MiniNode find(int id, MiniNode startNode) {
		
		MiniNode result = null;
		
		if(startNode.getNodeid()==id) {
			result = startNode;
		} else {
			for(MiniNode mn : startNode.getSubNodes()) {
				result = find(id, mn);
				if(result!=null) return result;
			}
			return null;
		}
		return result;
		
	}
	
	

}
