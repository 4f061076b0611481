package com.dravanex.checklist.activities.base;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.checklist.core.R;
import app.checklist.core.views.fields.sign.PhotoCallback;
import app.export.dialog.ListDialog;
import app.export.dialog.SelectableItem;
import app.export.dialog.SelectionListener;
import app.resources.StringIds;

import com.dravanex.checklist.data.AssessmentList;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.dialoglistelements.HelpValue;
import com.dravanex.checklist.helper.ImportExportHelper;
import com.dravanex.checklist.helper.ErrorHandler;
import com.dravanex.checklist.helper.HelpListener;
import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.MessageListener;
import com.dravanex.checklist.helper.FileProviderHelper;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.database.KeyValueStore;
import com.dravanex.checklist.helper.tasks.DeviceFlags;
import com.dravanex.checklist.helper.tasks.ProgressTask;
import com.dravanex.checklist.helper.tasks.TreeCallback;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * The base of every screen. It keeps the app-wide statics (the activity in front, the app
 * context, the help context), reaches the app's services (database helper, settings store,
 * logger, error handler), runs work in the background behind a progress dialog, shows the list
 * dialogs of ListDialog, and hands QR scans, photos and files between the app and other apps.
 * A subclass names its layout in getLayoutId(); onCreate sets it as the content view.
 */
public abstract class ChecklistActivity extends AppCompatActivity {

    /** Request codes of the hand-offs to other apps (the QR scan uses IntentIntegrator's own). */
    public static final int REQUEST_CAMERA = 0x5301;
    public static final int REQUEST_PICK_PHOTO = 0x5302;
    public static final int REQUEST_CAMERA_PERMISSION = 0x5303;

    private static ChecklistActivity currentActivity;
    private static ChecklistActivity appContext;
    private static final ErrorHandler errorHandler = new ErrorHandler();

    private AppDatabaseHelper databaseHelper;
    private KeyValueStore settingsDao;
    private Logger logger;

    private MessageListener scanListener;
    private PhotoCallback photoCallback;
    private File photoFile;
    private boolean photoPickerPending;
    private Runnable sections;

    // ---------------------------------------------------------------- statics

    /**
     * The screen in front: set when an activity is created and on every resume, cleared when
     * it is destroyed. Use it for anything shown to the user (dialogs, toasts, transitions,
     * starting screens).
     */
    public static ChecklistActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The app's context for app-wide things (database, settings, resources, file notices): the
     * most recently created activity that is still alive. Unlike getCurrentActivity it stays set
     * while the screens change and falls back to the screen in front when its activity ends.
     */
    public static ChecklistActivity getAppContext() {
        return appContext != null ? appContext : currentActivity;
    }

    /** The screen whose help (tour, help layer) is being shown: the one in front, if it has help. */
    public static ChecklistActivity getHelpContext() {
        return currentActivity instanceof HelpListener ? currentActivity : null;
    }

    // ---------------------------------------------------------------- lifecycle

