/*
 * Lists the header value types with fixed integer codes used in JSON and storage; fromInt maps a
 * code back and returns null for an unknown one.
 */
package supra.framework.db;

import androidx.annotation.Nullable;

public enum SPListingFieldHeaderType
{
    String(0),
    Integer(1),
    Enum(2),
    Bool(3),
    Decimal(4);

    private int value = 0;

    SPListingFieldHeaderType(int value)
    {
        this.value = value;
    }

    public static @Nullable SPListingFieldHeaderType fromInt(int i)
    {
        for (SPListingFieldHeaderType t : SPListingFieldHeaderType.values())
        {
            if (t.value == i)
            {
                return t;
            }
        }
        return null;
    }

    public int rawValue()
    {
        return value;
    }
}
