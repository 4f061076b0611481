/*
 * Tests the text template list and edit screens and the checklist screen's "insert text template"
 * popup under Robolectric, against a database reached through a DbTestActivity. The @Before step
 * writes default settings and then sets the app language to de, so the list shows only German
 * templates and new ones are created as German. open() starts the list screen and waits for its
 * adapter, while rows() and texts() flatten the adapter's items into one string, with group
 * separators in brackets, so one assert can compare them. Screens a test builds itself are
 * destroyed in that test; tearDown ends the list screen, if one was opened, and then the database
 * screen.
 */
package com.dravanex.checklist.activities;

import static com.dravanex.checklist.activities.ChecklistScreens.listIntent;
import static com.dravanex.checklist.activities.ChecklistScreens.savedSample;
import static com.dravanex.checklist.activities.ChecklistScreens.viewOf;
import static com.dravanex.checklist.activities.ChecklistScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.core.ui.GenericListAdapter;
import app.checklist.main.rows.FieldRow;

import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.data.helper.StringListSeparator;
import com.dravanex.checklist.helper.StartUpChecks;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.database.DbTestActivity;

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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The text template screens: the list (add, by group) and the edit screen (save, delete), and
 * the checklist screen's "insert text template", which offers what was saved there.
 */
@RunWith(RobolectricTestRunner.class)
public class TextTemplates_ListActivityTest {

    /**
     * Created but never resumed; it holds the database and settings that the screens under test
     * read.
     */
    private ActivityController<DbTestActivity> dataScreen;
    private ActivityController<TextTemplates_ListActivity> controller;
    private AppDatabaseHelper db;

    @Before
    public void settings() {
        dataScreen = Robolectric.buildActivity(DbTestActivity.class).create();
        StartUpChecks.initDefaultSettings(dataScreen.get());
        // Saved after the defaults, so de is the language left in place.
        dataScreen.get().getSettingsDao().saveSetting(new Setting(Setting.SettingType.LANGUAGE, "de"));
        db = dataScreen.get().getDatabaseHelper();
    }

    @After
    public void tearDown() {
        // Stays null in tests that never call open(), such as the delete test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        dataScreen.destroy();
    }

    private TextTemplates_ListActivity open() {
        controller = Robolectric.buildActivity(TextTemplates_ListActivity.class).setup();
        final TextTemplates_ListActivity screen = controller.get();
        // Polls until the list has its adapter, so rows() has something to read.
        waitUntil(() -> screen.getRecyclerView().getAdapter() != null);
        return screen;
    }

    /**
     * Copies the adapter's items by position, separators and templates mixed in display order.
     */
    private static List<IGenericListItem> rows(TextTemplates_ListActivity screen) {
        GenericListAdapter adapter = (GenericListAdapter) screen.getRecyclerView().getAdapter();
        List<IGenericListItem> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    private static String texts(List<IGenericListItem> rows) {
        StringBuilder text = new StringBuilder();
        for (IGenericListItem row : rows) {
            // A separator becomes "[TEXT]" and a template its text, each followed by ';'; group
            // ALLGEMEIN with template "Keine Mängel" gives "[ALLGEMEIN];Keine Mängel;". Any other
            // item type would fail the cast to TextTemplate.
            text.append(row instanceof StringListSeparator ? "[" + ((StringListSeparator) row).GetText() + "]"
                    : ((TextTemplate) row).GetText()).append(';');
        }
        return text.toString();
    }

    /**
     * Carries the template as bundle extras, the way the edit screen is opened for an existing
     * template.
     */
    private static Intent editIntent(TextTemplate template) {
        android.os.Bundle bundle = new android.os.Bundle();
        template.EncodeInto(bundle);
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TextTemplate_Activity.class).putExtras(bundle);
    }

