/*
 * Robolectric tests that drive Inspection_Activity on an inspection saved in saveSample() through
 * SampleInspection, with its first object marked complete and its second not. Each test opens the
 * screen with open(), which builds the launch intent and hands the controller to start(), which
 * records it in started so close() can tear it down. Tabs, dialogs and popups are reached through
 * helpers: RecyclerViews get a fixed layout so rows exist, and view trees are searched depth-first
 * for a given text. Work that ends on background threads is awaited by waitUntil(), which idles
 * the main looper between polls. Results are checked both on screen and by reading the database
 * again through db.
 */
package com.dravanex.checklist.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.core.dialogs.SignDialog;
import app.checklist.core.tabs.DefaultTabFragment;
import app.common.ui.tree.nodes.TreeNodeItem;

import com.dravanex.checklist.custom_views.DrawingView;
import com.dravanex.checklist.data.Contact;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.SampleZipImporter;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.database.DbTestActivity;
import com.dravanex.checklist.helper.database.SampleInspection;
import com.dravanex.checklist.helper.filter.CompletionFilter;
import com.dravanex.checklist.helper.filter.FilterCriteria;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The inspection screen on a saved inspection (SampleInspection: objects "Regal 1" and "Regal 2"). */
@RunWith(RobolectricTestRunner.class)
public class Inspection_ActivityTest {

