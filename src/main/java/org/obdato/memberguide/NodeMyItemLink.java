package org.obdato.memberguide;

import org.json.JSONObject;

public class NodeMyItemLink extends org.obdato.memberguide.Node
{
	/**
	 * Parallel arrays indexed together; the id uses type code 2 as in every node class.
	 */
	private static String mMemberVarList[] = { 
		"mNodeId", 
		"mTitle",
		"mTypePerServer" };
	private static String mApiVarList[] = { 
		"nid", 
		"node_title", 
		"node_type" };
	// value type codes interpreted by Node, one per member variable
	private static Integer[] mVarType = { 
		2, 
		0, 
		0 };
	

	public NodeMyItemLink( JSONObject nodeJSON )
	{
		super( nodeJSON, mMemberVarList, mApiVarList, mVarType );
	}
}
