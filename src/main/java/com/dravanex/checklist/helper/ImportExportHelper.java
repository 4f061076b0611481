/*
 * Sorts the export folder's files by what they hold and carries their import from the menu through
 * to the database. The menu item leads to showImportChoice, then to showImportFiles, then to
 * importFile. From there a database export goes through importDatabase, replaceData and copyRows,
 * and any other export goes through unpack on a background task, then confirmImport and
 * importObjects. Both paths share one working folder, FileStorage.getImportPath(). unpack and
 * replaceData empty it before use, and it is deleted again after a refusal, after the object
 * import and at the end of replaceData. Each background task hands its result to its callback
 * through a one-element array, because the anonymous classes can only capture final variables.
 */
package com.dravanex.checklist.helper;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.checklist.core.R;
import app.export.dialog.ListDialog;
import app.export.dialog.ListDialog.DialogKind;
import app.export.dialog.SelectableItem;
import app.export.dialog.SelectionListener;
import app.resources.StringIds;

import com.dravanex.checklist.activities.ExportActivity;
import com.dravanex.checklist.activities.Inspections_ListActivity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.data.dialoglistelements.DbFile;
import com.dravanex.checklist.data.dialoglistelements.InspectionImportInfo;
import com.dravanex.checklist.data.dialoglistelements.InspectionImportInfoResult;
import com.dravanex.checklist.data.helper.ObjectListSet;
import com.dravanex.checklist.helper.SampleZipImporter.ImportRefusedException;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.tasks.TreeCallback;
import com.dravanex.checklist.helper.xml.XmlParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The export folder's files and their import, for the export screen (ExportActivity).
 * <p>
 * Every export is a file in FileStorage.getExportDirectory(): a zip named from FileStorage's
 * prefix and extension, or an XML file of one object. What a file holds is read from its entries
 * (the names ExportTask and ExportAsXml give them): "app.db" for the database, "inspection_&lt;id&gt;.xml",
 * "inspectionlist_&lt;id&gt;.xml" or "texttemplate_&lt;id&gt;.xml" for the XML exports, and only
 * files below "inspection_&lt;id&gt;/" for the export of the inspections' files. The delete and
 * import lists of each kind offer the files of their content (as DbFile).
 * <p>
 * An import unpacks the file into FileStorage.getImportPath(), checks its info file (another
 * package, a newer database version, and a zip with no objects are refused with their unzip_*
 * message), lists the objects for confirmation (ListDialog's PRUEFUNGEN_INFO_BEFORE_IMPORT; an
 * object that exists already is shown but cannot be chosen) and saves the chosen ones. The
 * database import replaces all data, after a confirmation.
 */
public final class ImportExportHelper {

    /** What an export file holds. */
    public enum Content {
        /**
         * NONE covers a missing file, an unknown extension, an unreadable file and a zip whose
         * entries match no known name.
         */
        DATABASE, INSPECTIONS, TEMPLATES, TEXTTEMPLATES, ATTACHMENTS, NONE
    }

    /**
     * Entry name of the whole database inside a zip; finding it anywhere in the zip makes the file
     * a DATABASE export.
     */
    public static final String DATABASE_ENTRY = "app.db";
    /**
     * Entry-name prefixes of checklist template and text template XML files: the root tag name
     * followed by an underscore.
     */
    static final String TEMPLATE_PREFIX = XmlParser.TAG_INSPECTIONLIST + "_";
    static final String TEXTTEMPLATE_PREFIX = XmlParser.TAG_TEXTTEMPLATE + "_";
    static final String XML_EXTENSION = ".xml";

    /**
     * Created on first use by logger(), not when the class loads.
     */
    private static Logger logger;

    private static Logger logger() {
        if (logger == null) {
            logger = new Logger(ImportExportHelper.class);
        }
        return logger;
    }

    private ImportExportHelper() {
    }

    // ------------------------------------------------------------------ the export folder

