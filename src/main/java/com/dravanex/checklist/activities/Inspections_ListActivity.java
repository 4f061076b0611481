/*
 * Lists inspections and offers three ways to jump straight to one: a search over all inspection
 * items, an NFC scan and a QR scan. Both scan paths feed onCodeScanned, which cleans the code and
 * looks up matching items in a background task through runTask. It then opens a single match
 * directly, offers a selection dialog for several, or shows a toast when nothing matches. onCreate
 * turns optional date-range extras into a filter and sort key before the base class initialises.
 * The help tour is built only after the first layout pass plus a short delay, so its anchor views
 * have real screen positions.
 */
package com.dravanex.checklist.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import app.checklist.core.R;
import app.checklist.core.dialog.ExportListHost;
import app.checklist.core.dialog.ExportQueue;
import app.checklist.core.dialog.ListFilter;
import app.export.dialog.SelectableItem;
import app.checklist.core.dialog.SelectionDialog;
import app.export.dialog.SelectionListener;
import app.checklist.core.settings.AppSettings;
import app.tour.TabViewProvider;

import lib.common.ui.base.ListScreen;

import com.dravanex.checklist.activities.base.BaseListActivity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.helper.HelpListener;
import com.dravanex.checklist.helper.InspectionNavigator;
import com.dravanex.checklist.helper.LicenseHelper;
import com.dravanex.checklist.helper.MessageListener;
import com.dravanex.checklist.helper.NfcHelper;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.QrScannerLauncher;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.filter.DateRangeCriterion;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.filter.FilterCriteria;
import com.dravanex.checklist.helper.tour.TourLauncher;
import com.dravanex.checklist.helper.tour.TourStep;
import com.dravanex.checklist.helper.tasks.TreeCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Inspections_ListActivity extends BaseListActivity implements TabViewProvider, HelpListener, ListScreen, ExportListHost
{
    /**
     * Per-instance guard set by showOverscreenHelpIfNeeded; while the OVERSCREEN_HELP setting is
     * on, it stops that branch from replaying the tour within the same activity instance.
     */
    private boolean helpShown=false;
    @Override public int getLayoutId() { return R.layout.activity_pruefungen_liste; }
    @Override public boolean allowsBackNavigation() { return true; }
    @Override public boolean showsToolbar() { return true; }
    @Override public boolean usesDrawerMenu() { return true; }
    @Override public int getNavMenuId() { return R.id.drawer_inspections_list; }
    @Override public boolean hasOverflowMenu() { return true; }
    @Override public boolean allowsAddButton() { return true; }
    @Override public boolean isDetailScreen() { return false; }
    @Override public String getPageTitleText() { return this.getResources().getString(R.string.menu_pruefungen); }
    @Override public Class getItemClass() { return Inspection.class; }
    @Override protected int getMenuResId() { return R.menu.menu_pruefungen; }
    /**
     * asHeaderHost returns this, so this call ends up in getListHeader and finds R.id.list_header
     * in the current layout.
     */
    @Override public View getHeaderView() { return asHeaderHost().getListHeader(); }
    @Override public TabViewProvider asHeaderHost() { return this; }

    @Override
    public void handleOptionsItem(MenuItem item){
        // The base class handles the item first; the extra branch only adds the item search dialog
        // on top of whatever the base does.
        super.handleOptionsItem(item);
        int id = item.getItemId();
        if (id == R.id.menu_find_inspectionitem) {
            ListFilter.newInstance().show(getSupportFragmentManager(), "dialog_inspection_item_search_options");
        }
    }

    @Override
    public void showInspectionItemPicker(androidx.fragment.app.FragmentActivity activity) {
        // A one-element array lets the anonymous task body swap in a new list even though captured
        // locals must be effectively final; execute fills it and onResult reads the same slot
        // afterwards.
        final ArrayList<InspectionItem>[] _itemsFinal = new ArrayList[]{new ArrayList<>()};
        runTask(R.string.pruefobjekt_suchen, new com.dravanex.checklist.helper.ListFilter() {
            @Override
            public boolean execute(ProgressListener callback) {
                // Every inspection item is loaded inside the task body, off the result callback,
                // and copied into a fresh ArrayList for the dialog.
                _itemsFinal[0]  = new ArrayList<>(getDatabaseHelper().getAllInspectionItems());
                return true;
            }
        }, new TreeCallback() {
            @Override
            public void onProgress(ProgressListener progress) {

            }

            @Override
            public void onResult(Object result) {

            // Held in a final local so the selection listener below can dismiss the same dialog it
            // was shown from.
            final SelectionDialog dialog = new SelectionDialog();
            SelectionListener _listener = new SelectionListener() {
                @Override
                public void onSelected(SelectableItem item) {
                    // Null or non-InspectionItem selections return early and leave the dialog
                    // open.
                    if (item == null) return;
                    if (!(item instanceof InspectionItem)) return;
                    // A failing dismiss is only printed, so navigation to the chosen inspection
                    // still happens.
                    try{
                        if(dialog != null) dialog.dismiss();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }

                    InspectionItem inspectionItem = (InspectionItem) item;
                    // Unlike the code-scan path, the item's inspection is resolved directly from
                    // the selected object without reloading it by id.
                    Inspection inspection = inspectionItem.TryGetCorrespondingInspection();
                    InspectionNavigator.openInspection(getActivityContext(), inspection, inspectionItem);
                }
            };

            dialog.show(_itemsFinal[0], true, null, _listener, getActivityContext());
            }
        }, false, true, true, null);
    }

    @Override
    public void showCodeEntryDialog(androidx.fragment.app.FragmentActivity activity) {
        // The NFC result goes through the same onCodeScanned path as the QR scanner, so both share
        // one set of validation and lookup rules.
        NfcHelper.startScan(this, new MessageListener() {
            @Override
            public void onMessage(String message) {
                Inspections_ListActivity.this.onCodeScanned(message);
            }
        });
    }
    @Override
    public void showScannerDialog(androidx.fragment.app.FragmentActivity activity) {
        QrScannerLauncher.startQrScan(getActivityContext(), new MessageListener() {
            @Override
            public void onMessage(String message) {
                Inspections_ListActivity.this.onCodeScanned(message);
            }
        });
    }

    @Override
    public View getListHeader() {
        return findViewById(R.id.list_header);
    }

    /**
     * The object cache is switched on only for the bulk load of inspections and switched off
     * before the list is returned to the base class.
     */
    @Override public List<IGenericListItem> getListItems() {
        List<IGenericListItem> res = new ArrayList<>();
        getDatabaseHelper().enableObjectCache();
        res.addAll(getDatabaseHelper().getInspectionsWithoutLargeFields());
        getDatabaseHelper().disableObjectCache();
        return res;
    }
    @Override public FieldKey getDefaultListSort() {
        return AppSettings.getInstance().getDefaultSort();
    }
    @Override public ArrayList<FilterCriteria.FilterType> getFilterOptions() { return FilterCriteria.FilterType.getAvailable(this); }
    @Override public Integer getPopupMenuResId() { return R.menu.popup_pruefungen; }
    @Override public boolean isLicenseActive() {return AppSettings.getInstance().isLicenseActive(); }
    @Override public ArrayList<FieldKey> getActiveFilters() { return FieldKey.getAll(this); }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Both extras must be present; the 0 fallbacks of getLongExtra are therefore never used
        // for a partial range.
        if(getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("inspectiondate_start")
                && getIntent().getExtras().containsKey("inspectiondate_end")) {

            long beginMillis = getIntent().getLongExtra("inspectiondate_start", 0);
            long endMillis = getIntent().getLongExtra("inspectiondate_end", 0);

            DateRangeCriterion dateRangeCriterion = new DateRangeCriterion(new Date(beginMillis), new Date(endMillis));
            // The filter and sort key are set before super.onCreate runs, so they are already in
            // place when the base class initialises.
            getFilters().add(dateRangeCriterion);

            // The sort key is replaced only when a date range arrived in the intent; otherwise the
            // base class keeps its own value.
            sortKey = new FieldKey(2, FieldKey.Kind.defaultKind(), false);
        }

        super.onCreate(savedInstanceState);

        // Items left in the shared static export queue are dropped each time this screen is
        // created.
        if(ExportQueue.pending.size() > 0) ExportQueue.pending.clear();

        if(!AppSettings.getInstance().isSetupComplete()){
            getListView().setDrawerLockMode(1, 5); // LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT
        }

        // The warning appears only when the intent explicitly carries license_expires_soon as
        // true; the close button has no listener and just dismisses.
        if(getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().getBoolean("license_expires_soon", false)){
            androidx.appcompat.app.AlertDialog.Builder warningDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
            warningDialog.setTitle(R.string.license_expires_soon);
            warningDialog.setMessage(R.string.license_expires_soon_message);
            warningDialog.setNegativeButton(R.string.close, null);
            warningDialog.setPositiveButton(R.string.extend_license, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button hands over to LicenseHelper with the
                    // LICENSE_EXPIRES_SOON action.
                    LicenseHelper.show(getActivityContext(), LicenseHelper.Action.LICENSE_EXPIRES_SOON);
                }
            });
            warningDialog.show();
        }
    }

    @Override
    public TextView getListHeaderText() {
        return (TextView) asHeaderHost().getListHeader().findViewById(R.id.list_header_text);
    }
    @Override
    public void showOverscreenHelpIfNeeded() {
        // Runs when this instance has not shown help yet and OVERSCREEN_HELP exists and is true,
        // or when the once-flag setting has never been saved. For example, on first use the
        // once-flag is missing, so the tour starts even if OVERSCREEN_HELP is off.
        if((!helpShown && getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP) && getSettingsDao().getSetting(Setting.SettingType.OVERSCREEN_HELP).GetValue_AsBoolean())
                || !getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP_ONCE_PRUEFUNGEN)){

            // Saving the once-flag before starting the overlay makes the second branch fail on
            // every later call, leaving only the OVERSCREEN_HELP branch able to trigger.
            getSettingsDao().saveSetting(new Setting(Setting.SettingType.OVERSCREEN_HELP_ONCE_PRUEFUNGEN, true));

            helpShown=true;
            showHelpOverlay();
        }
    }

    @Override
    public void showHelpOverlay() {
        // hideHelp runs before a new layout listener is registered.
        hideHelp();
        // The layout listener removes itself on the first layout pass. This flag makes only the
        // first layout pass start the tour, and any later pass returns at once.
        final boolean[] obs = {true};
        getListView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(!(obs[0])) return;
                obs[0] = false;
                getListView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The steps are built 100 ms after the first layout pass, when menu and button
                // views can be found and measured.
                getListView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TourStep menu = new TourStep(TourStep.ArrowPosition.ARROWTOP_ALIGNLEFT, android.R.id.home, getResources().getString(R.string.help_main_menu), null, 6);
                        menu.setOffset(0, 10);
                        TourStep swipemenu = new TourStep(TourStep.ArrowPosition.SWIPE_FROM_LEFT, android.R.id.home, getResources().getString(R.string.help_main_menu), getResources().getString(R.string.help_swipefromleft_menu), 7);
                        TourStep search = new TourStep(TourStep.ArrowPosition.ARROWTOP_ALIGNRIGHT, R.id.menu_search, getResources().getString(R.string.actionbarmenu_search), "", 2);
                        search.setOffset(0);
                        TourStep sort = new TourStep(TourStep.ArrowPosition.ARROWTOP_ALIGNRIGHT, R.id.menu_sort_filter, getResources().getString(R.string.sortieren_filtern), "", 2);


                        ArrayList<TourStep> helpSteps = new ArrayList<>();
                        helpSteps.add(menu);
                        helpSteps.add(swipemenu);

                        helpSteps.add(search);

                        // The add-button step is included only when that view exists in the
                        // current layout.
                        if(findViewById(R.id.add_button) != null){
                            helpSteps.add(new TourStep(TourStep.ArrowPosition.ARROWBOTTOM_RIGHT, R.id.add_button, getResources().getString(R.string.help_add_inspection), null, 3));
                        }

                        // registerHelpSteps receives the list at this point, before the sort step
                        // and any overflow step are appended.
                        AppSettings.getInstance().registerHelpSteps(ChecklistActivity.getHelpContext(), helpSteps);

                        helpSteps.add(sort);

                        // find the rightmost visible view among the help anchors
                        View rightmost = null;
                        // Picks the visible anchor with the largest x on screen; missing or
                        // non-VISIBLE views are skipped, and on equal x the earlier step's view is
                        // kept because the comparison is strict.
                        for (TourStep helpStep : helpSteps) {
                            View curView = findViewById(helpStep.getViewId());
                            if(curView == null || curView.getVisibility() != View.VISIBLE) continue;

                            int[] curLoc = new int[2];
                            curView.getLocationOnScreen(curLoc);

                            int[] rightmostLoc = new int[2];
                            if(rightmost != null){
                                rightmost.getLocationOnScreen(rightmostLoc);
                            }

                            if(rightmost == null || curLoc[0] > rightmostLoc[0]){
                                rightmost = curView;
                            }
                        }

                        android.graphics.Point p = new android.graphics.Point();
                        getWindow().getWindowManager().getDefaultDisplay().getSize(p);

                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        int height = displayMetrics.heightPixels;
                        int width = displayMetrics.widthPixels;

                        boolean twoCols=false;

                        // the overflow menu hint is only added if there is room right of the rightmost view
                        if(rightmost != null){
                            int[] rightmostLoc = new int[2];
                            rightmost.getLocationOnScreen(rightmostLoc);

                            // The right edge of the rightmost anchor must leave more than half its
                            // width free. Example: width 1080, view at x=900 with width 100 gives
                            // 1000 < 1030, so the hint is added; at x=950 it gives 1050 < 1030, so
                            // it is not.
                            if(rightmostLoc[0] + rightmost.getMeasuredWidth() < (width - rightmost.getMeasuredWidth() / 2)) {
                                twoCols = true;
                            }
                        }

                        if(twoCols){
                            int[] rightmostLoc = new int[2];
                            rightmost.getLocationOnScreen(rightmostLoc);

                            TourStep menuOverFlow = new TourStep(TourStep.ArrowPosition.ARROWTOP_ALIGNRIGHT, R.id.overflow_menu, getResources().getString(R.string.help_overflow_moreoptions), "", 2);
                            // The overflow hint is offset horizontally by the rightmost anchor's
                            // right edge, because it is placed relative to that position.
                            menuOverFlow.setOffset((int)rightmostLoc[0] + rightmost.getMeasuredWidth(), 0);
                            helpSteps.add(
                                    menuOverFlow
                            );
                        }

                        // The tour is shown with every step collected above, in the order they
                        // were added.
                        TourLauncher.show(helpSteps, Inspections_ListActivity.this, false, false, false);
                    }
                },100);
            }
        });

    }

    @Override
    public boolean hasFilterOptions() {
        // True when at least one filter type is available for this screen.
        return getFilterOptions().size() > 0;
    }

    @Override
    public boolean hasActiveFilters(){
        // Counts the field keys from FieldKey.getAll, so this is true whenever that list is
        // non-empty.
        return getActiveFilters().size() > 0;
    }

    public void onCodeScanned(String message){

        // A null message from either scanner gets the same empty-code toast as a blank one.
        if(message == null) {
            Toast.makeText(getActivityContext(), getResources().getString(R.string.search_from_code_scanner_empty_code), Toast.LENGTH_LONG).show();
            return;
        }

        // sanitize returns the cleaned code plus a flag; when the flag is false the user is
        // warned, but the search continues with the cleaned string.
        final Pair<String, Boolean> result = StringUtils.sanitize(message, false);
        if(!result.second){
            // Any exception from this warning toast is swallowed so the lookup still runs.
            try{ Toast.makeText(getActivityContext(), R.string.invalid_char_in_scanned_code, Toast.LENGTH_SHORT).show();}
            catch(Exception ex){}
        }
        final String code = result.first;

        // The blank check runs on the cleaned value, so a code made only of removed characters
        // ends here.
        if(StringUtils.isBlank(code)) {
            Toast.makeText(getActivityContext(), getResources().getString(R.string.search_from_code_scanner_empty_code), Toast.LENGTH_LONG).show();
            return;
        }

        // Same one-element array pattern as in showInspectionItemPicker, filled by a lookup of
        // items by the scanned code.
        final ArrayList<InspectionItem>[] _itemsFinal = new ArrayList[]{new ArrayList<>()};
        runTask(R.string.pruefobjekt_suchen, new com.dravanex.checklist.helper.ListFilter() {
            @Override
            public boolean execute(ProgressListener callback) {
                _itemsFinal[0]  = new ArrayList<>(getDatabaseHelper().getInspectionItemsByCode(code));
                return true;
            }
        }, new TreeCallback() {
            @Override
            public void onProgress(ProgressListener progress) {

            }

            @Override
            public void onResult(Object result) {

                // Three outcomes: exactly one match opens directly, several matches open a
                // selection dialog, and none gives a toast.
                if(_itemsFinal[0].size() > 0){
                    if(_itemsFinal[0].size() == 1){
                        InspectionItem inspectionItemFromCode = _itemsFinal[0].get(0);
                        // Each null check shows a differently numbered error and logs its own
                        // line, so the log shows which of the three lookup steps failed.
                        if(inspectionItemFromCode == null){
                            Toast.makeText(getActivityContext(), "Error 1: " + getResources().getString(R.string.search_from_code_scanner_no_item_found) + code, Toast.LENGTH_LONG).show();
                            getLogger().info("Found null inspectionitem for code " + code);
                            return;
                        }
                        // The single match is reloaded by its id before its inspection is read.
                        InspectionItem inspItemFoundFromId = getDatabaseHelper().getInspectionItem(inspectionItemFromCode.GetId());
                        if(inspItemFoundFromId == null){
                            Toast.makeText(getActivityContext(), "Error 2: " + getResources().getString(R.string.search_from_code_scanner_no_item_found) + code, Toast.LENGTH_LONG).show();
                            getLogger().info("Found null inspectionitem from id for code " + code);
                            return;
                        }

                        Inspection inspectionFromCode = inspItemFoundFromId.GetInspection();
                        if(inspectionFromCode == null){
                            Toast.makeText(getActivityContext(), "Error 3: " + getResources().getString(R.string.search_from_code_scanner_no_item_found) + code, Toast.LENGTH_LONG).show();
                            getLogger().info("Found null inspection from inspection item for code " + code);
                            return;
                        }

                        // Returns right after navigating so the selection-dialog branch below is
                        // not reached.
                        InspectionNavigator.openInspection(getActivityContext(), inspectionFromCode, inspItemFoundFromId);
                        return;
                    }

                    // With several matches the user chooses, and the choice is handled the same
                    // way as in showInspectionItemPicker.
                    final SelectionDialog dialog = new SelectionDialog();
                    SelectionListener _listener = new SelectionListener() {
                        @Override
                        public void onSelected(SelectableItem item) {
                            if(item == null) return;
                            if(!(item instanceof InspectionItem)) return;
                            try{
                                if(dialog != null) dialog.dismiss();
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }

                            InspectionItem inspectionItemFromCode = (InspectionItem) item;
                            Inspection inspectionFromCode = inspectionItemFromCode.TryGetCorrespondingInspection();
                            InspectionNavigator.openInspection(getActivityContext(), inspectionFromCode, inspectionItemFromCode);
                        }
                    };

                    dialog.show(_itemsFinal[0], true, null, _listener, getActivityContext());

                    return;
                }
                else {
                    // No match: the not-found message is shown with the cleaned code appended
                    // after a space.
                    Toast.makeText(getActivityContext(), getResources().getString(R.string.search_from_code_scanner_no_item_found) + " " + code, Toast.LENGTH_LONG).show();
                }
            }
        }, false, true, true, null);
    }

}
