package com.brivono.fs.ekey.framework.data.models;

import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

/**
 * Single sqlite table row of cached Missing Listing bookkeeping data.
 */
@UUSqlTable
public class EKMissingListing implements UUDataModel
{
    /**
     * Keyed by listingId alone, so each listing has a single last fetch attempt value.
     */
    @UUSqlColumn(primaryKey = true)
    private String listingId;

    @UUSqlColumn
    private long lastFetchAttempt;
}