    /** The content that the file lists of this dialog kind offer; NONE for other kinds. */
    public static Content contentOf(DialogKind kind) {
        // The delete list and the import list of one content map to the same Content, so both
        // offer the same files.
        switch (kind) {
            case EXPORTIERTE_DATENBANKEN_LOESCHEN:
            case DB_IMPORT_FILES:
                return Content.DATABASE;
            case EXPORTIERTE_PRUEFUNGEN_LOESCHEN:
            case PR_IMPORT_FILES:
                return Content.INSPECTIONS;
            case EXPORTIERTE_PRUEFLISTENVORLAGEN_LOESCHEN:
            case PLV_IMPORT_FILES:
                return Content.TEMPLATES;
            case EXPORTIERTE_TEXTVORLAGEN_LOESCHEN:
            case TV_IMPORT_FILES:
                return Content.TEXTTEMPLATES;
            case EXPORTIERTE_PRUEFUNGS_BILDER_LOESCHEN:
                return Content.ATTACHMENTS;
            default:
                return Content.NONE;
        }
    }

    /** The import list kind of a content. */
    static DialogKind importKindOf(Content content) {
        // INSPECTIONS, ATTACHMENTS and NONE all fall to the default, the inspection import list.
        switch (content) {
            case DATABASE:
                return DialogKind.DB_IMPORT_FILES;
            case TEMPLATES:
                return DialogKind.PLV_IMPORT_FILES;
            case TEXTTEMPLATES:
                return DialogKind.TV_IMPORT_FILES;
            default:
                return DialogKind.PR_IMPORT_FILES;
        }
    }

