/*
 * Maps one-character hotsheet codes to change kinds. Lookup ignores case and falls back to None
 * for null or unmatched codes.
 */
package supra.framework.db;

import java.util.ArrayList;

public enum SPListingHotsheetType
{
    None("_"),
    NewListing("A"),
    StatusChange("S"),
    PriceChange("P");

    private String code;

    SPListingHotsheetType(String code)
    {
        this.code = code;
    }

    public static SPListingHotsheetType fromString(String code)
    {
        for (SPListingHotsheetType t : SPListingHotsheetType.values())
        {
            if (t.code.equalsIgnoreCase(code))
            {
                return t;
            }
        }

        return None;
    }

    /**
     * Returns a new list of three codes in the order new, price, status; None's code is left out.
     */
    public static ArrayList<String> validHotsheetTypes()
    {
        ArrayList<String> types = new ArrayList<>();
        types.add(SPListingHotsheetType.NewListing.rawValue());
        types.add(SPListingHotsheetType.PriceChange.rawValue());
        types.add(SPListingHotsheetType.StatusChange.rawValue());
        return types;
    }

    public final String rawValue()
    {
        return code;
    }
}
