/*
 * Maps the keys of a flattened event-link JSON row onto member fields for Node. The three arrays
 * stay index-aligned, and every field except the node id uses code 0.
 */
package org.obdato.memberguide;

import org.json.JSONObject;

public class NodeEventLink extends org.obdato.memberguide.Node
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
		"mEventDateTimeZone",
		"mEventDateOffset" };
	/**
	 * Both descriptions read the same long flattened key. The event date, its time zone and its
	 * offset each come from their own key.
	 */
	private static String mApiVarList[] = {
		"nid", 
		"node_title",
		"node_data_field_event_date_field_event_desc_value",
		"node_data_field_event_date_field_event_desc_value",
		"node_created", 
		"node_changed", 
		"type", 
		"node_data_field_event_date_field_event_date_value",
		"node_data_field_event_date_field_event_date_timezone",
		"node_data_field_event_date_field_event_date_offset" 
	};
	// value type codes interpreted by Node, one per member variable
	private static Integer[] mVarType = { 
		2, 
		0, 
		0, 
		0, 
		0, 
		0, 
		0,
		0,
		0,
		0 };
	

	public NodeEventLink( JSONObject nodeJSON )
	{
		super( nodeJSON, mMemberVarList, mApiVarList, mVarType );
	}

}
