// Stands in for SQLCipher for Android (Java side): the hook an open may be given; the project
// passes none.
package net.zetetic.database.sqlcipher;

/**
 * Declares nothing in this stub, unlike SQLCipher's hook, which has preKey and postKey methods.
 */
public interface SQLiteDatabaseHook {}
