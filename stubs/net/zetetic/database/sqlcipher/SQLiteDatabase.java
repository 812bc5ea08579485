// Stands in for SQLCipher for Android (Java side), whose classes need native code built for
// Android. A database opened with the empty key is plain SQLite, so this hands on to Android's
// own SQLite; any other key is refused.
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import net.zetetic.database.DatabaseErrorHandler;

public final class SQLiteDatabase {
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openDatabase(String path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags,
            DatabaseErrorHandler errorHandler, SQLiteDatabaseHook hook) {
        // A non-empty password throws here, whereas SQLCipher keys the connection with it to
        // decrypt the file; the hook argument is ignored.
        if (password != null && !password.isEmpty()) {
            throw new SQLiteException("file is not a database: only the empty key opens here");
        }
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory,
            flags, errorHandler == null ? null : corrupt -> errorHandler.onCorruption(
                new SQLiteDatabase(corrupt), new SQLiteException("database disk image is malformed"))));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public void close() {
        db.close();
    }
}
