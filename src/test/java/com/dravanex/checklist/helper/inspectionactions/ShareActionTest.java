package com.dravanex.checklist.helper.inspectionactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.checklist.core.R;
import app.checklist.core.ui.GenericListAdapter;

import com.dravanex.checklist.activities.Inspections_ListActivity;
import com.dravanex.checklist.activities.Inspections_PdfListActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.database.DbTestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ShareActionTest {

    private ActivityController<DbTestActivity> dataScreen;
    private ActivityController<Inspections_ListActivity> controller;
    private Inspections_ListActivity screen;
    private Inspection north;
    private Inspection west;

    @Before
    public void setUp() throws Exception {
        FileStorage.delete(new File(FileStorage.getExportDirectory()), false);
        dataScreen = Robolectric.buildActivity(DbTestActivity.class).create();
        AppDatabaseHelper db = dataScreen.get().getDatabaseHelper();
        north = inspection("Lager Nord");
        db.saveInspection(north);
        west = inspection("Werk West");
        db.saveInspection(west);
        controller = Robolectric.buildActivity(Inspections_ListActivity.class).setup();
        screen = controller.get();
        waitUntil(() -> adapter() != null && adapter().getCount() == 2);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        dataScreen.destroy();
    }

    private static Inspection inspection(String name) {
        Inspection inspection = new Inspection();
        inspection.SetName(name);
        inspection.InitializeDefaultContent(RuntimeEnvironment.getApplication());
        return inspection;
    }

    private GenericListAdapter adapter() {
        return (GenericListAdapter) screen.getRecyclerView().getAdapter();
    }

    private static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    private View rowOf(String name) {
        RecyclerView list = screen.getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.pruefung_sublabel);
            TextView label = (TextView) row.findViewById(R.id.pruefung_label);
            if (title != null && (name.equals(title.getText().toString()) || name.equals(label.getText().toString()))) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private void selectBothAndShare() {
        rowOf("Lager Nord").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        rowOf("Werk West").performClick();
        screen.getBottomMenu().findViewById(R.id.bottom_share_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextChooser() {
        final Intent[] chooser = {null};
        waitUntil(() -> {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) {
                chooser[0] = next;
            }
            return chooser[0] != null;
        });
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharingTheSelectionSendsTheExportZipAndClosesTheBar() throws Exception {
        selectBothAndShare();

        Intent send = nextChooser();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // a content URI that the receiving app can read
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        File zip = File.createTempFile("shared", ".zip");
        FileStorage.copyToFile(screen.getContentResolver().openInputStream(stream), zip);
        try (ZipFile file = new ZipFile(zip)) {
            assertNotNull(file.getEntry(FileStorage.INSPECTION_DIR_PREFIX + north.GetId() + ".xml"));
            assertNotNull(file.getEntry(FileStorage.INSPECTION_DIR_PREFIX + west.GetId() + ".xml"));
        }
        assertFalse(adapter().isEditMode());
    }

    @Test
    public void withReportsTheMenuOffersToSendThem() throws Exception {
        File report = Inspections_PdfListActivity.getReportFile(north);
        FileStorage.copyToFile(new ByteArrayInputStream(new byte[]{'%', 'P', 'D', 'F'}), report);

        selectBothAndShare();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // send as file, send the reports (opening one needs a single selection)
        assertEquals(2, menu.getListView().getAdapter().getCount());
        menu.getListView().performItemClick(null, 1, 1);

        Intent send = nextChooser();
        assertEquals("application/pdf", send.getType());
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM));
        assertTrue(report.exists());
    }
}
