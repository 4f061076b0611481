/*
 * Exports the saved sample inspection as a zip and checks the result in two ways. The first test
 * opens the zip directly: it needs an info entry, and the inspection's XML entry is parsed with
 * XmlParser and compared field by field with the sample. The second test deletes the inspection
 * from the database and imports the zip through SampleZipImporter, the path the app itself takes.
 * Both tests use a fresh activity and a freshly saved sample created by setUp.
 */
package com.dravanex.checklist.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.export.dialog.ListDialog;

import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.database.DbTestActivity;
import com.dravanex.checklist.helper.database.SampleInspection;
import com.dravanex.checklist.helper.xml.XmlParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ExportAsXmlTest {

    private ActivityController<DbTestActivity> screen;
    private DbTestActivity activity;
    private AppDatabaseHelper db;
    private SampleInspection sample;

    @Before
    public void setUp() throws Exception {
        screen = Robolectric.buildActivity(DbTestActivity.class).create();
        activity = screen.get();
        db = activity.getDatabaseHelper();
        sample = new SampleInspection(db, activity);
        // The sample must be in the database before exporting, because export reads the inspection
        // by its id.
        sample.save(db);
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    /**
     * Exports only the sample's inspection into the export directory and returns the zip that was
     * written.
     */
    private File export() throws Exception {
        return ExportAsXml.exportNow(Collections.singleton(sample.inspection.GetId()), activity, db,
                ListDialog.DialogKind.INSPECTION, false, new File(FileStorage.getExportDirectory()), null);
    }

    @Test
    public void theExportedInspectionReadsBackWithItsObjectsFieldsAndChecklist() throws Exception {
        File zip = export();
        Inspection read;
        try (ZipFile file = new ZipFile(zip)) {
            // The info entry sits beside the inspection file; the importer reads it to check which
            // app the zip belongs to.
            assertNotNull(file.getEntry("info." + FileStorage.infoExtension));
            // The inspection's XML entry is named from the inspection directory prefix, the
            // inspection id and .xml.
            ZipEntry entry = file.getEntry(FileStorage.INSPECTION_DIR_PREFIX + sample.inspection.GetId() + ".xml");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The entry is copied into memory while the ZipFile is still open, so the stream is
            // read before try-with-resources closes the file.
            file.getInputStream(entry).transferTo(bytes);
            read = XmlParser.parseInspection(new ByteArrayInputStream(bytes.toByteArray()), null, 0, 0);
        }
        assertEquals(sample.inspection.GetId(), read.GetId());
        assertEquals("Lager Nord", read.GetName());
        assertEquals(sample.inspection.GetInspectionDateStart(), read.GetInspectionDateStart());
        // The parsed objects are held on the parsed inspection itself, not loaded from the
        // database.
        assertEquals(2, read.GetFromXmlCreatedInspectionItems().size());
        InspectionItem shelf1 = null;
        for (InspectionItem item : read.GetFromXmlCreatedInspectionItems()) {
            // The object is matched by its code R1 rather than its position, because the XML need
            // not keep the objects in the order they were saved.
            if ("R1".equals(item.GetCode())) {
                shelf1 = item;
            }
        }
        assertNotNull(shelf1);
        LabelValue location = shelf1.GetFromXmlCreatedLabelValues().get(0);
        assertEquals("Halle 3", location.GetValue());
        // The label value's id appearing among the object's static fields shows that the link
        // between object and field survives the export.
        assertTrue(shelf1.GetStaticFields().contains(location.GetId()));
        InspectionList checklist = shelf1.GetInspectionLists().get(0);
        assertEquals("Regalpruefung", checklist.GetTitle());
        assertEquals(2, checklist.GetInspectionSections().size());
        // The second point of the first section carries the sample's dangerous answer, so its
        // assessment id must come back unchanged.
        assertEquals(sample.danger.GetId(), checklist.GetInspectionSections().get(0).GetInspectionPoints().get(1).GetAssessmentId());
    }

    @Test
    public void theAppsImportTakesTheExportBack() throws Exception {
        File zip = export();
        // The inspection is deleted first, because the importer keeps inspections that already
        // exist and would then import nothing.
        db.deleteInspection(db.getInspection(sample.inspection.GetId()), false, null, null, 0, 0);
        assertNull(db.getInspection(sample.inspection.GetId()));

        // 1 is the number of inspections imported; an import subfolder of the temp directory
        // serves as its work folder.
        assertEquals(1, SampleZipImporter.importInspections(zip, new File(FileStorage.getTempDirectory(), "import"), activity, null, false));
        Inspection back = db.getInspection(sample.inspection.GetId());
        assertEquals("Lager Nord", back.GetName());
        assertEquals(2, back.GetInspectionItems().size());
    }
}