    @Test
    public void listsTheTextTemplatesOfTheAppLanguageByGroup() throws Exception {
        // Two de templates in different groups and one en template, which the de list has to leave
        // out.
        db.saveTextTemplate(new TextTemplate("Rost an Stütze", "Mängel", "de", 23));
        db.saveTextTemplate(new TextTemplate("Keine Mängel", "Allgemein", "de", 23));
        db.saveTextTemplate(new TextTemplate("No defects", "General", "en", 23));

        TextTemplates_ListActivity screen = open();
        // Groups come upper-cased and in alphabetical order, each followed by its templates.
        assertEquals("[ALLGEMEIN];Keine Mängel;[MÄNGEL];Rost an Stütze;", texts(rows(screen)));
    }

    @Test
    public void aNewTextTemplateIsSavedAndOfferedByTheChecklistInsert() throws Exception {
        TextTemplates_ListActivity screen = open();
        screen.findViewById(R.id.add_button).performClick();
        // The edit screen may start a little later, so the test waits for the started intent
        // before taking it.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(TextTemplate_Activity.class.getName(), edit.getComponent().getClassName());
        // The add button has already stored a template in the app language, and the intent carries
        // its id.
        UUID id = ((ParcelUuid) edit.getParcelableExtra(TextTemplate.BUNDLE_KEY_ID)).getUuid();
        assertEquals("de", db.getTextTemplate(id).GetLanguage());

        ActivityController<TextTemplate_Activity> editor = Robolectric.buildActivity(TextTemplate_Activity.class, edit).setup();
        ((EditText) editor.get().findViewById(R.id.textvorlage_text)).setText("Fluchtweg frei");
        ((EditText) editor.get().findViewById(R.id.textvorlage_gruppe)).setText("Brandschutz");
        // Destroying the editor is what stores the typed text and group; the asserts then read
        // them back by id.
        editor.pause().stop().destroy();
        assertEquals("Fluchtweg frei", db.getTextTemplate(id).GetText());
        assertEquals("Brandschutz", db.getTextTemplate(id).GetGroup());

        // the checklist screen's field popup: insert text template
        ActivityController<InspectionList_Activity> checklist = Robolectric.buildActivity(InspectionList_Activity.class,
                listIntent(savedSample().checklist)).setup();
        final RecyclerView list = (RecyclerView) checklist.get().findViewById(R.id.recycler_view_pruefliste);
        waitUntil(() -> list.getAdapter() != null);
        // The row taken is one past the position getPositionOfType reports for FieldRow; its
        // "more" button opens the field popup.
        View row = viewOf(list, ((ExpansionTracker) list.getAdapter()).getPositionOfType(FieldRow.class) + 1);
        row.findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item is fired through the popup's listener, because the shadow popup is not clicked
        // on screen.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.textvorlage_einfuegen));
        // The offered templates sit in a ListView somewhere in the dialog's view tree, which
        // findListView searches.
        ListView offered = findListView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < offered.getAdapter().getCount(); i++) {
            // Only TextTemplate items are collected; any other items in the list are skipped.
            if (offered.getAdapter().getItem(i) instanceof TextTemplate) {
                texts.add(((TextTemplate) offered.getAdapter().getItem(i)).GetText());
            }
        }
        // On failure the message lists every text that was offered.
        assertTrue(texts.toString(), texts.contains("Fluchtweg frei"));
        checklist.pause().stop().destroy();
    }

    @Test
    public void theEditScreenDeletesItsTextTemplate() throws Exception {
        TextTemplate template = new TextTemplate("Keine Mängel", "Allgemein", "de", 23);
        db.saveTextTemplate(template);
        ActivityController<TextTemplate_Activity> editor = Robolectric.buildActivity(TextTemplate_Activity.class, editIntent(template)).setup();

        editor.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the delete the editor finishes and the template is gone from the database.
        assertTrue(editor.get().isFinishing());
        assertNull(db.getTextTemplate(template.GetId()));
        editor.pause().stop().destroy();
    }

    /**
     * Depth-first: returns the view itself if it is a ListView, else the first ListView found
     * among its children in order, or null when there is none.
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
}
