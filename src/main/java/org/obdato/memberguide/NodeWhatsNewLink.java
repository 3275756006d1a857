package org.obdato.memberguide;

import org.json.JSONObject;

public class NodeWhatsNewLink extends org.obdato.memberguide.Node
{
	/**
	 * Parallel arrays indexed together; both descriptions come from one flattened body column with
	 * code 0.
	 */
	private static String mMemberVarList[] = { 
		"mNodeId", 
		"mTitle",
		"mDescriptionShort", 
		"mDescriptionLong", 
		"mDateCreated",
		"mTypePerServer" };
	private static String mApiVarList[] = { 
		"nid", 
		"node_title",
		"node_data_field_whats_new_body_field_whats_new_body_value",
		"node_data_field_whats_new_body_field_whats_new_body_value",
		"node_created",
		"type" };
	// value type codes interpreted by Node, one per member variable
	private static Integer[] mVarType = { 
		2, 
		0,
		0, 
		0, 
		0, 
		0  };
	

	public NodeWhatsNewLink( JSONObject nodeJSON )
	{
		super( nodeJSON, mMemberVarList, mApiVarList, mVarType );
	}
}
