/*
 * Checks that KeyValueStore keeps settings in the SQLite database behind an ORMLite connection
 * source, not only in the store object. The first test writes through one store and reads through
 * a second store built on a new helper for the same file. The second test writes inside a
 * transaction opened by hand on the source's read-write connection and rolls it back. Both tests
 * depend on every open() call naming the same database file.
 */
package com.dravanex.checklist.helper.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.robolectric.RuntimeEnvironment;

import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.Setting.SettingType;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStoreTest {

    /**
     * The empty onCreate and onUpgrade leave the schema to the code under test. Each call builds a
     * new helper on "kvstore_test.db", so separate calls within a test see the same data.
     */
    private static ConnectionSource open() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "kvstore_test.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return new AndroidConnectionSource(helper);
    }

    @Test
    public void savedSettingIsReadBackByANewStoreOnTheSameDatabase() {
        // The first store is dropped right after saving, so the reads below can only succeed from
        // the database, not from state held by that instance.
        new KeyValueStore(open()).saveSetting(new Setting(SettingType.OVERSCREEN_HELP, true));

        KeyValueStore reopened = new KeyValueStore(open());

        assertTrue(reopened.hasSetting(SettingType.OVERSCREEN_HELP));
        assertEquals(Boolean.TRUE, reopened.getSetting(SettingType.OVERSCREEN_HELP).GetValue_AsBoolean());
        // A type that was never saved must report absent, so hasSetting cannot simply answer true.
        assertFalse(reopened.hasSetting(SettingType.LANGUAGE));
    }

    @Test
    public void settingWrittenInARolledBackTransactionIsNotKept() throws Exception {
        ConnectionSource source = open();
        KeyValueStore store = new KeyValueStore(source);
        store.saveSetting(new Setting(SettingType.LANGUAGE, "de"));

        DatabaseConnection connection = source.getReadWriteConnection();
        // With autocommit off, the "it" save below joins an open transaction, and rollback(null)
        // discards all of it rather than returning to a savepoint. Autocommit is switched back on
        // so the read that follows does not run inside a leftover transaction.
        connection.setAutoCommit(false);
        store.saveSetting(new Setting(SettingType.LANGUAGE, "it"));
        connection.rollback(null);
        connection.setAutoCommit(true);

        // Only the "de" value written before the transaction survives.
        assertEquals("de", store.getSetting(SettingType.LANGUAGE).GetValue());
    }
}
