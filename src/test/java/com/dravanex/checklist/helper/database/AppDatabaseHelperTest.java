/*
 * Checks how AppDatabaseHelper saves, reads, filters, deletes and upgrades data. Most tests save
 * the in-memory SampleInspection through the helper of a fresh test activity and then compare the
 * database counts or the loaded objects with the sample. Deleting an inspection must remove every
 * child row, its label value and the attachment files of its points. The last test writes a
 * version 20 database file by hand, then reopens it through a new activity so that the helper
 * upgrades it to version 23.
 */
package com.dravanex.checklist.helper.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.FileStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseHelperTest {

    private ActivityController<DbTestActivity> screen;

    @Before
    public void openScreen() {
        screen = Robolectric.buildActivity(DbTestActivity.class).create();
    }

    @After
    public void closeScreen() {
        screen.destroy();
    }

    /**
     * The helper is fetched again on every call because the last test swaps the activity, and with
     * it the helper, partway through.
     */
    private AppDatabaseHelper db() {
        return screen.get().getDatabaseHelper();
    }

    @Test
    public void saveInspectionStoresItsObjectsChecklistAndAnswers() throws Exception {
        SampleInspection sample = new SampleInspection(db(), screen.get());
        sample.save(db());

        // One inspection with 2 objects, 1 checklist, 2 sections, 3 points and 2 contacts, the
        // same structure the duplicate test counts ids for.
        assertEquals(1, db().countInspections());
        assertEquals(2, db().countInspectionItems());
        assertEquals(1, db().getAllInspectionLists().size());
        assertEquals(2, db().getAllInspectionSections().size());
        assertEquals(3, db().getAllInspectionPoints().size());
        assertEquals(2, db().countContacts());
        assertEquals("Halle 3", db().getLabelValue(sample.location.GetId()).GetValue());
    }

    @Test
    public void inspectionReadsBackWithItsChildrenInOrder() throws Exception {
        SampleInspection sample = new SampleInspection(db(), screen.get());
        sample.save(db());

        Inspection read = db().getInspection(sample.inspection.GetId());
        assertEquals("Lager Nord", read.GetName());
        assertEquals("ACME", read.GetCustomer().GetCompany());
        assertEquals(2, read.GetCountInspectionItems());

        // The object is looked up by title, since the order in which objects come back is not what
        // this test checks.
        InspectionItem shelf = null;
        for (InspectionItem item : read.GetInspectionItems()) {
            if (item.GetTitle().equals("Regal 1")) {
                shelf = item;
            }
        }
        assertEquals("Halle 3", shelf.GetFirstLabelValueValue(db()));
        InspectionList checklist = shelf.GetInspectionLists().get(0);
        assertEquals("Regalpruefung", checklist.GetTitle());
        // The checklist's most dangerous answer and earliest deadline come from its points; the
        // point checked below carries both.
        assertEquals(sample.danger.GetId(), checklist.GetMostDangerousAssessment());
        assertEquals(SampleInspection.DEADLINE, checklist.GetEarliestDeadline());

        List<InspectionSection> sections = checklist.GetInspectionSections();
        assertEquals("Rahmen", sections.get(0).GetTitle());
        assertEquals("Boden", sections.get(1).GetTitle());
        ArrayList<InspectionPoint> points = sections.get(0).GetInspectionPoints();
        assertEquals("Traeger", points.get(1).GetTitle());
        assertEquals(sample.danger.GetId(), points.get(1).GetAssessmentId());
        // The point stores the id of its assessment list, and that list loaded from the database
        // must contain the answer given.
        assertTrue(db().getAssessmentList(points.get(1).GetAssessmentListId()).GetAssessments().contains(sample.danger));
        assertEquals(SampleInspection.DEADLINE, points.get(1).GetDeadline());
    }

    @Test
    public void deleteInspectionRemovesItsChildrenAndFiles() throws Exception {
        SampleInspection sample = new SampleInspection(db(), screen.get());
        sample.save(db());
        Inspection stored = db().getInspection(sample.inspection.GetId());
        InspectionPoint upright = null;
        for (InspectionPoint point : db().getAllInspectionPoints()) {
            if (point.GetTitle().equals("Stuetze")) {
                upright = point;
            }
        }
        // the photo file where the app keeps the point's attachments
        File photo = FileStorage.findFile(FileStorage.getAttachmentDir(upright), sample.photo.GetId(), "jpg");
        new FileOutputStream(photo).close();
        // The file must be found as an attachment before the delete, or its absence afterwards
        // would prove nothing.
        assertEquals(1, AttachmentFiles.getAttachmentFiles(upright).size());

        // 0 and 100 are passed as in the import test of ExportAsXmlTest.
        db().deleteInspection(stored, false, null, null, 0, 100);

        assertNull(db().getInspection(sample.inspection.GetId()));
        assertEquals(0, db().countInspectionItems());
        assertEquals(0, db().getAllInspectionLists().size());
        assertEquals(0, db().getAllInspectionSections().size());
        assertEquals(0, db().getAllInspectionPoints().size());
        assertEquals(0, db().countContacts());
        assertNull(db().getLabelValue(sample.location.GetId()));
        assertFalse(photo.exists());
    }

    @Test
    public void templateListsLeaveOutAChecklistWithoutLanguage() throws Exception {
        SampleInspection sample = new SampleInspection(db(), screen.get());
        sample.save(db());
        // saveColumn writes only the language column, so the rest of the stored checklist stays as
        // saved.
        sample.checklist.SetLanguage("");
        db().saveColumn(sample.checklist, "language");

        // The sample's only checklist now has an empty language, so the list of templates has
        // nothing left to return.
        assertTrue(db().getAllTemplateLists().isEmpty());
    }

    @Test
    public void openingAVersion20DatabaseAddsTheNewerColumns() {
        // A version 20 database: every table (each with db_version) as it was then, without the
        // columns that versions 21 to 23 add.
        screen.destroy();
        // The destroyed activity still gives the path of app.db, the database the helper opens.
        File file = screen.get().getDatabasePath("app.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String table : new String[]{"inspections", "inspectionitems", "inspectionlists", "inspectionsections", "inspectionpoints",
                "labelvalues", "contacts", "texttemplates", "assessments", "assessmentlists", "timelogs", "fileattachments",
                "filemappings"}) {
            // Each table gets only id and db_version, so every column that a later version adds
            // must come from the upgrade.
            old.execSQL("CREATE TABLE `" + table + "` (`id` VARCHAR PRIMARY KEY, `db_version` INTEGER)");
        }
        // One row is stored so that the upgrade of the db_version values can be seen.
        old.execSQL("INSERT INTO `inspections` (`id`, `db_version`) VALUES ('" + UUID.randomUUID() + "', 20)");
        // With the file version at 20, the helper's next open runs its upgrade from 20 to the
        // current version.
        old.setVersion(20);
        old.close();
        screen = Robolectric.buildActivity(DbTestActivity.class).create();

        // Opening the database for writing is what triggers the upgrade.
        SQLiteDatabase upgraded = db().getWritableDatabase();

        List<String> inspections = columns(upgraded, "inspections");
        assertTrue(inspections.containsAll(java.util.Arrays.asList("report_customer", "customer_sign", "customer_sign_photo",
                "staticfields", "extrafields")));
        assertTrue(columns(upgraded, "inspectionlists").containsAll(java.util.Arrays.asList("package", "hide_code_title")));
        Cursor version = upgraded.rawQuery("SELECT `db_version` FROM `inspections`", null);
        version.moveToFirst();
        // The upgrade also raises the stored row's db_version from 20 to 23.
        assertEquals(23, version.getInt(0));
        version.close();
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        ArrayList<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(`" + table + "`)", null);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        return names;
    }
}
