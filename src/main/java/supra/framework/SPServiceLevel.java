/*
 * Names the service tiers a caller can run under. Static methods return groupings of tiers, and
 * instance predicates each test for one tier. fromString maps a name back to a constant. Each
 * grouping method builds a new array per call, so a caller may modify the result without affecting
 * other callers.
 */
package supra.framework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum SPServiceLevel
{
    Basic,      // eKey Basic - Key Match Auth
    Pro,        // eKey Pro - Key Sync Auth
    NMA,        // NMA - NMA Key Match Auth
    ProDemo,    // eKey Pro with demo listing
    HomeTour,

    ;

    /**
     * Lists Basic, Pro, NMA and HomeTour; ProDemo is not in this array, though values() and
     * fromString include it.
     */
    @NonNull
    public static SPServiceLevel[] all()
    {
        return new SPServiceLevel[]
        {
            Basic, Pro, NMA, HomeTour,
        };
    }

    @NonNull
    public static SPServiceLevel[] buyers()
    {
        return new SPServiceLevel[]
        {
            HomeTour,
        };
    }

    @NonNull
    public static SPServiceLevel[] ekeyAll()
    {
        return new SPServiceLevel[]
        {
            Basic, Pro, NMA,
        };
    }

    @NonNull
    public static SPServiceLevel[] ekeyBasic()
    {
        return new SPServiceLevel[]
        {
            Basic,
        };
    }

    @NonNull
    public static SPServiceLevel[] ekeyNma()
    {
        return new SPServiceLevel[]
        {
            NMA,
        };
    }

    @NonNull
    public static SPServiceLevel[] ekeyPro()
    {
        return new SPServiceLevel[]
        {
            Pro,
        };
    }

    @NonNull
    public static SPServiceLevel[] ekeyProAndBasic()
    {
        return new SPServiceLevel[]
        {
            Basic, Pro,
        };
    }

    /**
     * Compares against constant names ignoring case, so "pro" and "PRO" both give Pro. A null or
     * unmatched string yields null, because equalsIgnoreCase returns false for null.
     */
    @Nullable
    public static SPServiceLevel fromString(@Nullable String value)
    {
        for(SPServiceLevel level : SPServiceLevel.values())
        {
            if(level.name().equalsIgnoreCase(value))
            {
                return level;
            }
        }

        return null;
    }

    public boolean isServiceLevelBasic()
    {
        return this == Basic;
    }

    public boolean isServiceLevelDemo()
    {
        return this == ProDemo;
    }

    public boolean isServiceLevelHomeTour()
    {
        return this == HomeTour;
    }

    /**
     * True only for NMA, so ProDemo, Basic, Pro and HomeTour all give false.
     */
    public boolean isServiceLevelNonMember()
    {
        return this == NMA;
    }

    public boolean isServiceLevelPro()
    {
        return this == Pro;
    }
}
