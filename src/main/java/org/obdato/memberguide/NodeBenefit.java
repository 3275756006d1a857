/*
 * Describes a benefit item to the Node JSON constructor through three parallel static arrays,
 * which drive all field population.
 */
package org.obdato.memberguide;

import org.json.JSONObject;

public class NodeBenefit extends Node {

	private static String[] mMemberVarList = { "mNodeId", "mTitle", "mDescriptionShort", "mDescriptionLong", "mDateCreated", "mDateModified","mTypePerServer", "mHeaderGraphic", "mContactHtml", "mBenefitOffer","mIsNew"};
	private static String[] mApiVarList = { "nid","node_title","field_benefit_desc","field_benefit_desc","created","changed","type","field_benefit_image","field_benefit_contact","field_benefit_offer","is_new_or_updated"};
	/**
	 * Both description fields read field_benefit_desc as type 7; index 7 fetches
	 * field_benefit_image as a type 3 image.
	 */
	private static Integer[] mVarType = { 2,0,7,7,0,0,0,3,7,7,0};

	public NodeBenefit(JSONObject nodeObject) {
		// pass mem var list and api field list into super
		super(nodeObject, mMemberVarList, mApiVarList, mVarType);

	}
}
