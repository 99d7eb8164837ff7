// Stand-in for the SQLCipher for Android library (net.sqlcipher): the corruption callback an
// open helper hands on to; called with the SQLCipher stand-in's database when SQLite reports corruption.
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

public interface DatabaseErrorHandler
{
    void onCorruption(SQLiteDatabase dbObj);
}
