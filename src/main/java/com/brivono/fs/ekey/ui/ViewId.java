/*
 * Gives each user-interface view a fixed integer identifier and turns such an identifier back into
 * readable text. The int constants run without gaps from 1 to 70. getViewName maps each of them,
 * through a switch with one case per constant, to a string spelled exactly like the constant's own
 * name. Any other int, including 0 and negatives, is not rejected but rendered as a generic label
 * carrying the raw number, so the method never throws and never returns null. The constant list
 * and the switch must be kept in step by hand.
 */
package com.brivono.fs.ekey.ui;

/**
 * Holds only static members, the identifiers and one lookup method, so callers use it through the
 * class name and have no need to create an instance.
 */
public class ViewId {
    /**
     * Numbering starts at 1, so 0 matches no constant and would be reported by getViewName as
     * "ViewID-0". Each later constant takes the next integer in turn.
     */
    public static final int SPLASH                       = 1;
    public static final int DATA_PLAN_WARNING            = 2;
    public static final int HOME                         = 3;
    public static final int ENTER_AUTH_CODE              = 4;
    public static final int AUTHORIZE_FINISH             = 5;
    public static final int ABOUT                        = 6;
    public static final int KEYBOX_PROGRESS              = 7;
    public static final int SYNC_PROGRESS                = 8;
    public static final int ENTER_PIN_ONLY               = 9;
    public static final int ENTER_PIN_AND_CBS            = 10;
    public static final int ENTER_SHACKLE                = 11;
    public static final int SETTINGS                     = 12;
    public static final int MESSAGE                      = 13;
    /**
     * Every identifier is a static final int initialised with a literal, which makes it a
     * compile-time constant. That is what lets getViewName use it directly as a switch case label.
     * Giving two constants the same value would make those labels duplicates and stop the class
     * from compiling.
     */
    public static final int KEYBOX_ACTIVITY             = 14;
    public static final int KEYBOX_INVENTORY            = 15;
    public static final int ENTER_UPDATE_CODE           = 16;
    public static final int OBTAIN_KEY_SUMMARY          = 17;
    public static final int DEVELOPER_TOOLS             = 18;
    public static final int SYNC_LOG                    = 19;
    public static final int SYNC_SUMMARY                = 20;
    public static final int KEYBOX_LOG                  = 21;
    public static final int KEYBOX_SUMMARY              = 22;
    public static final int DATABASE_LOG                = 23;
    public static final int DATABASE_SUMMARY            = 24;
    public static final int HEARTBEAT_LOG               = 25;
    public static final int HEARTBEAT_SUMMARY           = 26;
    public static final int DATABASE_BROWSER            = 27;
    public static final int DATABASE_BROWSER_SUMMARY    = 28;
    public static final int APP_LOG                     = 29;
    public static final int APP_LOG_DETAIL              = 30;
    public static final int MARKET_AREA_LOG             = 31;
    public static final int MARKET_AREA_SUMMARY         = 32;
    public static final int KEYBOX_ACTIVITY_DETAIL      = 33;
    public static final int EDIT_SHACKLE                = 34;
    public static final int UPDATE_PROMPT               = 35;
    public static final int CHOOSE_DEVICE               = 36;
    public static final int MESSAGE_SUMMARY             = 37;
    public static final int MESSAGE_DETAIL              = 38;
    public static final int TROUBLESHOOTING             = 39;
    public static final int ENTER_FEEDBACK_PROMPT       = 40;
    public static final int ENTER_FEEDBACK              = 41;
    public static final int GENERIC_PROGRESS            = 42;
    public static final int OTA_UPDATE_PROMPT           = 43;
    public static final int EDATA_HOME                  = 44;
    public static final int LISTING_SEARCH              = 45;
    public static final int ADVANCED_LISTING_SEARCH     = 46;
    public static final int ROSTER                      = 47;
    public static final int ROSTER_DETAIL               = 48;
    public static final int ROSTER_SEARCH               = 49;
    public static final int LISTING                     = 50;
    public static final int LISTING_DETAIL              = 51;
    public static final int SHOWING                     = 52;
    public static final int SHOWING_DETAIL              = 53;
    public static final int CONFIGURE_MARKET_AREA       = 54;
    public static final int CLIENT_PROFILE              = 55;
    public static final int ADD_CLIENT_PROFILE          = 56;
    public static final int GET_MARKET_AREA_PROGRESS    = 57;
    public static final int SAFE_MLS                    = 58;
    public static final int KEYBOX_SNAPSHOT             = 59;
    public static final int FLASHLIGHT                  = 60;
    public static final int EDIT_SYNC_DNS               = 61;
    public static final int CONTEXT_HELP                = 62;
    public static final int EDIT_KEYBOX_SNAPSHOT        = 63;
    public static final int EDIT_TEXT                   = 64;
    public static final int EDIT_TIMED_ACCESS           = 65;
    public static final int ASSIGN_LISTING_ID           = 66;
    public static final int LAUNCH                      = 67;
    public static final int DEMO_DISCLAIMER_PROMPT      = 68;
    public static final int MAP                         = 69;
    /**
     * This is the highest identifier in use. A new view would take 71 and also needs its own case
     * in getViewName. Without that case the class still compiles, but the view prints as
     * "ViewID-71" instead of its name.
     */
    public static final int CONFIGURE_MARKET_AREA_CRITERIA  = 70;

