/*
 * Keeps a light tree of nodes holding an id, title, type, node string and child list, with each
 * node linked to its parent, and lets a viewer step between siblings. The Node-based constructor
 * copies a whole Node subtree and links each Node and its MiniNode to each other. Sibling lookups
 * go through the parent's child list, match on node id and wrap around at either end.
 */
package org.obdato.memberguide;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class MiniNode implements Serializable {
    
	private MiniNode parentnodeid;
	private int nodeid;
	private Enums.NODE_TYPE type;
	private String title;
	private List<MiniNode> subNodes;
	private Context mContext;
	private String nodestring;
	private Node mNode;

	/**
	 * Keeps the given list object itself rather than a copy. addSubNode needs this list to be
	 * non-null.
	 */
	public MiniNode(int nodeid, MiniNode parentnode, String title,
			Enums.NODE_TYPE type, List<MiniNode> subnodes) {		
		this.nodeid = nodeid;
		parentnodeid = parentnode;
		this.title = title;
		this.type = type;
		subNodes = subnodes;	
	}
	
	/**
	 * Recursively mirrors the Node's subtree and skips children that have a null id. Each child
	 * gets the new node as its parent.
	 */
	public MiniNode(Node n, MiniNode parentnode){
		setNodeid(n.getmNodeId());
		setParentnode(parentnode);
		setTitle(n.getmTitle());
		setType(n.getmNodeType());
		setSubNodes(new ArrayList<MiniNode>());
		for (Node sn : n.getmSubNodes()){
			if (sn.getmNodeId() != null){
				n.getmNodeId().intValue();
				MiniNode mn = new MiniNode(sn, this);
				subNodes.add(mn);
			}
		}
		setNodestring(n.getmNodeString());	
		
		// Links the source Node back to this mirror, so either side can reach the other.
		n.setmMiniNode(this);
	    setmNode(n);
	}

	public int getNodeid() {
		return nodeid;
	}

	public void setNodeid(int nodeid) {
		this.nodeid = nodeid;
	}

	public MiniNode getParentnodeid() {
		return parentnodeid;
	}

	public void setParentnode(MiniNode parentnodeid) {
		this.parentnodeid = parentnodeid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Enums.NODE_TYPE getType() {
		return type;
	}

	public void setType(Enums.NODE_TYPE type) {
		this.type = type;
	}

	public List<MiniNode> getSubNodes() {
		return subNodes;
	}

	/**
	 * Replaces the list rather than emptying it, so a list obtained earlier from getSubNodes keeps
	 * its old children.
	 */
	public void clearSubNode(){
		subNodes = new ArrayList<MiniNode>();
	}
	
	public void setSubNodes(List<MiniNode> subNodes) {
		this.subNodes = subNodes;
	}
	
	public void addSubNode(MiniNode sn) {
		List<MiniNode> sub = getSubNodes();
		sub.add(sn);
	}

	public String getNodestring() {
		return nodestring;
	}

	public void setNodestring(String nodestring) {
		this.nodestring = nodestring;
	}
	
	/**
	 * Needs a parent, since a root has no sibling list to search. With three siblings, the last
	 * one (index 2) steps to 3, which equals size and wraps to index 0. A node whose id is not
	 * found returns null, and with duplicate ids the first match wins.
	 */
	public MiniNode getNextSibling(){
		MiniNode parent = getParentnodeid();
		List<MiniNode> siblings = parent.getSubNodes();
		int index = -1;
		
		int size = siblings.size();
		for(int i = 0; i < size; i++){
			if(siblings.get(i).nodeid == nodeid){
				index = i;
				break;
			}
		}
		
		if(index < 0) {
		    return null;
		}
		
		index++;
		if(index == size){
			index = 0;
		}

		return siblings.get(index);
	}
	
	/**
	 * Mirrors getNextSibling: from index 0 the step gives -1, which wraps to size - 1, the last
	 * sibling.
	 */
	public MiniNode getPreviousSibling(){
		MiniNode parent = getParentnodeid();
		List<MiniNode> siblings = parent.getSubNodes();
		int index = -1;
		int size = siblings.size();
		for(int i = 0; i < size; i++){
			if(siblings.get(i).nodeid == nodeid){
				index = i;
				break;
			}
		}
		
		if(index < 0){
			return null;
		}
		
		index--;
		
		if(index == -1){
			index = (size -1);
		}
	
		return siblings.get(index);
	}
	
	/**
	 * Returns false for a root and for an only child. It returns true only when the parent's list
	 * holds at least two entries.
	 */
	public boolean hasSiblings(Context mContext){
		MiniNode parent = getParentnodeid();

		if(parent != null){
			List<MiniNode> siblings = parent.getSubNodes();

			if(siblings.size() > 1){
				return true;
			}
		}
		return false;
	}

	public Node getmNode() {
		return mNode;
	}

	public void setmNode(Node mNode) {
		this.mNode = mNode;
	}
}
