// Stands in for SQLCipher for Android (Java side): told when a database file reports corruption.
package net.zetetic.database;

import android.database.sqlite.SQLiteException;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase db, SQLiteException cause);
}
