/*
 * Holds one cached listing summary of address, city, state, zip and MLS id, filled from a database
 * cursor and used with a static SQL builder. selectSql produces a query over the splisting table
 * whose five selected columns are the same names fillFromCursor reads, so each row of its result
 * can fill one instance. getHashKey keys an instance by its MLS id, reading it from the cursor if
 * no fill has set it yet.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.database.Cursor;
import android.database.DatabaseUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Single sqlite table row of cached Listing Summary data.
 */

public class EKListingSummary implements uu.toolbox.data.UUDataModel
{
    /**
     * The table name reported to the data-model interface differs from the splisting table that
     * selectSql queries.
     */
    @NonNull
    @Override
    public String getTableName()
    {
        return "ekdevice_snapshot";
    }

    private String listingAddress;

    private String city;

    private String state;

    private String zip;

    private String mlsId;

    public String getCity()
    {
        return city;
    }

    /**
     * Each field is read by column name, so column order in the query does not matter.
     */
    @Override
    public void fillFromCursor(@NonNull Cursor cursor)
    {
        listingAddress = uu.toolbox.data.UUCursor.safeGetString(cursor, "address");
        city = uu.toolbox.data.UUCursor.safeGetString(cursor, "city");
        state = uu.toolbox.data.UUCursor.safeGetString(cursor, "state");
        zip = uu.toolbox.data.UUCursor.safeGetString(cursor, "zip");
        mlsId = uu.toolbox.data.UUCursor.safeGetString(cursor, "mls_id");
    }

    /**
     * If mlsId is still null, it is read from the cursor and stored in the field, so later calls
     * return it without touching the cursor.
     */
    @Override
    public String getHashKey(@NonNull Cursor cursor)
    {
        if (mlsId == null) mlsId = uu.toolbox.data.UUCursor.safeGetString(cursor, "mls_id");
        return mlsId;
    }

    public String getListingAddress()
    {
        return listingAddress;
    }

    public String getMlsId()
    {
        return mlsId;
    }

    public String getState()
    {
        return state;
    }

    public String getZip()
    {
        return zip;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public void setListingAddress(String listingAddress)
    {
        this.listingAddress = listingAddress;
    }

    public void setMlsId(String mlsId)
    {
        this.mlsId = mlsId;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public void setZip(String zip)
    {
        this.zip = zip;
    }

    /**
     * Without summaries the query selects every splisting row; otherwise it is limited to the MLS
     * ids of the given device snapshot summaries.
     */
    public static String selectSql(ArrayList<EKDeviceSnapshotSummary> snapshotSummaries)
    {
        String query;
        String tempFormat = "SELECT %s, %s, %s, %s, %s FROM %s";
        // A null or empty list takes the else branch, which avoids building an empty IN() clause.
        if ((snapshotSummaries != null) && (snapshotSummaries.size() > 0))
        {
            StringBuilder stringBuilder = new StringBuilder();
            for (EKDeviceSnapshotSummary summary : snapshotSummaries)
            {
                String mlsId = summary.getMlsId();
                // A null id becomes a NULL literal; under SQL IN rules that entry matches no row.
                if (mlsId == null)
                {
                    stringBuilder.append("NULL");
                }
                else
                {
                    // The id is wrapped in single quotes with inner quotes doubled, so it is
                    // embedded as a string literal.
                    DatabaseUtils.appendEscapedSQLString(stringBuilder, mlsId);
                }
                stringBuilder.append(",");
            }
            // The substring drops the trailing comma. For ids "A1" and "B2" the clause becomes
            // WHERE mls_id IN('A1','B2').
            tempFormat = tempFormat + " WHERE %s IN(" + stringBuilder.substring(0, stringBuilder.length() - 1) + ")";
            query = String.format(Locale.US, tempFormat, "address", "city", "state", "zip", "mls_id", "splisting", "mls_id");
        }
        else
        {
            query = String.format(Locale.US, tempFormat, "address", "city", "state", "zip", "mls_id", "splisting");
        }
        return query;
    }

}
