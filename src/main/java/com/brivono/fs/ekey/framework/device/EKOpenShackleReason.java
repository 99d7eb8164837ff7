package com.brivono.fs.ekey.framework.device;

/**
 * Reasons that a shackle is being opened.
 */
public enum EKOpenShackleReason
{
    Adding,
    Removing,
    Relocating,
    None;

    // public methods ----------------------------------------------------------

    /**
     * get two char reason code for this reason
     */
    public String reasonCode()
    {
        // Relocating maps to "MO". None, and any constant without its own case, falls through to
        // "NA".
        switch (this)
        {
            case Adding:
                return "AD";
            case Removing:
                return "RE";
            case Relocating:
                return "MO";
            default:
                break;
        }

        return "NA";
    }
}
