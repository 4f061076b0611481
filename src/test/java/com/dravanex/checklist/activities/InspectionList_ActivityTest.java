/*
 * Robolectric tests that open the checklist screen on a freshly saved sample inspection, act
 * through its rows, menus, dialogs and popups, and then read back what the database helper stored.
 * Each test gets a new activity built in openChecklist, which waits until the recycler view has an
 * adapter; close tears it down again. The helpers find rows in the ExpansionTracker adapter by
 * type or by point title, and read answer colours from ColorDrawable backgrounds. The tests expect
 * the sample to hold two sections, three points and two dangerous assessments. pickAnswer is
 * static so the point-screen tests can reuse it.
 */
package com.dravanex.checklist.activities;

import static com.dravanex.checklist.activities.ChecklistScreens.listIntent;
import static com.dravanex.checklist.activities.ChecklistScreens.row;
import static com.dravanex.checklist.activities.ChecklistScreens.savedSample;
import static com.dravanex.checklist.activities.ChecklistScreens.viewOf;
import static com.dravanex.checklist.activities.ChecklistScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.main.rows.AddItemRow;
import app.checklist.main.rows.AddRow;
import app.checklist.main.rows.FieldRow;
import app.checklist.main.rows.IconRow;
import app.checklist.main.rows.LabelValueRow;
import app.checklist.main.rows.PointRow;
import app.checklist.main.rows.SectionRow;
import app.export.dialog.IconPickerDialog;
import app.items.Assignee;

