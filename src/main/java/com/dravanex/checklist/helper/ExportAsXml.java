package com.dravanex.checklist.helper;

import android.content.Context;

import app.checklist.core.settings.AppSettings;
import app.export.dialog.ListDialog;
import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Contact;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.data.helper.ISerializable;
import com.dravanex.checklist.data.helper.ObjectListSet;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.tasks.TreeCallback;
import com.dravanex.checklist.helper.xml.XmlParser;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exports objects as XML in the app's export form, which XmlParser and the import read back.
 * <p>
 * Inspections go into a zip (FileStorage.exportPrefix + timestamp + exportExtension) holding the
 * info file (InfoWriter) and one file "inspection_&lt;id&gt;.xml" per inspection; with files,
 * each inspection's folder (signatures, photos, attachments) follows as
 * "inspection_&lt;id&gt;/&lt;name&gt;". Checklist templates and text templates go into the same
 * kind of zip as "inspectionlist_&lt;id&gt;.xml" / "texttemplate_&lt;id&gt;.xml"; the attachment
 * export zips only the inspections' folders.
 * <p>
 * An object is an element named after its type whose columns (GetXmlProperties) are child
 * elements holding the value as text (dates as yyyy-MM-dd'T'HH:mm:ss, null columns left out);
 * its children sit in a container named after the collection (inspectionitems, inspectionlists,
 * inspectionsections, inspectionpoints, staticfields / extrafields, contacts).
 */
public class ExportAsXml {

    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String TAG_CONTACTS = "contacts";
    public static final String TAG_CONTACT = "contact";

    private static Logger logger;

    private static Logger getLogger() {
        if (logger == null) {
            logger = new Logger(ExportAsXml.class);
        }
        return logger;
    }

    /**
     * Exports in the background behind a progress dialog; the callback gets the written File, or
     * a String saying why nothing was written.
     *
     * @param withFiles the inspections' files go into the zip too
     * @param targetDir the folder the zip is written to
     */
    public static void export(final Collection<UUID> ids, final ChecklistActivity activity, final TreeCallback callback,
                              final ListDialog.DialogKind kind, final boolean withFiles, final String targetDir) {
        export(ids, activity, callback, kind, withFiles, newExportFile(new File(targetDir)));
    }

