/*
 * Stores, reads and deletes per-user registration data in a SQLite table keyed by user and auth
 * type. getInstance gives every caller the same helper built on the application context. Each
 * method takes the database handle from its caller instead of opening its own. onCreate builds the
 * table the first time a fresh database is opened.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One row per user and auth-type key ("0042#02xx"): the Base64 iv and encrypted uid kept at
 * registration.
 */
public class UserDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "stonepass_user.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "user_auth";

    private static UserDbHelper instance;

    private UserDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized UserDbHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so an Activity passed in is
            // not held by the static field.
            instance = new UserDbHelper(context.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows one row per user and auth type, and putUser's
        // CONFLICT_REPLACE relies on it.
        db.execSQL("CREATE TABLE " + TABLE + " (user TEXT NOT NULL, auth_type TEXT NOT NULL, iv TEXT, uid TEXT, PRIMARY KEY (user, auth_type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getIv(SQLiteDatabase db, String user, String authType) {
        return getValue(db, "iv", user, authType);
    }

    public String getUid(SQLiteDatabase db, String user, String authType) {
        return getValue(db, "uid", user, authType);
    }

    /**
     * null when no row is kept.
     */
    private String getValue(SQLiteDatabase db, String column, String user, String authType) {
        Cursor cursor = db.query(TABLE, new String[]{column}, "user = ? AND auth_type = ?", new String[]{user, authType}, null, null, null);

        try {
            // Only the first row is read, and the primary key allows no second one; no row gives
            // null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void putUser(SQLiteDatabase db, String user, String authType, String iv, String uid) {
        ContentValues values = new ContentValues();

        values.put("user", user);
        values.put("auth_type", authType);
        values.put("iv", iv);
        values.put("uid", uid);

        // Replace removes the conflicting row and inserts the new one, so a second registration
        // for ("alice", "0042#0201") overwrites both iv and uid.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteUser(SQLiteDatabase db, String user, String authType) {
        // Deleting a row that does not exist is not an error; it simply removes nothing.
        db.delete(TABLE, "user = ? AND auth_type = ?", new String[]{user, authType});
    }
}
