/*
 * Stores call profiles in a SQLite table, one row per profile, with the profile serialized into a
 * BLOB and the insert time in milliseconds. Each public static method opens a short-lived DbHelper
 * and delegates to a private instance method. That method opens the database, does its work and
 * closes it in a finally block, and the static method then closes the helper. Reads load every
 * row, so the id and email lookups scan the full list. Reading also rewrites legacy online
 * profiles in their newer form and deletes rows that can no longer be deserialized, which is why
 * reads open the database for writing.
 */
package com.telvovia.sipphone.fcccommon.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.SerializableUtils;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;

import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "fccinternational.db";
    /**
     * onUpgrade does nothing, so moving between database versions leaves the existing table and
     * rows unchanged.
     */
    private static final int DB_VERSION = 3;

    private static final String TABLE_NAME_PROFILES = "call_profiles";

    private final Context mContext;

    public DbHelper(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // In SQLite an INTEGER PRIMARY KEY column is the rowid, so an insert that omits id gets a
        // new id, which insertOrThrow returns.
        final String query = "CREATE TABLE " + TABLE_NAME_PROFILES + " (" +
                "id INTEGER PRIMARY KEY, " +
                "when_added INTEGER, " +
                "profile BLOB" + ");";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    /**
     * A read-only request tries getReadableDatabase first and falls back to a writable open; a
     * writable request goes straight to getWritableDatabase. Returns null when every attempt
     * fails, and each caller checks for that.
     */
    private SQLiteDatabase openDatabase(final boolean isReadOnly) {
        SQLiteDatabase db = null;

        if (isReadOnly) {
            try {
                db = getReadableDatabase();

            } catch (final Exception e) {
                Log.e("DbHelper::openDatabase: Failed to open readonly database", e);
            }
        }

        if (db == null) {
            try {
                db = getWritableDatabase();

            } catch (final Exception e) {
                Log.e("DbHelper::openDatabase: Failed to open writeable database", e);
            }
        }

        return db;
    }

    /**
     * Returns the new row id, or -1 when the database cannot be opened or the insert fails.
     */
    public static long addCallProfile(final Context context, final CallProfile profile) {
        final DbHelper db = new DbHelper(context);
        final long id = db.addCallProfile(profile);
        db.close();
        return id;
    }

    /**
     * Inserts when the profile's id is -1 and returns the new row id; otherwise returns the
     * profile's own id, or -1 on failure.
     */
    public static long updateCallProfile(final Context context, final CallProfile profile) {
        final DbHelper db = new DbHelper(context);
        final long id = db.updateCallProfile(profile);
        db.close();
        return id;
    }

    /**
     * Does nothing when the database cannot be opened, and no result is reported either way.
     */
    public static void deleteCallProfile(final Context context, final int id) {
        final DbHelper db = new DbHelper(context);
        db.deleteCallProfile(id);
        db.close();
    }

    /**
     * Never returns null: any failure yields an empty list.
     */
    public static List<CallProfile> getCallProfiles(final Context context) {
        final DbHelper db = new DbHelper(context);
        final List<CallProfile> list = db.getCallProfiles();
        db.close();
        return list;
    }

    /**
     * Returns null when no online profile has a matching email.
     */
    public static AbsOnlineCallProfile getCallProfilesByEmail(final Context context, final String email) {
        final DbHelper db = new DbHelper(context);
        final AbsOnlineCallProfile profile = db.getCallProfileByEmail(email);
        db.close();
        return profile;
    }

    public static CallProfile getCallProfilesById(final Context context, final int id) {
        final DbHelper db = new DbHelper(context);
        final CallProfile profile = db.getCallProfileById(id);
        db.close();
        return profile;
    }


    private long addCallProfile(final CallProfile profile) {
        long result = -1;

        final SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            try {
                result = addCallProfile(db, profile);

            } catch (final Exception e) {
                Log.e("DbHelper::addCallProfile: Failed to add call profile", e);

            } finally {
                try {
                    db.close();
                } catch (final Exception e) {
                }
            }
        } else {
            Log.e("DbHelper::addCallProfile: Failed to open database");
        }

        return result;
    }

    /**
     * The profile's own id is not written. The row id assigned here becomes its id when
     * getCallProfiles reads it back and calls setId. Any exception, including a failure thrown by
     * insertOrThrow, gives -1.
     */
    private long addCallProfile(final SQLiteDatabase db, final CallProfile profile) {
        long result = -1;
        try {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("when_added", System.currentTimeMillis());
            contentValues.put("profile", SerializableUtils.serializeObject(profile));
            result = db.insertOrThrow(TABLE_NAME_PROFILES, null, contentValues);
            if (result == -1) {
                result = -1;
            }

        } catch (final Exception e) {
            Log.e("DbHelper::addCallProfile: Failed to add call profile", e);
        }
        return result;
    }

    private long updateCallProfile(final CallProfile profile) {
        final SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            try {
                return updateCallProfile(db, profile);

            } catch (final Exception e) {
                Log.e("DbHelper::updateCallProfile: Failed to update call profile", e);

            } finally {
                try {
                    db.close();
                } catch (final Exception e) {
                }
            }
        }

        return -1;
    }

    private long updateCallProfile(final SQLiteDatabase db, final CallProfile profile) {
        long id = -1;

        // -1 marks a profile that was never stored, so it is inserted instead of updated.
        if (profile.getId() == -1) {
            // Insert
            id = addCallProfile(db, profile);

        } else {
            // Update
            try {
                final ContentValues contentValues = new ContentValues();
                // Only the BLOB is rewritten; when_added keeps the first insert time.
                contentValues.put("profile", SerializableUtils.serializeObject(profile));

                final String selection = "id=?";
                final String[] selectionArgs = {String.valueOf(profile.getId())};

                // The count of changed rows is not checked, so an id with no matching row still
                // returns that id below.
                db.update(TABLE_NAME_PROFILES, contentValues, selection, selectionArgs);

            } catch (final Exception e) {
                Log.e("DbHelper::updateCallProfile: Failed to update call profile", e);
                return -1;
            }

            id = profile.getId();
        }

        return id;
    }

    private void deleteCallProfile(final int id) {
        final SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            try {
                db.delete(TABLE_NAME_PROFILES, "id=?", new String[]{String.valueOf(id)});

            } catch (final Exception e) {
                Log.e("DbHelper::deleteCallProfile: Failed to delete call profile", e);

            } finally {
                try {
                    db.close();
                } catch (final Exception e) {
                }
            }
        }
    }

    /**
     * Opens for writing because reading can rewrite converted rows and delete unreadable ones.
     */
    private List<CallProfile> getCallProfiles() {
        List<CallProfile> list = null;

        final SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            try {
                list = getCallProfiles(db);

            } catch (final Exception e) {
                Log.e("DbHelper::getCallProfiles: Failed to read call profile", e);

            } finally {
                try {
                    db.close();
                } catch (final Exception e) {
                }
            }

        } else {
            Log.e("DbHelper::getCallProfiles: Failed to open database");
        }

        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    private List<CallProfile> getCallProfiles(final SQLiteDatabase db) {
        final ArrayList<CallProfile> list = new ArrayList<>();
        // Broken rows are deleted only after every row is read, since a delete under the cursor
        // shifts the rows it has not read yet.
        final ArrayList<Integer> brokenIds = new ArrayList<>();

        Cursor c = null;
        try {
            // Rows come back in ascending id order, and the list keeps that order.
            c = db.query(
                    TABLE_NAME_PROFILES,
                    new String[]{"id", "profile"},
                    null,
                    null,
                    null,
                    null,
                    "id asc"
            );
            if (c != null) {
                while (c.moveToNext()) {
                    // The id stays -1 if reading the id column fails, and such a row cannot be
                    // queued for deletion.
                    int id = -1;
                    try {
                        id = c.getInt(c.getColumnIndexOrThrow("id"));
                        final byte[] data = c.getBlob(c.getColumnIndexOrThrow("profile"));
                        CallProfile profile = (CallProfile) SerializableUtils.deserializeObject(data);
                        // The row id replaces whatever id was serialized in the blob.
                        profile.setId(id);
                        // Convert legacy online profiles and store the converted profile
                        if (profile instanceof OnlineCallProfile){
                            // A legacy profile is replaced in the returned list by its converted
                            // form, which is passed to updateCallProfile on the same open
                            // database.
                            profile = new OnlineCallProfileFCCType2((OnlineCallProfile) profile);
                            updateCallProfile(db, profile);
                        }
                        list.add(profile);

                    } catch (final Exception e) {
                        Log.e("DbHelper::getCallProfiles: Failed to read call profile", e);
                        // For example, with rows 1, 2 and 3 where row 2 fails to deserialize, the
                        // list holds profiles 1 and 3, and row 2 is deleted after the loop.
                        if (id != -1) {
                            brokenIds.add(id);
                        }
                    }
                }
            }
            for (final int id : brokenIds) {
                db.delete(TABLE_NAME_PROFILES, "id=?", new String[]{String.valueOf(id)});
            }

        } catch (final Exception e) {
            Log.e("DbHelper::getCallProfiles: Failed to read call profile", e);

        } finally {
            try {
                c.close();
            } catch (final Exception ig) {
            }
        }

        return list;
    }

    /**
     * Scans the full list from getCallProfiles, so it also triggers any conversion or cleanup.
     * android.text.TextUtils.equals treats two nulls as equal, so a null email matches the first
     * online profile whose email is null.
     */
    private AbsOnlineCallProfile getCallProfileByEmail(final String email) {

        List<CallProfile> profiles = getCallProfiles();
        for (CallProfile profile : profiles) {
            if(!(profile instanceof AbsOnlineCallProfile)){
                continue;
            }
            if(TextUtils.equals(((AbsOnlineCallProfile)profile).getEmail(),email)){
                return (AbsOnlineCallProfile)profile;
            }
        }
        return null;
    }

    /**
     * Linear scan over every stored profile; returns the first one with this id, or null if none
     * matches.
     */
    private CallProfile getCallProfileById(final int id) {

        List<CallProfile> profiles = getCallProfiles();
        for (CallProfile profile:profiles){
            if (profile.getId() == id){
                return profile;
            }
        }
        return null;
    }
}
