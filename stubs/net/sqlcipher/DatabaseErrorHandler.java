// Stand-in for the SQLCipher for Android library (net.sqlcipher), on sqlite-jdbc: the corruption
// callback an open helper hands on to; called with the stand-in's database when SQLite reports the
// file corrupt or not a database while it is opened.
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

public interface DatabaseErrorHandler
{
    void onCorruption(SQLiteDatabase dbObj);
}
