/*
 * Checks how DbHelper stores call profiles and reads them back from the call_profiles table. One
 * test stores profiles through updateCallProfile. The other writes raw serialized blobs straight
 * into the table, reads them through getCallProfiles, and then inspects the blobs left behind.
 * This shows that a legacy online profile is converted and written back, and that an unreadable
 * row is removed without losing the rows after it.
 */
package com.telvovia.sipphone.fcccommon.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvovia.commonlib.utils.SerializableUtils;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.CountryProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    /**
     * About 700 KB of 'x', built by replacing the NUL chars of a new char array.
     */
    private static final String BIG = new String(new char[700 * 1024]).replace('\0', 'x');
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** An online profile as an older version stored it, before FCCType2. */
    private static class LegacyProfile extends OnlineCallProfile {
        /**
         * Sets the inherited country profile so that the serialized legacy object carries one.
         */
        LegacyProfile() {
            mCountryProfile = new CountryProfile();
        }
    }

    private static LocalCallProfile guest(String description) {
        final LocalCallProfile profile = new LocalCallProfile();
        profile.setDescription(description);
        profile.setDialInPhoneNumber("+1 212 555 0100");
        profile.setGuestAccessCode("1234");
        return profile;
    }

    @Test
    public void storingANewProfileReturnsItsRowId() {
        DbHelper.updateCallProfile(mContext, guest("A"));
        // Only the second call's return value is checked, so the list must keep insertion order
        // for index 1 to be this row.
        final long id = DbHelper.updateCallProfile(mContext, guest("B"));

        final List<CallProfile> profiles = DbHelper.getCallProfiles(mContext);
        // The count of 2 relies on the table starting empty in this test.
        assertEquals(2, profiles.size());
        assertEquals(profiles.get(1).getId(), id);
    }

    @Test
    public void readingConvertsALegacyRowOrDropsABrokenOneAndKeepsTheRowsAfterIt() throws Exception {
        List<CallProfile> profiles = readAfterStoring(SerializableUtils.serializeObject(new LegacyProfile()));
        assertEquals(5, profiles.size());
        assertEquals(BIG + 3, profiles.get(4).getDescription());
        assertTrue(profiles.get(0) instanceof OnlineCallProfileFCCType2);
        // Index 0 of the stored blobs being FCCType2 shows that the conversion was written back to
        // the table and not only returned.
        assertTrue(storedRows().get(0) instanceof OnlineCallProfileFCCType2);

        profiles = readAfterStoring(new byte[]{1, 2, 3});
        assertEquals(4, profiles.size());
        assertEquals(BIG + 3, profiles.get(3).getDescription());
        // storedRows deserializes every blob that is left, so a count of 4 means the broken row
        // was deleted.
        assertEquals(4, storedRows().size());
    }

    /** Four rows of 700 KB after the given one, so that reading them takes more than one cursor window. */
    private List<CallProfile> readAfterStoring(byte[] firstRow) throws Exception {
        final SQLiteDatabase db = new DbHelper(mContext).getWritableDatabase();
        // Clearing first keeps the rows of the previous call from mixing in, since the test calls
        // this twice.
        db.delete("call_profiles", null, null);
        insert(db, firstRow);
        for (int i = 0; i < 4; i++) {
            insert(db, SerializableUtils.serializeObject(guest(BIG + i)));
        }
        // This handle is closed before DbHelper opens the database again to read it.
        db.close();
        return DbHelper.getCallProfiles(mContext);
    }

    private List<Object> storedRows() throws Exception {
        final List<Object> rows = new ArrayList<>();
        final SQLiteDatabase db = new DbHelper(mContext).getReadableDatabase();
        // Ordered by id so that index 0 is the first inserted row.
        try (Cursor c = db.query("call_profiles", new String[]{"profile"}, null, null, null, null, "id asc")) {
            while (c.moveToNext()) {
                rows.add(SerializableUtils.deserializeObject(c.getBlob(0)));
            }
        }
        db.close();
        return rows;
    }

    private static void insert(SQLiteDatabase db, byte[] blob) {
        final ContentValues values = new ContentValues();
        values.put("when_added", 0L);
        values.put("profile", blob);
        db.insert("call_profiles", null, values);
    }
}
