/*
 * Robolectric tests of the point screen as it is reached from the checklist screen. Each test
 * opens the checklist on a fresh sample; openPoint taps a point row, takes the intent started for
 * result with request code 123, sends the checklist to the background and builds the point
 * activity from that intent. backToList presses back, checks for RESULT_OK, hands the result to
 * the checklist's onActivityResult and brings the checklist back to the front. Tests for deleting
 * and adding a point build the result intent by hand, with the id, deleted, added and
 * below_inspectionpoint_id extras, and pass it to the checklist. Every point controller is kept in
 * opened so close can destroy it before the checklist.
 */
package com.dravanex.checklist.activities;

import static com.dravanex.checklist.activities.ChecklistScreens.listIntent;
import static com.dravanex.checklist.activities.ChecklistScreens.savedSample;
import static com.dravanex.checklist.activities.ChecklistScreens.viewOf;
import static com.dravanex.checklist.activities.ChecklistScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.main.rows.PointRow;
import app.items.Assignee;

import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.database.SampleInspection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class InspectionPoint_ActivityTest {

    private SampleInspection sample;
    private ActivityController<InspectionList_Activity> listController;
    private InspectionList_Activity listScreen;
    /**
     * Point screens built during the test; close destroys each of them before the checklist
     * controller.
     */
    private final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    @Before
    public void openChecklist() throws Exception {
        sample = savedSample();
        listController = Robolectric.buildActivity(InspectionList_Activity.class, listIntent(sample.checklist)).setup();
        listScreen = listController.get();
        // Rows are read through the adapter, so setup waits until the list has one.
        waitUntil(() -> list().getAdapter() != null);
    }

    @After
    public void close() {
        for (ActivityController<?> screen : opened) {
            screen.destroy();
        }
        listController.pause().stop().destroy();
    }

    private RecyclerView list() {
        return (RecyclerView) listScreen.findViewById(R.id.recycler_view_pruefliste);
    }

    private int positionOfPoint(String title) {
        // Same lookup as in the checklist tests: the first point row with that title, or -1.
        ExpansionTracker adapter = (ExpansionTracker) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Assignee row = adapter.getItem(i);
            if (row instanceof PointRow && title.equals(((PointRow) row).getPoint().GetTitle())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the point's row in the checklist and opens the point screen it asked for. */
    private ActivityController<InspectionPoint_Activity> openPoint(String title) {
        viewOf(list(), positionOfPoint(title)).performClick();
        // Tapping the row starts the point screen for result; the shadow records the intent and
        // the request code.
        ShadowActivity.IntentForResult request = shadowOf(listScreen).getNextStartedActivityForResult();
        // The checklist goes to the background while the point screen is open.
        listController.pause().stop();
        assertEquals(InspectionPoint_Activity.class.getName(), request.intent.getComponent().getClassName());
        // The same code 123 is passed back when backToList delivers the result.
        assertEquals(123, request.requestCode);
        // The point activity is built from the exact intent the checklist sent, so it opens on
        // that point.
        ActivityController<InspectionPoint_Activity> point = Robolectric.buildActivity(InspectionPoint_Activity.class, request.intent).setup();
        opened.add(point);
        return point;
    }

    /** Goes back from the point screen and hands its result to the checklist screen. */
    private Intent backToList(ActivityController<InspectionPoint_Activity> point) {
        // Going back finishes the point screen and sets its result.
        point.get().onBackPressed();
        ShadowActivity shadow = shadowOf(point.get());
        assertTrue(point.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The result is delivered straight to the checklist's handler, and the checklist is then
        // restarted and resumed as if it were returning to the front.
        listScreen.onActivityResult(123, Activity.RESULT_OK, result);
        listController.restart().resume();
        return result;
    }

    private static int colorOf(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void answerChosenOnThePointScreenShowsInTheChecklist() {
        ActivityController<InspectionPoint_Activity> point = openPoint("Stuetze");
        // The point screen has its own answer box; the answer dialog opens under the same tag as
        // on the checklist.
        View box = point.get().findViewById(R.id.answer_box);
        box.performClick();
        waitUntil(() -> point.get().getSupportFragmentManager().findFragmentByTag("dialog_antwort") != null);
        InspectionList_ActivityTest.pickAnswer(point.get(), sample.danger);
        waitUntil(() -> colorOf(box) == Color.parseColor("#FF0000"));

        Intent result = backToList(point);
        // A changed answer sets inspectionpoint_changed in the result.
        assertTrue(result.getBooleanExtra("inspectionpoint_changed", false));
        // The checklist repaints the Stuetze row red, and the stored danger count goes from 2 to
        // 3.
        waitUntil(() -> colorOf(viewOf(list(), positionOfPoint("Stuetze")).findViewById(R.id.answer_box)) == Color.parseColor("#FF0000"));
        assertEquals(3, listScreen.getDatabaseHelper().getInspectionList(sample.checklist.GetId()).GetCountDangerousAssessments());
    }

    @Test
    public void commentMeasureAndDeadlineAreSaved() {
        ActivityController<InspectionPoint_Activity> point = openPoint("Verankerung");
        // The first field is the comment.
        EditText comment = (EditText) ((ViewGroup) point.get().findViewById(R.id.point_fields)).getChildAt(0).findViewById(R.id.value);
        comment.setText("locker");
        // A fixed instant, so the stored deadline can be compared for equality.
        Date deadline = new Date(1600000000000L);
        // setDeadline returns true once the deadline has been saved.
        assertTrue(point.get().setDeadline(deadline));

        InspectionPoint stored = point.get().getDatabaseHelper().getInspectionPoint(point.get().getInspectionPoint().GetId());
        // Typing into the field is enough to save the comment.
        assertEquals("locker", stored.GetComment());
        assertEquals(deadline, stored.GetDeadline());
        // The earlier deadline is now the checklist's earliest.
        assertEquals(deadline, point.get().getDatabaseHelper().getInspectionList(sample.checklist.GetId()).GetEarliestDeadline());
    }

    @Test
    public void commentThatCannotBeSavedIsSetBack() throws Exception {
        ActivityController<InspectionPoint_Activity> point = openPoint("Verankerung");
        EditText comment = (EditText) ((ViewGroup) point.get().findViewById(R.id.point_fields)).getChildAt(0).findViewById(R.id.value);
        // The point's row is gone, so saving its comment fails.
        point.get().getDatabaseHelper().getInspectionPointDao().deleteById(point.get().getInspectionPoint().GetId());

        comment.setText("locker");

        // After the failed save the edit is undone, which leaves the field empty.
        assertEquals("", comment.getText().toString());
    }

    @Test
    public void pointLeftUnchangedReportsNoChange() {
        ActivityController<InspectionPoint_Activity> point = openPoint("Traeger");
        Intent result = backToList(point);
        // The default is true, so false must come from the result itself; the id extra carries the
        // point's UUID.
        assertFalse(result.getBooleanExtra("inspectionpoint_changed", true));
        assertEquals(point.get().getInspectionPoint().GetId(), result.getSerializableExtra("id"));
    }

    @Test
    public void deletedPointLeavesTheChecklist() {
        ActivityController<InspectionPoint_Activity> point = openPoint("Traeger");
        java.util.UUID id = point.get().getInspectionPoint().GetId();
        // deletePoint returns true on success; the result the checklist would receive is built
        // below by hand.
        assertTrue(point.get().deletePoint());

        Intent data = new Intent();
        data.putExtra("id", id);
        data.putExtra("deleted", true);
        listScreen.onActivityResult(123, Activity.RESULT_OK, data);

        // The Traeger row is gone from the list and the point is gone from the database.
        assertEquals(-1, positionOfPoint("Traeger"));
        assertNull(listScreen.getDatabaseHelper().getInspectionPoint(id));
        // The beam was the only danger; the checklist now counts the one "not ok".
        assertEquals(1, listScreen.getDatabaseHelper().getInspectionList(sample.checklist.GetId()).GetCountDangerousAssessments());
    }

    @Test
    public void pointAddedBelowIsInsertedAndOpened() {
        ActivityController<InspectionPoint_Activity> point = openPoint("Stuetze");
        // addPointBelow returns the new point, or null if it fails.
        InspectionPoint added = point.get().addPointBelow();
        assertNotNull(added);

        Intent data = new Intent();
        data.putExtra("id", added.GetId());
        data.putExtra("added", true);
        data.putExtra("below_inspectionpoint_id", point.get().getInspectionPoint().GetId());
        listScreen.onActivityResult(123, Activity.RESULT_OK, data);

        ExpansionTracker adapter = (ExpansionTracker) list().getAdapter();
        // The checklist inserts the new row directly below Stuetze.
        waitUntil(() -> adapter.getPositionOfId(added.GetId()) == positionOfPoint("Stuetze") + 1);
        // The new point is stored between the two points of its section.
        assertEquals(Integer.valueOf(2), listScreen.getDatabaseHelper().getInspectionPoint(added.GetId()).GetOrderId());
        assertEquals(Integer.valueOf(3), listScreen.getDatabaseHelper().getInspectionPoint(
                ((PointRow) adapter.getItem(positionOfPoint("Traeger"))).getPoint().GetId()).GetOrderId());
    }
    @Test
    public void photoTakenForThePointIsAttached() throws Exception {
        ActivityController<InspectionPoint_Activity> point = openPoint("Verankerung");
        InspectionPoint shown = point.get().getInspectionPoint();
        // The camera is a device: the photo arrives as the file it wrote into the point's folder.
        java.io.File photo = new java.io.File(FileStorage.getAttachmentDir(shown), java.util.UUID.randomUUID() + ".jpg");
        // The point's attachment folder is created before anything is written into it.
        photo.getParentFile().mkdirs();
        // A 4×4 bitmap saved as a JPEG at quality 90 is enough to count as a photo.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(photo));

        // addPhotoFile records the file on the point, and the stored point then has one attachment
        // that counts as a photo.
        assertTrue(point.get().addPhotoFile(photo.getPath(), photo.getName()));
        InspectionPoint stored = point.get().getDatabaseHelper().getInspectionPoint(shown.GetId());
        assertEquals(1, stored.GetFileAttachmentIds().size());
        assertEquals(1, AttachmentFiles.countPhotos(stored));
        // Attaching a photo makes the point screen report inspectionpoint_changed.
        assertTrue(backToList(point).getBooleanExtra("inspectionpoint_changed", false));
    }
}