    /**
     * Host activity that is only created, never resumed; it is there to supply the database helper
     * and is destroyed last in close().
     */
    private ActivityController<DbTestActivity> dbScreen;
    private AppDatabaseHelper db;
    private SampleInspection sample;
    /**
     * Every controller that went through start(), so close() can pause, stop and destroy each one;
     * JUnit makes a new test instance per test, so the list starts empty each time.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void saveSample() throws Exception {
        // this test's app folders (FileStorage and FileProvider keep the first ones they saw)
        FileStorage.init(RuntimeEnvironment.getApplication());
        forgetFileProviderRoots();
        // create() is enough here, since only getDatabaseHelper() is used from this activity.
        dbScreen = Robolectric.buildActivity(DbTestActivity.class).create();
        db = dbScreen.get().getDatabaseHelper();
        sample = new SampleInspection(db, dbScreen.get());
        // Marking the first object complete before saving gives the completion filter something to
        // split: ONLY_COMPLETED keeps "Regal 1" and hides "Regal 2".
        sample.shelf1.Set(InspectionItem.COL_MARK_AS_COMPLETE, true);
        sample.save(db);
    }

    @After
    public void close() {
        // A test may already have destroyed one of these controllers itself, as
        // aDrawnSignatureIsSavedAsPngAndShownAfterARestart does, so a failing teardown is
        // swallowed.
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (Exception ignored) {
                // already gone
            }
        }
        // The data screen goes last because the screens closed above used its database.
        dbScreen.destroy();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void itsTabsShowItsFieldsAndObjects() {
        // null item id, so the screen opens without jumping to an object.
        Inspection_Activity screen = open(sample.inspection.GetId(), null).get();

        // Tab 0 holds the inspection's own fields; laidOut() is needed before searching, because
        // an unmeasured RecyclerView has no child rows.
        RecyclerView info = laidOut(tab(screen, 0).getRecyclerView());
        assertNotNull(editWithText(info, "Lager Nord"));
        assertNotNull(textView(info, "ACME"));

        RecyclerView objects = showObjects(screen);
        assertNotNull(objectRow(objects, "Regal 1"));
        assertNotNull(objectRow(objects, "Regal 2"));
    }

    @Test
    public void anEditedFieldIsSavedAndTheCustomerOpensInTheContactScreen() {
        Inspection_Activity screen = open(sample.inspection.GetId(), null).get();
        RecyclerView info = laidOut(tab(screen, 0).getRecyclerView());

        // No save action follows; the very next line reads the database, so the field must persist
        // its text as it changes.
        editWithText(info, "Lager Nord").setText("Lager Süd");
        assertEquals("Lager Süd", db.getInspection(sample.inspection.GetId()).GetName());

        ((View) textView(info, "ACME").getParent().getParent()).performClick();
        // The customer label sits two levels below the clickable row, hence the double getParent()
        // above.
        Intent contact = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());

        // The contact screen is started from the exact intent the inspection screen fired, so it
        // sees the same extras the app would pass.
        ContactActivity contactScreen = start(Robolectric.buildActivity(ContactActivity.class, contact)).get();
        RecyclerView fields = laidOut((RecyclerView) contactScreen.findViewById(R.id.recycler_view));
        editWithText(fields, "ACME").setText("ACME GmbH");
        Contact saved = db.getContact(sample.inspection.GetCustomer().GetId());
        assertEquals("ACME GmbH", saved.GetCompany());
    }

    @Test
    public void withoutContactsTheContractorAndThenTheCustomerAreMadeAndShownOnReturn() throws Exception {
        // A fresh inspection is saved, and then whatever contacts the reloaded copy holds are
        // deleted, so the screen opens with no contractor and no customer.
        Inspection bare = new Inspection();
        bare.SetName("Ohne Kontakte");
        db.saveInspection(bare);
        db.deleteContacts(db.getInspection(bare.GetId()).GetContacts());
        ActivityController<Inspection_Activity> controller = open(bare.GetId(), null);
        String[] companies = {"Bau AG", "Kunde GmbH"};
        // Pass 0 taps the contractor row and pass 1 the customer row, pairing each with the
        // company typed for it.
        int[] labels = {R.string.auftragnehmer, R.string.kunde};
        for (int i = 0; i < 2; i++) {
            Inspection_Activity screen = controller.get();
            RecyclerView info = laidOut(tab(screen, 0).getRecyclerView());
            ((View) textView(info, screen.getString(labels[i])).getParent().getParent()).performClick();
            Intent contact = nextStarted(screen, ContactActivity.class);
            ActivityController<ContactActivity> contactScreen = start(Robolectric.buildActivity(ContactActivity.class, contact));
            RecyclerView fields = laidOut((RecyclerView) contactScreen.get().findViewById(R.id.recycler_view));
            ((EditText) fields.getChildAt(0).findViewById(R.id.value)).setText(companies[i]);
            contactScreen.pause().stop().destroy();
            // Cycling the still-open inspection screen through restart and resume is what makes it
            // show the new contact; the same screen instance is checked below.
            controller.pause().stop().restart().resume();
            idle();
            assertNotNull(textView(laidOut(tab(screen, 0).getRecyclerView()), companies[i]));
        }
        Inspection saved = db.getInspection(bare.GetId());
        assertEquals("Kunde GmbH", saved.GetCustomer().GetCompany());
        assertEquals("Bau AG", saved.GetContractor().GetCompany());
    }

    @Test
    public void anAddedEmptyObjectIsSavedAndOpens() {
        Inspection_Activity screen = open(sample.inspection.GetId(), null).get();
        showObjects(screen);

        addOption(screen, R.id.leeres_objekt);

        // The sample holds two objects, so a count of three shows the new empty object reached the
        // database.
        waitUntil(() -> db.getInspection(sample.inspection.GetId()).GetInspectionItems().size() == 3);
        Intent next = nextStarted(screen, InspectionItem_Activity.class);
        UUID created = ((ParcelUuid) next.getParcelableExtra(InspectionItem.BUNDLE_KEY_ID)).getUuid();
        // The opened id must be neither sample object, so it is the new one.
        assertTrue(!created.equals(sample.shelf1.GetId()) && !created.equals(sample.shelf2.GetId()));
        assertNotNull(db.getInspectionItem(created));
    }

    @Test
    public void anObjectFoundByTextIsCopiedInAndOpens() {
        Inspection_Activity screen = open(sample.inspection.GetId(), null).get();
        showObjects(screen);
        addOption(screen, R.id.suche_aus_text);

        // the objects of this inspection come first
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.full_layout) == null
                && listIn(ShadowDialog.getLatestDialog()) != null);
        // The wait above skips the copy dialog (which has full_layout) and waits for the dialog
        // that holds the picker list.
        android.widget.ListView list = listIn(ShadowDialog.getLatestDialog());
        InspectionItem picked = (InspectionItem) list.getAdapter().getItem(0);
        // Picking a row brings up the copy dialog; tapping its full_layout asks for the copy with
        // its content.
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.full_layout).performClick();

        InspectionItem copy = db.getInspectionItem(((ParcelUuid) nextStarted(screen, InspectionItem_Activity.class)
                .getParcelableExtra(InspectionItem.BUNDLE_KEY_ID)).getUuid());
        // A copy gets its own id but keeps the title and hangs under this inspection.
        assertTrue(!copy.GetId().equals(picked.GetId()));
        assertEquals(picked.GetTitle(), copy.GetTitle());
        assertEquals(sample.inspection.GetId(), copy.GetParentId());
    }

    @Test
    public void anObjectFoundByAScannedCodeIsCopiedInAndOpens() throws Exception {
        // A random suffix makes the code unique, so the lookup can only match the second object.
        String code = "R-" + UUID.randomUUID();
        InspectionItem shelf2 = db.getInspectionItem(sample.shelf2.GetId());
        shelf2.Set(InspectionItem.COL_CODE, code);
        // saveColumn stores just the code column and reports success, which is asserted.
        assertTrue(db.saveColumn(shelf2, InspectionItem.COL_CODE));
        // With the camera permission granted, the screen starts the scanner directly instead of
        // asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Inspection_Activity screen = open(sample.inspection.GetId(), null).get();
        showObjects(screen);
        addOption(screen, R.id.suche_ueber_code_scannen);

        // the scanner hands its code back as the zxing capture screen does
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        // After the scanned code is handled, the copy dialog shows up, recognisable by its
        // full_layout.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.full_layout) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.full_layout).performClick();

        InspectionItem copy = db.getInspectionItem(((ParcelUuid) nextStarted(screen, InspectionItem_Activity.class)
                .getParcelableExtra(InspectionItem.BUNDLE_KEY_ID)).getUuid());
        assertTrue(!copy.GetId().equals(sample.shelf2.GetId()));
        assertEquals(sample.inspection.GetId(), copy.GetParentId());
        // The title "Regal 2" shows the code lookup found the object whose code was set above.
        assertEquals("Regal 2", copy.GetTitle());
    }

    @Test
    public void aDrawnSignatureIsSavedAsPngAndShownAfterARestart() {
        ActivityController<Inspection_Activity> controller = open(sample.inspection.GetId(), null);
        Inspection_Activity screen = controller.get();
        // false selects the inspector's signature row, not the customer's.
        View row = signatureRow(screen, false);
        row.findViewById(R.id.sign_button).performClick();
        // Idling lets the fragment transaction commit, so findFragmentByTag can see the dialog.
        idle();

        SignDialog dialog = (SignDialog) screen.getSupportFragmentManager().findFragmentByTag("sign_dialog");
        DrawingView pad = (DrawingView) dialog.getView().findViewById(R.id.signature_pad);
        draw(pad);
        dialog.getView().findViewById(R.id.save).performClick();
        idle();

        // The file location is derived from the reloaded inspection, so it reflects what was
        // saved.
        File file = FileStorage.getSignFile(db.getInspection(sample.inspection.GetId()));
        assertTrue(file.isFile());
        assertTrue(file.getName().endsWith(".png"));
        // A non-null bitmap shows the file is a decodable image and not merely a file with a png
        // name.
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));
        // The inspection's sign reference must resolve to a saved file attachment.
        assertNotNull(db.getFileAttachment(db.getInspection(sample.inspection.GetId()).GetSign()));

        controller.pause().stop().destroy();
        // A new screen on the same id shows the stored signature; its ImageView tag carries the
        // file path.
        Inspection_Activity again = open(sample.inspection.GetId(), null).get();
        ImageView shown = (ImageView) signatureRow(again, false).findViewById(R.id.image);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(file.getPath(), shown.getTag());
    }

    @Test
    public void aFullCopyOpensWithTheSameObjects() {
        Inspection_Activity screen = open(sample.inspection.GetId(), null).get();
        // The menu action is fed straight to onOptionsItemSelected through a RoboMenuItem, without
        // going through the toolbar.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_kopieren));
        AlertDialog copyDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // full_layout is the copy-with-content choice.
        copyDialog.findViewById(R.id.full_layout).performClick();

        Intent next = nextStarted(screen, Inspection_Activity.class);
        UUID copyId = ((ParcelUuid) next.getParcelableExtra(Inspection.BUNDLE_KEY_ID)).getUuid();
        assertTrue(!copyId.equals(sample.inspection.GetId()));
        Inspection copy = db.getInspection(copyId);
        List<String> codes = new ArrayList<>();
        for (InspectionItem item : copy.GetInspectionItems()) {
            codes.add(item.GetCode());
        }
        // The copy holds exactly the sample's two object codes, "R1" and "R2", and nothing else.
        assertTrue(codes.contains("R1") && codes.contains("R2") && codes.size() == 2);

        // The copy's own intent is started to show that it opens and lists "Regal 1".
        Inspection_Activity copyScreen = start(Robolectric.buildActivity(Inspection_Activity.class, next)).get();
        assertNotNull(objectRow(showObjects(copyScreen), "Regal 1"));
    }

    @Test
    public void theXmlExportIsSharedAndTheImportReadsItBack() throws Exception {
        Inspection_Activity screen = open(sample.inspection.GetId(), null).get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_exportieren));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        
        // A null type takes the first started intent whatever its component, which the chooser
        // needs because it has no component.
        Intent chooser = nextStarted(screen, null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is looked up by the URI's last path segment directly inside the work directory.
        File zip = new File(FileStorage.getWorkDir(), uri.getLastPathSegment());
        assertTrue(zip.isFile());

        // Deleting the original first means the import must recreate it: one inspection is
        // imported and its two objects come back.
        db.deleteInspection(db.getInspection(sample.inspection.GetId()), false, null, null, 0, 0);
        assertEquals(1, SampleZipImporter.importInspections(zip, new File(FileStorage.getTempDirectory(), "import"), screen, null, false));
        assertEquals(2, db.getInspection(sample.inspection.GetId()).GetInspectionItems().size());
    }

    @Test
    public void theDrawerFiltersTheObjects() {
        Inspection_Activity screen = open(sample.inspection.GetId(), null).get();
        RecyclerView objects = showObjects(screen);

        // Opens the completion submenu in the right drawer; the option's label sits directly
        // inside its clickable row.
        screen.showFilterSubmenu(FilterCriteria.FilterType.INSPECTIONITEM_COMPLETE);
        String completed = screen.getString(CompletionFilter.State.ONLY_COMPLETED.getLabel());
        ((View) textView(screen.getRightContent(), completed).getParent()).performClick();
        // Each poll lays out the list again, so rows rebound after filtering are seen; "Regal 2"
        // is the one not marked complete.
        waitUntil(() -> screen.getFilters().size() == 1 && objectRow(laidOut(objects), "Regal 2") == null);
        assertNotNull(objectRow(objects, "Regal 1"));
    }

    @Test
    public void theObjectNamedInTheIntentOpens() {
        // An item id in the launch intent makes the screen go straight on to that object's screen.
        Inspection_Activity screen = open(sample.inspection.GetId(), sample.shelf2.GetId()).get();
        Intent next = nextStarted(screen, InspectionItem_Activity.class);
        assertEquals(sample.shelf2.GetId(), ((ParcelUuid) next.getParcelableExtra(InspectionItem.BUNDLE_KEY_ID)).getUuid());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheSideTreeShowsTheInspection() {
        Inspection_Activity screen = open(sample.inspection.GetId(), null).get();
        RecyclerView tree = (RecyclerView) screen.findViewById(R.id.tree);
        waitUntil(() -> tree.getAdapter() != null && tree.getAdapter().getItemCount() > 0);
        ExpansionTracker nodes = (ExpansionTracker) tree.getAdapter();
        // The tree holds a single node, and that node is the inspection itself.
        assertEquals(1, nodes.getItemCount());
        assertEquals(sample.inspection.GetId(), ((TreeNodeItem) nodes.getItem(0)).getItem().GetId());
        assertNotNull(textView(laidOut(tree), screen.getString(R.string.pruefung)));
    }

    @Test
    public void aDeletedInspectionClosesTheScreen() throws Exception {
        UUID id = sample.inspection.GetId();
        // The inspection is deleted before the screen is built, so create() finds nothing to show.
        db.deleteInspection(db.getInspection(id), false, null, null, 0, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Inspection_Activity.class);
        intent.putExtra(Inspection.BUNDLE_KEY_ID, new ParcelUuid(id));
        Inspection_Activity screen = Robolectric.buildActivity(Inspection_Activity.class, intent).create().get();
        assertTrue(screen.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private ActivityController<Inspection_Activity> open(UUID inspectionId, UUID itemId) {
        // Builds the launch intent as the app does: the inspection id always, and the object id
        // only when one is given.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Inspection_Activity.class);
        intent.putExtra(Inspection.BUNDLE_KEY_ID, new ParcelUuid(inspectionId));
        if (itemId != null) {
            intent.putExtra(InspectionItem.BUNDLE_KEY_ID, new ParcelUuid(itemId));
        }
        ActivityController<Inspection_Activity> controller = start(Robolectric.buildActivity(Inspection_Activity.class, intent));
        // The extra idle lets work posted during setup run before the caller looks at the screen.
        idle();
        return controller;
    }

    private <T extends android.app.Activity> ActivityController<T> start(ActivityController<T> controller) {
        // The controller is recorded before setup, so close() still reaches it if setup fails.
        started.add(controller);
        // setup() runs create, start, postCreate, resume and makes the activity visible.
        controller.setup();
        idle();
        return controller;
    }

    private static DefaultTabFragment tab(Inspection_Activity screen, int position) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // The pager's adapter hands out the tab fragments by position; every tab is expected to be
        // a DefaultTabFragment.
        return (DefaultTabFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
    }

    /** Selects the ELEMENTS tab and waits for its list. */
    private static RecyclerView showObjects(Inspection_Activity screen) {
        ((com.google.android.material.tabs.TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Tab 1 lists the objects; the wait covers the background load that fills its adapter.
        final RecyclerView list = tab(screen, 1).getRecyclerView();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return laidOut(list);
    }

    /** Taps the add button and picks the option from its popup. */
    private static void addOption(Inspection_Activity screen, int option) {
        screen.findViewById(R.id.add_button).performClick();
        // The popup is taken from Robolectric's record of the latest one, and its listener is
        // invoked with the menu item, just as a tap on the entry would do.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(option));
    }

    private static android.widget.ListView listIn(android.app.Dialog dialog) {
        // The whole decor view is searched because the dialog's list may sit anywhere in its
        // layout.
        View content = dialog.getWindow().getDecorView();
        return findList(content);
    }

    /**
     * A depth-first search that returns the first ListView met, or null if there is none.
     */
    private static android.widget.ListView findList(View root) {
        if (root instanceof android.widget.ListView) {
            return (android.widget.ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.ListView found = findList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The inspector's or customer's row of the ABSCHLUSS tab. */
    private static View signatureRow(Inspection_Activity screen, boolean customer) {
        ((com.google.android.material.tabs.TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Tab 2 is selected and the looper idled, so its rows are bound before the list is laid
        // out.
        idle();
        RecyclerView list = laidOut(tab(screen, 2).getRecyclerView());
        String label = screen.getString(customer ? R.string.kunde_unterschrift : R.string.pruefer_unterschrift);
        // The label's direct parent is the row that holds sign_button and image.
        return (View) textView(list, label).getParent();
    }

    private static void draw(DrawingView pad) {
        // The pad gets a real 400×200 size so that the touch points below fall inside it.
        pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 400, 200);
        // One stroke: a down, two moves and an up, each 10 ms after the last and sharing the down
        // time t.
        long t = SystemClock.uptimeMillis();
        pad.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 80, 0));
        pad.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 220, 60, 0));
        pad.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 300, 150, 0));
    }

