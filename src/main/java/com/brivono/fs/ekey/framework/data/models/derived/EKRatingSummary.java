/*
 * Holds a rating id, an overall rating and a comments flag; nothing in this class sets them, so a
 * new instance reports 0, 0 and false.
 */
package com.brivono.fs.ekey.framework.data.models.derived;

public class EKRatingSummary {
    private float   overallRating;
    private long    ratingId;
    private boolean ratingComments;

    // region Getters and Setters

    public float getOverallRating() {
        return overallRating;
    }

    public long getRatingId() {
        return ratingId;
    }

    public boolean hasRatingComments() {
        return ratingComments;
    }

    // endregion
}
