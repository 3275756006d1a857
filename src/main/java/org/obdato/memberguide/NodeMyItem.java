package org.obdato.memberguide;

import org.json.JSONObject;

public class NodeMyItem extends org.obdato.memberguide.Node
{
	/**
	 * Parallel arrays indexed together; keep their lengths and order in step.
	 */
	private static String mMemberVarList[] = { 
		"mNodeId", 
		"mTitle",
		"mTypePerServer",
		"mDateCreated", 
		"mDateModified", 
		"mIsNew" };
	private static String mApiVarList[] = { 
		"nid", 
		"title",
		"type", 
		"created", 
		"changed", 
		"is_new_or_updated" };
	// value type codes interpreted by Node, one per member variable
	private static Integer[] mVarType = { 
		2, 
		0, 
		0, 
		0, 
		0, 
		0 };
	

	public NodeMyItem( JSONObject nodeJSON )
	{
		super( nodeJSON, mMemberVarList, mApiVarList, mVarType );
	}
}
