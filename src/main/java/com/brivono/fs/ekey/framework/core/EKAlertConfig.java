/*
 * Three alert configuration states. fromString matches names case-insensitively and returns
 * Disabled, not null, when the input is null or unknown.
 */
package com.brivono.fs.ekey.framework.core;

import androidx.annotation.Nullable;

public enum EKAlertConfig
{
    Disabled,
    EnabledNotConfigured,
    EnabledAndConfigured;

    // ------------------------------------------------------------------------
    // static methods
    // ------------------------------------------------------------------------

    @Nullable
    public static EKAlertConfig fromString(@Nullable String value) {
        for (EKAlertConfig s : EKAlertConfig.values()) {
            if (s.name().equalsIgnoreCase(value)) {
                return s;
            }
        }

        return EKAlertConfig.Disabled;
    }
}
