package com.brivono.fs.trframework;

import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Schema Definition contract used by the local database.
 */
interface SchemaDefinition {
    /**
     * Defines the version of the database.
     */
    public int getVersion();

    /**
     * Gets the list of the tables that will be created by this version.
     */
    public Vector<DatabaseRecord> getTables();

    /**
     * Gets the name of the database
     */
    public String getDatabaseName();

    /**
     * Handles any migration required by the current version of the database.
     *
     * @param db          SQLiteDatabase object
     * @param lastVersion Last known version prior to upgrading
     * @param newVersion  The version being migrated to
     */
    public void migrate(SQLiteDatabase db, int lastVersion, int newVersion);

    /**
     * Called after the database is created.
     *
     * @param db SQLiteDatabase object
     */
    public void onCreated(SQLiteDatabase db);

    /**
     * Called when the database is opened.
     *
     * @param db the app's database
     */
    public void onOpen(final SQLiteDatabase db);
}
