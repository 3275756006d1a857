package org.obdato.memberguide;

import org.json.JSONObject;

public class NodeTopic extends org.obdato.memberguide.Node
{
	/**
	 * mTitle is listed twice; the later menu link title entry takes the title's place when Node
	 * applies them in order.
	 */
	private static String mMemberVarList[] = { 
		"mNodeId", 
		"mTitle",
		"mTitle",
		"mSubNodes", 
		"mNodeString",
		"mTypePerServer",
		"mDateCreated", 
		"mDateModified", 
		"mIsNew" 
	};
	private static String mApiVarList[] = { 
		"nodeid", 
		"title",
		"menu_links_link_title",
		"subtopics", 
		"nodestring",
		"type", 
		"created", 
		"changed", 
		"is_new_or_updated" };
	// value type codes interpreted by Node, one per member variable
	private static Integer[] mVarType = { 
		2, 
		0,
		0, 
		6,
		0,
		0, 
		0, 
		0, 
		0 
		};

	public NodeTopic( JSONObject nodeJSON )
	{
		super( nodeJSON, mMemberVarList, mApiVarList, mVarType );
	}
}
