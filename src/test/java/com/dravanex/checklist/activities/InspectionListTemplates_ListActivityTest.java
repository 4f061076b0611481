package com.dravanex.checklist.activities;

import static com.dravanex.checklist.activities.ChecklistScreens.laidOut;
import static com.dravanex.checklist.activities.ChecklistScreens.viewOf;
import static com.dravanex.checklist.activities.ChecklistScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.core.ui.GenericListAdapter;
import app.checklist.main.rows.PointRow;
import app.items.Assignee;
import app.template.list.TemplateListItem;

import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.data.helper.StringListSeparator;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.StartUpChecks;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.database.DbTestActivity;

import com.j256.ormlite.dao.BaseDaoImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The checklist template screen on the system templates that the start-up checks import from
 * the app's assets (vorlagen/).
 */
@RunWith(RobolectricTestRunner.class)
public class InspectionListTemplates_ListActivityTest {

    static final String SHELF_TEMPLATE = "Regalinspektion (DIN EN 15635)";

    private ActivityController<DbTestActivity> dataScreen;
    private ActivityController<InspectionListTemplates_ListActivity> controller;
    AppDatabaseHelper db;

    @Before
    public void importTemplates() {
        // The imported templates have fixed ids; the object cache that ORMLite shares between its
        // DAOs must not hand out those of an earlier test's (closed) database.
        BaseDaoImpl.clearAllInternalObjectCaches();
        dataScreen = Robolectric.buildActivity(DbTestActivity.class).create();
        StartUpChecks.initDefaultSettings(dataScreen.get());
        dataScreen.get().getSettingsDao().saveSetting(new Setting(Setting.SettingType.LANGUAGE, "de"));
        StartUpChecks.importInspectionListTemplates(dataScreen.get(), new NoProgress(), 0, 100);
        db = dataScreen.get().getDatabaseHelper();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        dataScreen.destroy();
    }

    InspectionListTemplates_ListActivity open() {
        controller = Robolectric.buildActivity(InspectionListTemplates_ListActivity.class).setup();
        final InspectionListTemplates_ListActivity screen = controller.get();
        waitUntil(() -> adapter(screen) != null && adapter(screen).getItemCount() > 0);
        return screen;
    }

    static GenericListAdapter adapter(InspectionListTemplates_ListActivity screen) {
        return (GenericListAdapter) screen.getRecyclerView().getAdapter();
    }

