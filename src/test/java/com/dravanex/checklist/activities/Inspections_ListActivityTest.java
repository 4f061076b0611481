package com.dravanex.checklist.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.checklist.core.R;
import app.checklist.core.dialog.ListFilter;
import app.checklist.core.ui.GenericListAdapter;

import com.dravanex.checklist.data.FileMapping;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.InspectionNavigator;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The main screen as the app starts it, on inspections saved the way the app saves them.
 */
@RunWith(RobolectricTestRunner.class)
public class Inspections_ListActivityTest {

    private ActivityController<DbTestActivity> dataScreen;
    private ActivityController<Inspections_ListActivity> controller;
    private Inspection north;
    private Inspection south;
    private Inspection west;
    private InspectionItem shelf;

    @Before
    public void saveInspections() throws Exception {
        dataScreen = Robolectric.buildActivity(DbTestActivity.class).create();
        AppDatabaseHelper db = dataScreen.get().getDatabaseHelper();
        north = inspection("Lager Nord", "P-2", date(2024, 3, 10));
        shelf = new InspectionItem(north);
        shelf.SetBezeichnung("Regal 7");
        shelf.SetCode("R-007");
        north.AddFromXmlCreatedInspectionItem(shelf);
        db.saveInspection(north);
        south = inspection("Lager Sued", "P-3", date(2024, 5, 20));
        db.saveInspection(south);
        west = inspection("Werk West", "P-1", date(2023, 1, 5));
        db.saveInspection(west);
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        dataScreen.destroy();
    }

    private static Inspection inspection(String name, String code, java.util.Date date) {
        Inspection inspection = new Inspection();
        inspection.SetName(name);
        inspection.SetCode(code);
        inspection.SetInspectionDateStart(date);
        inspection.InitializeDefaultContent(RuntimeEnvironment.getApplication());
        return inspection;
    }

