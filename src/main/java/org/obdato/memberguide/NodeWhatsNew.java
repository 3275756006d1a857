package org.obdato.memberguide;

import org.json.JSONObject;

public class NodeWhatsNew extends org.obdato.memberguide.Node
{
	/**
	 * Parallel arrays indexed together; the header graphic alone uses type code 3.
	 */
	private static String mMemberVarList[] = { 
		"mNodeId", 
		"mTitle",
		"mDescriptionShort", 
		"mDescriptionLong",
		"mDateCreated",
		"mDateModified",
		"mTypePerServer",
		"mHeaderGraphic",
		"mIsNew" };
	private static String mApiVarList[] = { 
		"nid", 
		"title",
		"field_whats_new_body",
		"field_whats_new_body",
		"created",
		"changed",
		"type",
		"field_whats_new_img",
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
		3,
		0 };
	

	public NodeWhatsNew( JSONObject nodeJSON )
	{
		super( nodeJSON, mMemberVarList, mApiVarList, mVarType );
	}
}
