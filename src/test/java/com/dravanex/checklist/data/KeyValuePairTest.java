/*
 * Checks the deferred file jobs that KeyValueStore queues as KeyValuePair entries: saving a job
 * leaves the files as they are, and finishKeyValuePairs then acts according to whether the
 * transaction was committed. A delete job removes its file only on commit and is then dropped from
 * the store. A copy job that was run and then aborted removes its target again and leaves its
 * source. Each test writes its own real files into a jobs folder under the app's files directory.
 */
package com.dravanex.checklist.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.robolectric.RuntimeEnvironment;

import com.dravanex.checklist.helper.database.KeyValueStore;
import com.j256.ormlite.android.AndroidConnectionSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/** The deferred file jobs: nothing happens to the files until the transaction has ended. */
@RunWith(RobolectricTestRunner.class)
public class KeyValuePairTest {

    private KeyValueStore store;
    private File dir;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // onCreate and onUpgrade do nothing, so the helper only provides the database file named
        // kvpair_test.db for the ORMLite connection source.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "kvpair_test.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        store = new KeyValueStore(new AndroidConnectionSource(helper));
        dir = new File(context.getFilesDir(), "jobs");
        // mkdirs returns false when the folder is already there, which is harmless, so its result
        // is not checked.
        dir.mkdirs();
    }

    /**
     * Writes the file's own name as its content, so the file exists and is not empty before a job
     * touches it.
     */
    private File file(String name) throws IOException {
        File f = new File(dir, name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(name);
        }
        return f;
    }

    @Test
    public void deleteJobRemovesTheFileOnlyAfterCommit() throws IOException {
        File photo = file("photo.jpg");
        // The file is only recorded in the store here; the assertion right after shows that saving
        // a job does not run it.
        store.saveKeyValuePairs(Arrays.asList(
                new KeyValuePair(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT, null, photo)));
        assertTrue("queued, not yet deleted", photo.exists());

        // true marks the transaction as committed; the returned count 1 is the single delete job
        // that was queued.
        int handled = store.finishKeyValuePairs(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT, true);

        assertEquals(1, handled);
        assertFalse(photo.exists());
        // A job that has been handled is removed from the store, so a second finish call would not
        // find it again.
        assertTrue(store.getKeyValuePairs(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT).isEmpty());
    }

    @Test
    public void abortedTransactionKeepsFilesQueuedForDeletion() throws IOException {
        File photo = file("kept.jpg");
        store.saveKeyValuePairs(Arrays.asList(
                new KeyValuePair(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT, null, photo)));

        // false marks the transaction as aborted; a delete job then leaves its file in place.
        store.finishKeyValuePairs(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT, false);

        assertTrue(photo.exists());
    }

    @Test
    public void abortedCopyDeletesTheCopyAndKeepsTheSource() throws IOException {
        File source = file("source.png");
        File target = new File(dir, "copy.png");
        // This constructor takes both source and target, where the delete job above took a single
        // file.
        KeyValuePair copy = new KeyValuePair(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, null, source, target);
        store.saveKeyValuePairs(Arrays.asList(copy));
        // execute performs the copy right away and returns true on success; the queued entry is
        // what allows it to be undone later.
        assertTrue(copy.execute());
        assertTrue(target.exists());

        // On abort the copy job deletes its target, which rolls the copy back, while its source
        // stays as it was.
        store.finishKeyValuePairs(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, false);

        assertFalse(target.exists());
        assertTrue(source.exists());
    }
}
