/*
 * Builds the data-export screen: the export directory with its free and total space, section
 * titles, and buttons that export the whole database or open list dialogs to export or delete
 * inspections, checklist templates and text templates. refreshExportPanel sets all of this up and
 * runs from onCreate and onNewIntent. A full export runs in two stages: a task collects the paths
 * of existing files, then its callback starts an ExportTask that writes them into one timestamped
 * file. The screen also shows a help overlay, at least on the first visit, and a help popup whose
 * menu entry follows AppSettings.
 */
package com.dravanex.checklist.activities;

import app.checklist.core.R;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.menu.OverflowMenuHost;
import app.resources.StringIds;
import app.checklist.core.settings.AppSettings;
import app.resources.dialog.FileActions;
import app.export.dialog.ListDialog;

import com.dravanex.checklist.activities.base.BaseLeftNavActivity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.helper.DateFormatter;
import com.dravanex.checklist.helper.HelpListener;
import com.dravanex.checklist.helper.InfoWriter;
import com.dravanex.checklist.helper.InspectionTreeHelper;
import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.SettingsHelper;
import com.dravanex.checklist.helper.ViewHelper;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.tasks.ExportTask;
import com.dravanex.checklist.helper.tasks.TreeCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

public class ExportActivity extends BaseLeftNavActivity implements HelpListener, OverflowMenuHost {
    /**
     * Set the first time showOverscreenHelpIfNeeded shows the overlay, so that only the stored
     * once-flag check can show it again from this instance.
     */
    private boolean overscreenHelpShown = false;
    /**
     * Time in milliseconds of the last accepted click, shared by all eight button listeners in
     * refreshExportPanel. A click within 1000 ms of it on any of those buttons is ignored, and a
     * rejected click does not move it, so rapid tapping keeps being dropped until a full second
     * has passed since the last accepted one.
     */
    private long lastClickTime = 0;

    @Override
    public int getLayoutId() {
        return R.layout.activity_export;
    }

    @Override
    public String getPageTitleText() {
        return this.getResources().getString(StringIds.menu_data_export);
    }

    @Override
    public int getMenuResId() {
        return R.menu.menu_importexport;
    }

    @Override
    public int getNavMenuId() {
        return R.id.drawer_data_export;
    }

