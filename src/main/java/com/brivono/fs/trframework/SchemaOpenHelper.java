package com.brivono.fs.trframework;

import android.content.Context;

import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper that creates, opens and migrates the database described by a SchemaDefinition.
 */
class SchemaOpenHelper extends SQLiteOpenHelper {
    private SchemaDefinition schema = null;

    public SchemaOpenHelper(Context context, SchemaDefinition schema) {
        super(context, schema.getDatabaseName(), null, schema.getVersion());
        this.schema = schema;
    }

    private void logSql(String sql) {
        TRLog.logInfo(SchemaOpenHelper.class, "logSql", sql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failure stops at that table: later tables and onCreated are skipped, and the exception
        // is logged and rethrown.
        try {
            Vector<DatabaseRecord> tables = schema.getTables();
            int size = tables.size();
            for (int i = 0; i < size; i++) {
                DatabaseRecord table = tables.elementAt(i);
                String sql = SqlBuilder.createTableSql(table);
                logSql(sql);
                db.execSQL(sql);
            }

            this.schema.onCreated(db);
        } catch (Exception er) {
            logException("onCreate", er);
            if (er instanceof RuntimeException) throw (RuntimeException) er;
            throw new RuntimeException(er);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Both versions are passed so that migrate can apply every step between them when
            // several versions are skipped. Exceptions are logged and rethrown.
            this.schema.migrate(db, oldVersion, newVersion);
        } catch (Exception er) {
            logException("onUpgrade", er);
            if (er instanceof RuntimeException) throw (RuntimeException) er;
            throw new RuntimeException(er);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // The base open handling runs before the schema hook; a failing hook is logged and the
        // open still succeeds.
        super.onOpen(db);
        try {
            schema.onOpen(db);
        } catch (Exception e) {
            logException("onOpen", e);
        }
    }

    private void logException(String method, Throwable er) {
        TRLog.logDebugWithError(SchemaOpenHelper.class, "logException", method, er);
    }
}
