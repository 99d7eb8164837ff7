/*
 * Key authorization states that can be written to an Android Parcel as their ordinal. Both lookups
 * return null instead of throwing when nothing matches.
 */
package com.brivono.fs.ekey.framework.core;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

public enum EKKeyState implements Parcelable
{
    // @formatter:off
    NotAuthorized,
    Active,
    Disabled,
    AuthorizationInvalidated,
    // @formatter:on
    ;

    // ------------------------------------------------------------------------
    // static methods
    // ------------------------------------------------------------------------

    @Nullable
    public static EKKeyState fromInt(int value) {
        // Matching by declaration order means inserting or reordering constants changes what
        // stored or parceled ints decode to. Currently 0 is NotAuthorized and 3 is
        // AuthorizationInvalidated.
        for (EKKeyState status : EKKeyState.values()) {
            if (status.ordinal() == value) {
                return status;
            }
        }

        return null;
    }

    @Nullable
    public static EKKeyState fromString(@Nullable String value) {
        // Case-insensitive, so "active" gives Active. Null matches no name and yields null.
        for (EKKeyState status : EKKeyState.values()) {
            if (status.name().equalsIgnoreCase(value)) {
                return status;
            }
        }

        return null;
    }

    // ------------------------------------------------------------------------
    // Parcelable Implementation
    // ------------------------------------------------------------------------

    public static final Creator<EKKeyState> CREATOR = new Creator<EKKeyState>() {
        @Override
        public EKKeyState createFromParcel(Parcel in) {
            // An int outside 0–3 produces a null state.
            return EKKeyState.fromInt(in.readInt());
        }

        @Override
        public EKKeyState[] newArray(int size) {
            return new EKKeyState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the ordinal, which createFromParcel turns back into a constant through
        // fromInt.
        dest.writeInt(this.ordinal());
    }
}
