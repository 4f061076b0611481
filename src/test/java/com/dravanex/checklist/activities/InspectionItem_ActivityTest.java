/*
 * Robolectric tests of the inspection object screen, each started on shelf1 of a freshly saved
 * sample. The setup waits until the INFO tab fragment has an adapter, and the teardown destroys
 * whatever controller is current, including one a test rebuilt. Tests find INFO rows by their
 * label text, edit them and read the object back from the database through stored(). Others switch
 * to the ELEMENTS tab to add, sort and filter checklists, or drive the copy menu, the camera photo
 * and the signature pad. Results are checked through the next started intent, database queries and
 * FileStorage files.
 */
package com.dravanex.checklist.activities;

import static com.dravanex.checklist.activities.ChecklistScreens.itemIntent;
import static com.dravanex.checklist.activities.ChecklistScreens.laidOut;
import static com.dravanex.checklist.activities.ChecklistScreens.savedSample;
import static com.dravanex.checklist.activities.ChecklistScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.checklist.core.R;
import app.checklist.core.dialogs.SignDialog;
import app.tour.InspectionItemFragment;
import app.tour.TabType;

import com.dravanex.checklist.custom_views.DrawingView;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.helper.database.SampleInspection;
import com.dravanex.checklist.helper.filter.DateRangeFilter;
import com.dravanex.checklist.helper.filter.FilterCriteria;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InspectionItem_ActivityTest {

    private SampleInspection sample;
    private ActivityController<InspectionItem_Activity> controller;
    private InspectionItem_Activity screen;

    @Before
    public void openObject() throws Exception {
        // A new sample per test keeps one test's edits out of the next; shelf1 and checklist are
        // the members used below.
        sample = savedSample();
        controller = Robolectric.buildActivity(InspectionItem_Activity.class, itemIntent(sample.shelf1)).setup();
        screen = controller.get();
        // Rows are only reachable once the INFO fragment exists and its list has an adapter; tab()
        // returns null until then, which is what this polls for.
        waitUntil(() -> tab(TabType.INFO) != null && tab(TabType.INFO).getAdapter() != null);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * Picks the fragment whose "tab_type" argument equals the tab's value and whose recycler view
     * already exists, so a fragment without a created view is treated as absent.
     */
    private InspectionItemFragment tab(TabType type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof InspectionItemFragment && f.getArguments() != null
                    && f.getArguments().getInt("tab_type") == type.getValue() && ((InspectionItemFragment) f).getRecyclerView() != null) {
                return (InspectionItemFragment) f;
            }
        }
        return null;
    }

    private InspectionItem stored() {
        // Reloads by id from the database, so assertions see what was saved rather than an
        // in-memory object.
        return screen.getDatabaseHelper().getInspectionItem(sample.shelf1.GetId());
    }

    /** The view of the INFO row whose label (text or checkbox) is this string. */
    private View infoRow(int labelRes) {
        // Only the list's current child views are searched, so a row without a view raises the
        // AssertionError at the end.
        RecyclerView list = laidOut(tab(TabType.INFO).getRecyclerView());
        String label = screen.getString(labelRes);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row matches on any of three places: its label text, its checkbox text or its left
            // button text. The first matching row in child order wins.
            View text = row.findViewById(R.id.label);
            if (text instanceof TextView && label.equals(((TextView) text).getText().toString())) {
                return row;
            }
            View box = row.findViewById(R.id.checkbox);
            if (box instanceof CheckBox && label.equals(((CheckBox) box).getText().toString())) {
                return row;
            }
            View button = row.findViewById(R.id.left_button);
            if (button instanceof TextView && label.equals(((TextView) button).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private void openElementsTab() {
        TabLayout tabs = (TabLayout) screen.findViewById(R.id.tab_layout);
        // Index 1 is the second tab, "Prüflisten", as the INFO-tab test asserts.
        tabs.getTabAt(1).select();
        waitUntil(() -> tab(TabType.ELEMENTS) != null && tab(TabType.ELEMENTS).getRecyclerView().getAdapter() != null);
    }

    @Test
    public void fieldsEditedOnTheInfoTabAreKept() {
        TabLayout tabs = (TabLayout) screen.findViewById(R.id.tab_layout);
        assertEquals("Prüfobjekt", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("Prüflisten", String.valueOf(tabs.getTabAt(1).getText()));
        ((EditText) infoRow(app.resources.StringIds.code_pruefobjekt).findViewById(R.id.value)).setText("R1-neu");
        ((EditText) infoRow(app.resources.StringIds.bezeichnung_pruefobjekt).findViewById(R.id.value)).setText("Regal Nord");
        ((EditText) infoRow(app.resources.StringIds.pruefer).findViewById(R.id.value)).setText("Meier");
        ((EditText) infoRow(app.resources.StringIds.anmerkung_pruefung).findViewById(R.id.value)).setText("ok so");
        ((CheckBox) infoRow(app.resources.StringIds.pruefobjekt_als_abgeschlossen_markieren).findViewById(R.id.checkbox)).setChecked(true);
        ((CheckBox) infoRow(app.resources.StringIds.ist_nachpruefung_erforderlich).findViewById(R.id.checkbox)).setChecked(true);

        // No save action follows the edits, so these assertions require each change to reach the
        // database as it is made.
        InspectionItem item = stored();
        assertEquals("R1-neu", item.GetCode());
        assertEquals("Regal Nord", item.GetTitle());
        assertEquals("Meier", item.Get(InspectionItem.COL_INSPECTOR));
        assertEquals("ok so", item.GetComment());
        assertTrue(item.IsCompleted());
        assertTrue(item.IsReinspectionNecessary());

        // A new start shows what was stored.
        controller.pause().stop().destroy();
        // A new activity on the same intent must show the stored values, proving the edits were
        // persisted and not just held in the views.
        controller = Robolectric.buildActivity(InspectionItem_Activity.class, itemIntent(sample.shelf1)).setup();
        screen = controller.get();
        waitUntil(() -> tab(TabType.INFO) != null && tab(TabType.INFO).getAdapter() != null);
        assertEquals("Regal Nord", ((EditText) infoRow(app.resources.StringIds.bezeichnung_pruefobjekt).findViewById(R.id.value)).getText().toString());
        assertTrue(((CheckBox) infoRow(app.resources.StringIds.pruefobjekt_als_abgeschlossen_markieren).findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void extraFieldIsAddedToTheObject() {
        // Taking the count first makes the check relative: one click must add exactly one extra
        // field, whatever the sample started with.
        int fields = stored().GetCountExtraFields();
        infoRow(app.resources.StringIds.extrafeld_hinzufuegen).findViewById(R.id.left_button).performClick();
        assertEquals(fields + 1, stored().GetCountExtraFields());
    }

    @Test
    public void checklistFromTheLastUsedTemplateIsAddedAndOpens() throws Exception {
        InspectionList template = screen.getDatabaseHelper().getInspectionList(sample.checklist.GetId())
                .DuplicateAsVorlage("Regalvorlage", null, 0, 100);
        // The duplicated template is saved so it can be found by its id, which the setting below
        // records as the last used template.
        screen.getDatabaseHelper().saveSettable(template, false);
        screen.getSettingsDao().saveSetting(new Setting(Setting.SettingType.LATEST_INSPECTIONLIST_TEMPLATE_ID, template.GetId()));
        openElementsTab();

        tab(TabType.ELEMENTS).getView().findViewById(R.id.add_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        // The popup listener is called with the menu item, just as a tap on that entry would call
        // it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.zuletzt_genutzte_vorlage_auswaehlen));

        // The new checklist's screen is started only once the add has finished, so the test polls
        // the started activities.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(InspectionList_Activity.class.getName(), opened.getComponent().getClassName());
        InspectionList created = InspectionList.DecodeFrom(opened.getExtras(), screen.getDatabaseHelper());
        assertEquals("Regalvorlage", created.GetTitle());
        assertEquals(sample.shelf1.GetId(), created.GetParent().GetId());
        // Two sections are expected in the new checklist, copied through the template from the
        // sample checklist.
        assertEquals(2, created.GetInspectionSections().size());
        // Two: the sample's own checklist plus the new one, which is why the copy test expects one
        // list on a fresh copy.
        assertEquals(2, screen.getDatabaseHelper().getInspectionListsForItem(stored()).size());

        // Opening the started intent must show the list that was just created, confirming the
        // intent's extras address it.
        ActivityController<InspectionList_Activity> list = Robolectric.buildActivity(InspectionList_Activity.class, opened).setup();
        assertEquals(created.GetId(), list.get().getCurrentInspectionList().GetId());
        list.pause().stop().destroy();
    }

    @Test
    public void checklistFromATemplatePickedInTheChooserIsAddedAndOpens() throws Exception {
        InspectionList template = screen.getDatabaseHelper().getInspectionList(sample.checklist.GetId())
                .DuplicateAsVorlage("Regalvorlage", null, 0, 100);
        screen.getDatabaseHelper().saveSettable(template, false);
        openElementsTab();

        // No template used before: the chooser opens at once and lists the templates.
        tab(TabType.ELEMENTS).getView().findViewById(R.id.add_button).performClick();
        RecyclerView found = null;
        // Every shown dialog is scanned, and the last one holding a selection list is used as the
        // chooser.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.selection_recycler) != null) {
                found = (RecyclerView) shown.findViewById(R.id.selection_recycler);
            }
        }
        final RecyclerView templates = found;
        // The chooser fills its list after opening, so the test waits for at least one entry
        // before laying it out.
        waitUntil(() -> templates.getAdapter() != null && templates.getAdapter().getItemCount() > 0);
        laidOut(templates);
        View row = null;
        // The last row titled "Regalvorlage" is the one clicked.
        for (int i = 0; i < templates.getChildCount(); i++) {
            TextView title = (TextView) templates.getChildAt(i).findViewById(R.id.title);
            if (title != null && "Regalvorlage".equals(title.getText().toString())) {
                row = templates.getChildAt(i);
            }
        }
        row.performClick();

        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        InspectionList created = InspectionList.DecodeFrom(shadowOf(screen).getNextStartedActivity().getExtras(), screen.getDatabaseHelper());
        assertEquals("Regalvorlage", created.GetTitle());
        assertEquals(sample.shelf1.GetId(), created.GetParent().GetId());
        // The template is remembered for the next checklist.
        assertEquals(template.GetId(), screen.getSettingsDao().getSetting(Setting.SettingType.LATEST_INSPECTIONLIST_TEMPLATE_ID).GetValue_AsUUID());
    }

    @Test
    public void copyOpensTheCopiedObject() {
        // The menu handler is called directly; the dialog it opens is then driven by clicking its
        // full_layout view.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_kopieren));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.full_layout).performClick();

        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(InspectionItem_Activity.class.getName(), opened.getComponent().getClassName());
        InspectionItem copy = InspectionItem.DecodeFrom(opened.getExtras(), screen.getDatabaseHelper());
        assertNotEquals(sample.shelf1.GetId(), copy.GetId());
        // The copy's title is the original title "Regal 1" followed by " - " and the kopie string.
        assertEquals("Regal 1 - " + screen.getString(app.resources.StringIds.kopie), copy.GetTitle());
        // One checklist on the copy matches the single checklist the sample gives shelf1.
        assertEquals(1, screen.getDatabaseHelper().getInspectionListsForItem(copy).size());
        // After starting the copy's screen the current screen finishes, so only the copy stays
        // open.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void checklistRowSortedByCodeShowsItsDangerCountUnderTheTitle() {
        openElementsTab();
        // sorted by code in the right drawer
        ((View) Inspection_ActivityTest.textView(screen.getRightContent(), "Code").getParent()).performClick();
        RecyclerView list = tab(TabType.ELEMENTS).getRecyclerView();
        // Waits until the last laid-out child is a checklist row with a listitem_label, not just
        // any child view.
        waitUntil(() -> laidOut(list).getChildCount() > 0 && list.getChildAt(list.getChildCount() - 1).findViewById(R.id.listitem_label) != null);
        View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals("L1 - Regalpruefung", ((TextView) row.findViewById(R.id.listitem_label)).getText().toString());
        TextView count = (TextView) row.findViewById(R.id.listitem_sublabel);
        // The sublabel shows the checklist's hazard count in words, here "2 Gefährdungen".
        assertEquals("2 Gefährdungen", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
    }

    @Test
    public void creationDateFilterFromTomorrowHidesTheChecklist() {
        openElementsTab();
        screen.applyFilter(FilterCriteria.FilterType.INSPECTIONLIST_CREATIONDATE);
        // The first entry is the "from" bound.
        View from = screen.getRightContent().getChildAt(1);
        from.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Calendar.add rolls over month and year, so on the 31st of a month the date becomes the
        // 1st of the next. MONTH is zero-based, as DatePicker.updateDate expects.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued tasks so the chosen bound is applied before the filters are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<FilterCriteria> filters = screen.getFilters();
        assertEquals(1, filters.size());
        assertNotNull(((DateRangeFilter) filters.get(0)).getFrom());
        // The sample checklist was created today, which is before a "from" bound of tomorrow, so
        // the list ends up empty.
        waitUntil(() -> tab(TabType.ELEMENTS).getRecyclerView().getAdapter().getItemCount() == 0);
    }
    @Test
    public void signPhotoFromTheCameraShowsInThePhotosScreenAndIsKeptByACopy() throws Exception {
        // this test's app folders (FileStorage and FileProvider keep the first ones they saw)
        FileStorage.init(screen.getApplication());
        Inspection_ActivityTest.forgetFileProviderRoots();
        // Granting CAMERA on the shadow application means any permission check by the photo button
        // passes without a request dialog.
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        View photoButton = signRow().findViewById(R.id.photo_button);
        photoButton.performClick();
        // The camera intent carries an EXTRA_OUTPUT uri, the place where the camera app is to
        // write the photo.
        Intent camera = shadowOf(screen).getNextStartedActivity();
        // the camera app writes the photo where it was asked to
        android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The test plays the camera app's part here, writing a 40 x 20 bitmap as a JPEG at quality
        // 90 to the given uri.
        try (java.io.OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with null data is enough because the photo's location was fixed up front
        // through EXTRA_OUTPUT.
        shadowOf(screen).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The returned photo must end up as the object's sign photo file.
        assertTrue(FileStorage.getSignPhotoFile(stored()).isFile());

        // With a sign photo present, the same button now starts the photos screen, which must list
        // exactly that one file.
        photoButton.performClick();
        // The item screen is stopped while the photos screen runs and then restarted and resumed,
        // as in real navigation, before the copy menu is used.
        controller.pause().stop();
        ActivityController<PhotosActivity> photos = Robolectric.buildActivity(PhotosActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        assertEquals(1, photos.get().getFiles().size());
        photos.pause().stop().destroy();
        controller.restart().resume();

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_kopieren));
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.full_layout).performClick();
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        InspectionItem copy = InspectionItem.DecodeFrom(shadowOf(screen).getNextStartedActivity().getExtras(), screen.getDatabaseHelper());
        // The copy must get its own sign photo file, so photos are carried along when an object is
        // copied.
        assertTrue(FileStorage.getSignPhotoFile(copy).isFile());
    }

    private View signRow() {
        // Returns the last INFO row that contains a sign_button, or null if no laid-out row has
        // one.
        RecyclerView info = laidOut(tab(TabType.INFO).getRecyclerView());
        View signRow = null;
        for (int i = 0; i < info.getChildCount(); i++) {
            if (info.getChildAt(i).findViewById(R.id.sign_button) != null) {
                signRow = info.getChildAt(i);
            }
        }
        return signRow;
    }

    @Test
    public void drawnSignatureIsSavedForTheObject() {
        signRow().findViewById(R.id.sign_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SignDialog dialog = (SignDialog) screen.getSupportFragmentManager().findFragmentByTag("sign_dialog");
        DrawingView pad = (DrawingView) dialog.getView().findViewById(R.id.signature_pad);
        // The pad gets an exact 400 x 200 size so that every touch point below falls inside it.
        pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 400, 200);
        long t = SystemClock.uptimeMillis();
        // One stroke: down at (20, 20), move to (200, 120) and up at (300, 150), 10 ms apart.
        pad.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 120, 0));
        pad.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 150, 0));
        dialog.getView().findViewById(R.id.save).performClick();
        // Running the queued tasks lets the save finish before the file and the attachment are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(FileStorage.getSignFile(stored()).isFile());
        // The object's sign id must resolve to a stored file attachment record, not just to a file
        // on disk.
        assertNotNull(screen.getDatabaseHelper().getFileAttachment(stored().GetSign()));
    }
}