    /**
     * Recomputes every label and button state from current storage and database counts, so it can
     * run more than once. Each call sets the click listeners again, and setOnClickListener
     * replaces the previous listener instead of adding a second one.
     */
    public void refreshExportPanel() {
        refreshTitles();

        TextView speicherortView = (TextView) this.findViewById(R.id.speicherort);
        TextView freiSpeicherspeicherView = (TextView) this.findViewById(R.id.freier_speicher);

        speicherortView.setText(FileStorage.getExportDirectory());
        File exportDirectory = new File(FileStorage.getExportDirectory());
        // formatFileSize turns the byte counts into short localized sizes, so the line reads, for
        // example, as the free-space label followed by 1.5 GB/32 GB.
        String sizeAvailable = Formatter.formatFileSize(this, exportDirectory.getFreeSpace());
        String sizeTotalAvailable = Formatter.formatFileSize(this, exportDirectory.getTotalSpace());

        // Below, the threshold 300 * 1024 * 1024 = 314,572,800 bytes is computed in int
        // arithmetic, which stays under Integer.MAX_VALUE, and is widened to long only for the
        // comparison with getFreeSpace.
        freiSpeicherspeicherView.setText(this.getResources().getString(StringIds.freier_speicher) + " " + sizeAvailable + "/" + sizeTotalAvailable);
        // show red when less then 300mb free
        if (exportDirectory.getFreeSpace() < (300 * 1024 * 1024))
            freiSpeicherspeicherView.setTextColor(getResources().getColor(R.color.red));

        // set title of panel-buttons
        TextView memoryTitle = (TextView) this.findViewById(R.id.memory_title).findViewById(R.id.label);
        // Like memory_title, each section header is an included layout whose TextView has the
        // shared id label, so the label is looked up inside the header view rather than on the
        // activity.
        TextView dbTitle = (TextView) this.findViewById(R.id.db_title).findViewById(R.id.label);
        TextView prTitle = (TextView) this.findViewById(R.id.pr_title).findViewById(R.id.label);
        TextView plvTitle = (TextView) this.findViewById(R.id.plv_title).findViewById(R.id.label);
        TextView tvTitle = (TextView) this.findViewById(R.id.tv_title).findViewById(R.id.label);

        memoryTitle.setText(this.getResources().getString(StringIds.speicherort));
        dbTitle.setText(this.getResources().getString(StringIds.komplette_datenbank));
        prTitle.setText(this.getResources().getString(StringIds.einzelne_pruefungen));
        plvTitle.setText(this.getResources().getString(StringIds.einzelne_prueflistenvorlagen));
        tvTitle.setText(this.getResources().getString(StringIds.einzelne_textvorlagen));

        final Button editExportButton = (Button) findViewById(R.id.db_export);
        final Button deleteExportButton = (Button) findViewById(R.id.db_loeschen);
        final Button editInspectionButton = (Button) findViewById(R.id.pr_export);
        final Button deleteInspectionButton = (Button) findViewById(R.id.pr_loeschen);
        long inspectionCount = getDatabaseHelper().countInspections();
        // An export button is enabled only when its table has at least one row, so a count of 0
        // greys that export out. The delete buttons are not gated by any count.
        ViewHelper.setViewEnabled(editInspectionButton, inspectionCount > 0);
        final Button editChecklistTemplateButton = (Button) findViewById(R.id.plv_export);
        final Button deleteChecklistTemplateButton = (Button) findViewById(R.id.plv_loeschen);
        long checklistTemplateCount = getDatabaseHelper().countTemplates();
        ViewHelper.setViewEnabled(editChecklistTemplateButton, checklistTemplateCount > 0);
        final Button editTextTemplateButton = (Button) findViewById(R.id.tv_export);
        final Button deleteTextTemplateButton = (Button) findViewById(R.id.tv_loeschen);
        long textTemplateCount = getDatabaseHelper().countTextTemplates();
        ViewHelper.setViewEnabled(editTextTemplateButton, textTemplateCount > 0);
        final TextView filenameView = (TextView) this.findViewById(R.id.title);

        // hide some elements based on settings
        this.findViewById(R.id.import_export_button_wrapper).setVisibility(View.GONE);
        // The wrapper was just hidden unconditionally, so when import/export is disabled the whole
        // button panel stays gone and no listeners are attached. When it is enabled, every button
        // is shown again and gets its listener.
        if (SettingsHelper.isImportExportEnabled(this)) {
            editExportButton.setVisibility(View.VISIBLE);
            deleteExportButton.setVisibility(View.VISIBLE);
            editInspectionButton.setVisibility(View.VISIBLE);
            deleteInspectionButton.setVisibility(View.VISIBLE);
            editChecklistTemplateButton.setVisibility(View.VISIBLE);
            deleteChecklistTemplateButton.setVisibility(View.VISIBLE);
            editTextTemplateButton.setVisibility(View.VISIBLE);
            deleteTextTemplateButton.setVisibility(View.VISIBLE);

            this.findViewById(R.id.import_export_button_wrapper).setVisibility(View.VISIBLE);

            // fill with data
            editExportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date d = new Date();
                    // Debounce against the shared timestamp: a click at 1500 ms after one accepted
                    // at 900 ms gives 600, which is under 1000, so it is dropped. The same check
                    // guards every panel button.
                    if (d.getTime() - lastClickTime < 1000) {
                        getLogger().debug("Clicked too fast!");
                        return;
                    }
                    lastClickTime = d.getTime();
                    getLogger().debug("Export clicked");

                    final ArrayList<String> exportPaths = new ArrayList<String>();
                    // The target name is the export prefix, an underscore, the current date
                    // formatted by DateFormatter and the export extension, placed in the export
                    // directory. It is fixed at click time and only written later by ExportTask.
                    final File exportFile = new File(FileStorage.getExportDirectory(), FileStorage.exportPrefix + "_" + DateFormatter.format(new Date()) + FileStorage.exportExtension);
                    // getDatabasePath resolves app.db in the app's database location. If that file
                    // is missing, the export stops with a toast and no task starts.
                    final File dbFile = getDatabasePath("app.db");
                    if (dbFile.exists()) {
                        // Stage one runs this ListFilter through runTask to gather paths. The
                        // second callback's onResult starts stage two, so ExportTask receives
                        // exportPaths only after the list is complete.
                        runTask(StringIds.db_exportieren, new ListFilter() {
                            @Override
                            public boolean execute(ProgressListener progress) {
                                // Candidate files go in order: the database, then the info file,
                                // then the inspection files. Existence is checked only once, after
                                // the whole list is built.
                                ArrayList<File> exportDirectoryMapping = new ArrayList<>();
                                exportDirectoryMapping.add(dbFile);
                                File infoFile = new File(FileStorage.getExportDirectory(), "info." + FileStorage.infoExtension);
                                // The info file records the app settings and the fixed version
                                // number 23 next to the data. If it cannot be opened,
                                // FileNotFoundException is only printed, the info file is left out
                                // of the list and the export continues without it.
                                try {
                                    PrintWriter out = new PrintWriter(infoFile);
                                    InfoWriter info = new InfoWriter();
                                    info.settings = AppSettings.getInstance().getSettingsInfo((ChecklistActivity) ExportActivity.this);
                                    info.version = 23;
                                    out.print(info.build(ExportActivity.this));
                                    out.close();
                                    out.flush();
                                    exportDirectoryMapping.add(infoFile);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }

                                // For each inspection, every direct entry of its work directory
                                // inspection_<id> is added. listFiles returns null when that path
                                // is not a directory or cannot be listed, and such inspections,
                                // like empty ones, add nothing.
                                for (Inspection i : ExportActivity.this.getDatabaseHelper().getAllInspections()) {
                                    File inspectionDirectory = new File(FileStorage.getWorkDir(), "inspection_" + i.GetId());
                                    File[] inspectionDirectoryMapping = inspectionDirectory.listFiles();
                                    if (inspectionDirectoryMapping != null && inspectionDirectoryMapping.length > 0) {
                                        for (File file : inspectionDirectoryMapping) {
                                            exportDirectoryMapping.add(file);
                                        }
                                    }
                                }
                                // Only existing files reach exportPaths. Missing ones are logged
                                // as errors and skipped, and the filter returns true either way.
                                for (File file : exportDirectoryMapping) {
                                    if (!file.exists()) {
                                        ExportActivity.this.getLogger().error("File doesnt exist: " + file);
                                    } else {
                                        exportPaths.add(file.getPath());
                                    }
                                }
                                return true;
                            }
                        }, new TreeCallback() {
                            @Override
                            public void onProgress(ProgressListener process) {

                            }

                            @Override
                            public void onResult(Object result) {
                                // ExportTask writes to the file chosen at click time and reports
                                // one of two results. A String is shown as a long toast after a
                                // system-message label. A File is passed to
                                // FileActions.showExportedFile, and its name appears in the
                                // db_filename label, which is made visible here.
                                ExportTask task = new ExportTask(exportFile, ExportActivity.this, new TreeCallback() {
                                    @Override
                                    public void onProgress(ProgressListener process) {
                                    }

                                    @Override
                                    public void onResult(Object result) {
                                        if (result instanceof String) {
                                            getLogger().info("Export", "onPostExecute " + result);
                                            Toast.makeText(ExportActivity.this, ExportActivity.this.getResources().getString(StringIds.android_meldet) + " " + result, Toast.LENGTH_LONG).show();
                                        } else if (result instanceof File) {
                                            FileActions.showExportedFile(ExportActivity.this, (File) result);
                                            final TextView filenameView = (TextView) ExportActivity.this.findViewById(R.id.db_filename);
                                            filenameView.setVisibility(View.VISIBLE);
                                            filenameView.setText(ExportActivity.this.getResources().getString(StringIds.letzter_export_dateiname) + " " + ((File) result).getName());
                                        }
                                    }
                                }, true);
                                // execute receives the list from stage one, so paths skipped there
                                // because their files were missing never reach ExportTask.
                                task.execute(exportPaths);
                            }
                        }, true, true);
                    } else {
                        getLogger().info("Export", "Didnt found Database File at " + dbFile);
                        Toast.makeText(ExportActivity.this, ExportActivity.this.getResources().getString(StringIds.android_meldet) + " " + ExportActivity.this.getResources().getString(StringIds.db_nicht_gefunden), Toast.LENGTH_LONG).show();
                    }
                }
            });
            editInspectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date d = new Date();
                    if (d.getTime() - lastClickTime < 1000) {
                        getLogger().debug("Clicked too fast!");
                        return;
                    }
                    lastClickTime = d.getTime();

                    // The selection buttons share the debounce and differ only in the title and
                    // DialogKind passed to showListDialog. This one picks inspections to export.
                    // The ones below pick exported databases, inspections, checklist templates or
                    // text templates to delete, or checklist and text templates to export.
                    showListDialog(StringIds.export_pruefungen_auswaehlen, ListDialog.DialogKind.INSPECTION, null, true);
                }
            });
            deleteInspectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Date d = new Date();
                    if (d.getTime() - lastClickTime < 1000) {
                        getLogger().debug("Clicked too fast!");
                        return;
                    }
                    lastClickTime = d.getTime();

                    showListDialog(StringIds.pr_loeschen, ListDialog.DialogKind.EXPORTIERTE_PRUEFUNGEN_LOESCHEN, null, true);
                }
            });
            deleteExportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Date d = new Date();
                    if (d.getTime() - lastClickTime < 1000) {
                        getLogger().debug("Clicked too fast!");
                        return;
                    }
                    lastClickTime = d.getTime();

                    showListDialog(StringIds.db_loeschen, ListDialog.DialogKind.EXPORTIERTE_DATENBANKEN_LOESCHEN, null, true);
                }
            });

            deleteChecklistTemplateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Date d = new Date();
                    if (d.getTime() - lastClickTime < 1000) {
                        getLogger().debug("Clicked too fast!");
                        return;
                    }
                    lastClickTime = d.getTime();

                    showListDialog(StringIds.plv_loeschen, ListDialog.DialogKind.EXPORTIERTE_PRUEFLISTENVORLAGEN_LOESCHEN, null, true);
                }
            });
            deleteTextTemplateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Date d = new Date();
                    if (d.getTime() - lastClickTime < 1000) {
                        getLogger().debug("Clicked too fast!");
                        return;
                    }
                    lastClickTime = d.getTime();

                    showListDialog(StringIds.tv_loeschen, ListDialog.DialogKind.EXPORTIERTE_TEXTVORLAGEN_LOESCHEN, null, true);
                }
            });
            editChecklistTemplateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Date d = new Date();
                    if (d.getTime() - lastClickTime < 1000) {
                        getLogger().debug("Clicked too fast!");
                        return;
                    }
                    lastClickTime = d.getTime();

                    showListDialog(StringIds.export_prueflistenvorlagen_auswaehlen, ListDialog.DialogKind.INSPECTIONLIST_USERTEMPLATES, null, true);
                }
            });
            editTextTemplateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Date d = new Date();
                    if (d.getTime() - lastClickTime < 1000) {
                        getLogger().debug("Clicked too fast!");
                        return;
                    }
                    lastClickTime = d.getTime();

                    showListDialog(StringIds.export_textvorlagen_auswaehlen, ListDialog.DialogKind.TEXTTEMPLATE, null, true);
                }
            });
        }
    }

    /**
     * Recomputes only the free-space line, with the same text and the same 314,572,800-byte red
     * threshold as refreshExportPanel. It leaves titles, buttons and listeners untouched.
     */
    public void refreshFreeSpace() {
        TextView freiSpeicherspeicherView = (TextView) this.findViewById(R.id.freier_speicher);
        File exportDirectory = new File(FileStorage.getExportDirectory());
        String sizeAvailable = Formatter.formatFileSize(this, exportDirectory.getFreeSpace());
        String sizeTotalAvailable = Formatter.formatFileSize(this, exportDirectory.getTotalSpace());

        freiSpeicherspeicherView.setText(this.getResources().getString(StringIds.freier_speicher) + " " + sizeAvailable + "/" + sizeTotalAvailable);
        if (exportDirectory.getFreeSpace() < (300 * 1024 * 1024))
            freiSpeicherspeicherView.setTextColor(getResources().getColor(R.color.red));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Empties the temp directory before the panel is built. If import/export is disabled, a
        // toast is shown as well as hiding the button panel. The help check runs last, once the
        // views are set up.
        FileStorage.delete(new File(FileStorage.getTempDirectory()), false);
        refreshExportPanel();

        if (!SettingsHelper.isImportExportEnabled(this)) {
            Toast.makeText(this, this.getResources().getString(StringIds.import_export_disabled), Toast.LENGTH_LONG).show();
        }
        showOverscreenHelpIfNeeded();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running screen rebuilds the panel, so counts and button
        // states reflect data changed elsewhere.
        refreshExportPanel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the foreground, not only on first creation.
        InspectionTreeHelper.clearCaches();
    }

    @Override
    public void showHelpOverlay() {
        // Removes any overlay already on screen before scheduling a new one.
        hideHelp();
        // A one-element array, so the anonymous listener can change the flag. The global-layout
        // listener removes itself, and the flag makes it act only on the first layout pass.
        final boolean[] show = {true};
        getDrawerLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!show[0])
                    return;
                show[0] = false;
                getDrawerLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Once the first layout pass has happened, the overlay is posted 100 ms later on
                // the drawer layout.
                getDrawerLayout().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showHelp();
                        RelativeLayout helpLayout = getHelpLayer();
                        final View v = View.inflate(ExportActivity.this, R.layout.centered_text, null);
                        // The hint view is added on top of the help layer that showHelp has just
                        // displayed.
                        helpLayout.addView(v);
                        final TextView textView = (TextView) v.findViewById(R.id.centered_text);
                        textView.setText(ExportActivity.this.getResources().getString(StringIds.help_export_hint_text));
                        // Tapping the text, its inflated container or anywhere on the help layer
                        // closes the overlay.
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideHelp();
                            }
                        });
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideHelp();
                            }
                        });
                        helpLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideHelp();
                            }
                        });
                    }
                }, 100);
            }
        });
    }

    @Override
    public void showOverscreenHelpIfNeeded() {
        // Java evaluates && before ||, so the test is: (not yet shown by this instance AND
        // OVERSCREEN_HELP stored AND true) OR OVERSCREEN_HELP_ONCE_EXPORT not stored. On a first
        // visit ever the once-flag is absent, so the overlay shows whatever OVERSCREEN_HELP says.
        // The flag is then saved, so later visits show it only when OVERSCREEN_HELP is stored as
        // true and this instance has not shown it yet.
        if (!overscreenHelpShown && getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP) && getSettingsDao().getSetting(Setting.SettingType.OVERSCREEN_HELP).GetValue_AsBoolean() || !getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP_ONCE_EXPORT)) {
            getSettingsDao().saveSetting(new Setting(Setting.SettingType.OVERSCREEN_HELP_ONCE_EXPORT, true));
            overscreenHelpShown = true;
            showHelpOverlay();
        }
    }

    @Override
    public void prepareMenu(Menu menu) {
        // After the base preparation, the overflow item, if this menu has one, is shown and
        // enabled only when AppSettings allows the overscreen help. Otherwise it is hidden and
        // disabled.
        super.prepareMenu(menu);
        MenuItem overflow = menu.findItem(R.id.overflow);
        if (overflow != null) {
            if (AppSettings.getInstance().isOverscreenAllowed()) {
                overflow.setVisible(true).setEnabled(true);
            } else {
                overflow.setVisible(false).setEnabled(false);
            }
        }
    }

    @Override
    public void handleMenuItem(MenuItem item){
        // Opens the popup_help menu anchored on the overflow view. A tapped entry is routed
        // through onOptionsItemSelected as if chosen from the options menu, and the popup's menu
        // is passed through onPrepareOptionsMenu after it is shown.
        if (item.getItemId() == R.id.overflow) {
            PopupMenu popup = new PopupMenu(this, findViewById(R.id.overflow));
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    onOptionsItemSelected(item);
                    return false;
                }
            });
            popup.getMenuInflater().inflate(R.menu.popup_help, popup.getMenu());
            popup.show();
            onPrepareOptionsMenu(popup.getMenu());
        }
    }

    @Override
    public boolean isExportEnabled() {
        return true;
    }

    @Override
    public boolean isArrowLogo() {
        return false;
    }
}
