/*
 * Ordered log severities valued from 0 for OFF to 255 for ALWAYS; fromInt returns only an exact
 * value match, so a number such as 25 yields null.
 */
package supra.framework;

import androidx.annotation.Nullable;

public enum SPLogLevel
{
    OFF(0),
    TRACE(10),
    DEBUG(20),
    INFO(30),
    WARN(40),
    ERROR(50),
    FATAL(60),
    ALWAYS(255),
    ;

    private int value;

    SPLogLevel(int val)
    {
        value = val;
    }

    @Nullable
    public static SPLogLevel fromInt(int value)
    {
        for (SPLogLevel level : values())
        {
            if (level.getValue() == value)
            {
                return level;
            }
        }

        return null;
    }

    public int getValue()
    {
        return value;
    }
}
