package org.obdato.memberguide;

import org.json.JSONObject;

public class NodeSearch extends org.obdato.memberguide.Node
{
	/**
	 * Parallel arrays indexed together; mSearchResultType is filled from node_type.
	 */
	private static String mMemberVarList[] = { 
		"mNodeId", 
		"mTitle",
		"mDescriptionShort", 
		"mDescriptionLong", 
		"mDateModified",
		"mSearchResultType" };
	private static String mApiVarList[] = { 
		"nid", 
		"node_title",
		"node_data_field_page_body_field_page_body_value",
		"node_data_field_page_body_field_page_body_value",
		"revision_timestamp",
		"node_type" };
	// value type codes interpreted by Node, one per member variable
	private static Integer[] mVarType = { 
		2, 
		0,
		0, 
		0, 
		0,
		0 };
	

	public NodeSearch( JSONObject nodeJSON )
	{
		super( nodeJSON, mMemberVarList, mApiVarList, mVarType );
	}

}
