package org.obdato.memberguide;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.obdato.memberguide.Enums.Designation;

/**
 * Holds the designations chosen for the card and its background code; both are stored in the
 * "userAccount" preferences.
 */
public class Card {

	private String mCardBackground;
	
	private List<Designation> mCardDesignationList;
	
	private static final String SHARED_PREFS_CARD_CHOSEN_DESIGNATION_LIST = "designationList";
    private static final String SHARED_PREFS_CARD_BACKGROUND = "cardBackground";
	
    public static Card getFromSaved(Context context){
	    // gets a card from the shared preferences
	    // values that were never saved stay empty
    	
    	SharedPreferences sp = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
    	String designationList = sp.getString(SHARED_PREFS_CARD_CHOSEN_DESIGNATION_LIST, null);
    	String cardBackground = sp.getString(SHARED_PREFS_CARD_BACKGROUND, null);
    	
    	Card c = new Card();
    	
    	List<Designation> ds = new ArrayList<Designation>();
    	// A missing key leaves the list empty; an empty stored string splits to one empty token,
    	// valueOf rejects it, and the catch skips it.
    	if (designationList != null){
	    	// works with comma separated string to convert it back to a list of designation enums
	    	String []ss = designationList.split(",");
	    	for (String s : ss){
	    		// use enum.valueof to get the enum from the string
	    		try {
					ds.add(Enums.Designation.valueOf(s));
				} catch (Exception e) {
					// something has gone wrong, so just ignore this designation
					if (Globals.DEBUG_MODE) Log.i("MARK", "designation error -" + s + ". exception: " + e);
				}
	    	}
	    	// nothing was parsed from a non-empty value: try the whole string as one designation
	    	if (ds.size() <= 0 && designationList.length() > 0){
	    		if (designationList.length() > 0){
	    			try {
	    				ds.add(Enums.Designation.valueOf(designationList));
	    			} catch (Exception e) {
	    				// no designation by that name either: the list stays empty
	    			}
	    		}
	    	}
    	}
    	c.setmCardDesignationList(ds);
    	c.setmCardBackground(cardBackground);
    	
    	
    	
    	if (Globals.DEBUG_MODE)Log.i("MARK2", "person.get: " + c.toString());
    	
    	return c;
    }
    
	public static void save(Card card, Context context){
		SharedPreferences sp = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sp.edit();

	    // Stored as names joined by commas with no trailing comma, the format getFromSaved splits
	    // back apart.
	    editor.putString(SHARED_PREFS_CARD_CHOSEN_DESIGNATION_LIST, commaDelimList(card.getmCardDesignationList()));
	    
  	    editor.putString(SHARED_PREFS_CARD_BACKGROUND, card.mCardBackground);
  
	    // commit writes synchronously, so the saved values can be read back straight after this
	    // call.
	    editor.commit();
		
	    if (Globals.DEBUG_MODE)Log.i("MARK2", "person.save: " + card.toString());
	}
	
	/**
	 * Never returns null; a null field gives a fresh empty list that is not stored, so changes to
	 * it are lost.
	 */
	public List<Designation> getmCardDesignationList() {
		if (mCardDesignationList == null){
			return new ArrayList<Designation>();
		} else {
			return mCardDesignationList;
		}
	}
	
	public String getmCardDesignationListAsString(){
		return commaDelimList(mCardDesignationList);
	}

	public void setmCardBackground(String cardBackground) {
		this.mCardBackground = cardBackground;
	}

	public String getmCardBackground() {
		return mCardBackground;
	}

	public void setmCardDesignationList(List<Designation> cardDesignationList) {
		this.mCardDesignationList = cardDesignationList;
	}
	
	/**
	 * Example: [A, B] gives "A,B"; an empty list gives ""; null also gives "".
	 */
	private static String commaDelimList(List<Designation> ds){
		// takes the designations and turns them into a comma delimited string
		// and removes the last comma
		if (ds != null){
			String s = "";
			for (Designation d : ds){
				s += d + ",";
			}
			// Only strip when something was appended, otherwise substring would run on an empty
			// string with length -1.
			if (ds.size() > 0){
				s = s.substring(0, s.length() - 1);
			}
			if (Globals.DEBUG_MODE)Log.i("MARK2", "comdelimlist: " + s);
			return s;
		} else {
			return "";
		}
	}
	
}
