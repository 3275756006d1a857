/*
 * Maps an event node's JSON keys onto member fields. Index i of each of the three arrays describes
 * one field, and all three go with the JSON object to the Node constructor.
 */
package org.obdato.memberguide;

import org.json.JSONObject;

public class NodeEvent extends org.obdato.memberguide.Node
{
	private static String mMemberVarList[] = { 
		"mNodeId", 
		"mTitle",
		"mDescriptionShort", 
		"mDescriptionLong", 
		"mDateCreated", 
		"mDateModified", 
		"mTypePerServer",
		"mEventDate",
		"mIsNew" };
	/**
	 * Both descriptions come from field_event_desc. The event date uses the same non-zero code as
	 * the descriptions.
	 */
	private static String mApiVarList[] = { 
		"nid", 
		"title", 
		"field_event_desc", 
		"field_event_desc", 
		"node_created", 
		"node_changed", 
		"node_type", 
		"field_event_date",
		"is_new_or_updated" };
	// value type codes interpreted by Node, one per member variable
	private static Integer[] mVarType = { 
		2, 
		0, 
		7, 
		7, 
		0, 
		0, 
		0,
		7,
		0 };
	

	public NodeEvent( JSONObject nodeJSON )
	{
		super( nodeJSON, mMemberVarList, mApiVarList, mVarType );
	}
}
