package org.obdato.memberguide;

import org.json.JSONObject;

public class NodeBenefitLink extends Node {
	/**
	 * Only id and title are parsed for a benefit link.
	 */
	private static String[] mMemberVarList = {  "mNodeId", "mTitle"};
	private static String[] mApiVarList = {  "nid","node_title"};
	private static Integer[] mVarType = { 2,0};
	
	public NodeBenefitLink(JSONObject nodeObject) {
		// pass mem var list and api field list into super
		super(nodeObject, mMemberVarList, mApiVarList, mVarType);

	}
}
