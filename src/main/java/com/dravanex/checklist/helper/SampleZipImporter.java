package com.dravanex.checklist.helper;

import android.widget.Toast;

import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.Setting.SettingType;
import com.dravanex.checklist.data.helper.ObjectListSet;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.tasks.TreeCallback;
import com.dravanex.checklist.helper.xml.XmlParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports the inspections of a zip in the form of the app's export: the info file
 * ("info." + FileStorage.infoExtension, see {@link InfoWriter}) and one XML file per inspection
 * (XmlParser's form, with its objects, checklists and fields). StartUpChecks uses it for the
 * bundled sample inspections (assets muster/muster_&lt;language&gt;.zip).
 * <p>
 * The zip is unpacked into a working folder, the info file is checked (a missing info file, another
 * package or a newer database version refuses the whole zip with its unzip_* message), and each
 * inspection is saved in its own transaction through ObjectListSet, like a copied one. Once a zip
 * has been read, the FINISHED_IMPORTING_SAMPLE_INSPECTIONS setting is set so that start-up does not
 * import the samples again.
 */
public class SampleZipImporter {

    private static Logger logger;

    private static Logger logger() {
        if (logger == null) logger = new Logger(SampleZipImporter.class);
        return logger;
    }

    /** The zip cannot be imported; messageRes says why. */
    public static class ImportRefusedException extends Exception {
        public final int messageRes;

        ImportRefusedException(int messageRes, String detail) {
            super(detail);
            this.messageRes = messageRes;
        }
    }

    /**
     * Runs the import behind a progress dialog titled titleRes and then runs finishRunnable (also
     * when the zip is refused or the import fails, so that what waits for it goes on).
     *
     * @param targetDir         working folder the zip is unpacked into; emptied before and after
     * @param overwriteExisting an inspection that already exists is written over from the file;
     *                          otherwise it is left as it is and skipped
     * @param showResult        tell the user how many inspections were imported
     */
    public static void importZip(final File zipFile, final File targetDir, final ChecklistActivity activity, int titleRes,
                                 final Runnable finishRunnable, final boolean overwriteExisting, final boolean showResult) {
        final int[] imported = {0};
        final ImportRefusedException[] refused = {null};
        activity.runTask(titleRes, new ListFilter() {
            @Override
            public boolean execute(ProgressListener progress) {
                try {
                    imported[0] = importInspections(zipFile, targetDir, activity, progress, overwriteExisting);
                    activity.getSettingsDao().saveSetting(new Setting(SettingType.FINISHED_IMPORTING_SAMPLE_INSPECTIONS, true));
                    return true;
                } catch (ImportRefusedException e) {
                    logger().error("importZip refused " + zipFile, e);
                    refused[0] = e;
                    return false;
                }
            }
        }, new TreeCallback() {
            @Override
            public void onResult(Object result) {
                if (refused[0] != null) {
                    Toast.makeText(activity, activity.getResources().getString(refused[0].messageRes), Toast.LENGTH_LONG).show();
                } else if (showResult) {
                    Toast.makeText(activity, imported[0] + " " + activity.getResources().getString(StringIds.pruefungen_importiert), Toast.LENGTH_LONG).show();
                }
                if (finishRunnable != null) finishRunnable.run();
            }

            @Override
            public void onProgress(ProgressListener progress) {
                if (finishRunnable != null) finishRunnable.run();
            }
        }, false, false);
    }

    /**
     * Unpacks, checks and imports the zip on the calling thread; returns the number of
     * inspections saved.
     */
    public static int importInspections(File zipFile, File targetDir, ChecklistActivity activity, ProgressListener progress,
                                        boolean overwriteExisting) throws ImportRefusedException {
        FileStorage.delete(targetDir, false);
        try {
            unzip(zipFile, targetDir);
            checkInfo(new File(targetDir, "info." + FileStorage.infoExtension), activity);

            File[] xmlFiles = targetDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
            if (xmlFiles == null || xmlFiles.length == 0) {
                throw new ImportRefusedException(StringIds.unzip_no_inspections, "no inspection in " + zipFile);
            }
            Arrays.sort(xmlFiles);

            AppDatabaseHelper db = activity.getDatabaseHelper();
            int count = 0;
            for (int i = 0; i < xmlFiles.length; i++) {
                if (CancelCheck.isCancelled(progress)) break;
                if (importInspection(xmlFiles[i], activity, db, overwriteExisting)) count++;
                if (progress != null) progress.setProgress(((i + 1) * 100) / xmlFiles.length);
            }
            logger().info("Imported " + count + " of " + xmlFiles.length + " inspections from " + zipFile.getName());
            return count;
        } catch (IOException e) {
            throw new ImportRefusedException(StringIds.unzip_fehler, e.toString());
        } finally {
            FileStorage.delete(targetDir, false);
        }
    }

    /** Saves one inspection file in its own transaction; false when it was skipped or failed. */
    static boolean importInspection(File xmlFile, ChecklistActivity activity, AppDatabaseHelper db, boolean overwriteExisting) {
        Inspection inspection;
        try (InputStream in = new BufferedInputStream(new FileInputStream(xmlFile))) {
            inspection = XmlParser.parseInspection(in, null, 0, 0);
        } catch (IOException e) {
            logger().error("importInspection", e, xmlFile.getName());
            return false;
        }
        if (inspection == null) {
            logger().warn("importInspection: no inspection in " + xmlFile.getName());
            return false;
        }
        if (!overwriteExisting && db.inspectionExists(inspection.GetId())) {
            logger().info("importInspection: already there, skipped " + inspection.GetId());
            return false;
        }
        // Customer and contractor, as every new inspection gets them when it is first saved.
        inspection.InitializeDefaultContent(activity);

        db.setAutoCommit(false);
        try {
            ObjectListSet set = ObjectListSet.FromInspection(inspection, db, null, null, 0, 0, false);
            // each checklist's danger count, worst answer and earliest deadline, as answering sets them
            for (InspectionList list : set.InspectionLists) {
                list.RefetchAllCachingFieldsTogether(null);
            }
            set.Save(db, activity.getSettingsDao(), null, 0, 0, activity, false, null);
            db.commitAll();
            return true;
        } catch (Exception e) {
            logger().error("importInspection", e, xmlFile.getName());
            db.rollbackAll();
            return false;
        } finally {
            db.setAutoCommit(true);
        }
    }

    static void checkInfo(File infoFile, ChecklistActivity activity) throws IOException, ImportRefusedException {
        if (!infoFile.isFile()) {
            throw new ImportRefusedException(StringIds.unzip_wrong_infofile, "no info file");
        }
        Properties info;
        try (InputStream in = new FileInputStream(infoFile)) {
            info = InfoWriter.read(in);
        }
        String pkg = info.getProperty(InfoWriter.KEY_PACKAGE);
        if (pkg == null || !pkg.trim().equals(activity.getPackageName())) {
            throw new ImportRefusedException(StringIds.unzip_wrong_package, "package " + pkg);
        }
        int version;
        try {
            version = Integer.parseInt(info.getProperty(InfoWriter.KEY_VERSION, "").trim());
        } catch (NumberFormatException e) {
            throw new ImportRefusedException(StringIds.unzip_wrong_infofile, "version " + info.getProperty(InfoWriter.KEY_VERSION));
        }
        // An export of a newer database may hold columns this version does not know.
        if (version > activity.getDatabaseHelper().getReadableDatabase().getVersion()) {
            throw new ImportRefusedException(StringIds.unzip_wrong_dbversion, "version " + version);
        }
    }

    /** Unpacks the zip's files into targetDir (entries that would land outside it are refused). */
    static void unzip(File zipFile, File targetDir) throws IOException {
        targetDir.mkdirs();
        String root = targetDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(targetDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else if (!FileStorage.copyToFile(zin, target)) {
                    throw new IOException("Cannot write " + target);
                }
            }
        }
    }
}
