/*
 * Groups buyer rating summaries that belong to one listing and orders such groups for display. The
 * constructor copies the summaries into its own list, takes the listing details from the first
 * summary, then sorts the list with the buyer rating comparator. The static comparators order
 * groups by newest modified date first, by listing status, by price in either direction, or by
 * zip. Each comparator returns 0 when the comparison throws, so groups with missing values stay
 * where the sort leaves them.
 */
package com.brivono.fs.ekey.framework.data.models.derived;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import uu.toolbox.core.UUInteger;
import uu.toolbox.core.UULong;
import uu.toolbox.data.UUDataModel;

public class EKListingFeedbackGroup implements UUDataModel {
    private final EKListingSummary listing = new EKListingSummary();
    private final ArrayList<EKBuyerRatingSummary> ratingSummaries = new ArrayList<>();

    public EKListingFeedbackGroup(@NonNull ArrayList<EKBuyerRatingSummary> ratingSummaries) {
        // The summaries are copied into this group's own list, so the sort below does not reorder
        // the caller's list.
        this.ratingSummaries.addAll(ratingSummaries);
        // With an empty list the listing keeps its default values: null strings and zero numbers.
        if (ratingSummaries.size() > 0) {
            this.listing.copyFrom(ratingSummaries.get(0));
        }
        // Sorting happens after copyFrom, so the listing details come from the first summary in
        // the caller's order, not the first after sorting.
        Collections.sort(this.ratingSummaries, EKBuyerRatingSummary.ratingComparator());
    }

    @NonNull
    public EKListingSummary getListing() {
        return listing;
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this group.
     */
    public ArrayList<EKBuyerRatingSummary> getRatingSummaries() {
        return ratingSummaries;
    }

    /**
     * Finds the largest modified date among the summaries, or 0 when the group is empty.
     */
    private long mostRecentModifiedDate() {
        long date = 0;
        for (EKBuyerRatingSummary feedback : ratingSummaries) {
            if (feedback.getModifiedDate() > date) {
                date = feedback.getModifiedDate();
            }
        }
        return date;
    }

    // region Comparators

    public static Comparator<EKListingFeedbackGroup> modifiedDateComparator() {
        return (feedback1, feedback2) -> {
            try {
                // The arguments are swapped so the larger date sorts first; a group whose newest
                // date is 200 comes before one whose newest is 100.
                return UULong.compare(((EKListingFeedbackGroup)feedback2).mostRecentModifiedDate(),
                                      ((EKListingFeedbackGroup)feedback1).mostRecentModifiedDate());
            } catch (Exception exception) {
                // Any failure makes the two groups compare as equal.
                return 0;
            }
        };
    }

    public static Comparator<EKListingFeedbackGroup> statusComparator() {
        return (feedback1, feedback2) -> {
            try {
                EKListingSummary listing1 = feedback1.getListing();
                EKListingSummary listing2 = feedback2.getListing();
                // A null status on the first listing throws here, and the catch below turns that
                // into 0.
                return listing1.getStatus().compareTo(listing2.getStatus());
            } catch (Exception exception) {
                return 0;
            }
        };
    }

    public static Comparator<EKListingFeedbackGroup> priceComparator(boolean isAscending) {
        return (feedback1, feedback2) -> {
            try {
                EKListingSummary listing1 = feedback1.getListing();
                EKListingSummary listing2 = feedback2.getListing();
                // When isAscending is true, a price of 100000 sorts before 250000; when it is
                // false, the order is reversed.
                if (isAscending) {
                    return UUInteger.compare(listing1.getPrice(), listing2.getPrice());
                } else {
                    return UUInteger.compare(listing2.getPrice(), listing1.getPrice());
                }
            } catch (Exception exception) {
                return 0;
            }
        };
    }

    public static Comparator<EKListingFeedbackGroup> zipComparator() {
        return (feedback1, feedback2) -> {
            try {
                EKListingSummary listing1 = feedback1.getListing();
                EKListingSummary listing2 = feedback2.getListing();
                // A null zip on the first listing throws here and is treated as equal.
                return listing1.getZip().compareTo(listing2.getZip());
            } catch (Exception exception) {
                return 0;
            }
        };
    }

    // endregion


}