    private static Intent nextStarted(android.app.Activity screen, Class<?> type) {
        // A one-element array, because the lambda cannot assign a local variable.
        final Intent[] next = {null};
        waitUntil(() -> {
            Intent intent = shadowOf(screen).getNextStartedActivity();
            // Started intents whose component is missing or names another class are consumed and
            // dropped until a match turns up; with a null type the first intent is taken.
            while (intent != null && type != null && (intent.getComponent() == null
                    || !type.getName().equals(intent.getComponent().getClassName()))) {
                intent = shadowOf(screen).getNextStartedActivity();
            }
            next[0] = intent;
            return intent != null;
        });
        return next[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(Callable<Boolean> condition) {
        // A 15-second wall-clock deadline; background threads run for real, so the loop sleeps 20
        // ms between polls.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (condition.call()) {
                    // A second idle runs main-thread work posted while the condition was becoming
                    // true.
                    idle();
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception from the condition or the sleep fails the test as an AssertionError.
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not met in time");
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // 1080×20000 is tall enough for every row to get a view, since a RecyclerView only creates
        // children for the area it has.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The row of the object list whose label starts with the object's title, or null. */
    private static TextView objectRow(View root, String title) {
        // Object rows read "title - …"; matching on title plus " - " keeps "Regal 1" from matching
        // a row such as "Regal 12 - …".
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(title + " - ")) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = objectRow(((ViewGroup) root).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static EditText editWithText(View root, String text) {
        TextView view = textView(root, text);
        // null when the match is a plain TextView, so the callers can tell editable fields from
        // read-only ones.
        return view instanceof EditText ? (EditText) view : null;
    }

    /** The first TextView (or EditText) below root showing exactly this text, or null. */
    static TextView textView(View root, String text) {
        // Exact text match; the first hit in depth-first order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * FileProvider keeps the roots it read first in a static cache; each test's app has other
     * folders, so the cache is emptied for it.
     */
    static void forgetFileProviderRoots() throws Exception {
        // Reads the static field by reflection; get(null) works because the field is static.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
