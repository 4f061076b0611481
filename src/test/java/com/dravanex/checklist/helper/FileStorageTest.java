/*
 * Checks where FileStorage puts its folders and files and how it deletes them. FileStorage.init
 * must run with the application context before any getter is used, since the paths come from that
 * context. The tests cover three things: the working folders exist directly in the app's files
 * directory, a signature file's path is derived from the inspection and signature ids, and a
 * delete call without the folder flag empties a folder without removing it.
 */
package com.dravanex.checklist.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dravanex.checklist.data.Inspection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FileStorageTest {

    private File filesDir;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // init runs before every test, so every path below is computed from this context's files
        // directory.
        FileStorage.init(context);
        filesDir = context.getFilesDir();
    }

    @Test
    public void workingFoldersLieInTheAppsFilesDirectory() {
        for (String dir : new String[]{FileStorage.getWorkDir(), FileStorage.getExportDirectory(),
                FileStorage.getImportPath(), FileStorage.getTempDirectory(), FileStorage.getPdfTempPath(),
                FileStorage.getPhotoDir(), FileStorage.getSignatureDir()}) {
            File f = new File(dir);
            assertTrue(dir, f.isDirectory());
            // Comparing with the parent folder requires each folder to sit directly in the files
            // directory, not deeper.
            assertEquals(dir, filesDir, f.getParentFile());
        }
    }

    @Test
    public void signatureFileIsNamedAfterItsIdInTheInspectionFolder() {
        Inspection inspection = new Inspection();
        inspection.SetId(UUID.randomUUID());
        // Without a signature id the inspection has no signature file, and null is returned rather
        // than a path.
        assertNull("no signature yet", FileStorage.getSignFile(inspection));

        UUID sign = UUID.randomUUID();
        inspection.SetSign(sign);

        // The expected path is the work folder, then inspection_ followed by the inspection id,
        // then the signature id with .png.
        File expected = new File(new File(FileStorage.getWorkDir(), "inspection_" + inspection.GetId()), sign + ".png");
        assertEquals(expected, FileStorage.getSignFile(inspection));
    }

    @Test
    public void deletingAFolderWithoutTheFolderFlagEmptiesItButKeepsIt() throws IOException {
        File temp = new File(FileStorage.getTempDirectory());
        File nested = new File(temp, "a/b.txt");
        nested.getParentFile().mkdirs();
        assertTrue(nested.createNewFile());

        // false keeps the folder itself; its contents, the nested subfolder a included, are
        // removed, and true reports success.
        assertTrue(FileStorage.delete(temp, false));

        assertTrue(temp.isDirectory());
        assertEquals(0, temp.listFiles().length);
    }
}
