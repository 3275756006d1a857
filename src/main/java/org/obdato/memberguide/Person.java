/*
 * Holds a signed-in member's profile. createPerson builds it from the server's JSON "member"
 * object, and getFromSaved, save and clearSaved keep it in the private "userAccount" shared
 * preferences. Designations are stored there as one comma-separated string, which commaDelimList
 * writes and getFromSaved splits back into enum values. Association name, join date and the two
 * specialty fields exist only in memory and are not saved.
 */
package org.obdato.memberguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Person 
{

    /**
     * Keys in the "userAccount" preferences file. save writes each of them and getFromSaved reads
     * each of them.
     */
    public static final String SHARED_PREFS_USER_ID = "userId";
    private static final String SHARED_PREFS_FIRST_NAME = "firstName";
    public static final String SHARED_PREFS_LAST_NAME = "lastName";
    private static final String SHARED_PREFS_COMM_STATUS = "commercialStatus";
    public static final String SHARED_PREFS_LOCAL_ID = "localId";
    public static final String SHARED_PREFS_STATE_ID = "stateId";
    private static final String SHARED_PREFS_MY_DESIGNATIONS = "mydesignationList";
    
    private String mAssociationName;
    private List<Enums.Designation> mDesignationList;
    private String mJoinDate;
    private String mSpecialtyType;
    private String mLastName;
    private String mId;
    private int mStateId;
    private int mLocalId;
    private String mFirstName;
    private boolean mCommercialStatus;
    private String mMemberSpecialtyType;
    
	public String getmId() {
		return mId;
	}
	public void setmId(String mId) {
		this.mId = mId;
	}
	public String getmLastName() {
		return mLastName;
	}
	public void setmLastName(String mLastName) {
		this.mLastName = mLastName;
	}
	
	/**
	 * Returns null unless both a user id and a last name are stored, so after clearSaved this
	 * yields null. Any missing int reads as 0 and a missing commercial status reads as false.
	 */
	public static Person getFromSaved (Context context)
	{
	    SharedPreferences sp = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
	    String userId = sp.getString(SHARED_PREFS_USER_ID, null);
	    String lastName = sp.getString(SHARED_PREFS_LAST_NAME, null);
	    String firstName = sp.getString(SHARED_PREFS_FIRST_NAME, null);
	    int stateId = sp.getInt(SHARED_PREFS_STATE_ID, 0);
	    int localId = sp.getInt(SHARED_PREFS_LOCAL_ID, 0);
	    Boolean commercialStatus = sp.getBoolean(SHARED_PREFS_COMM_STATUS, false);
	    String mydesignationList = sp.getString(SHARED_PREFS_MY_DESIGNATIONS, null);
	        
	    Person p = null;
	    if (userId == null) 
	        p = null;
	    else if (lastName == null)
	        p = null;
	    else // we have user ID and lastname
	    {
	        p = new Person();
	        p.setmId(userId);
	        p.setmLastName(lastName);
	        p.setmFirstName(firstName);
	        p.setmStateId(stateId);
	        p.setmLocalId(localId);
	        p.setmCommercialStatus(commercialStatus);
	        List<Enums.Designation> mds = new ArrayList<Enums.Designation>();
	        if (mydesignationList != null)
	        {
	            // Each piece is turned into a Designation by valueOf, and names that do not match
	            // are skipped. For example, two valid names and one unknown name give a list of
	            // two. A stored empty string splits to one empty piece, which also fails, so the
	            // list stays empty.
	            String[] ds = mydesignationList.split(",");
	            for (String s : ds)
	            {
	                try
	                {
	                    Enums.Designation d = Enums.Designation.valueOf(s);
	                    mds.add(d);
	                }
	                catch (Exception e)
	                {
	                    if (Globals.DEBUG_MODE)
	                        Log.i("TRACE", "designation error -" + s + ". exception: " + e);
	                }
	            }
	            // nothing parsed from a non-empty value: treat the whole value as one designation
	            if (mds.size() == 0 && mydesignationList.length() > 0)
	            {
	                try
	                {
	                    mds.add(Enums.Designation.valueOf(mydesignationList));
	                }
	                catch (Exception e)
	                {
	                    // no designation by that name either: the list stays empty
	                }
	            }
	        }
	        p.setmDesignationList(mds);
	        if (Globals.DEBUG_MODE)
	            Log.i("TRACE2", "person.get: " + p.toString());
	    }
	    
	    return p;
	}
	
	/**
	 * Stores the user id, names, both ids, commercial status and the designations. commit writes
	 * them synchronously, so a following getFromSaved sees the new values.
	 */
	public static void save (Person person, Context context)
	{
	    SharedPreferences sp = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SHARED_PREFS_USER_ID, person.getmId());
        editor.putString(SHARED_PREFS_LAST_NAME, person.getmLastName());
        editor.putString(SHARED_PREFS_FIRST_NAME, person.getmFirstName());
        editor.putInt(SHARED_PREFS_LOCAL_ID, person.mLocalId);
        editor.putInt(SHARED_PREFS_STATE_ID, person.mStateId);
        editor.putBoolean(SHARED_PREFS_COMM_STATUS, person.mCommercialStatus);
        // A null or empty designation list is stored as "", which getFromSaved reads back as an
        // empty list.
        editor.putString(SHARED_PREFS_MY_DESIGNATIONS, commaDelimList(person.getmDesignationList()));
        editor.commit();
        if (Globals.DEBUG_MODE)
            Log.i("TRACE2", "person.save: " + person.toString());
	}
	
    /**
     * Removes the id and names and zeroes both numeric ids. Commercial status and designations
     * stay stored, but they are unreachable because getFromSaved returns null without a user id.
     */
    public static void clearSaved (Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SHARED_PREFS_USER_ID, null);
        editor.putString(SHARED_PREFS_LAST_NAME, null);
        editor.putString(SHARED_PREFS_FIRST_NAME, null);
        editor.putInt(SHARED_PREFS_LOCAL_ID, 0);
        editor.putInt(SHARED_PREFS_STATE_ID, 0);
        editor.commit();
    }
	
    /**
     * Fills fields in the order below. On a missing key the JSONException is caught and the partly
     * filled Person is still returned, with the fields set before the failure. A non-numeric
     * local_nid or state_nid throws NumberFormatException, which is not caught here.
     */
    public static Person createPerson (JSONObject jo)
	{
		Person p = new Person();
		try 
		{
			JSONObject member = jo.getJSONObject("member");
			p.setmAssociationName(member.getString("MemberStateAssociationDesc"));
			JSONArray ja = member.getJSONArray("MemberDesignationList");
			List<Enums.Designation> ds = new ArrayList<Enums.Designation>();
			for (int i = 0 ; i < ja.length(); i++)
			{
			    // a name that is not a valid constant is skipped, as getFromSaved does
			    try
			    {
			        ds.add(Enums.Designation.valueOf(ja.getString(i)));
			    }
			    catch (IllegalArgumentException e)
			    {
			        if (Globals.DEBUG_MODE)
			            Log.i("TRACE", "designation error. exception: " + e);
			    }
			}
			p.setmDesignationList(ds);
			p.setmJoinDate(member.getString("MemberJoinDate"));
			p.setmLastName(member.getString("MemberLastName"));
			p.setmFirstName(member.getString("MemberFirstName"));
			// Only the exact string "1" sets commercial status to true.
			p.setmCommercialStatus(member.getString("comm_status"));
			// mMemberSpecialtyType and mSpecialtyType (below) both take MemberSpecialtyType, so
			// they always start equal.
			p.setmMemberSpecialtyType(member.getString("MemberSpecialtyType"));
			p.setmId(member.getString("MemberId"));
			p.setmLocalId(Integer.parseInt(member.getString("local_nid")));
			p.setmSpecialtyType(member.getString("MemberSpecialtyType"));
			p.setmStateId(Integer.parseInt(member.getString("state_nid")));
			if (Globals.DEBUG_MODE)
			    Log.i("TRACE", "Person: " + p.toString());
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return p;
	}
	
	@Override
	public String toString()
	{
		// Used in debug logs. Designations, association name and join date are left out.
		return "Name: " + mFirstName + " " + mLastName + ", NRDS ID: " + mId
		           +  ", State ID: " + mStateId
		           + ", Local ID: " + mLocalId
		           + ", Commercial: " + mCommercialStatus;
	}
	public int getmStateId() {
		return mStateId;
	}
	public void setmStateId(int mStateId) {
		this.mStateId = mStateId;
	}
	public int getmLocalId() {
		return mLocalId;
	}
	public void setmLocalId(int mLocalId) {
		this.mLocalId = mLocalId;
	}
	public String getmAssociationName() {
		return mAssociationName;
	}
	public void setmAssociationName(String mAssociationName) {
		this.mAssociationName = mAssociationName;
	}
	public List<Enums.Designation> getmDesignationList() {
		return mDesignationList;
	}

    public void setmDesignationList(List<Enums.Designation> mDesignationList)
    {
        this.mDesignationList = mDesignationList;
    }
    public String getmJoinDate() {
		return mJoinDate;
	}
	public void setmJoinDate(String mJoinDate) {
		this.mJoinDate = mJoinDate;
	}
	public String getmSpecialtyType() {
		return mSpecialtyType;
	}
	public void setmSpecialtyType(String mSpecialtyType) {
		this.mSpecialtyType = mSpecialtyType;
	}
	public String getmFirstName() {
		return mFirstName;
	}
	public void setmFirstName(String mFirstName) {
		this.mFirstName = mFirstName;
	}
	public String getmMemberSpecialtyType() {
		return mMemberSpecialtyType;
	}
	public void setmMemberSpecialtyType(String mMemberSpecialtyType) {
		this.mMemberSpecialtyType = mMemberSpecialtyType;
	}
	public boolean ismCommercialStatus() {
		return mCommercialStatus;
	}
	
	/**
	 * "1" gives true, and any other string, such as "0" or "true", gives false. A null argument
	 * throws NullPointerException from equals.
	 */
	public void setmCommercialStatus(String number) {
		if(number.equals("1")){
		setmCommercialStatus(true);
	}
	else{
		setmCommercialStatus(false);
	}
	}
	public void setmCommercialStatus(boolean mCommercialStatus) {
		this.mCommercialStatus = mCommercialStatus;
	}
	
	/**
	 * Uses the same format save stores, for example "A,B" for two designations, and "" for null or
	 * an empty list.
	 */
	public String getmDesignationListAsString()
	{
	    return commaDelimList(mDesignationList);
	}
	
	/**
	 * Appends each name with a trailing comma and then cuts off the last character. For example,
	 * [A, B] becomes "A,B," and then "A,B". The size check keeps an empty list at "" instead of
	 * calling substring(0, -1).
	 */
	private static String commaDelimList (List<Enums.Designation> ds)
	{
	    if (ds != null)
	    {
	        String s = "";
	        for (Enums.Designation d : ds)
	            s += d + ",";
	        if (ds.size() > 0)
	            s = s.substring(0, s.length() - 1);
	        if (Globals.DEBUG_MODE)
	            Log.i("TRACE2", "comdelimlist: " + s);
	        return s;
	    }
	    else return "";
	}
	
}