import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.helper.database.SampleInspection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class InspectionList_ActivityTest {

    /**
     * Rebuilt for each test by savedSample; the tests use its checklist and its danger and ok
     * assessments.
     */
    private SampleInspection sample;
    /**
     * Kept so close can drive the screen through pause, stop and destroy after each test.
     */
    private ActivityController<InspectionList_Activity> controller;
    private InspectionList_Activity screen;

    @Before
    public void openChecklist() throws Exception {
        sample = savedSample();
        // setup runs the activity through create, start and resume, so the list is laid out before
        // any test step.
        controller = Robolectric.buildActivity(InspectionList_Activity.class, listIntent(sample.checklist)).setup();
        screen = controller.get();
        // Every helper reads rows through the adapter, so nothing may run before the list has one.
        waitUntil(() -> list().getAdapter() != null);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler_view_pruefliste);
    }

    private ExpansionTracker adapter() {
        // The cast gives the tests typed rows and lookups of positions by row type, row object or
        // id.
        return (ExpansionTracker) list().getAdapter();
    }

    private InspectionList stored() {
        // Re-reads the checklist by id on each call, so assertions check what was saved rather
        // than what the screen shows.
        return screen.getDatabaseHelper().getInspectionList(sample.checklist.GetId());
    }

    /**
     * Linear scan that returns the first PointRow whose point title matches, or -1 if there is
     * none; title must not be null because equals is called on it.
     */
    private int positionOfPoint(String title) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            Assignee row = adapter().getItem(i);
            if (row instanceof PointRow && title.equals(((PointRow) row).getPoint().GetTitle())) {
                return i;
            }
        }
        return -1;
    }

    private static int colorOf(View view) {
        // Assumes the background is a ColorDrawable; any other drawable throws ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Picks the answer in the open answer dialog's grid. */
    static void pickAnswer(androidx.fragment.app.FragmentActivity activity, Assessment answer) {
        // Looks the dialog up by its tag on whichever activity is passed, which lets the point
        // screen share this helper.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_antwort");
        assertNotNull("answer dialog open", dialog);
        GridView grid = (GridView) dialog.getDialog().findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Assessment) grid.getAdapter().getItem(i)).GetId().equals(answer.GetId())) {
                // The row view is built with getView so the click listener receives a real view;
                // position and id are both passed as the index.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        }
        // Reached only when no grid entry has the answer's id.
        throw new AssertionError("answer not offered: " + answer);
    }

    @Test
    public void showsTheSectionsWithTheirPointsAndAnswerColours() {
        assertEquals(2, countRows(SectionRow.class));
        assertEquals(3, countRows(PointRow.class));
        // Traeger is the sample point that already carries a dangerous answer, so its box is red
        // from the start.
        View beam = viewOf(list(), positionOfPoint("Traeger"));
        assertEquals(Color.parseColor("#FF0000"), colorOf(beam.findViewById(R.id.answer_box)));
    }

    @Test
    public void answeringAPointInTheListPaintsItsAnswerAndCountsTheDanger() {
        // Picking danger for Stuetze should raise the stored count of dangerous answers from 2 to
        // 3.
        assertEquals(2, stored().GetCountDangerousAssessments());
        final View box = viewOf(list(), positionOfPoint("Stuetze")).findViewById(R.id.answer_box);
        box.performClick();
        waitUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("dialog_antwort") != null);

        pickAnswer(screen, sample.danger);
        // The box is repainted only after the pick is handled, so the test waits for the red
        // colour before checking the database.
        waitUntil(() -> colorOf(box) == Color.parseColor("#FF0000"));

        assertEquals(3, stored().GetCountDangerousAssessments());
        // The answer box's tag holds its InspectionPoint, which gives the id for reading the
        // stored point back.
        assertEquals(sample.danger.GetId(), screen.getDatabaseHelper().getInspectionPoint(((InspectionPoint) box.getTag()).GetId()).GetAssessmentId());
    }

    @Test
    public void settingAllAnswersAnswersEveryPoint() {
        // The menu handler is called directly with a fake item, so no menu needs to be inflated.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.alle_antworten_setzen));
        waitUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("dialog_alle_antworten_setzen") != null);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog_alle_antworten_setzen");
        GridView grid = (GridView) dialog.getDialog().findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Assessment) grid.getAdapter().getItem(i)).GetId().equals(sample.ok.GetId())) {
                // A null view is enough here; only the position of the ok entry matters.
                grid.performItemClick(null, i, i);
            }
        }
        // Once every point is answered ok the danger count reaches 0; the loop below then checks
        // each stored point one by one.
        waitUntil(() -> stored().GetCountDangerousAssessments() == 0);
        for (InspectionSection section : stored().GetInspectionSections()) {
            for (InspectionPoint point : section.GetInspectionPoints()) {
                assertEquals(sample.ok.GetId(), point.GetAssessmentId());
            }
        }
    }

    @Test
    public void editingTheTitleRowSavesTheColumn() {
        // getPositionOfType returns the first row of that type.
        int position = adapter().getPositionOfType(FieldRow.class);
        // The first field row of a checklist is its code, the next its title.
        EditText title = (EditText) viewOf(list(), position + 1).findViewById(R.id.value);
        // setText alone is enough to save, because stored() is read straight after it with no save
        // step in between.
        title.setText("Regalprüfung 2");
        assertEquals("Regalprüfung 2", stored().GetTitle());
    }

    @Test
    public void extraFieldIsAddedAboveItsButton() {
        int fields = stored().GetCountExtraFields();
        // The button's position is taken before the click: the new field takes that position and
        // the button moves one row down.
        int button = adapter().getPositionOfType(AddItemRow.class);
        viewOf(list(), button).findViewById(R.id.left_button).performClick();

        assertEquals(fields + 1, stored().GetCountExtraFields());
        assertTrue(adapter().getItem(button) instanceof LabelValueRow);
        assertTrue(adapter().getItem(button + 1) instanceof AddItemRow);
    }

    @Test
    public void extraFieldIsDeletedThroughTheFieldPopup() {
        // A field is added first so that a LabelValueRow exists to delete.
        viewOf(list(), adapter().getPositionOfType(AddItemRow.class)).findViewById(R.id.left_button).performClick();
        int position = adapter().getPositionOfType(LabelValueRow.class);
        LabelValueRow field = (LabelValueRow) adapter().getItem(position);
        UUID id = field.getLabelValue().GetId();

        // delete returns true when it succeeds; afterwards the id is gone from the checklist's
        // extra fields and its label-value record is gone too.
        assertTrue(field.delete(screen));
        assertFalse(stored().GetExtraFields().contains(id));
        assertEquals(null, screen.getDatabaseHelper().getLabelValue(id));
    }

    @Test
    public void sectionIsAddedAfterTheSectionOfItsRow() {
        AddRow last = null;
        // Keeps the last AddRow in the list, which belongs to the second of the two sections; if
        // there were none, last would stay null.
        for (Assignee row : adapter().getItems()) {
            if (row instanceof AddRow) {
                last = (AddRow) row;
            }
        }
        assertTrue(last.addSection());

        assertEquals(3, stored().GetInspectionSections().size());
        assertEquals(3, countRows(SectionRow.class));
        // The new SectionRow is the second-to-last row, and its stored order id 3 puts it after
        // the two existing sections.
        InspectionSection added = ((SectionRow) adapter().getItem(adapter().getItemCount() - 2)).getSection();
        assertEquals(Integer.valueOf(3), screen.getDatabaseHelper().getInspectionSection(added.GetId()).GetOrderId());
    }

    @Test
    public void pointIsAddedWithTheOnlyAssessmentList() {
        AddRow first = row(adapter(), AddRow.class);
        // The row just above the first AddRow is the last point of that section.
        Object lastPoint = adapter().getItem(adapter().getPositionOf(first) - 1);
        assertTrue(first.addPoint());

        assertEquals(4, countRows(PointRow.class));
        // The new row goes just above the add row, below the section's last point.
        assertSame(lastPoint, adapter().getItem(adapter().getPositionOf(first) - 2));
        int points = 0;
        // Points are counted in the database across all sections: the sample's 3 plus the new one
        // make 4.
        for (InspectionSection section : stored().GetInspectionSections()) {
            points += section.GetInspectionPoints().size();
        }
        assertEquals(4, points);
    }

    @Test
    public void saveAsTemplateMakesAUserTemplate() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.pruefliste_als_vorlage_speichern));
        // The save-as-template dialog is the latest dialog shown; the name goes into its value
        // field, then the positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.value)).setText("Meine Vorlage");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // getTemplateLists(true) lists user templates; the test waits until exactly one exists.
        waitUntil(() -> screen.getDatabaseHelper().getTemplateLists(true).size() == 1);
        InspectionList template = screen.getDatabaseHelper().getTemplateLists(true).get(0);
        assertEquals("Meine Vorlage", template.GetTitle());
        assertTrue(template.IsTemplate() && template.IsUserTemplate());
        assertEquals("de", template.GetLanguage());
        // The template holds the checklist's two sections.
        assertEquals(2, screen.getDatabaseHelper().getInspectionList(template.GetId()).GetInspectionSections().size());
    }

    /** Opens the field popup of the row's more button and picks the entry. */
    private void pickFromFieldPopup(View row, int itemId) {
        row.findViewById(R.id.more).performClick();
        // Robolectric's shadow records the popup the more button opened.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        // The popup's click listener is called directly with the chosen item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void textTemplateIsInsertedIntoTheField() throws Exception {
        // The template is saved before the popup opens so that the chooser lists it.
        screen.getDatabaseHelper().saveTextTemplate(new TextTemplate("Keine Mängel", "Allgemein", "de", 23));
        int position = adapter().getPositionOfType(FieldRow.class) + 1;
        View row = viewOf(list(), position);
        EditText title = (EditText) row.findViewById(R.id.value);
        // Existing text that the template text should end up after: "Prüfung: " plus "Keine
        // Mängel".
        title.setText("Prüfung: ");

        pickFromFieldPopup(row, R.id.textvorlage_einfuegen);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser's ListView is found by walking the dialog's view tree, and only entries that
        // are TextTemplate objects are clicked.
        ListView rows = findListView(chooser.getWindow().getDecorView());
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) instanceof TextTemplate) {
                rows.performItemClick(null, i, i);
            }
        }
        assertEquals("Prüfung: Keine Mängel", stored().GetTitle());
        // Picking a template also closes the chooser.
        assertFalse(chooser.isShowing());
    }

    @Test
    public void scannedCodeGoesIntoTheField() {
        // With the camera permission granted, the scan entry starts the scanner at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int position = adapter().getPositionOfType(FieldRow.class);
        View row = viewOf(list(), position);
        pickFromFieldPopup(row, R.id.qrcode_scannen);
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;

        // The scanner's answer comes back under the SCAN_RESULT extra to the same intent that was
        // started for result.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "L-42"));
        // At the cursor, or appended: the stored code holds both.
        assertEquals(6, stored().GetCode().length());
        assertTrue(stored().GetCode().contains("L-42") && stored().GetCode().contains("L1"));
    }

    @Test
    public void iconPickedForTheChecklistIsStored() {
        // Tapping the icon row's image opens the picker; idling the main looper lets the fragment
        // transaction run.
        viewOf(list(), adapter().getPositionOfType(IconRow.class)).findViewById(R.id.image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IconPickerDialog picker = (IconPickerDialog) screen.getSupportFragmentManager().findFragmentByTag("dialog_icons");
        GridView icons = (GridView) picker.getView().findViewById(R.id.icon_grid);
        // Index 1 is picked, so ICONS[1] is expected in the stored checklist.
        icons.performItemClick(null, 1, 1);

        assertEquals(IconPickerDialog.ICONS[1], stored().GetIcon());
        // A second idle lets the picker's dismissal run before its removal is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("dialog_icons"));
    }

    /**
     * Depth-first search that returns the first ListView, including the root view itself, or null
     * if the tree has none.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void sectionDeletedThroughItsPopupLeavesWithItsPoints() {
        // Deletes the first section; refreshAdapter then rebuilds the rows from what is left.
        SectionRow frame = row(adapter(), SectionRow.class);
        assertTrue(frame.delete(screen));
        screen.refreshAdapter();

        assertEquals(1, stored().GetInspectionSections().size());
        assertEquals(1, countRows(SectionRow.class));
        // The section that remains holds one point, out of the sample's three.
        assertEquals(1, countRows(PointRow.class));
        // The beam's danger went with its section.
        assertEquals(1, stored().GetCountDangerousAssessments());
    }

    @Test
    public void copyOpensTheCopiedChecklist() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.kopieren));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's full_layout view is clicked to start the copy.
        dialog.findViewById(R.id.full_layout).performClick();

        // The copy opens in a new activity, so the test waits until one has been started and then
        // decodes the checklist from its extras.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(InspectionList_Activity.class.getName(), opened.getComponent().getClassName());
        InspectionList copy = InspectionList.DecodeFrom(opened.getExtras(), screen.getDatabaseHelper());
        assertTrue(!copy.GetId().equals(sample.checklist.GetId()));
        // The copy's title is the original title, " - ", and the localised kopie string.
        assertEquals("Regalpruefung - " + screen.getString(app.resources.StringIds.kopie), copy.GetTitle());
        assertEquals(2, copy.GetInspectionSections().size());
        assertEquals(2, copy.GetCountDangerousAssessments());
        // The screen closes itself once the copy is open.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noMoreThan150FieldsCanBeAdded() throws Exception {
        InspectionList list = stored();
        // Extra fields are added until static and extra fields reach 150, and only the extrafields
        // column is saved.
        while (list.GetCountStaticFields() + list.GetCountExtraFields() < 150) {
            list.AddExtraField(UUID.randomUUID());
        }
        screen.getDatabaseHelper().saveColumn(list, "extrafields");

        AddItemRow button = row(adapter(), AddItemRow.class);
        // At the limit the add button is disabled, and clicking it leaves the total at 150.
        assertFalse(button.isEnabled());
        viewOf(list(), adapter().getPositionOf(button)).findViewById(R.id.left_button).performClick();
        assertEquals(150, stored().GetCountStaticFields() + stored().GetCountExtraFields());
    }

    private int countRows(Class<?> type) {
        int n = 0;
        for (Assignee row : adapter().getItems()) {
            // isInstance means rows of subclasses are counted too.
            if (type.isInstance(row)) {
                n++;
            }
        }
        return n;
    }
}
