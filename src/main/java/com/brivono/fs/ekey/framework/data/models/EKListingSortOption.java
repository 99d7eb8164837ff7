/*
 * Lists the sort choices for listing screens, each carrying a stable integer code, the database
 * column to order by and its default direction. Static arrays group which choices each screen
 * context offers, and the public builders hand out fresh list copies of them. A value crosses a
 * Parcel as its integer code and is restored by scanning the constants for that code.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;

public enum EKListingSortOption implements Parcelable {
    /**
     * Hotsheets and DateMostRecent order by the same column, newest first, and differ only in code
     * and in which groups include them.
     */
    Hotsheets(0, "hotsheet_change_date", false),
    DateMostRecent(1, "hotsheet_change_date", false),
    PriceLowToHigh(2, "price", true),
    PriceHighToLow(3, "price", false),
    Status(4, "status_desc", true),
    ZipCode(5, "zip", true),
    FirstNameAToZ(6, "first_name", true),
    FirstNameZToA(7, "first_name", false);

    /**
     * Fixed groups of choices per context; each builder copies one into a new list on every call,
     * so callers may change the returned list without affecting these arrays.
     */
    private static EKListingSortOption[] hotsheetOptions = new EKListingSortOption[] {
            DateMostRecent, PriceLowToHigh, PriceHighToLow, Status, ZipCode
    };

    private static EKListingSortOption[] listingOptions = new EKListingSortOption[] {
            Hotsheets, PriceLowToHigh, PriceHighToLow, Status, ZipCode
    };

    private static EKListingSortOption[] buyerFeedbackBuyerOptions = new EKListingSortOption[] {
            DateMostRecent, FirstNameAToZ, FirstNameZToA
    };

    private static EKListingSortOption[] buyerFeedbackListingOptions = new EKListingSortOption[] {
            DateMostRecent, PriceLowToHigh, PriceHighToLow, Status, ZipCode
    };

    //region Parcelable

    public static final Creator<EKListingSortOption> CREATOR = new Creator<EKListingSortOption>() {
        @Override
        public EKListingSortOption createFromParcel(Parcel parcel) {
            // Reads back the code written by writeToParcel; an unknown code gives null.
            return EKListingSortOption.fromInt(parcel.readInt());
        }

        @Override
        public EKListingSortOption[] newArray(int size) {
            return new EKListingSortOption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(intVal());
    }

    //endregion

    //region Static methods

    public static ArrayList<EKListingSortOption> buyerFeedbackBuyerSortOptions() {
        ArrayList<EKListingSortOption> options = new ArrayList<>();
        Collections.addAll(options, buyerFeedbackBuyerOptions);

        return options;
    }

    public static ArrayList<EKListingSortOption> buyerFeedbackListingSortOptions() {
        ArrayList<EKListingSortOption> options = new ArrayList<>();
        Collections.addAll(options, buyerFeedbackListingOptions);

        return options;
    }

    /**
     * Linear scan over all constants that returns the first code match, so codes must stay unique;
     * 8 or any other unused code returns null.
     */
    public static EKListingSortOption fromInt(int val) {
        for (EKListingSortOption option : EKListingSortOption.values())
            if (option.intVal() == val)
                return option;

        return null;
    }

    public static ArrayList<EKListingSortOption> hotsheetSortOptions() {
        ArrayList<EKListingSortOption> options = new ArrayList<>();
        Collections.addAll(options, hotsheetOptions);

        return options;
    }

    public static ArrayList<EKListingSortOption> listingSortOptions() {
        ArrayList<EKListingSortOption> options = new ArrayList<>();
        Collections.addAll(options, listingOptions);

        return options;
    }

    //endregion

    //region Member variables

    private int value;
    private String column;
    private boolean sortAscending;

    //endregion

    //region Constructors

    /**
     *
     * @param val The integer value of this option
     * @param column The database column property that this option represents
     * @param sortAscending Whether or not this option will have values be sorted in ascending order (by default)
     */
    EKListingSortOption(int val, @NonNull String column, boolean sortAscending) {
        // The code is what parcels carry, so changing it alters which constant an existing parcel
        // restores to.
        value = val;
        this.column = column;
        this.sortAscending = sortAscending;
    }

    //endregion

    //region Methods

    @NonNull
    public String columnName() {
        return column;
    }

    public final int intVal() {
        return value;
    }

    /**
     * Whether or not this option will sort the values contents in ascending order by default
     */
    public boolean isSortAscending() {
        return sortAscending;
    }

    //endregion
}