    private static java.util.Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day, 12, 0).getTime();
    }

    private Inspections_ListActivity start(Intent intent) {
        controller = Robolectric.buildActivity(Inspections_ListActivity.class, intent).setup();
        return controller.get();
    }

    private Inspections_ListActivity start() {
        Inspections_ListActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), Inspections_ListActivity.class));
        waitForEntries(activity, 3);
        return activity;
    }

    /** Runs the main looper until the background tasks have handed over a condition that holds. */
    private static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    // let the tasks that are still queued end too
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    private static GenericListAdapter adapter(Inspections_ListActivity activity) {
        return (GenericListAdapter) activity.getRecyclerView().getAdapter();
    }

    private static void waitForEntries(final Inspections_ListActivity activity, final int count) {
        waitUntil(() -> adapter(activity) != null && adapter(activity).getCount() == count);
    }

    private static List<String> shownNames(Inspections_ListActivity activity) {
        ArrayList<String> names = new ArrayList<>();
        GenericListAdapter adapter = adapter(activity);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            IGenericListItem item = adapter.getItem(i);
            if (item instanceof Inspection) {
                names.add(((Inspection) item).GetName());
            }
        }
        return names;
    }

    private static RecyclerView laidOut(Inspections_ListActivity activity) {
        RecyclerView list = activity.getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View rowOf(Inspections_ListActivity activity, String name) {
        RecyclerView list = laidOut(activity);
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

    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        return (AlertDialog) dialog;
    }

    private static Intent nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static UUID extraId(Intent intent, String key) {
        return ((ParcelUuid) intent.getParcelableExtra(key)).getUuid();
    }

    @Test
    public void listsTheSavedInspectionsWithTheCount() {
        Inspections_ListActivity activity = start();

        // default sort: by name
        assertEquals(List.of("Lager Nord", "Lager Sued", "Werk West"), shownNames(activity));
        assertEquals("3/3", activity.getCountView().getText().toString());
        assertEquals("Prüfungen", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        assertEquals(View.GONE, activity.getNoItemsView().getVisibility());
        // the rows are the inspection rows, showing the names
        assertNotNull(rowOf(activity, "Werk West"));
    }

    @Test
    public void searchNarrowsTheListToTheMatchingInspections() {
        final Inspections_ListActivity activity = start();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();

        search.setQuery("lager sue", true);
        waitForEntries(activity, 1);
        assertEquals(List.of("Lager Sued"), shownNames(activity));
        assertEquals("1/3", activity.getCountView().getText().toString());

        // clearing the query shows all again
        search.setQuery("", false);
        waitForEntries(activity, 3);
    }

    @Test
    public void theRightDrawerSortsAndFiltersByInspectionDate() {
        final Inspections_ListActivity activity = start();
        LinearLayout drawer = activity.getRightContent();

        // entries: sort header, inspection date, name, code, filter header, inspection date
        drawer.getChildAt(3).performClick();
        waitUntil(() -> shownNames(activity).get(0).equals("Werk West"));
        assertEquals(List.of("Werk West", "Lager Nord", "Lager Sued"), shownNames(activity));

        drawer.getChildAt(5).performClick();
        assertTrue(activity.isSearchOpen());
        // submenu: header, from, until
        drawer.getChildAt(1).performClick();
        AlertDialog picker = latestAlert();
        ((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(2024, Calendar.JANUARY, 1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitForEntries(activity, 2);
        assertEquals(List.of("Lager Nord", "Lager Sued"), shownNames(activity));
        TextView header = activity.getListHeaderText();
        assertTrue(header.getText().toString(), header.getText().toString().contains("2/3"));
        assertEquals(View.VISIBLE, activity.getHeaderView().getVisibility());

        // back returns to the drawer's main page, the reset there drops the filter
        activity.onBackPressed();
        assertFalse(activity.isSearchOpen());
        drawer.findViewById(R.id.reset).performClick();
        waitForEntries(activity, 3);
    }

    @Test
    public void dateRangeExtrasFilterAndSortByDateWithSeparators() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Inspections_ListActivity.class);
        intent.putExtra("inspectiondate_start", date(2024, 1, 1).getTime());
        intent.putExtra("inspectiondate_end", date(2024, 12, 31).getTime());
        Inspections_ListActivity activity = start(intent);

        waitForEntries(activity, 2);
        assertEquals(List.of("Lager Nord", "Lager Sued"), shownNames(activity));
        // one separator row per date
        assertEquals(4, adapter(activity).getItemCount());
    }

    @Test
    public void addButtonCreatesAnInspectionAndOpensIt() {
        final Inspections_ListActivity activity = start();
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.add_button).performClick();

        waitForEntries(activity, 4);
        AppDatabaseHelper db = dataScreen.get().getDatabaseHelper();
        assertEquals(4, db.countInspections());
        Intent opened = nextScreen(activity);
        assertEquals(InspectionNavigator.INSPECTION_SCREEN, opened.getComponent().getClassName());
        Inspection created = db.getInspection(extraId(opened, InspectionNavigator.EXTRA_INSPECTION_ID));
        assertNotNull(created);
        assertNotNull(created.GetInspectionDateStart());
    }

    @Test
    public void multiSelectDeletesTwoInspectionsWithTheirFileMapping() throws Exception {
        AppDatabaseHelper db = dataScreen.get().getDatabaseHelper();
        // the app makes no mappings of its own any more (its constructor is ORMLite's)
        java.lang.reflect.Constructor<FileMapping> constructor = FileMapping.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        FileMapping mapping = constructor.newInstance();
        mapping.SetId(north.GetId());
        db.saveFileMapping(mapping);

        final Inspections_ListActivity activity = start();
        View bottomMenu = activity.getBottomMenu();
        assertEquals(View.GONE, bottomMenu.getVisibility());

        // a long press starts the multi-select with that row, a tap adds another
        rowOf(activity, "Lager Nord").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bottomMenu.getVisibility());
        rowOf(activity, "Werk West").performClick();
        assertEquals(2, adapter(activity).getSelectedCount());

        bottomMenu.findViewById(R.id.bottom_delete_btn).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitForEntries(activity, 1);
        assertEquals(List.of("Lager Sued"), shownNames(activity));
        assertEquals(1, db.countInspections());
        assertNull(db.getInspection(north.GetId()));
        assertNull(db.getInspectionItem(shelf.GetId()));
        assertEquals(Boolean.TRUE, db.getFileMapping(north.GetId()).Get(FileMapping.COL_IS_DELETED));
        assertFalse(adapter(activity).isEditMode());
        assertEquals(View.GONE, bottomMenu.getVisibility());
    }

    @Test
    public void multiSelectCopiesAnInspectionWithItsObjects() throws Exception {
        // the object's checklist has a file attached, in the inspection's folder
        AppDatabaseHelper db = dataScreen.get().getDatabaseHelper();
        InspectionList checklist = new InspectionList(shelf, null);
        checklist.SetTitle("Sichtpruefung");
        ChecklistScreens.attachTextFile(db, checklist);
        final Inspections_ListActivity activity = start();
        rowOf(activity, "Lager Nord").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity.getBottomMenu().findViewById(R.id.bottom_more_btn).performClick();
        android.widget.PopupMenu more = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.kopieren));
        // copy with content
        latestAlert().findViewById(R.id.full_layout).performClick();

        waitForEntries(activity, 4);
        String copyName = "Lager Nord - " + activity.getString(R.string.kopie);
        assertTrue(shownNames(activity).toString(), shownNames(activity).contains(copyName));
        Inspection copy = null;
        for (Inspection inspection : db.getAllInspections()) {
            if (copyName.equals(inspection.GetName())) {
                copy = db.getInspection(inspection.GetId());
            }
        }
        assertNotNull(copy);
        assertEquals(1, copy.GetCountInspectionItems());
        // the copied checklist finds its copy of the file in the copy's folder
        InspectionList copiedList = db.getInspectionListsForItem(copy.GetInspectionItems().get(0)).get(0);
        assertEquals(1, AttachmentFiles.getAttachmentFiles(db.getInspectionList(copiedList.GetId())).size());
        assertFalse(adapter(activity).isEditMode());
    }

    @Test
    public void aScannedCodeOpensTheInspectionAtItsObjectAndAnUnknownCodeSaysSo() {
        final Inspections_ListActivity activity = start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // the search options: QR code
        chooseSearchOption(activity, 1);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).clearNextStartedActivities();

        // the camera is a device: the scan result comes back as the scanner screen returns it
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "R-007"));
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = nextScreen(activity);
        assertEquals(InspectionNavigator.INSPECTION_SCREEN, opened.getComponent().getClassName());
        assertEquals(north.GetId(), extraId(opened, InspectionNavigator.EXTRA_INSPECTION_ID));
        assertEquals(shelf.GetId(), extraId(opened, InspectionNavigator.EXTRA_INSPECTIONITEM_ID));

        chooseSearchOption(activity, 1);
        scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "X-999"));
        final String expected = activity.getString(R.string.search_from_code_scanner_no_item_found) + " X-999";
        waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextScreen(activity));
    }

    @Test
    public void anNfcTagWithTheObjectsCodeOpensTheInspectionAtIt() {
        final Inspections_ListActivity activity = start();
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        android.nfc.NfcAdapter nfc = android.nfc.NfcAdapter.getDefaultAdapter(activity);
        shadowOf(nfc).setEnabled(true);
        shadowOf(activity).clearNextStartedActivities();

        chooseSearchOption(activity, 2);
        assertTrue(shadowOf(nfc).isInReaderMode());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // the tag as the NFC service hands it over after reading its NDEF message
        android.os.Bundle ndef = new android.os.Bundle();
        ndef.putParcelable(android.nfc.tech.Ndef.EXTRA_NDEF_MSG, new android.nfc.NdefMessage(android.nfc.NdefRecord.createTextRecord("de", "R-007")));
        ndef.putInt(android.nfc.tech.Ndef.EXTRA_NDEF_MAXLENGTH, 128);
        ndef.putInt(android.nfc.tech.Ndef.EXTRA_NDEF_CARDSTATE, android.nfc.tech.Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(android.nfc.tech.Ndef.EXTRA_NDEF_TYPE, android.nfc.tech.Ndef.TYPE_2);
        android.nfc.Tag tag = android.nfc.Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{android.nfc.tech.TagTechnology.NDEF}, new android.os.Bundle[]{ndef}, 0L);
        shadowOf(nfc).dispatchTagDiscovered(tag);

        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = nextScreen(activity);
        assertEquals(north.GetId(), extraId(opened, InspectionNavigator.EXTRA_INSPECTION_ID));
        assertEquals(shelf.GetId(), extraId(opened, InspectionNavigator.EXTRA_INSPECTIONITEM_ID));
        assertFalse(shadowOf(nfc).isInReaderMode());
    }

    @Test
    public void pickingAnObjectFromAllOpensTheInspectionAtIt() {
        final Inspections_ListActivity activity = start();
        shadowOf(activity).clearNextStartedActivities();

        chooseSearchOption(activity, 0);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() == null);
        ListView objects = findListView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(1, objects.getAdapter().getCount());
        objects.performItemClick(objects.getAdapter().getView(0, null, objects), 0, 0);

        Intent opened = nextScreen(activity);
        assertEquals(north.GetId(), extraId(opened, InspectionNavigator.EXTRA_INSPECTION_ID));
        assertEquals(shelf.GetId(), extraId(opened, InspectionNavigator.EXTRA_INSPECTIONITEM_ID));
    }

    @Test
    public void licenseExpiresSoonExtraShowsTheWarning() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Inspections_ListActivity.class);
        intent.putExtra("license_expires_soon", true);
        Inspections_ListActivity activity = start(intent);

        AlertDialog warning = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) != null
                    && activity.getString(R.string.extend_license).contentEquals(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText())) {
                warning = (AlertDialog) dialog;
            }
        }
        assertNotNull(warning);
        TextView message = (TextView) warning.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.license_expires_soon_message), message.getText().toString());
    }

    @Test
    public void theHelpTourShowsOnTheFirstVisitOnly() {
        Inspections_ListActivity activity = start();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(View.VISIBLE, activity.getHelpLayer().getVisibility());
        assertTrue(activity.getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP_ONCE_PRUEFUNGEN));
        controller.pause().stop().destroy();

        Inspections_ListActivity again = start();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(View.GONE, again.getHelpLayer().getVisibility());
    }

    /** Opens the overflow's "find inspection object" dialog and picks an entry (0 list, 1 QR, 2 NFC). */
    private static void chooseSearchOption(Inspections_ListActivity activity, int which) {
        activity.handleOptionsItem(new org.robolectric.fakes.RoboMenuItem(R.id.menu_find_inspectionitem));
        shadowOf(Looper.getMainLooper()).idle();
        ListFilter options = (ListFilter) activity.getSupportFragmentManager().findFragmentByTag("dialog_inspection_item_search_options");
        ListView entries = ((AlertDialog) options.getDialog()).getListView();
        entries.performItemClick(entries.getAdapter().getView(which, null, entries), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
