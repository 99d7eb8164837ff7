/*
 * Gathers one buyer's rating summaries into a group. It copies the buyer details from the first
 * rating and keeps the ratings ordered from highest to lowest overall rating. The static
 * comparators order groups either by buyer first name, in either direction, or by the newest
 * modified date among each group's ratings, newest first.
 */
package com.brivono.fs.ekey.framework.data.models.derived;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import uu.toolbox.core.UULong;
import uu.toolbox.core.UUString;
import uu.toolbox.data.UUDataModel;

public class EKBuyerFeedbackGroup implements UUDataModel
{
    //==================================================================================================================
    // region Public Members

    public EKBuyerFeedbackGroup( @NonNull  ArrayList<EKBuyerRatingSummary> ratings )
    {
        // The ratings go into the group's own list, so sorting it leaves the caller's list order
        // untouched. An empty list leaves the buyer with its empty default fields.
        this.ratingSummaries.addAll( ratings );
        if ( ratings.size() > 0 )
            buyer.copyFrom( ratings.get( 0 ).getBuyerSummary() );
        Collections.sort( this.ratingSummaries, EKBuyerRatingSummary.ratingComparator() );
    }

    public @NonNull EKBuyerSummary getBuyer()
    {
        return buyer;
    }

    public ArrayList<EKBuyerRatingSummary> getRatingSummaries()
    {
        return ratingSummaries;
    }

    public static Comparator<EKBuyerFeedbackGroup> firstNameComparator( final boolean ascending )
    {
        // Descending order is produced by swapping the arguments rather than by negating the
        // result.
        return ( s1, s2 ) -> ascending ?
                UUString.compare( s1.getBuyer().getFirstName(), s2.getBuyer().getFirstName() ) :
                UUString.compare( s2.getBuyer().getFirstName(), s1.getBuyer().getFirstName() );
    }

    public static Comparator<EKBuyerFeedbackGroup> hotsheetChangeDateComparator()
    {
        // Arguments are swapped so the group with the latest rating change comes first.
        return ( o1, o2 ) -> UULong.compare( o2.mostRecentModifiedDate(), o1.mostRecentModifiedDate() );
    }

    // endregion

    //==================================================================================================================
    // region Private Members

    private final EKBuyerSummary buyer = new EKBuyerSummary();
    private final ArrayList<EKBuyerRatingSummary> ratingSummaries = new ArrayList<>();

    /**
     * Takes the largest modified date among the ratings, starting from 0. For example, dates 5, 12
     * and 9 give 12, and a group with no positive dates gives 0.
     */
    private long mostRecentModifiedDate()
    {
        long mostRecent = 0;
        for ( EKBuyerRatingSummary rating : ratingSummaries )
        {
            if ( rating.getModifiedDate() > mostRecent )
                mostRecent = rating.getModifiedDate();
        }
        return mostRecent;
    }

    // endregion
}
