/*
 * Maps a content node's JSON keys onto member fields for Node: entry i of the name list, the key
 * list and the type codes belongs together, and the constructor passes all three with the JSON
 * object to the Node constructor.
 */
package org.obdato.memberguide;

import org.json.JSONObject;

public class NodeContent extends org.obdato.memberguide.Node
{
    private static String mMemberVarList[] = { 
        "mNodeId", 
        "mTitle",
        "mDescriptionShort", 
        "mDescriptionLong", 
        "mDateModified", 
        "mIsNew" };
    /**
     * The two description fields read the same key, field_page_body, so both start from one value
     * and may differ only by their type codes.
     */
    private static String mApiVarList[] = { 
        "nid", 
        "title",
        "field_page_body", 
        "field_page_body", 
        "revision_timestamp", 
        "is_new_or_updated" };
    // value type codes interpreted by Node, one per member variable
    private static Integer[] mVarType = { 
        2, 
        0,
        7, 
        7, 
        0,
        0 };
    

    public NodeContent( JSONObject nodeJSON )
    {
        super( nodeJSON, mMemberVarList, mApiVarList, mVarType );
    }
}
