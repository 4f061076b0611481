/*
 * Checks that duplicating a saved inspection and saving the copy gives a second, independent
 * inspection in the database. The sample is saved, read back, duplicated with DuplicateRaw into an
 * ObjectListSet, and that set is saved through the same database helper. The copy is then read
 * back from the database, so its content is compared as stored data and not as the objects still
 * in memory. Names, code, customer, object fields and the checklist down to each section must
 * match the original. Every id of the copy, the customer's included, must differ from the
 * original's ids.
 */
package com.dravanex.checklist.data;

import com.dravanex.checklist.data.helper.ObjectListSet;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.database.DbTestActivity;
import com.dravanex.checklist.helper.database.SampleInspection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class InspectionDuplicateRawTest {

    /**
     * Each test gets a fresh activity, created before the test and destroyed after it, which
     * supplies the database helper.
     */
    private ActivityController<DbTestActivity> screen;

    @Before
    public void openScreen() {
        screen = Robolectric.buildActivity(DbTestActivity.class).create();
    }

    @After
    public void closeScreen() {
        screen.destroy();
    }

    @Test
    public void savedCopyHasNewIdsAndTheSameContent() throws Exception {
        AppDatabaseHelper db = screen.get().getDatabaseHelper();
        SampleInspection sample = new SampleInspection(db, screen.get());
        sample.save(db);
        // The original is read back from the database so that both sides of the comparison are
        // loaded the same way.
        Inspection original = db.getInspection(sample.inspection.GetId());

        // Up to here the copy exists only in memory; nothing is written until Save on the next
        // line.
        ObjectListSet copy = original.DuplicateRaw("Lager Nord - Kopie", true, db, true, true, null, 0, 0, null);
        copy.Save(db, null, null, 0, 0, screen.get(), true, null);
        // The copy's first inspection is loaded by its new id, so the assertions below test what
        // was stored.
        Inspection read = db.getInspection(copy.Inspections.get(0).GetId());

        assertEquals("Lager Nord - Kopie", read.GetName());
        assertEquals("P-1", read.GetCode());
        assertEquals("ACME", read.GetCustomer().GetCompany());
        assertEquals(2, read.GetCountInspectionItems());
        InspectionItem shelf = item(original, "Regal 1");
        InspectionItem shelfCopy = item(read, "Regal 1");
        assertEquals("Halle 3", shelfCopy.GetFirstLabelValueValue(db));
        InspectionList list = shelf.GetInspectionLists().get(0);
        InspectionList listCopy = shelfCopy.GetInspectionLists().get(0);
        assertEquals(list.GetTitle(), listCopy.GetTitle());
        // Equal most dangerous assessments show that the copied answers still point at the same
        // assessment and are not copied with new ids.
        assertEquals(list.GetMostDangerousAssessment(), listCopy.GetMostDangerousAssessment());
        List<InspectionSection> sections = list.GetInspectionSections();
        List<InspectionSection> sectionCopies = listCopy.GetInspectionSections();
        assertEquals(sections.size(), sectionCopies.size());
        for (int i = 0; i < sections.size(); i++) {
            // same titles, order, points and answers; only the ids differ
            assertNull(sections.get(i).Equals_WithReason(sectionCopies.get(i), true));
        }

        // ids() collects the original's ids and asserts their count; the copy's ids are then
        // checked against that set one by one.
        Set<UUID> originalIds = ids(original, db);
        for (UUID id : ids(read, db)) {
            assertFalse(originalIds.contains(id));
        }
        // The customer is not among the ids that ids() collects, so it is checked on its own; a
        // new id means the copy got its own customer.
        assertNotEquals(original.GetCustomer().GetId(), read.GetCustomer().GetId());
    }

    /**
     * Returns the first object with the given title, or null if there is none; the caller then
     * fails with a NullPointerException rather than a clear assertion.
     */
    private static InspectionItem item(Inspection inspection, String title) {
        for (InspectionItem item : inspection.GetInspectionItems()) {
            if (item.GetTitle().equals(title)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The ids of the inspection and every object stored below it.
     */
    private static Set<UUID> ids(Inspection inspection, AppDatabaseHelper db) {
        Set<UUID> ids = new HashSet<>();
        ids.add(inspection.GetId());
        for (Contact contact : inspection.GetContacts()) {
            ids.add(contact.GetId());
        }
        for (InspectionItem item : inspection.GetInspectionItems()) {
            ids.add(item.GetId());
            ids.addAll(item.GetStaticAndExtraFields());
            for (InspectionList list : item.GetInspectionLists()) {
                ids.add(list.GetId());
                for (InspectionSection section : list.GetInspectionSections()) {
                    ids.add(section.GetId());
                    for (InspectionPoint point : section.GetInspectionPoints()) {
                        ids.add(point.GetId());
                    }
                }
            }
        }
        // The expected count is 1 inspection, 2 contacts, 2 objects, 1 field id, 1 checklist, 2
        // sections and 3 points, making 12. Because the ids go into a set, a duplicate id would
        // shrink the total, so this also proves they are all distinct.
        assertEquals(1 + 2 + 2 + 1 + 1 + 2 + 3, ids.size());
        return ids;
    }
}