    /** What the file holds, read from its entries (a zip) or its root element (an XML file). */
    public static Content contentOf(File file) {
        // The name is lower-cased so that extension checks ignore case.
        String name = file.getName().toLowerCase();
        // Folders and missing paths hold nothing.
        if (!file.isFile()) {
            return Content.NONE;
        }
        if (name.endsWith(XML_EXTENSION)) {
            return contentOfXml(file);
        }
        // A zip is recognised only by FileStorage's export extension; files with other extensions
        // are not opened.
        if (!name.endsWith(FileStorage.exportExtension)) {
            return Content.NONE;
        }
        // Set when some entry lies in an inspection folder; it decides the result only if no entry
        // names a database or an object.
        boolean inspectionFiles = false;
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String entry = entries.nextElement().getName();
                // The first entry that decides the content wins, so the zip's entry order matters
                // when a zip holds more than one kind.
                if (entry.equals(DATABASE_ENTRY)) {
                    return Content.DATABASE;
                }
                // Entries in subfolders are only inspection files and never decide the content
                // alone. Only top-level XML entries name an object.
                if (entry.contains("/")) {
                    inspectionFiles |= entry.startsWith(FileStorage.INSPECTION_DIR_PREFIX);
                } else if (entry.endsWith(XML_EXTENSION)) {
                    Content c = contentOfEntry(entry);
                    if (c != Content.NONE) {
                        return c;
                    }
                }
            }
        } catch (IOException e) {
            logger().warn("contentOf " + file, e);
            return Content.NONE;
        }
        // A zip with only inspection folders, for example "inspection_<id>/photo.jpg", is an
        // ATTACHMENTS export.
        return inspectionFiles ? Content.ATTACHMENTS : Content.NONE;
    }

    private static Content contentOfEntry(String entry) {
        // Checklist templates and text templates are tested before the inspection prefix, and the
        // first prefix that fits decides.
        if (entry.startsWith(TEMPLATE_PREFIX)) {
            return Content.TEMPLATES;
        }
        if (entry.startsWith(TEXTTEMPLATE_PREFIX)) {
            return Content.TEXTTEMPLATES;
        }
        if (entry.startsWith(FileStorage.INSPECTION_DIR_PREFIX)) {
            return Content.INSPECTIONS;
        }
        return Content.NONE;
    }

    /** An XML file by its root element. */
    private static Content contentOfXml(File file) {
        // Only the head of the file is read, enough for an optional XML declaration and the root
        // tag.
        byte[] head = new byte[512];
        int n;
        try (InputStream in = new FileInputStream(file)) {
            // A single read may return fewer than 512 bytes; the decoded text uses only the n
            // bytes read.
            n = in.read(head);
        } catch (IOException e) {
            return Content.NONE;
        }
        if (n <= 0) {
            return Content.NONE;
        }
        String text = new String(head, 0, n, java.nio.charset.StandardCharsets.UTF_8);
        // Skips the declaration up to its "?>". Without "?>", indexOf gives -1, so the text keeps
        // everything after its first character and no root tag matches.
        if (text.startsWith("<?")) {
            text = text.substring(Math.max(0, text.indexOf("?>") + 2));
        }
        text = text.trim();
        // The root must be written exactly as "<tag>". A root with attributes or a space before
        // ">" does not match and gives NONE.
        if (text.startsWith("<" + XmlParser.TAG_INSPECTIONLIST + ">")) {
            return Content.TEMPLATES;
        }
        if (text.startsWith("<" + XmlParser.TAG_TEXTTEMPLATE + ">")) {
            return Content.TEXTTEMPLATES;
        }
        if (text.startsWith("<" + XmlParser.TAG_INSPECTION + ">")) {
            return Content.INSPECTIONS;
        }
        return Content.NONE;
    }

    /** The export folder's files with this content, newest first. */
    public static List<File> getExportFiles(Content content) {
        // Every file in the folder is classified with contentOf, which opens each zip, so the cost
        // grows with the folder's size.
        List<File> files = new ArrayList<>();
        File[] all = new File(FileStorage.getExportDirectory()).listFiles();
        // listFiles gives null when the export folder is missing or unreadable; the result is then
        // empty.
        if (all == null) {
            return files;
        }
        for (File file : all) {
            if (contentOf(file) == content) {
                files.add(file);
            }
        }
        // Newest first by modification time; files with equal times are ordered by name in
        // descending order, so the order is stable.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
            }
        });
        return files;
    }

    /** The entries of a delete or import list of export files (ChecklistActivity.getSelectableItems). */
    public static ArrayList<SelectableItem> getExportFileItems(DialogKind kind) {
        ArrayList<SelectableItem> items = new ArrayList<>();
        // Each file becomes a DbFile entry; showImportFiles relies on that type to recognise a
        // tapped file.
        for (File file : getExportFiles(contentOf(kind))) {
            items.add(new DbFile(file));
        }
        return items;
    }

    // ------------------------------------------------------------------ the menu

    /** The import item shows only while import/export is enabled. */
    public static void prepareMenu(ChecklistActivity activity, Menu menu) {
        // The menu may lack the import item, so it is only changed when found.
        MenuItem item = menu.findItem(R.id.menu_import);
        if (item != null) {
            boolean enabled = SettingsHelper.isImportExportEnabled(activity);
            item.setVisible(enabled).setEnabled(enabled);
        }
    }

    /** Handles the import item; false for any other item. */
    public static boolean onMenuItem(ChecklistActivity activity, MenuItem item) {
        if (item.getItemId() != R.id.menu_import) {
            return false;
        }
        showImportChoice(activity);
        return true;
    }

    /** Asks what to import (database, inspections, checklist templates, text templates). */
    public static void showImportChoice(final ChecklistActivity activity) {
        if (!SettingsHelper.isImportExportEnabled(activity)) {
            Toast.makeText(activity, activity.getResources().getString(StringIds.import_export_disabled), Toast.LENGTH_LONG).show();
            return;
        }
        // contents and labels must stay in the same order, because the tapped label's index picks
        // the content.
        final Content[] contents = {Content.DATABASE, Content.INSPECTIONS, Content.TEMPLATES, Content.TEXTTEMPLATES};
        String[] labels = {
                activity.getResources().getString(StringIds.komplette_datenbank),
                activity.getResources().getString(StringIds.einzelne_pruefungen),
                activity.getResources().getString(StringIds.einzelne_prueflistenvorlagen),
                activity.getResources().getString(StringIds.einzelne_textvorlagen)};
        new AlertDialog.Builder(activity)
                .setTitle(StringIds.menu_data_import)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped label in labels.
                        showImportFiles(activity, contents[which]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The export folder's files of this content; the one tapped is imported. */
    public static void showImportFiles(final ChecklistActivity activity, Content content) {
        activity.showListDialog(StringIds.menu_data_import, importKindOf(content), new SelectionListener() {
            @Override
            public void onSelected(SelectableItem item) {
                // Entries of other types are ignored, so tapping them does nothing.
                if (item instanceof DbFile) {
                    importFile(activity, ((DbFile) item).GetFile());
                }
            }
        }, false);
    }

    // ------------------------------------------------------------------ import

    /** What an unpacked export offers: the objects' files by id, and their list entries. */
    public static class Unpacked {
        /**
         * Content of the file unpack read; confirmImport and importObjects use it to pick titles
         * and the save path.
         */
        public final Content content;
        /**
         * Insertion order follows the sorted XML file names, because unpack adds them in that
         * order.
         */
        public final Map<UUID, File> files = new LinkedHashMap<>();
        public final ArrayList<SelectableItem> infos = new ArrayList<>();

        Unpacked(Content content) {
            this.content = content;
        }
    }

    /**
     * Imports an export file: the database after a confirmation; otherwise the objects, after the
     * confirmation list.
     */
    public static void importFile(final ChecklistActivity activity, final File file) {
        // The content is read here only to tell a database export from the rest; unpack classifies
        // the file again.
        final Content content = contentOf(file);
        if (content == Content.DATABASE) {
            new AlertDialog.Builder(activity)
                    .setTitle(StringIds.hinweis)
                    .setMessage(StringIds.db_import_hint)
                    .setPositiveButton(StringIds.importieren, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            importDatabase(activity, file);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        // Holds either the Unpacked result or the ImportRefusedException, for onResult to tell
        // apart.
        final Object[] result = {null};
        activity.runTask(StringIds.lade, new ListFilter() {
            @Override
            public boolean execute(ProgressListener progress) {
                try {
                    result[0] = unpack(file, new File(FileStorage.getImportPath()), activity);
                } catch (ImportRefusedException e) {
                    logger().warn("importFile refused " + file, e);
                    result[0] = e;
                }
                // False when the import was refused.
                return result[0] instanceof Unpacked;
            }
        }, new TreeCallback() {
            @Override
            public void onResult(Object ignored) {
                // After a refusal the half-unpacked folder is deleted before the message shows.
                if (result[0] instanceof ImportRefusedException) {
                    FileStorage.delete(new File(FileStorage.getImportPath()), false);
                    showRefused(activity, (ImportRefusedException) result[0]);
                } else if (result[0] instanceof Unpacked) {
                    // The unpacked files stay in the import folder so that the chosen ones can be
                    // imported after confirmation.
                    confirmImport(activity, (Unpacked) result[0]);
                }
            }

            @Override
            public void onProgress(ProgressListener progress) {
                FileStorage.delete(new File(FileStorage.getImportPath()), false);
            }
        }, true, true);
    }

    /**
     * Shows the refusal's message resource (an unzip_* text) with a single OK button.
     */
    static void showRefused(ChecklistActivity activity, ImportRefusedException e) {
        new AlertDialog.Builder(activity)
                .setTitle(StringIds.hinweis)
                .setMessage(e.messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The confirmation list; the chosen objects are imported, then the unpacked files deleted. */
    static void confirmImport(final ChecklistActivity activity, final Unpacked unpacked) {
        ListDialog.showDialog(titleOf(unpacked.content), DialogKind.PRUEFUNGEN_INFO_BEFORE_IMPORT, unpacked.infos,
                new SelectionListener() {
                    @Override
                    public void onSelected(SelectableItem item) {
                        if (!(item instanceof InspectionImportInfoResult)) {
                            return;
                        }
                        // The marked entries' ids, copied into an ordered set; importObjects
                        // imports them in this order.
                        final Set<UUID> chosen = new LinkedHashSet<>(((InspectionImportInfoResult) item).GetMarkings().keySet());
                        final int[] count = {0};
                        activity.runTask(progressTitleOf(unpacked.content), new ListFilter() {
                            @Override
                            public boolean execute(ProgressListener progress) {
                                // The objects are saved on the background task while the progress
                                // dialog runs.
                                try {
                                    count[0] = importObjects(unpacked, chosen, activity, progress);
                                } finally {
                                    // The unpacked files are deleted even when the import throws,
                                    // so no partial unpack stays behind.
                                    FileStorage.delete(new File(FileStorage.getImportPath()), false);
                                }
                                return true;
                            }
                        }, new TreeCallback() {
                            @Override
                            public void onResult(Object result) {
                                // The count is of objects actually saved; chosen objects that
                                // already existed or failed are not counted.
                                Toast.makeText(activity, count[0] + " " + activity.getResources().getString(doneTextOf(unpacked.content)), Toast.LENGTH_LONG).show();
                                // Cached tree data is cleared, since new objects changed the
                                // database.
                                InspectionTreeHelper.clearCaches();
                                if (activity instanceof ExportActivity) {
                                    ((ExportActivity) activity).refreshExportPanel();
                                }
                            }

                            @Override
                            public void onProgress(ProgressListener progress) {
                            }
                        }, true, false);
                    }
                }, activity, true);
    }

    /**
     * INSPECTIONS and any other content fall to the default inspection texts, here and in the two
     * helpers below.
     */
    private static int titleOf(Content content) {
        switch (content) {
            case TEMPLATES:
                return StringIds.einzelne_prueflistenvorlagen;
            case TEXTTEMPLATES:
                return StringIds.einzelne_textvorlagen;
            default:
                return StringIds.einzelne_pruefungen;
        }
    }

    private static int progressTitleOf(Content content) {
        switch (content) {
            case TEMPLATES:
                return StringIds.plv_importieren;
            case TEXTTEMPLATES:
                return StringIds.tv_importieren;
            default:
                return StringIds.pr_importieren;
        }
    }

    private static int doneTextOf(Content content) {
        switch (content) {
            case TEMPLATES:
                return StringIds.prueflistenvorlagen_importiert;
            case TEXTTEMPLATES:
                return StringIds.textvorlagen_importiert;
            default:
                return StringIds.pruefungen_importiert;
        }
    }

    /**
     * Unpacks an export of objects into dir (emptied first) and lists its objects. A zip must
     * carry an info file of this app and of this or an older database version; a lone XML file
     * has none.
     */
    public static Unpacked unpack(File file, File dir, ChecklistActivity activity) throws ImportRefusedException {
        // The content is read from the original file before the folder is touched.
        Content content = contentOf(file);
        // The folder is emptied before each unpack, so files from an earlier import that was never
        // confirmed do not mix in.
        FileStorage.delete(dir, false);
        dir.mkdirs();
        File[] xmlFiles;
        try {
            // A lone XML file is copied into the folder, so both paths leave the XML in the same
            // place for the steps below.
            if (file.getName().toLowerCase().endsWith(XML_EXTENSION)) {
                File copy = new File(dir, file.getName());
                if (!FileStorage.copy(file, copy)) {
                    throw new IOException("Cannot copy " + file);
                }
                xmlFiles = new File[]{copy};
            } else {
                // checkInfo refuses a zip from another package or from a newer database version,
                // before any object is read.
                SampleZipImporter.unzip(file, dir);
                SampleZipImporter.checkInfo(new File(dir, "info." + FileStorage.infoExtension), activity);
                // Only top-level XML files are listed; inspection folders and their files are not
                // parsed here.
                xmlFiles = dir.listFiles((d, name) -> name.toLowerCase().endsWith(XML_EXTENSION));
            }
        } catch (IOException e) {
            // Any I/O failure while copying or unzipping becomes a refusal with the unzip_fehler
            // message.
            throw new ImportRefusedException(StringIds.unzip_fehler, e.toString());
        }
        // Database and file-only exports are refused here; they are not sets of objects to choose
        // from.
        if (content == Content.NONE || content == Content.DATABASE || content == Content.ATTACHMENTS
                || xmlFiles == null || xmlFiles.length == 0) {
            throw new ImportRefusedException(StringIds.unzip_no_inspections, "nothing to import in " + file);
        }
        // File order is by path, so the list is in lexicographic order: for example
        // "inspection_10.xml" comes before "inspection_2.xml".
        Arrays.sort(xmlFiles);

        AppDatabaseHelper db = activity.getDatabaseHelper();
        Unpacked unpacked = new Unpacked(content);
        for (File xml : xmlFiles) {
            SelectableItem object;
            boolean exists;
            try (InputStream in = new BufferedInputStream(new FileInputStream(xml))) {
                if (content == Content.TEMPLATES) {
                    InspectionList list = XmlParser.parseInspectionList(in, null, 0, 0);
                    object = list;
                    // exists is only a notice for the list; importTemplate and importInspection
                    // check again when saving.
                    exists = list != null && db.getInspectionList(list.GetId()) != null;
                } else if (content == Content.TEXTTEMPLATES) {
                    TextTemplate template = XmlParser.parseTemplate(in, null, 0, 0);
                    object = template;
                    exists = template != null && db.getTextTemplate(template.GetId()) != null;
                } else {
                    Inspection inspection = XmlParser.parseInspection(in, null, 0, 0);
                    object = inspection;
                    exists = inspection != null && db.inspectionExists(inspection.GetId());
                }
            } catch (Exception e) {
                logger().warn("unpack: cannot read " + xml.getName(), e);
                continue;
            }
            // Objects without an id cannot be keyed in files and are skipped.
            if (object == null || object.GetId() == null) {
                continue;
            }
            // With two files of the same id, files keeps the later one.
            unpacked.files.put(object.GetId(), xml);
            String title = object.GetTitle(activity);
            String subtitle = object.GetSubtitle(activity);
            // An object already in the database gets the "already present" note after its
            // subtitle.
            if (exists) {
                subtitle = StringUtils.join(" ", subtitle, "(" + activity.getResources().getString(R.string.bereits_vorhanden) + ")");
            }
            // Title and subtitle travel in one string, joined by "###SEPARATOR###"; without a
            // subtitle only the title is passed. The third argument marks the entry as existing.
            unpacked.infos.add(new InspectionImportInfo(object.GetId(),
                    StringUtils.isEmpty(subtitle) ? String.valueOf(title) : title + "###SEPARATOR###" + subtitle, exists));
        }
        // Refused when every XML file failed to parse or had no id.
        if (unpacked.files.isEmpty()) {
            throw new ImportRefusedException(StringIds.unzip_no_inspections, "no readable object in " + file);
        }
        return unpacked;
    }

    /**
     * Saves the chosen objects of an unpacked export, each in its own transaction; the files of
     * an inspection (its folder in the zip) go to its folder. Returns the number saved.
     */
    public static int importObjects(Unpacked unpacked, Set<UUID> ids, ChecklistActivity activity, ProgressListener progress) {
        AppDatabaseHelper db = activity.getDatabaseHelper();
        int count = 0;
        int done = 0;
        // ids may hold ids that were not unpacked; those are skipped without counting toward
        // progress.
        for (UUID id : ids) {
            File xml = unpacked.files.get(id);
            // Cancelling stops before the next object; objects saved so far stay saved, since each
            // has its own transaction.
            if (CancelCheck.isCancelled(progress)) {
                break;
            }
            if (xml == null) {
                continue;
            }
            boolean saved;
            if (unpacked.content == Content.INSPECTIONS) {
                // importInspection handles the inspection's transaction itself.
                saved = SampleZipImporter.importInspection(xml, activity, db, false);
                if (saved) {
                    // The inspection's folder lies next to its XML in the import folder; it is
                    // copied only after the inspection was saved.
                    copyInspectionFiles(new File(xml.getParentFile(), FileStorage.INSPECTION_DIR_PREFIX + id));
                }
            } else {
                saved = importTemplate(xml, unpacked.content, activity, db);
            }
            if (saved) {
                count++;
            }
            done++;
            if (progress != null) {
                // Integer percent of ids handled so far; for example 1 of 3 gives 33 and 3 of 3
                // gives 100.
                progress.setProgress((done * 100) / ids.size());
            }
        }
        logger().info("Imported " + count + " of " + ids.size() + " " + unpacked.content);
        // Returns the number saved, which can be smaller than the number chosen.
        return count;
    }

    /** A checklist template or a text template, in its own transaction. */
    private static boolean importTemplate(File xml, Content content, ChecklistActivity activity, AppDatabaseHelper db) {
        // Auto-commit is turned off so that the whole template is saved or rolled back as one.
        db.setAutoCommit(false);
        try (InputStream in = new BufferedInputStream(new FileInputStream(xml))) {
            if (content == Content.TEMPLATES) {
                InspectionList list = XmlParser.parseInspectionList(in, null, 0, 0);
                // The file is parsed again here, since unpack kept only the file. An existing id
                // is rolled back and reported as not saved, so an existing template is never
                // overwritten.
                if (list == null || db.getInspectionList(list.GetId()) != null) {
                    db.rollbackAll();
                    return false;
                }
                ObjectListSet.FromInspectionList(list, db, false)
                        .Save(db, activity.getSettingsDao(), null, 0, 0, activity, false, null);
            } else {
                TextTemplate template = XmlParser.parseTemplate(in, null, 0, 0);
                if (template == null || db.getTextTemplate(template.GetId()) != null) {
                    db.rollbackAll();
                    return false;
                }
                db.saveTextTemplates(Collections.singletonList(template));
            }
            // Reached only when the template was saved without an exception.
            db.commitAll();
            return true;
        } catch (Exception e) {
            logger().error("importTemplate " + xml.getName(), e);
            db.rollbackAll();
            return false;
        } finally {
            // Auto-commit is turned back on on every path, including the early returns.
            db.setAutoCommit(true);
        }
    }

    /** The unpacked folder "inspection_&lt;id&gt;" goes to the work folder (existing files stay). */
    private static void copyInspectionFiles(File unpackedFolder) {
        if (!unpackedFolder.isDirectory()) {
            return;
        }
        // The target folder in the work folder has the same name as the unpacked one.
        copyTree(unpackedFolder, new File(FileStorage.getWorkDir(), unpackedFolder.getName()));
    }

    /**
     * Copies recursively; a source that is not a folder or cannot be listed copies nothing.
     */
    private static void copyTree(File from, File to) {
        File[] children = from.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                copyTree(child, target);
            } else if (!target.exists()) {
                FileStorage.copy(child, target);
            }
        }
    }

    // ------------------------------------------------------------------ database import

    /** Unpacks, checks and imports a database export; the main screen then starts anew. */
    public static void importDatabase(final ChecklistActivity activity, final File file) {
        // Carries a refusal from the background task to onResult.
        final ImportRefusedException[] refused = {null};
        activity.runTask(StringIds.db_importieren, new ListFilter() {
            @Override
            public boolean execute(ProgressListener progress) {
                try {
                    replaceData(file, new File(FileStorage.getImportPath()), activity);
                    return true;
                } catch (ImportRefusedException e) {
                    logger().warn("importDatabase refused " + file, e);
                    refused[0] = e;
                    return false;
                }
            }
        }, new TreeCallback() {
            @Override
            public void onResult(Object result) {
                if (refused[0] != null) {
                    showRefused(activity, refused[0]);
                    return;
                }
                Toast.makeText(activity, activity.getResources().getString(StringIds.db_import_erfolgreich) + " "
                        + activity.getResources().getString(StringIds.db_import_restart), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(activity, Inspections_ListActivity.class);
                // The new main screen starts a fresh task and clears the back stack, so no open
                // screen keeps showing data from before the import.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }

            @Override
            public void onProgress(ProgressListener progress) {
            }
        }, false, true);
    }

    /**
     * Replaces the app's data with the database export: the tables' rows come from the exported
     * app.db (the columns both databases have), the inspections' folders from the zip.
     */
    public static void replaceData(File zip, File dir, ChecklistActivity activity) throws ImportRefusedException {
        // Emptied first, so leftovers of an earlier import cannot mix in.
        FileStorage.delete(dir, false);
        try {
            SampleZipImporter.unzip(zip, dir);
            SampleZipImporter.checkInfo(new File(dir, "info." + FileStorage.infoExtension), activity);
            File imported = new File(dir, DATABASE_ENTRY);
            // A zip that passes the info check but holds no app.db is refused with the
            // wrong-info-file message.
            if (!imported.isFile()) {
                throw new ImportRefusedException(StringIds.unzip_wrong_infofile, "no " + DATABASE_ENTRY);
            }
            // Rows are replaced before any file is touched; if copyRows fails, the inspections'
            // folders are still the old ones.
            copyRows(activity.getDatabaseHelper().getWritableDatabase(), imported);
            InspectionTreeHelper.clearCaches();

            File work = new File(FileStorage.getWorkDir());
            // The old inspection folders are removed before the export's folders come in, so the
            // files match the new rows.
            FileStorage.delete(work, false);
            File[] folders = dir.listFiles();
            if (folders != null) {
                for (File folder : folders) {
                    // Only top-level folders named with the inspection prefix are copied; other
                    // unpacked folders are ignored.
                    if (folder.isDirectory() && folder.getName().startsWith(FileStorage.INSPECTION_DIR_PREFIX)) {
                        copyTree(folder, new File(work, folder.getName()));
                    }
                }
            }
        } catch (IOException e) {
            throw new ImportRefusedException(StringIds.unzip_fehler, e.toString());
        } finally {
            // The import folder is deleted whether the import succeeded or was refused.
            FileStorage.delete(dir, false);
        }
    }

    /** Copies every table's rows of the other database file over the open database's rows. */
    static void copyRows(SQLiteDatabase db, File other) throws IOException {
        // SQLite does not allow ATTACH inside a transaction, so the attach comes before
        // beginTransaction and the DETACH after endTransaction. The path is bound as a parameter.
        db.execSQL("ATTACH DATABASE ? AS imported", new Object[]{other.getPath()});
        try {
            // The tables to refill come from the open database, leaving out SQLite's internal
            // tables and android_metadata.
            List<String> tables = names(db, "SELECT name FROM main.sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'");
            Set<String> importedTables = new LinkedHashSet<>(names(db, "SELECT name FROM imported.sqlite_master WHERE type = 'table'"));
            // One transaction over all tables: if any statement fails, endTransaction without
            // success rolls back everything, and the old data stays.
            db.beginTransaction();
            try {
                for (String table : tables) {
                    // Every table of the open database is emptied, including tables the export
                    // lacks; those stay empty.
                    db.execSQL("DELETE FROM main." + quote(table));
                    if (!importedTables.contains(table)) {
                        continue;
                    }
                    List<String> columns = columns(db, "main", table);
                    // Only columns both databases have are copied, in the open database's column
                    // order. For example, main (id, title, note) and imported (id, title, old)
                    // copy id and title, and note takes its default value.
                    columns.retainAll(columns(db, "imported", table));
                    // A table with no shared column stays empty.
                    if (columns.isEmpty()) {
                        continue;
                    }
                    StringBuilder list = new StringBuilder();
                    for (String column : columns) {
                        list.append(list.length() > 0 ? ", " : "").append(quote(column));
                    }
                    // A single INSERT ... SELECT per table copies all its rows across the attached
                    // databases.
                    db.execSQL("INSERT INTO main." + quote(table) + " (" + list + ") SELECT " + list + " FROM imported." + quote(table));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            // SQLite failures are thrown as RuntimeException; they are wrapped in IOException,
            // which replaceData turns into a refusal.
            throw new IOException(e.toString(), e);
        } finally {
            // The export database is detached on every path, so the next ATTACH under the name
            // "imported" can succeed.
            db.execSQL("DETACH DATABASE imported");
        }
    }

    /**
     * Collects the first column of every row the query returns.
     */
    private static List<String> names(SQLiteDatabase db, String sql) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    private static List<String> columns(SQLiteDatabase db, String schema, String table) {
        List<String> columns = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA " + schema + ".table_info(" + quote(table) + ")", null)) {
            int name = c.getColumnIndex("name");
            while (c.moveToNext()) {
                columns.add(c.getString(name));
            }
        }
        return columns;
    }

    /** A table or column name as an SQL identifier (names come from the databases' own schema). */
    private static String quote(String identifier) {
        // Any double quote inside is doubled, for example my"t becomes "my""t".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
