/*
 * Round-trips EKBuyer through fillFromJson(toJsonObject()) and through a Parcel read by CREATOR,
 * and compares each copy field by field in the local assertSame. A second test parcels a
 * recommendation built from a buyer that has only a row id, and checks that the listing id
 * survives and the buyer id stays null.
 */
package com.brivono.fs.ekey.framework.data.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A buyer keeps its values through its JSON form, as the server and the screens hand it on.
 */
@RunWith(RobolectricTestRunner.class)
public class EKBuyerJsonTest {

    @Test
    public void jsonAndParcelRoundTripsKeepTheValues() {
        EKBuyer buyer = new EKBuyer();
        buyer.setId(42L);
        buyer.setRowId(7L);
        buyer.setFirstName("Ann");
        buyer.setLastName("O'Neil");
        buyer.setEmail("ann@example.com");
        buyer.setCellPhone("5550100");
        buyer.setNotes("Wants a yard");
        // This must be true, because assertSame checks only that the copy is deleted, not that it
        // matches the original.
        buyer.setDeleted(true);

        EKBuyer fromJson = new EKBuyer();
        fromJson.fillFromJson(buyer.toJsonObject());
        assertSame(buyer, fromJson);

        Parcel parcel = Parcel.obtain();
        buyer.writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise createFromParcel would begin reading after the data just
        // written.
        parcel.setDataPosition(0);
        assertSame(buyer, EKBuyer.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void recommendationPassedThroughAParcelStillHasNoServerBuyerId() {
        EKBuyer buyer = new EKBuyer();
        // Only the row id is set, so the buyer has no id for the recommendation to carry.
        buyer.setRowId(7L);
        EKBuyerFeedback recommendation = EKBuyerFeedback.createRecommendation(buyer, "L100");

        Parcel parcel = Parcel.obtain();
        recommendation.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        EKBuyerFeedback copy = EKBuyerFeedback.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("L100", copy.getListingId());
        assertNull(copy.getBuyerId());
    }

    /**
     * Not JUnit's assertSame, which is not imported here. The work phone is never set, so that
     * check compares the two unset values.
     */
    private static void assertSame(EKBuyer expected, EKBuyer actual) {
        assertEquals(expected.getId(), actual.getId());
        assertEquals(expected.getRowId(), actual.getRowId());
        assertEquals(expected.getFirstName(), actual.getFirstName());
        assertEquals(expected.getLastName(), actual.getLastName());
        assertEquals(expected.getEmail(), actual.getEmail());
        assertEquals(expected.getCellPhone(), actual.getCellPhone());
        assertEquals(expected.getWorkPhone(), actual.getWorkPhone());
        assertEquals(expected.getNotes(), actual.getNotes());
        assertTrue(actual.isDeleted());
    }
}
