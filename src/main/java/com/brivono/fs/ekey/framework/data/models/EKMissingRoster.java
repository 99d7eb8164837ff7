package com.brivono.fs.ekey.framework.data.models;

import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

/**
 * Single sqlite table row of cached Missing Roster bookkeeping data.
 */
@UUSqlTable
public class EKMissingRoster implements UUDataModel
{
    /**
     * Keyed by lagId alone, so each roster has a single last fetch attempt value.
     */
    @UUSqlColumn(primaryKey = true)
    private String lagId;

    @UUSqlColumn
    private long lastFetchAttempt;
}
