/*
 * Groups the app's fixed value sets: where nodes and content come from, result and progress codes,
 * member designations, benefit categories, card designs and node types. Several of these enums
 * carry data. BenefitCategory pairs a key with a display name, CardType maps a key to a display
 * name and front and back drawable ids, and NODE_TYPE gives each type a display label.
 */
package org.obdato.memberguide;

public class Enums {
	public enum NODE_SOURCE {
		ORIGINAL,
		CACHED,
		INTERNET;
	}
	
	public enum DATA_RESULT {
        GOOD,
        TIMEOUT,
        SERVER_ERROR,
        AUTH_ERROR,
        PARSE_ERROR;
    }
	
	public enum CONTENT_SOURCE {
	    INTERNET,
	    UPDATEDCACHE,
	    INSTALLCACHE;
	}
	
	public enum NODE_STATE {
		DONE, //0==Done
		SEARCHING, //1==Searching
		LOADING; //2==Loading
	}
	
	public enum Designation {
	    ABR,
	    ALC,
	    CCIM,
	    CIPS,
	    CPM,
	    CRB,
        CRS,
        CRE,
        GAA,
        GRN,
        GRI,
        PMN,
        RCE,
        RAA,
        SIOR,
        SRES,
        
        AHWD,
        BPOR,
        EPRO,
        RSPS,
        SFR;
	}
	
	public enum BenefitCategory {
		/**
		 * Each constant pairs a short key, such as "edu-tools", with the display text that
		 * getValue returns.
		 */
		EDUCATION("edu-tools", "Educational Tools"),
		FSPP("fspp", "Financial Services & Personal Protection"),
		TECHNOLOGY("technology", "Technology"),
		TRAVEL("travel", "Travel"),
		MARKETING("marketing", "Marketing"),
		OFFICE("office-solutions", "Office Solutions"),
		INSURANCE("insurance", "Insurance"),
		COMINGSOON("coming-soon", "COMING SOON!");
		
		private final String key;
	    private final String value;

	    private BenefitCategory(String key, String value) {
	        this.key = key;
	        this.value = value;
	    }
	    
	    public String getKey() {
	        return key;
	    }
	    
	    public String getValue() {
	        return value;
	    }
	}
	
	/**
	 * The drawable ids come from the generated R class. Only COMMERCIAL uses the red card back.
	 */
	public enum CardType {
	    BASIC("card-basic", "Basic", R.drawable.card_basic, R.drawable.membercard_back),
	    FLAG("card-flag", "Flag", R.drawable.card_flag, R.drawable.membercard_back),
	    HERO("card-hero", "Hero", R.drawable.card_hero, R.drawable.membercard_back),
	    HOUSES("card-houses", "Houses", R.drawable.card_houses, R.drawable.membercard_back),
	    ABR("card-abr", "ABR", R.drawable.card_abr, R.drawable.membercard_back),
	    COMMERCIAL("card-comm", "Commercial", R.drawable.card_comm, R.drawable.membercard_back_red);
	    
	    final String varName;
	    final String userFriendlyString;
	    final int frontResourceId;
	    final int backResourceId;
	    
        private CardType(String varName, String userFriendlyString, int frontResourceId, int backResourceId) {
	        this.varName = varName;
	        this.userFriendlyString = userFriendlyString;
	        this.frontResourceId = frontResourceId;
	        this.backResourceId = backResourceId;
	    }
        
        /**
         * Matches against toString, which returns the key. So fromString("card-comm") gives
         * COMMERCIAL, while fromString("COMMERCIAL") finds no match and returns null, as does a
         * null name.
         */
        public static CardType fromString(String name) {
            for (CardType ct : CardType.values()) {
                if (ct.toString().equals(name)) {
                    return ct;
                }
            }
            return null;
        }
        /**
         * Overrides the enum's default, so name() and toString() differ here. Code that needs the
         * constant's name has to call name().
         */
        public String toString() {
            return this.varName; 
        }
        
        public String toUserFriendlyString() {
            return this.userFriendlyString;
        }
        
        public int getFrontResourceId() {
            return this.frontResourceId;
        }
        
        public int getBackResourceId() {
            return this.backResourceId;
        }
	}
	
	/**
	 * Labels are not unique: BENEFITLINK and BENEFIT both show "Benefit", and EVENT and EVENTLINK
	 * both show "Event", so a label cannot be mapped back to a single type. ROOT has an empty
	 * label.
	 */
	public enum NODE_TYPE {
		EVENT("Event"),
		TOPIC("Topic"),
		CONTENT("Content"),
		BENEFITLINK("Benefit"),
		SEARCH("Search"),
		CONTACT("Contact"),
		WHATSNEW("What's New"),
		MYITEM("My Item"),
		
		RESOURCELINK("Resource"),
		EDUCATIONLINK("Education"),
		NNLINK("News & Networking"),
		COMMERCIALLINK("Commercial"),
		BENEFIT("Benefit"),
		EVENTLINK("Event"),
		WHATSNEWLINK("What's New"),
		MYITEMLINK("My Item"),
		SEARCHLINK("Search"),
		ROOT("");
		
		private final String label;

	    private NODE_TYPE(String s) {
	        label = s;
	    }
	    
	    public String getLabel() {
	        return label;
	    }
	}
}
