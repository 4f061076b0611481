/*
 * Exercises the export screen end to end on a database that setUp seeds with the sample
 * inspection, a second inspection, a user checklist template with one section, and a text
 * template. Exports start from the panel buttons; their list dialog is ticked completely and
 * confirmed, and the test waits until the new file appears in the export folder. Imports go
 * through the options menu, the kind choice and the file list; every kind except the database also
 * passes a confirmation list. The tests delete records and import them back, inspect zip entries,
 * check that a zip claiming version 99 is refused, and check the screen with import and export
 * switched off.
 */
package com.dravanex.checklist.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.checklist.core.R;
import app.checklist.core.adapter.ItemAdapter;
import app.resources.StringIds;

import com.dravanex.checklist.data.Contact;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.ImportExportHelper;
import com.dravanex.checklist.helper.ImportExportHelper.Content;
import com.dravanex.checklist.helper.SettingsHelper;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.database.SampleInspection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    /**
     * The sample's inspection, checklist and shelf are looked up again by id after a round trip,
     * so their ids must survive export and import.
     */
    private SampleInspection sample;
    private Inspection second;
    private InspectionList template;
    private TextTemplate textTemplate;
    /**
     * Replaced inside withImportExportSwitchedOffTheButtonsStayHidden, so tearDown destroys
     * whichever screen is current.
     */
    private ActivityController<ExportActivity> controller;
    private ExportActivity screen;
    /**
     * The screen's own helper, used throughout to seed, delete, look up and count records.
     */
    private AppDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // the export folder outlives a test (FileStorage keeps the first application)
        FileStorage.delete(new File(FileStorage.getExportDirectory()), false);
        // The screen is set up before seeding so that its database helper exists to save into.
        controller = Robolectric.buildActivity(ExportActivity.class).setup();
        screen = controller.get();
        db = screen.getDatabaseHelper();
        sample = new SampleInspection(db, screen);
        sample.save(db);

        second = new Inspection();
        second.SetName("Werk West");
        second.SetCode("P-2");
        second.InitializeDefaultContent(screen);
        db.saveInspection(second);

        template = new InspectionList();
        template.SetIsTemplate(true);
        template.SetIsUserTemplate(true);
        template.SetTitle("Meine Vorlage");
        InspectionSection section = new InspectionSection(template);
        section.SetTitle("Rahmen");
        template.AddInspectionSection(section);
        db.saveInspectionList(template, false);
        db.saveInspectionSection(section, false);

        textTemplate = new TextTemplate("Keine Maengel", "Allgemein", "de", 23);
        db.saveTextTemplate(textTemplate);
        // The panel was filled during setup, before any records existed; this call lets it reflect
        // the seeded ones.
        screen.refreshExportPanel();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        return (AlertDialog) dialog;
    }

    /** Clicks a panel button (past the screen's one-second guard against double clicks). */
    private void click(int buttonId) throws InterruptedException {
        // Sleeping 1.1 seconds puts each click clearly past the one-second window of the previous
        // one.
        Thread.sleep(1100);
        screen.findViewById(buttonId).performClick();
        idle();
    }

    /** Ticks every row of the open list dialog and confirms it. */
    private static void confirmAll() {
        AlertDialog dialog = latestAlert();
        // The list dialogs keep their rows in R.id.list_view behind an ItemAdapter, and
        // setAllSelected ticks every row without clicking each one.
        ListView rows = (ListView) dialog.findViewById(R.id.list_view);
        ((ItemAdapter) rows.getAdapter()).setAllSelected(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private File exportThrough(int buttonId, Content content) throws InterruptedException {
        // Counting before the click means the wait below ends only once this export has added one
        // file, even when earlier exports of the same kind exist.
        int before = ImportExportHelper.getExportFiles(content).size();
        click(buttonId);
        confirmAll();
        ChecklistScreens.waitUntil(() -> ImportExportHelper.getExportFiles(content).size() == before + 1);
        // The first listed file is taken as the one just written.
        return ImportExportHelper.getExportFiles(content).get(0);
    }

    private static String entryText(ZipFile zip, String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // getEntry gives null for a missing name, so an absent entry fails here with an exception
        // rather than a failed assertion.
        zip.getInputStream(zip.getEntry(name)).transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8.name());
    }

    @Test
    public void databaseExportWritesTheDatabaseTheInfoFileAndTheInspectionsFiles() throws Exception {
        // A small file in the inspection's folder lets the test check that the database export
        // also packs inspection folders.
        File sign = new File(FileStorage.getInspectionPath(sample.inspection), "sign.png");
        FileStorage.copyToFile(new java.io.ByteArrayInputStream(new byte[]{1, 2, 3}), sign);

        click(R.id.db_export);
        // The file name view turns visible when the export is done, which marks the end of the
        // background task.
        ChecklistScreens.waitUntil(() -> screen.findViewById(R.id.db_filename).getVisibility() == View.VISIBLE);

        List<File> exports = ImportExportHelper.getExportFiles(Content.DATABASE);
        assertEquals(1, exports.size());
        assertTrue(exports.get(0).getName().startsWith(FileStorage.exportPrefix + "_"));
        assertTrue(((TextView) screen.findViewById(R.id.db_filename)).getText().toString().endsWith(exports.get(0).getName()));
        try (ZipFile zip = new ZipFile(exports.get(0))) {
            // The zip holds the database as app.db, an info file with package and version lines,
            // and each inspection folder under INSPECTION_DIR_PREFIX followed by its id.
            assertTrue(zip.getEntry("app.db").getSize() > 0);
            String info = entryText(zip, "info." + FileStorage.infoExtension);
            assertTrue(info.contains("package=" + screen.getPackageName()));
            assertTrue(info.contains("version=23"));
            assertNotNull(zip.getEntry(FileStorage.INSPECTION_DIR_PREFIX + sample.inspection.GetId() + "/sign.png"));
        }
    }

    @Test
    public void xmlExportsComeBackByImportAfterTheRecordsWereDeleted() throws Exception {
        // All three exports are made before anything is deleted, so each import below has a file
        // that still holds the records.
        File inspections = exportThrough(R.id.pr_export, Content.INSPECTIONS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pr_filename).getVisibility());
        File templates = exportThrough(R.id.plv_export, Content.TEMPLATES);
        File texts = exportThrough(R.id.tv_export, Content.TEXTTEMPLATES);
        try (ZipFile zip = new ZipFile(inspections)) {
            assertNotNull(zip.getEntry(FileStorage.INSPECTION_DIR_PREFIX + sample.inspection.GetId() + ".xml"));
            assertNotNull(zip.getEntry(FileStorage.INSPECTION_DIR_PREFIX + second.GetId() + ".xml"));
        }

        // Removes both inspections, the template and the text template, so each import has to
        // recreate them; the count check confirms the inspections are gone.
        db.deleteInspection(db.getInspection(sample.inspection.GetId()), false, null, null, 0, 0);
        db.deleteInspection(db.getInspection(second.GetId()), false, null, null, 0, 0);
        db.deleteInspectionList(db.getInspectionList(template.GetId()), false, null, 0, 0);
        db.deleteTextTemplates(Collections.singletonList(db.getTextTemplate(textTemplate.GetId())));
        assertEquals(0, db.countInspections());

        importThroughTheMenu(Content.INSPECTIONS, inspections);
        ChecklistScreens.waitUntil(() -> db.countInspections() == 2);
        // Looks inside the restored objects: the shelf's code, the customer's company, and the
        // points of the checklist's two sections, 3 in total.
        assertEquals("R1", db.getInspectionItem(sample.shelf1.GetId()).GetCode());
        assertEquals("ACME", db.getInspection(sample.inspection.GetId()).GetCustomer().Get(Contact.COL_COMPANY));
        assertEquals(3, db.getInspectionList(sample.checklist.GetId()).GetInspectionSections().get(0).GetInspectionPoints().size()
                + db.getInspectionList(sample.checklist.GetId()).GetInspectionSections().get(1).GetInspectionPoints().size());

        importThroughTheMenu(Content.TEMPLATES, templates);
        ChecklistScreens.waitUntil(() -> db.getInspectionList(template.GetId()) != null);
        assertEquals("Meine Vorlage", db.getInspectionList(template.GetId()).GetTitle());
        assertEquals(1, db.getInspectionList(template.GetId()).GetInspectionSections().size());

        importThroughTheMenu(Content.TEXTTEMPLATES, texts);
        ChecklistScreens.waitUntil(() -> db.getTextTemplate(textTemplate.GetId()) != null);
        assertEquals(textTemplate.GetTitle(screen), db.getTextTemplate(textTemplate.GetId()).GetTitle(screen));
        // The import folder must be empty afterwards, so the unpacked files may not remain there
        // after importing.
        assertTrue(new File(FileStorage.getImportPath()).list().length == 0);
    }

    /** Import item, kind, the file, then every object of the confirmation list. */
    private void importThroughTheMenu(Content content, File file) {
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_import));
        idle();
        // Positions in the kind choice: database 0, inspections 1, templates 2, text templates 3;
        // the item click is made at that position.
        int kind = content == Content.DATABASE ? 0 : content == Content.INSPECTIONS ? 1 : content == Content.TEMPLATES ? 2 : 3;
        AlertDialog choice = latestAlert();
        choice.getListView().performItemClick(null, kind, kind);
        idle();
        AlertDialog files = latestAlert();
        ListView rows = (ListView) files.findViewById(R.id.list_view);
        // setUp empties the export folder, so the list for this kind holds only the one file
        // exported earlier in the test.
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, 0);
        idle();
        if (content == Content.DATABASE) {
            // replacing all data is confirmed first
            latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            return;
        }
        // The confirmation list opens only after the file has been read in the background, so the
        // wait looks for a newer AlertDialog, other than the file list, that has a list view.
        ChecklistScreens.waitUntil(() -> ShadowDialog.getLatestDialog() != files
                && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.list_view) != null);
        confirmAll();
    }

    @Test
    public void theDatabaseImportBringsBackTheExportedData() throws Exception {
        click(R.id.db_export);
        // The database export is the only file of its kind here, since setUp emptied the folder.
        ChecklistScreens.waitUntil(() -> ImportExportHelper.getExportFiles(Content.DATABASE).size() == 1);
        File export = ImportExportHelper.getExportFiles(Content.DATABASE).get(0);
        db.deleteInspection(db.getInspection(second.GetId()), false, null, null, 0, 0);
        db.deleteTextTemplates(Collections.singletonList(db.getTextTemplate(textTemplate.GetId())));
        FileStorage.delete(new File(FileStorage.getWorkDir()), false);

        importThroughTheMenu(Content.DATABASE, export);
        ChecklistScreens.waitUntil(() -> db.countInspections() == 2);
        assertEquals("Werk West", db.getInspection(second.GetId()).GetName());
        assertNotNull(db.getTextTemplate(textTemplate.GetId()));
        // Once the database import has finished, the screen starts the inspections list.
        assertEquals(Inspections_ListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aZipOfANewerDatabaseIsRefusedWithItsMessage() throws Exception {
        // A hand-built export with the usual prefix and extension, whose info file states version
        // 99, plus one inspection entry.
        File zip = new File(FileStorage.getExportDirectory(), FileStorage.exportPrefix + "_newer" + FileStorage.exportExtension);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("info." + FileStorage.infoExtension));
            out.write(("package=" + screen.getPackageName() + "\nversion=99\n").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry(FileStorage.INSPECTION_DIR_PREFIX + UUID.randomUUID() + ".xml"));
            out.write("<inspection><name>Neu</name></inspection>".getBytes(StandardCharsets.UTF_8));
        }
        // Imported directly rather than through the menu; the refusal shows up as an AlertDialog
        // with a message view once the background check ends.
        ImportExportHelper.importFile(screen, zip);
        ChecklistScreens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        TextView message = (TextView) latestAlert().findViewById(android.R.id.message);
        assertEquals(screen.getString(StringIds.unzip_wrong_dbversion), message.getText().toString());
        // The two inspections from setUp are still the only ones, so nothing from the refused zip
        // was imported.
        assertEquals(2, db.countInspections());
    }

    @Test
    public void deletingAnExportRemovesItsFile() throws Exception {
        File inspections = exportThrough(R.id.pr_export, Content.INSPECTIONS);
        // The delete button opens the same kind of list dialog, and ticking every row deletes
        // every inspections export.
        click(R.id.pr_loeschen);
        confirmAll();
        ChecklistScreens.waitUntil(() -> !inspections.exists());
        assertTrue(ImportExportHelper.getExportFiles(Content.INSPECTIONS).isEmpty());
    }

    @Test
    public void withImportExportSwitchedOffTheButtonsStayHidden() {
        // The first screen is destroyed before the setting is written, so the freshly built screen
        // reads the new value when it is created.
        controller.pause().stop().destroy();
        // commit() writes synchronously, so the next screen sees false at once.
        screen.getSharedPreferences(SettingsHelper.PREFS_NAME, 0).edit()
                .putBoolean(SettingsHelper.KEY_IMPORT_EXPORT_ENABLED, false).commit();
        controller = Robolectric.buildActivity(ExportActivity.class).setup();
        screen = controller.get();
        assertEquals(View.GONE, screen.findViewById(R.id.import_export_button_wrapper).getVisibility());
        // Besides being hidden, the export button has no click listener attached.
        assertFalse(screen.findViewById(R.id.db_export).hasOnClickListeners());
    }
}
