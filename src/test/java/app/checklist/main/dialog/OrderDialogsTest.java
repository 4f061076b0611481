/*
 * Stores a SampleInspection through the database helper of a created DbTestActivity, then reorders
 * its checklist's sections with OrderDialogs. It checks that the reloaded checklist returns them
 * in the new order with order ids numbered from 1. open builds the activity before each test and
 * close destroys it afterwards.
 */
package app.checklist.main.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.export.dialog.IOrdableItem;

import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionSection;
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

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OrderDialogsTest {

    private ActivityController<DbTestActivity> screen;

    @Before
    public void open() {
        // The activity is only created, not started, which is enough to reach its database helper.
        screen = Robolectric.buildActivity(DbTestActivity.class).create();
    }

    @After
    public void close() {
        screen.destroy();
    }

    @Test
    public void movedSectionsAreStoredInTheirNewOrder() throws Exception {
        AppDatabaseHelper db = screen.get().getDatabaseHelper();
        SampleInspection sample = new SampleInspection(db, screen.get());
        sample.save(db);
        // The checklist is read back from the database so the reordering works on the stored
        // sections.
        InspectionList list = db.getInspectionList(sample.checklist.GetId());

        ArrayList<IOrdableItem> order = OrderDialogs.sorted(list.GetOrdables());
        assertEquals("Rahmen", ((InspectionSection) order.get(0)).GetTitle());
        // move(order, 0, -1) reports false and move(order, 0, 1) reports true. After saving,
        // "Boden" is expected ahead of "Rahmen".
        assertFalse(OrderDialogs.move(order, 0, -1));
        assertTrue(OrderDialogs.move(order, 0, 1));
        assertTrue(OrderDialogs.saveOrder(order, screen.get()));

        // Reads the checklist again so the order comes from what saveOrder stored.
        ArrayList<IOrdableItem> stored = OrderDialogs.sorted(db.getInspectionList(list.GetId()).GetOrdables());
        assertEquals("Boden", ((InspectionSection) stored.get(0)).GetTitle());
        // The stored order ids run 1, 2 for the first two sections.
        assertEquals(Integer.valueOf(1), stored.get(0).GetOrderId());
        assertEquals(Integer.valueOf(2), stored.get(1).GetOrderId());
    }
}