    /** As above, into this zip (replaced when it exists). */
    public static void export(final Collection<UUID> ids, final ChecklistActivity activity, final TreeCallback callback,
                              final ListDialog.DialogKind kind, final boolean withFiles, final File zip) {
        final Object[] result = {null};
        activity.runTask(StringIds.exportieren, new ListFilter() {
            @Override
            public boolean execute(ProgressListener progress) {
                try {
                    result[0] = exportTo(ids, activity, activity.getDatabaseHelper(), kind, withFiles, zip, progress);
                } catch (Exception e) {
                    getLogger().error("export " + kind, e);
                    result[0] = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                return result[0] instanceof File;
            }
        }, new TreeCallback() {
            @Override
            public void onResult(Object ignored) {
                if (callback != null) {
                    callback.onResult(result[0]);
                }
            }

            @Override
            public void onProgress(ProgressListener progress) {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }
        }, false, false);
    }

    /** The export itself, on the calling thread; returns the zip written into targetDir. */
    public static File exportNow(Collection<UUID> ids, Context context, AppDatabaseHelper db, ListDialog.DialogKind kind,
                                 boolean withFiles, File targetDir, ProgressListener progress) throws IOException {
        return exportTo(ids, context, db, kind, withFiles, newExportFile(targetDir), progress);
    }

    /** A new export file in dir; a second export within the same second gets "_2", "_3", ... */
    public static File newExportFile(File dir) {
        File file = new File(dir, newExportName());
        String name = file.getName().substring(0, file.getName().length() - FileStorage.exportExtension.length());
        for (int i = 2; file.exists(); i++) {
            file = new File(dir, name + "_" + i + FileStorage.exportExtension);
        }
        return file;
    }

    /** The name of a new export: FileStorage's prefix, "_", the formatted time, the extension. */
    public static String newExportName() {
        return FileStorage.exportPrefix + "_" + DateFormatter.format(new Date()) + FileStorage.exportExtension;
    }

    /** The export itself, on the calling thread, into this zip; returns it. */
    public static File exportTo(Collection<UUID> ids, Context context, AppDatabaseHelper db, ListDialog.DialogKind kind,
                                boolean withFiles, File zip, ProgressListener progress) throws IOException {
        if (ids == null || ids.isEmpty()) {
            throw new IOException(context.getString(StringIds.kein_element_ausgewaehlt));
        }
        FileStorage.checkFile(zip);
        int done = 0;
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)))) {
            if (kind != ListDialog.DialogKind.INSPECTION_FILEATTACHMENT_EXPORT) {
                putInfo(out, context, db);
            }
            for (UUID id : ids) {
                if (CancelCheck.isCancelled(progress)) {
                    throw new IOException(context.getString(StringIds.vorgang_abbrechen));
                }
                if (kind == ListDialog.DialogKind.TEXTTEMPLATE) {
                    TextTemplate template = db.getTextTemplate(id);
                    if (template != null) {
                        putEntry(out, XmlParser.TAG_TEXTTEMPLATE + "_" + id + ".xml", toBytes(template, XmlParser.TAG_TEXTTEMPLATE));
                    }
                } else if (kind == ListDialog.DialogKind.INSPECTIONLIST_USERTEMPLATES) {
                    InspectionList list = db.getInspectionList(id);
                    if (list != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        writeInspectionList(list, db, bytes);
                        putEntry(out, XmlParser.TAG_INSPECTIONLIST + "_" + id + ".xml", bytes.toByteArray());
                    }
                } else {
                    Inspection inspection = db.getInspection(id);
                    if (inspection == null) {
                        continue;
                    }
                    if (kind != ListDialog.DialogKind.INSPECTION_FILEATTACHMENT_EXPORT) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        writeInspection(inspection, db, bytes);
                        putEntry(out, FileStorage.INSPECTION_DIR_PREFIX + id + ".xml", bytes.toByteArray());
                    }
                    if (withFiles || kind == ListDialog.DialogKind.INSPECTION_FILEATTACHMENT_EXPORT) {
                        putFiles(out, inspection);
                    }
                }
                done++;
                if (progress != null) {
                    progress.setProgress((done * 100) / ids.size());
                }
            }
        } catch (IOException e) {
            zip.delete();
            throw e;
        }
        return zip;
    }

    // ------------------------------------------------------------------ inspections

    /** Writes the inspection with its fields, contacts, objects, checklists, sections and points. */
    public static void writeInspection(Inspection inspection, AppDatabaseHelper db, OutputStream out) throws IOException {
        ObjectListSet set = ObjectListSet.FromInspection(inspection, db, null, null, 0, 0, true);
        Map<UUID, LabelValue> fields = new HashMap<>();
        for (LabelValue lv : set.LabelValues) {
            fields.put(lv.GetId(), lv);
        }
        Map<UUID, List<InspectionList>> listsOfItem = group(set.InspectionLists);
        Map<UUID, List<InspectionSection>> sectionsOfList = group(set.InspectionSections);
        Map<UUID, List<InspectionPoint>> pointsOfSection = group(set.InspectionPoints);

        XmlOut xml = new XmlOut(out);
        xml.open(XmlParser.TAG_INSPECTION);
        xml.columns(inspection);
        xml.fields(XmlParser.TAG_STATICFIELDS, inspection.GetStaticFields(), fields, db);
        xml.fields(XmlParser.TAG_EXTRAFIELDS, inspection.GetExtraFields(), fields, db);
        if (!set.Contacts.isEmpty()) {
            xml.open(TAG_CONTACTS);
            for (Contact contact : set.Contacts) {
                xml.open(TAG_CONTACT);
                xml.columns(contact);
                xml.close(TAG_CONTACT);
            }
            xml.close(TAG_CONTACTS);
        }
        xml.open(XmlParser.TAG_INSPECTIONITEMS);
        for (InspectionItem item : set.InspectionItems) {
            xml.open(XmlParser.TAG_INSPECTIONITEM);
            xml.columns(item);
            xml.fields(XmlParser.TAG_STATICFIELDS, item.GetStaticFields(), fields, db);
            xml.fields(XmlParser.TAG_EXTRAFIELDS, item.GetExtraFields(), fields, db);
            xml.open(XmlParser.TAG_INSPECTIONLISTS);
            for (InspectionList list : children(listsOfItem, item.GetId())) {
                writeList(xml, list, fields, db, sectionsOfList, pointsOfSection);
            }
            xml.close(XmlParser.TAG_INSPECTIONLISTS);
            xml.close(XmlParser.TAG_INSPECTIONITEM);
        }
        xml.close(XmlParser.TAG_INSPECTIONITEMS);
        xml.close(XmlParser.TAG_INSPECTION);
        xml.finish();
    }

    /** Writes a checklist (or template) with its fields, sections and points. */
    public static void writeInspectionList(InspectionList list, AppDatabaseHelper db, OutputStream out) throws IOException {
        ObjectListSet set = ObjectListSet.FromInspectionList(list, db, true);
        Map<UUID, LabelValue> fields = new HashMap<>();
        for (LabelValue lv : set.LabelValues) {
            fields.put(lv.GetId(), lv);
        }
        List<InspectionSection> sections = new ArrayList<>(set.InspectionSections);
        if (sections.isEmpty()) {
            sections.addAll(list.GetInspectionSections());
        }
        List<InspectionPoint> points = new ArrayList<>(set.InspectionPoints);
        if (points.isEmpty()) {
            for (InspectionSection section : sections) {
                points.addAll(section.GetInspectionPoints());
            }
        }
        XmlOut xml = new XmlOut(out);
        writeList(xml, list, fields, db, group(sections), group(points));
        xml.finish();
    }

    private static void writeList(XmlOut xml, InspectionList list, Map<UUID, LabelValue> fields, AppDatabaseHelper db,
                                  Map<UUID, List<InspectionSection>> sectionsOfList,
                                  Map<UUID, List<InspectionPoint>> pointsOfSection) throws IOException {
        xml.open(XmlParser.TAG_INSPECTIONLIST);
        xml.columns(list);
        xml.fields(XmlParser.TAG_STATICFIELDS, list.GetStaticFields(), fields, db);
        xml.fields(XmlParser.TAG_EXTRAFIELDS, list.GetExtraFields(), fields, db);
        xml.open(XmlParser.TAG_INSPECTIONSECTIONS);
        for (InspectionSection section : children(sectionsOfList, list.GetId())) {
            xml.open(XmlParser.TAG_INSPECTIONSECTION);
            xml.columns(section);
            xml.open(XmlParser.TAG_INSPECTIONPOINTS);
            for (InspectionPoint point : children(pointsOfSection, section.GetId())) {
                xml.open(XmlParser.TAG_INSPECTIONPOINT);
                xml.columns(point);
                xml.close(XmlParser.TAG_INSPECTIONPOINT);
            }
            xml.close(XmlParser.TAG_INSPECTIONPOINTS);
            xml.close(XmlParser.TAG_INSPECTIONSECTION);
        }
        xml.close(XmlParser.TAG_INSPECTIONSECTIONS);
        xml.close(XmlParser.TAG_INSPECTIONLIST);
    }

    private static <T extends ISerializable> Map<UUID, List<T>> group(List<T> objects) {
        Map<UUID, List<T>> map = new HashMap<>();
        Set<UUID> seen = new HashSet<>();
        for (T o : objects) {
            if (o.GetId() != null && !seen.add(o.GetId())) {
                continue;
            }
            List<T> list = map.get(o.GetParentId());
            if (list == null) {
                list = new ArrayList<>();
                map.put(o.GetParentId(), list);
            }
            list.add(o);
        }
        return map;
    }

    private static <T> List<T> children(Map<UUID, List<T>> map, UUID parentId) {
        List<T> list = map.get(parentId);
        return list != null ? list : new ArrayList<T>();
    }

    private static byte[] toBytes(ISerializable object, String tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlOut xml = new XmlOut(bytes);
        xml.open(tag);
        xml.columns(object);
        xml.close(tag);
        xml.finish();
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ zip

    private static void putInfo(ZipOutputStream out, Context context, AppDatabaseHelper db) throws IOException {
        InfoWriter info = new InfoWriter();
        info.version = db.getReadableDatabase().getVersion();
        try {
            if (context instanceof ChecklistActivity) {
                info.settings = AppSettings.getInstance().getSettingsInfo((ChecklistActivity) context);
            }
        } catch (Exception e) {
            getLogger().warn("export settings info", e);
        }
        putEntry(out, "info." + FileStorage.infoExtension, info.build(context).getBytes(StandardCharsets.UTF_8));
    }

    private static void putEntry(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    /** The files of the inspection's folder, below "inspection_&lt;id&gt;/". */
    private static void putFiles(ZipOutputStream out, Inspection inspection) throws IOException {
        String folder = FileStorage.getInspectionPath(inspection);
        if (folder == null) {
            return;
        }
        File root = new File(folder);
        for (File file : FileStorage.getInspectionFiles(inspection)) {
            if (!file.isFile()) {
                continue;
            }
            String relative = root.toURI().relativize(file.toURI()).getPath();
            out.putNextEntry(new ZipEntry(FileStorage.INSPECTION_DIR_PREFIX + inspection.GetId() + "/" + relative));
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            out.closeEntry();
        }
    }

    // ------------------------------------------------------------------ XML

    /** A small indenting XML writer in UTF-8. */
    private static class XmlOut {
        private final Writer w;
        private int depth = 0;

        XmlOut(OutputStream out) throws IOException {
            w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        }

        void open(String tag) throws IOException {
            indent();
            w.write("<" + tag + ">\n");
            depth++;
        }

        void close(String tag) throws IOException {
            depth--;
            indent();
            w.write("</" + tag + ">\n");
        }

        void value(String tag, String text) throws IOException {
            indent();
            if (text.isEmpty()) {
                w.write("<" + tag + "/>\n");
            } else {
                w.write("<" + tag + ">" + escape(text) + "</" + tag + ">\n");
            }
        }

        /** Every column of GetXmlProperties that has a value. */
        void columns(ISerializable object) throws IOException {
            for (String column : object.GetXmlProperties()) {
                Object value = object.Get(column);
                if (value != null) {
                    value(column, format(value));
                }
            }
        }

        /** The label values of these ids in a container; nothing when there are none. */
        void fields(String container, Collection<UUID> ids, Map<UUID, LabelValue> known, AppDatabaseHelper db) throws IOException {
            if (ids == null || ids.isEmpty()) {
                return;
            }
            open(container);
            for (UUID id : ids) {
                LabelValue lv = known.get(id);
                if (lv == null) {
                    lv = db.getLabelValue(id);
                }
                if (lv != null) {
                    open(XmlParser.TAG_LABELVALUE);
                    columns(lv);
                    close(XmlParser.TAG_LABELVALUE);
                }
            }
            close(container);
        }

        void finish() throws IOException {
            w.flush();
        }

        private void indent() throws IOException {
            for (int i = 0; i < depth; i++) {
                w.write("  ");
            }
        }
    }

    static String format(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_PATTERN, Locale.US).format((Date) value);
        }
        return String.valueOf(value);
    }

    static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    // characters XML 1.0 cannot hold are left out
                    if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