    /**
     * Returns the label for an identifier, for use wherever a readable name is wanted instead of a
     * bare number. Being static final, it cannot be hidden by a subclass. It reads no state, so
     * the same argument always gives the same string. For example, getViewName(12) returns
     * "SETTINGS" and getViewName(50) returns "LISTING".
     */
    public static final String getViewName(int viewId) {
        // The switch compares the argument with each constant by value, so the result depends only
        // on the number passed in. A raw literal such as 3 yields "HOME" just as ViewId.HOME does.
        switch (viewId) {
        // Each returned string is spelled character for character like its constant. Renaming a
        // constant without updating the matching literal here would keep the old name in the
        // output.
        case SPLASH:                    return "SPLASH";
        case DATA_PLAN_WARNING:         return "DATA_PLAN_WARNING";
        case HOME:                      return "HOME";
        case ENTER_AUTH_CODE:           return "ENTER_AUTH_CODE";
        case AUTHORIZE_FINISH:          return "AUTHORIZE_FINISH";
        case ABOUT:                     return "ABOUT";
        case KEYBOX_PROGRESS:           return "KEYBOX_PROGRESS";
        case SYNC_PROGRESS:             return "SYNC_PROGRESS";
        case ENTER_PIN_ONLY:            return "ENTER_PIN_ONLY";
        case ENTER_PIN_AND_CBS:         return "ENTER_PIN_AND_CBS";
        case ENTER_SHACKLE:             return "ENTER_SHACKLE";
        case SETTINGS:                  return "SETTINGS";
        case MESSAGE:                   return "MESSAGE";
        case KEYBOX_ACTIVITY:           return "KEYBOX_ACTIVITY";
        case KEYBOX_INVENTORY:          return "KEYBOX_INVENTORY";
        case ENTER_UPDATE_CODE:         return "ENTER_UPDATE_CODE";
        case OBTAIN_KEY_SUMMARY:        return "OBTAIN_KEY_SUMMARY";
        case DEVELOPER_TOOLS:           return "DEVELOPER_TOOLS";
        case SYNC_LOG:                  return "SYNC_LOG";
        case SYNC_SUMMARY:              return "SYNC_SUMMARY";
        case KEYBOX_LOG:                return "KEYBOX_LOG";
        case KEYBOX_SUMMARY:            return "KEYBOX_SUMMARY";
        case DATABASE_LOG:              return "DATABASE_LOG";
        case DATABASE_SUMMARY:          return "DATABASE_SUMMARY";
        case HEARTBEAT_LOG:             return "HEARTBEAT_LOG";
        case HEARTBEAT_SUMMARY:         return "HEARTBEAT_SUMMARY";
        case DATABASE_BROWSER:          return "DATABASE_BROWSER";
        case DATABASE_BROWSER_SUMMARY:  return "DATABASE_BROWSER_SUMMARY";
        case APP_LOG:                   return "APP_LOG";
        case APP_LOG_DETAIL:            return "APP_LOG_DETAIL";
        case MARKET_AREA_LOG:           return "MARKET_AREA_LOG";
        case MARKET_AREA_SUMMARY:       return "MARKET_AREA_SUMMARY";
        case KEYBOX_ACTIVITY_DETAIL:    return "KEYBOX_ACTIVITY_DETAIL";
        case EDIT_SHACKLE:              return "EDIT_SHACKLE";
        case UPDATE_PROMPT:             return "UPDATE_PROMPT";
        case CHOOSE_DEVICE:             return "CHOOSE_DEVICE";
        case MESSAGE_SUMMARY:           return "MESSAGE_SUMMARY";
        case MESSAGE_DETAIL:            return "MESSAGE_DETAIL";
        case TROUBLESHOOTING:           return "TROUBLESHOOTING";
        case ENTER_FEEDBACK_PROMPT:     return "ENTER_FEEDBACK_PROMPT";
        case ENTER_FEEDBACK:            return "ENTER_FEEDBACK";
        case GENERIC_PROGRESS:          return "GENERIC_PROGRESS";
        case OTA_UPDATE_PROMPT:         return "OTA_UPDATE_PROMPT";
        case EDATA_HOME:                return "EDATA_HOME";
        case LISTING_SEARCH:            return "LISTING_SEARCH";
        case ADVANCED_LISTING_SEARCH:   return "ADVANCED_LISTING_SEARCH";
        case ROSTER:                    return "ROSTER";
        case ROSTER_DETAIL:             return "ROSTER_DETAIL";
        case ROSTER_SEARCH:             return "ROSTER_SEARCH";
        case LISTING:                   return "LISTING";
        case LISTING_DETAIL:            return "LISTING_DETAIL";
        case SHOWING:                   return "SHOWING";
        case SHOWING_DETAIL:            return "SHOWING_DETAIL";
        case CONFIGURE_MARKET_AREA:     return "CONFIGURE_MARKET_AREA";
        case CLIENT_PROFILE:            return "CLIENT_PROFILE";
        case ADD_CLIENT_PROFILE:        return "ADD_CLIENT_PROFILE";
        case GET_MARKET_AREA_PROGRESS:  return "GET_MARKET_AREA_PROGRESS";
        case SAFE_MLS:                  return "SAFE_MLS";
        case KEYBOX_SNAPSHOT:           return "KEYBOX_SNAPSHOT";
        case FLASHLIGHT:                return "FLASHLIGHT";
        case EDIT_SYNC_DNS:             return "EDIT_SYNC_DNS";
        case CONTEXT_HELP:              return "CONTEXT_HELP";
        case EDIT_KEYBOX_SNAPSHOT:      return "EDIT_KEYBOX_SNAPSHOT";
        case EDIT_TEXT:                 return "EDIT_TEXT";
        case EDIT_TIMED_ACCESS:         return "EDIT_TIMED_ACCESS";
        case ASSIGN_LISTING_ID:         return "ASSIGN_LISTING_ID";
        case LAUNCH:                    return "LAUNCH";
        case DEMO_DISCLAIMER_PROMPT:    return "DEMO_DISCLAIMER_PROMPT";
        case MAP:                       return "MAP";
        // This is the last named case. The case list mirrors the constant list one to one, with
        // one case for each of the 70 constants from SPLASH through this one.
        case CONFIGURE_MARKET_AREA_CRITERIA: return "CONFIGURE_MARKET_AREA_CRITERIA";

        // Fallback for any value without a case, such as 71, 0 or a negative number.
        // String.valueOf writes the number in decimal, so 71 gives "ViewID-71" and -5 gives
        // "ViewID--5", where the second dash is the minus sign. The prefix spells ID in capitals,
        // unlike the class name, so text searches for these labels must match it as written.
        default:                        return "ViewID-" + String.valueOf(viewId);
        }
    }

}