    /** The layout set as content view in onCreate; 0 for none. */
    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        appContext = this;
        if (getLayoutId() > 0) {
            setContentView(getLayoutId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        if (appContext == null) {
            appContext = this;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentActivity == this) {
            currentActivity = null;
        }
        if (appContext == this) {
            appContext = currentActivity;
        }
        if (databaseHelper != null) {
            // Pairs the one getInstance of this activity (AppDatabaseHelper counts its users).
            databaseHelper.close();
            databaseHelper = null;
            settingsDao = null;
        }
    }

    // ---------------------------------------------------------------- services

    /** The app database, opened on first use by this activity and released when it is destroyed. */
    public synchronized AppDatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            databaseHelper = AppDatabaseHelper.getInstance(this);
        }
        return databaseHelper;
    }

    /** The settings and pending file jobs, kept in the app database. */
    public synchronized KeyValueStore getSettingsDao() {
        if (settingsDao == null) {
            settingsDao = new KeyValueStore(getDatabaseHelper().getConnectionSource());
        }
        return settingsDao;
    }

    public Logger getLogger() {
        if (logger == null) {
            logger = new Logger(getClass());
        }
        return logger;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    // ---------------------------------------------------------------- background tasks

    /**
     * Runs work on a background thread behind a progress dialog and gives its result to the
     * callback on the main thread.
     *
     * @param cancellable   the dialog offers cancel; the work sees it through isCancelled and the
     *                      callback's onProgress is called at once
     * @param indeterminate a spinner instead of a percentage bar
     * @param showDialog    false runs the work without a dialog
     * @param type          the kind of task, for the log (may be null)
     */
    public ProgressTask runTask(String title, ListFilter work, TreeCallback callback, boolean cancellable,
                                boolean indeterminate, boolean showDialog, DeviceFlags.TaskType type) {
        ProgressTask task = new ProgressTask(this, title, work, callback, cancellable, indeterminate, showDialog, type);
        task.start();
        return task;
    }

    public ProgressTask runTask(int titleRes, ListFilter work, TreeCallback callback, boolean cancellable,
                                boolean indeterminate, boolean showDialog, DeviceFlags.TaskType type) {
        return runTask(getResources().getString(titleRes), work, callback, cancellable, indeterminate, showDialog, type);
    }

    public ProgressTask runTask(String title, ListFilter work, TreeCallback callback, boolean cancellable,
                                boolean indeterminate, DeviceFlags.TaskType type) {
        return runTask(title, work, callback, cancellable, indeterminate, true, type);
    }

    public ProgressTask runTask(int titleRes, ListFilter work, TreeCallback callback, boolean cancellable,
                                boolean indeterminate, DeviceFlags.TaskType type) {
        return runTask(titleRes, work, callback, cancellable, indeterminate, true, type);
    }

    public ProgressTask runTask(int titleRes, ListFilter work, TreeCallback callback, boolean cancellable,
                                boolean indeterminate) {
        return runTask(titleRes, work, callback, cancellable, indeterminate, true, null);
    }

    /** Work that returns nothing: the callback's result is true, or false when it threw. */
    public ProgressTask runTask(int titleRes, Runnable work, TreeCallback callback, boolean cancellable,
                                boolean indeterminate, DeviceFlags.TaskType type) {
        return runTask(titleRes, ProgressTask.asWork(work), callback, cancellable, indeterminate, true, type);
    }

    public ProgressTask runTask(int titleRes, Runnable work, TreeCallback callback, boolean cancellable,
                                boolean indeterminate) {
        return runTask(titleRes, ProgressTask.asWork(work), callback, cancellable, indeterminate, true, null);
    }

    // ---------------------------------------------------------------- list dialogs

    /**
     * Shows the ListDialog of this kind with the entries of getSelectableItems; the choice goes
     * to the listener (single-select) or to the dialog's confirm action (multi-select).
     */
    public void showListDialog(int titleRes, ListDialog.DialogKind kind, SelectionListener listener, boolean multiSelect) {
        ListDialog.showDialogFromProvider(titleRes, kind, this::getSelectableItems, listener, this, multiSelect);
    }

    /**
     * The entries a list dialog of this kind offers. Kinds that need a screen's own data are
     * answered by that screen (override and call super for the rest); a kind nobody answers
     * gives an empty list.
     */
    public ArrayList<SelectableItem> getSelectableItems(ListDialog.DialogKind kind) {
        ArrayList<SelectableItem> items = new ArrayList<>();
        switch (kind) {
            case HILFE:
                items.add(new HelpValue(getResources().getString(StringIds.hilfe_onscreen), HelpValue.ID_OnScreen));
                items.add(new HelpValue(getResources().getString(R.string.hilfe_videotutorials), HelpValue.ID_VideoTutorials));
                break;
            case INSPECTION:
                items.addAll(getDatabaseHelper().getInspectionsSummary());
                break;
            case INSPECTIONLIST_USERTEMPLATES:
                items.addAll(getDatabaseHelper().getTemplateLists(true));
                break;
            case TEXTTEMPLATE:
                items.addAll(getDatabaseHelper().getAllTextTemplates());
                break;
            case ANTWORTMOEGLICHKEITEN:
                // The lists a new point can get: those not marked deleted.
                for (AssessmentList list : getDatabaseHelper().getAllAssessmentLists()) {
                    if (!list.IsDeleted()) {
                        items.add(list);
                    }
                }
                break;
            case ALL_AVAILABLE_ANTWORTMOEGLICHKEITEN:
                // Also the lists marked deleted, which existing points may still use.
                items.addAll(getDatabaseHelper().getAllAssessmentLists());
                break;
            case EXPORTIERTE_PRUEFUNGEN_LOESCHEN:
            case EXPORTIERTE_DATENBANKEN_LOESCHEN:
            case EXPORTIERTE_PRUEFLISTENVORLAGEN_LOESCHEN:
            case EXPORTIERTE_TEXTVORLAGEN_LOESCHEN:
            case EXPORTIERTE_PRUEFUNGS_BILDER_LOESCHEN:
            case DB_IMPORT_FILES:
            case PR_IMPORT_FILES:
            case PLV_IMPORT_FILES:
            case TV_IMPORT_FILES:
                // The export folder's files that hold this kind's content.
                items.addAll(ImportExportHelper.getExportFileItems(kind));
                break;
            default:
                getLogger().warn("getSelectableItems", "no entries for " + kind);
                break;
        }
        return items;
    }

    // ---------------------------------------------------------------- QR scan

    /** The next QR scan result (IntentIntegrator) goes to this listener: the code, or null when cancelled. */
    public void setScanListener(MessageListener listener) {
        this.scanListener = listener;
    }

    // ---------------------------------------------------------------- photos

    /** Takes a photo with the camera app; it is written into the callback's target folder. */
    public void openCamera(PhotoCallback callback) {
        startPhoto(callback, false);
    }

    /** Lets the user take a photo or pick one from the gallery; it ends up in the target folder. */
    public void pickPhoto(PhotoCallback callback) {
        startPhoto(callback, true);
    }

    private void startPhoto(PhotoCallback callback, boolean withGallery) {
        this.photoCallback = callback;
        this.photoPickerPending = withGallery;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Continued in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        launchPhotoIntent();
    }

    private void launchPhotoIntent() {
        File dir = photoCallback.getTargetFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            getLogger().error("launchPhotoIntent", "cannot create " + dir);
        }
        // Attachments are found again by the UUID in their file name.
        photoFile = new File(dir, UUID.randomUUID().toString() + ".jpg");

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = FileProviderHelper.toUri(this, photoFile, camera);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, output);
        try {
            if (photoPickerPending) {
                Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
                gallery.setType("image/*");
                gallery.addCategory(Intent.CATEGORY_OPENABLE);
                Intent chooser = Intent.createChooser(gallery, getResources().getString(StringIds.foto));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
                startActivityForResult(chooser, REQUEST_PICK_PHOTO);
            } else {
                startActivityForResult(camera, REQUEST_CAMERA);
            }
        } catch (ActivityNotFoundException e) {
            getLogger().error("launchPhotoIntent", e);
            Toast.makeText(this, getResources().getString(StringIds.android_meldet) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void photoResult(int requestCode, int resultCode, Intent data) {
        PhotoCallback callback = photoCallback;
        File target = photoFile;
        photoCallback = null;
        photoFile = null;
        if (callback == null || target == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri picked = requestCode == REQUEST_PICK_PHOTO && data != null ? data.getData() : null;
        if (picked != null) {
            // A gallery photo is copied into the target folder.
            try (InputStream in = getContentResolver().openInputStream(picked);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                getLogger().error("photoResult copy " + picked, e);
                return;
            }
        }
        callback.onPhotoTaken(target.getPath(), target.getName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION && photoCallback != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchPhotoIntent();
            } else {
                photoCallback = null;
            }
        }
    }

    // ---------------------------------------------------------------- files

    /** Opens the file in an app that can show its type (through the app's FileProvider). */
    public void openFile(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileProviderHelper.toUri(this, file, intent);
        if (uri == null) {
            Toast.makeText(this, "Cannot get URI! " + file, Toast.LENGTH_SHORT).show();
            return;
        }
        intent.setDataAndType(uri, mimeTypeOf(file));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            getLogger().warn("openFile", e);
            Toast.makeText(this, getResources().getString(StringIds.android_meldet) + " " + file.getName(), Toast.LENGTH_LONG).show();
        }
    }

    static String mimeTypeOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "*/*";
    }

    // ---------------------------------------------------------------- results

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scan != null) {
            MessageListener listener = scanListener;
            scanListener = null;
            if (listener != null) {
                listener.onMessage(scan.getContents());
            }
            return;
        }
        if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_PICK_PHOTO) {
            photoResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ---------------------------------------------------------------- language

    /**
     * Shows the screen in the language of the LANGUAGE setting (after it was set or changed):
     * the resources get that locale, then the menu and the titles are built again.
     */
    public void refreshUi(ChecklistActivity activity) {
        Setting language = activity.getSettingsDao().getSetting(Setting.SettingType.LANGUAGE);
        if (language != null && language.GetValue() != null && !language.GetValue().isEmpty()) {
            Locale locale = new Locale(language.GetValue());
            Locale.setDefault(locale);
            Configuration config = new Configuration(activity.getResources().getConfiguration());
            config.setLocale(locale);
            activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        }
        activity.invalidateOptionsMenu();
        if (activity instanceof BaseActionbarActivity) {
            ((BaseActionbarActivity) activity).refreshTitles();
        }
    }

    // ---------------------------------------------------------------- navigation

    /** The entry this screen shows, for the screen transitions; null when it shows none. */
    public SelectableItem getItemModel() {
        return null;
    }

    /** Keeps the step to run once the screen transition that is about to play has ended. */
    public void addSections(Runnable afterTransition) {
        this.sections = afterTransition;
    }

    /** Runs (once) the step kept by addSections; called by the transition when it ends. */
    public void runSections() {
        Runnable r = sections;
        sections = null;
        if (r != null) {
            r.run();
        }
    }
}
