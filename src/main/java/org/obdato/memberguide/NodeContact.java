package org.obdato.memberguide;

import org.json.JSONObject;

public class NodeContact extends Node {
	/**
	 * mNodeId appears twice, both times from nid: uid is the author's user id, not the node's.
	 */
	private static String[] mMemberVarList = { "mNodeId","mNodeId", "mTitle", "mDescriptionShort", "mDescriptionLong", "mDateCreated", "mDateModified","mTypePerServer", "mContactHtml", "mHeaderGraphic","mContactWebsiteUrl", "mContactSocialMediaSummary", "mContactTwitterUrl", "mContactFacebookUrl", "mContactLinkedInUrl"};
	private static String[] mApiVarList = { "nid", "nid", "title", "field_profile_assoc_desc", "field_profile_assoc_desc", "created","changed","type","field_profile_assoc_contact","field_profile_assoc_logo", "field_profile_assoc_website","field_profile_assoc_sm_summary", "field_profile_assoc_sm_twitter", "field_profile_assoc_sm_facebook","field_profile_assoc_sm_linkedin"};
	/**
	 * Type 8 entries join the urls of each link array.
	 */
	private static Integer[] mVarType = { 2,2,0,7,7,0,0,0,7,3, 8,7,8,8,8};

	public NodeContact(JSONObject nodeObject) {
		// pass mem var list and api field list into super
		super(nodeObject, mMemberVarList, mApiVarList, mVarType);

	}
}
