// Stand-in for the SQLCipher for Android library (net.sqlcipher), on sqlite-jdbc: the hook run
// around keying a database. The stand-in has no key step, so the open helper calls both right after the open.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook
{
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
