/*
 * Checks the import of the bundled sample zip through SampleZipImporter.importInspections, which
 * returns the number of inspections it imported. The German sample zip is copied out of the app's
 * assets, the assessment lists are loaded, and the zip is imported twice. The first import must
 * store both samples with their objects, fields and answers; the second must import nothing and
 * leave the count unchanged. A zip whose info entry names another package is refused with
 * ImportRefusedException, and nothing is saved.
 */
package com.dravanex.checklist.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.resources.StringIds;

import com.dravanex.checklist.activities.LoginRegisterActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SampleZipImporterTest {

    private ActivityController<LoginRegisterActivity> controller;
    private LoginRegisterActivity activity;
    private File work;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, which is why tearDown goes
        // back through pause and stop before destroy.
        controller = Robolectric.buildActivity(LoginRegisterActivity.class).setup();
        activity = controller.get();
        // The sample folder serves as the work folder into which each zip is unpacked.
        work = new File(FileStorage.getSampleDir());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * The importer takes a File, so the asset is first copied into the cache directory under the
     * same name.
     */
    private File bundledZip(String language) throws Exception {
        File zip = new File(activity.getCacheDir(), "muster_" + language + ".zip");
        try (InputStream in = activity.getAssets().open("muster/muster_" + language + ".zip")) {
            FileStorage.copyToFile(in, zip);
        }
        return zip;
    }

    @Test
    public void importsTheSamplesWithTheirObjectsOnceOnly() throws Exception {
        File zip = bundledZip("de");
        // The assessment lists are loaded into the database before any sample is imported.
        StartUpChecks.importAssessmentLists(activity, null, 0, 100);
        // The German zip holds two inspections, and both are new to the empty database.
        assertEquals(2, SampleZipImporter.importInspections(zip, work, activity, null, false));

        // The ids are fixed by the sample zip, so the imported objects can be looked up directly.
        Inspection racks = activity.getDatabaseHelper().getInspection(UUID.fromString("c3000000-0000-4000-8000-000000000000"));
        assertEquals("Musterprüfung Regallager", racks.GetName());
        assertEquals(2, racks.GetInspectionItems().size());
        InspectionItem rack = activity.getDatabaseHelper().getInspectionItem(UUID.fromString("c3000000-0000-4000-8000-0000000003e8"));
        assertEquals(1, rack.GetInspectionLists().size());
        assertEquals(1, rack.GetStaticFields().size());
        // the checklist of "Regal 2" counts its red answer
        assertEquals(1, activity.getDatabaseHelper().getInspectionList(UUID.fromString("c3000000-0000-4000-8000-0000000007d1")).GetCountDangerousAssessments());

        // existing inspections are kept as they are
        assertEquals(0, SampleZipImporter.importInspections(zip, work, activity, null, false));
        assertEquals(2, activity.getDatabaseHelper().countInspections());
    }

    @Test
    public void aZipOfAnotherAppIsRefused() throws Exception {
        File zip = new File(activity.getCacheDir(), "other.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("info." + FileStorage.infoExtension));
            // The info entry names a different package; the inspection entry after it must never
            // be read.
            out.write("package=org.example.other\nversion=23\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("inspection_1.xml"));
            out.write("<inspection><name>x</name></inspection>".getBytes(StandardCharsets.UTF_8));
        }
        try {
            SampleZipImporter.importInspections(zip, work, activity, null, false);
            fail("imported a zip of another app");
        } catch (SampleZipImporter.ImportRefusedException e) {
            // The exception carries the string resource id of the message to show, which here is
            // the one for a wrong package.
            assertEquals(StringIds.unzip_wrong_package, e.messageRes);
        }
        // The refusal happens before anything is stored, so the database still holds no
        // inspection.
        assertEquals(0, activity.getDatabaseHelper().countInspections());
    }
}