    static List<IGenericListItem> rows(InspectionListTemplates_ListActivity screen) {
        GenericListAdapter adapter = adapter(screen);
        List<IGenericListItem> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    static InspectionList listTitled(List<IGenericListItem> rows, String title) {
        for (IGenericListItem row : rows) {
            if (row instanceof InspectionList && title.equals(((InspectionList) row).GetTitle())) {
                return (InspectionList) row;
            }
        }
        return null;
    }

    /** The separator above the row of this list. */
    static String groupOf(List<IGenericListItem> rows, InspectionList list) {
        String group = null;
        for (IGenericListItem row : rows) {
            if (row == list) {
                return group;
            }
            if (row instanceof StringListSeparator) {
                group = ((StringListSeparator) row).GetText();
            }
        }
        return null;
    }

    @Test
    public void listsTheBundledSystemTemplatesOfTheAppLanguageByGroup() {
        List<IGenericListItem> rows = rows(open());

        InspectionList shelf = listTitled(rows, SHELF_TEMPLATE);
        assertFalse(shelf.IsUserTemplate());
        assertEquals("LAGER", groupOf(rows, shelf).toUpperCase());
        assertEquals("ARBEITSMITTEL", groupOf(rows, listTitled(rows, "Leitern und Tritte")).toUpperCase());
        assertNull(listTitled(rows, "Ladders and steps"));
    }

    @Test
    public void listsTemplatesOfAllLanguagesByLanguageAndGroup() {
        dataScreen.get().getSettingsDao().saveSetting(new Setting(Setting.SettingType.SHOW_ONLY_CURRENT_LANGUAGE_OBJECTS, false));
        List<IGenericListItem> rows = rows(open());

        assertEquals("DE - LAGER", groupOf(rows, listTitled(rows, SHELF_TEMPLATE)).toUpperCase());
        assertEquals("EN - WORK EQUIPMENT", groupOf(rows, listTitled(rows, "Ladders and steps")).toUpperCase());
    }

    /** Taps the add button and picks the entry of its popup (popup_add_vorlage). */
    static void addFrom(InspectionListTemplates_ListActivity screen, int entry) {
        screen.findViewById(R.id.add_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(entry));
    }

    /** The checklist screen that the template screen opened, once it has. */
    static Intent openedChecklist(final InspectionListTemplates_ListActivity screen) {
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(InspectionList_Activity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void templateFromTheBasicTemplateHasTwoAttributesAndTwoSectionsOfTwoPointsAndOpens() {
        StartUpChecks.importAssessmentLists(dataScreen.get(), new NoProgress(), 0, 100);
        InspectionListTemplates_ListActivity screen = open();
        addFrom(screen, R.id.add_template_from_basic_template);
        Intent intent = openedChecklist(screen);

        ParcelUuid id = intent.getExtras().getParcelable("inspectionlist_id");
        InspectionList created = db.getInspectionList(id.getUuid());
        assertTrue(created.IsTemplate());
        assertTrue(created.IsUserTemplate());
        assertEquals(screen.getString(R.string.basis_vorlage), created.GetTitle());
        assertEquals(2, created.GetExtraFields().size());
        assertEquals(2, created.GetInspectionSections().size());
        for (InspectionSection section : created.GetInspectionSections()) {
            assertEquals(2, section.GetInspectionPoints().size());
        }
        ActivityController<InspectionList_Activity> checklist = Robolectric.buildActivity(InspectionList_Activity.class, intent).setup();
        assertFalse(checklist.get().isFinishing());
        assertEquals(created.GetId(), checklist.get().getCurrentInspectionList().GetId());

        // its points are answered from the bundled traffic-light list
        RecyclerView points = (RecyclerView) checklist.get().findViewById(R.id.recycler_view_pruefliste);
        waitUntil(() -> points.getAdapter() != null);
        View box = viewOf(points, ((ExpansionTracker) points.getAdapter()).getPositionOfType(PointRow.class)).findViewById(R.id.answer_box);
        assertEquals(View.VISIBLE, box.getVisibility());
        Set<String> colors = new HashSet<>();
        for (Assessment answer : db.getAssessmentList(((InspectionPoint) box.getTag()).GetAssessmentListId()).GetAssessments()) {
            colors.add(answer.GetColor());
        }
        assertEquals(new HashSet<>(Arrays.asList("#84D922", "#FF9900", "#D7243A")), colors);
        checklist.pause().stop().destroy();
    }

    /** The rows of the template chooser (SelectionDialog) that the add popup opened. */
    static RecyclerView chooser() {
        RecyclerView found = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.findViewById(R.id.selection_recycler) != null) {
                found = (RecyclerView) dialog.findViewById(R.id.selection_recycler);
            }
        }
        final RecyclerView list = found;
        waitUntil(() -> list.getAdapter() != null);
        return laidOut(list);
    }

    /** The templates the chooser offers. */
    static List<InspectionList> offered(RecyclerView chooser) {
        List<InspectionList> lists = new ArrayList<>();
        for (Assignee row : ((ExpansionTracker) chooser.getAdapter()).getItems()) {
            if (row instanceof TemplateListItem && ((TemplateListItem) row).getItem() != null) {
                lists.add(((TemplateListItem) row).getItem());
            }
        }
        return lists;
    }

    /** Taps the chooser's row of the template with this title. */
    static void choose(RecyclerView chooser, String title) {
        List<Assignee> rows = ((ExpansionTracker) chooser.getAdapter()).getItems();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof TemplateListItem && title.equals(((TemplateListItem) rows.get(i)).getName())) {
                viewOf(chooser, i).performClick();
                return;
            }
        }
        throw new AssertionError("not offered: " + title);
    }

    /** Saves a user template made from the shelf template, as the copy does. */
    InspectionList saveUserTemplate(String title) throws Exception {
        InspectionList shelf = null;
        for (InspectionList list : db.getTemplateLists(false)) {
            if (SHELF_TEMPLATE.equals(list.GetTitle())) {
                shelf = list;
            }
        }
        db.refreshInspectionList(shelf, false);
        return shelf.DuplicateAsVorlage(title, new NoProgress(), 0, 100);
    }

    @Test
    public void templateFromASystemTemplateIsAUserTemplateCopyAndOpens() throws Exception {
        saveUserTemplate("Eigene Vorlage");
        InspectionListTemplates_ListActivity screen = open();
        addFrom(screen, R.id.add_template_from_system_template);
        RecyclerView chooser = chooser();
        for (InspectionList offered : offered(chooser)) {
            assertFalse(offered.GetTitle(), offered.IsUserTemplate());
        }
        choose(chooser, SHELF_TEMPLATE);

        ParcelUuid id = openedChecklist(screen).getExtras().getParcelable("inspectionlist_id");
        InspectionList created = db.getInspectionList(id.getUuid());
        assertEquals(SHELF_TEMPLATE, created.GetTitle());
        assertTrue(created.IsTemplate());
        assertTrue(created.IsUserTemplate());
        assertEquals(2, created.GetInspectionSections().size());
    }

    @Test
    public void templateFromAUserTemplateOffersOnlyUserTemplates() throws Exception {
        // the user template has a file attached (in the templates' folder); its copy is still made
        ChecklistScreens.attachTextFile(db, saveUserTemplate("Eigene Vorlage"));
        InspectionListTemplates_ListActivity screen = open();
        addFrom(screen, R.id.add_template_from_user_template);
        RecyclerView chooser = chooser();
        assertEquals(1, offered(chooser).size());
        choose(chooser, "Eigene Vorlage");

        ParcelUuid id = openedChecklist(screen).getExtras().getParcelable("inspectionlist_id");
        assertEquals("Eigene Vorlage", db.getInspectionList(id.getUuid()).GetTitle());
        assertEquals(2, db.getTemplateLists(true).size());
    }

    /** The shown row of the template with this title. */
    static View rowOf(InspectionListTemplates_ListActivity screen, String title) {
        GenericListAdapter adapter = adapter(screen);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            IGenericListItem item = adapter.getItem(i);
            if (item instanceof InspectionList && title.equals(((InspectionList) item).GetTitle())) {
                return viewOf(screen.getRecyclerView(), i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void deletingKeepsTheSystemTemplateAndRemovesTheUserTemplate() throws Exception {
        saveUserTemplate("Eigene Vorlage");
        InspectionListTemplates_ListActivity screen = open();
        rowOf(screen, SHELF_TEMPLATE).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        rowOf(screen, "Eigene Vorlage").performClick();
        assertEquals(2, adapter(screen).getSelectedCount());

        screen.getBottomMenu().findViewById(R.id.bottom_delete_btn).performClick();
        // first the note that system templates are kept, then the confirmation
        AlertDialog note = latestAlert();
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(latestAlert() != note);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitUntil(() -> db.getTemplateLists(true).isEmpty());
        assertNotNull(listTitled(rows(screen), SHELF_TEMPLATE));
        assertNotNull(db.getInspectionList(listTitled(rows(screen), SHELF_TEMPLATE).GetId()));
    }

    @Test
    public void copyingAUserTemplateMakesAnotherUserTemplate() throws Exception {
        saveUserTemplate("Eigene Vorlage");
        InspectionListTemplates_ListActivity screen = open();
        rowOf(screen, "Eigene Vorlage").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();

        screen.getBottomMenu().findViewById(R.id.bottom_more_btn).performClick();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.kopieren));

        final String copyTitle = "Eigene Vorlage - " + screen.getString(R.string.kopie);
        waitUntil(() -> listTitled(rows(screen), copyTitle) != null);
        InspectionList copy = db.getInspectionList(listTitled(rows(screen), copyTitle).GetId());
        assertTrue(copy.IsUserTemplate());
        assertEquals(2, copy.GetInspectionSections().size());
        assertEquals(2, db.getTemplateLists(true).size());
    }

    /** Progress of the import, which nobody watches here. */
    static class NoProgress implements ProgressListener {
        @Override public void setProgress(int percent) { }
        @Override public void setMessage(String message) { }
        @Override public void setTitle(String title) { }
        @Override public boolean isCancelled() { return false; }
        @Override public void showToast(String message) { }
    }
}
