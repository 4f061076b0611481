/*
 * Shows one inspection item on a tabbed screen. A pager holds an info tab and an elements tab that
 * lists the item's inspection lists, and a right-hand drawer sorts and filters that list. onCreate
 * decodes the item from the intent extras first, then builds the pager and its fragment cache and
 * wires the tab listener that locks or unlocks the drawer; the NavigationHelper presenter is
 * created last. The sort key, the filter list and the GenericListHandler (created on first use,
 * with this activity as its ListHost) are shared state: the drawer menus in initContent and
 * applyFilter change the first two, then call refreshListFrom on the handler. Signature capture
 * runs through signTarget, which is set when a sign view is tapped and read later by the camera
 * callback or by saveSignature.
 */
package com.dravanex.checklist.activities;

import app.checklist.core.R;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources.StringIds;
import app.checklist.core.views.fields.sign.PhotoCallback;
import app.checklist.core.views.fields.sign.SignatureEntry;
import app.checklist.core.settings.AppSettings;
import app.tour.InspectionItemFragment;
import app.tour.TabFragment;
import app.tour.TabType;
import app.tour.TabViewProvider;
import app.checklist.core.ui.inspection.menu.RunnableMapProvider;
import app.checklist.core.dialogs.SessionStack;
import app.export.dialog.CopyDialogs;
import app.export.dialog.CopyListener;
import app.checklist.core.ui.PresenterHost;
import app.export.dialog.SelectableItem;
import app.checklist.core.dialogs.SignDialog;
import app.checklist.core.dialogs.SessionScope;
import app.ui.overlay.host.OverlayHost;

import com.google.android.material.tabs.TabLayout;
import com.dravanex.checklist.activities.base.BaseActionbarActivity;
import com.dravanex.checklist.activities.base.BaseRightNavigationUpActivity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.custom_views.DisablableViewPager;
import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.KeyValuePair;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.data.helper.ObjectListSet;
import com.dravanex.checklist.data.helper.TypeHelper;
import com.dravanex.checklist.helper.ActivityUtils;
import com.dravanex.checklist.helper.AnalyticsScreen;
import com.dravanex.checklist.helper.CancelCheck;
import com.dravanex.checklist.helper.DateFormatter;
import com.dravanex.checklist.helper.DebugLog;
import com.dravanex.checklist.helper.HelpListener;
import com.dravanex.checklist.helper.NavigationHelper;
import com.dravanex.checklist.helper.InspectionTreeHelper;
import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.files.FilePaths;
import com.dravanex.checklist.helper.filter.DateAttributeFilter;
import com.dravanex.checklist.helper.filter.DateRangeFilter;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.filter.FilterCriteria;
import com.dravanex.checklist.helper.filter.FilterCriteria.FilterType;
import com.dravanex.checklist.helper.filter.NextDateAttributeFilter;
import com.dravanex.checklist.helper.inspectionactions.GenericListHandler;
import com.dravanex.checklist.helper.inspectionactions.ListHost;
import com.dravanex.checklist.helper.inspectionactions.SortableList;
import com.dravanex.checklist.helper.tasks.DeviceFlags;
import com.dravanex.checklist.helper.tasks.TreeCallback;
import com.dravanex.checklist.helper.tour.TourLauncher;
import com.dravanex.checklist.helper.tour.TourStep;
import com.dravanex.checklist.helper.view.ViewEffects;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Implements the host interfaces used by the list, sort, help and overlay helpers; most interface
 * methods below return fixed flags or delegate to the elements fragment, the presenter or the
 * filter handler.
 */
public class InspectionItem_Activity extends BaseRightNavigationUpActivity implements PopupMenu.OnMenuItemClickListener, ListHost, SortableList, AnalyticsScreen, HelpListener, PresenterHost, OverlayHost {

    /**
     * The item this screen shows. It is decoded once in onCreate from the intent extras and is
     * used by both pager tabs, the copy action and the sign handling; onResume finishes the
     * activity when the item can no longer be loaded.
     */
    private InspectionItem inspectionItem;

    /**
     * Current sort key of the elements list, starting from the configured default. initContent
     * either replaces it with another FieldKey instance or flips the direction of the current
     * instance in place.
     */
    private FieldKey sortOrder = AppSettings.getInstance().getDefaultSort();
    /**
     * True while the drawer shows a filter submenu built by applyFilter, and false again once
     * initContent rebuilds the top-level sort and filter menu.
     */
    private boolean filterMode = false;

    /**
     * Delegates to the presenter, so it returns null until onCreate has created the presenter at
     * its very end.
     */
    @Override
    public InspectionTreeHelper getTreeHelper() {
        if (presenter != null)
            return presenter.getTreeHelper();
        return null;
    }

    /**
     * Tab order of the pager. Position 0 is INFO and position 1 is ELEMENTS, and several methods
     * below rely on those positions by number.
     */
    private ArrayList<TabType> tabTypes;
    private InspectionPagerAdapter adapter;
    /**
     * Active filter criteria, created by getFilters on first use. The date submenus only ever
     * update the first filter of a type, or add one when none exists, so each of those types has
     * at most one entry here.
     */
    private ArrayList<FilterCriteria> filters;
    /**
     * List handler of the elements tab, null until that tab is first selected. onBackPressed,
     * onNewIntent, onResume, handleMenuItem, prepareMenu and updateResetButton check it for null;
     * the drawer click handlers call it without a check.
     */
    private GenericListHandler filterHelper;
    /**
     * Pager whose swiping can be turned off; single-page mode does this and also hides the tab
     * strip.
     */
    private DisablableViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Refreshes the pager and the inner list adapter of every tab fragment created so far, through
     * the adapter override below.
     */
    @Override
    public void refreshPages()
    {
        adapter.notifyDataSetChanged();
    }

    /**
     * Created last in onCreate. getTreeHelper and refreshInfoTab check it for null;
     * onConfigurationChanged does not.
     */
    private NavigationHelper presenter;
    /**
     * The sign field the user tapped last, taken from the tapped view's tag. The camera callback
     * and saveSignature read the target object from it; it is never cleared, so it keeps pointing
     * at the last tapped field.
     */
    private SignatureEntry signTarget;

    @Override
    public int getLayoutId() {
        return R.layout.activity_pruefobjekt;
    }

    /**
     * Custom subtitle settings take precedence. Otherwise the code, title and first field value
     * are joined, and if that text is not empty the result is the resource text and the item's
     * type name separated by a slash; an empty join or a missing item gives null.
     */
    @Override
    public String getPageSubtitle() {
        if (AppSettings.getInstance().hasCustomSubtitle())
            return AppSettings.getInstance().buildSubtitle(inspectionItem, this);
        else if (inspectionItem != null) {
            // Only the first id of the static and extra fields is read, because the loop breaks
            // after one lookup: with ids A, B and C, only A's value is used.
            LabelValue firstField = null;
            if (inspectionItem.GetStaticAndExtraFields().size() > 0) {
                for (UUID fieldId : inspectionItem.GetStaticAndExtraFields()) {
                    firstField = getDatabaseHelper().getLabelValue(fieldId);
                    break;
                }
            }
            String add = firstField != null ? firstField.GetValue() : null;
            String x = StringUtils.join(" - ", new String[]{inspectionItem.GetCode(), inspectionItem.GetTitle(), add});
            if (!StringUtils.isEmpty(x)) {
                return this.getResources().getString(StringIds.pruefung) + "/" + this.getResources().getString(TypeHelper.GetName(inspectionItem));
            } else
                return null;
        } else
            return null;
    }

    /**
     * Custom title settings take precedence. Otherwise the title is the code, title and first
     * field value joined with " - ". When that join is empty it falls back to the resource text
     * plus the type name, and it is null when there is no item.
     */
    @Override
    public String getPageTitleText() {
        if (AppSettings.getInstance().hasCustomTitle())
            return AppSettings.getInstance().buildTitle(inspectionItem, this);
        else if (inspectionItem != null) {
            // Same first-field lookup as in getPageSubtitle: at most one database read, for the
            // first id only.
            LabelValue lv = null;
            if (inspectionItem.GetStaticAndExtraFields().size() > 0) {
                for (UUID fieldId : inspectionItem.GetStaticAndExtraFields()) {
                    lv = getDatabaseHelper().getLabelValue(fieldId);
                    break;
                }
            }
            String label = lv != null ? lv.GetValue() : null;
            String title = StringUtils.join(" - ", new String[]{inspectionItem.GetCode(), inspectionItem.GetTitle(), label});
            if (StringUtils.isEmpty(title))
                title = this.getResources().getString(StringIds.pruefung) + "/" + this.getResources().getString(TypeHelper.GetName(inspectionItem));

            return title;
        } else
            return null;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_regal;
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    @Override
    public int getNavMenuId() {
        return R.id.drawer_inspections_list;
    }

    /**
     * Looks the counter up in the current right drawer content on every call, because initContent
     * and applyFilter replace that content and its views.
     */
    @Override
    public TextView getCountView() {
        TextView inspectionItemCount = (TextView) getRightContent().findViewById(R.id.count);
        return inspectionItemCount;
    }

    /**
     * Goes through getElementsFragment, which creates the elements fragment if the pager has not
     * done so yet.
     */
    @Override
    public View getListContainer() {
        return this.getElementsFragment().getListHeader();
    }

    @Override
    public SelectableItem getItemModel() {
        return this.inspectionItem;
    }

    @Override
    public boolean isBottomBarHidden() {
        return false;
    }

    public InspectionItem getInspectionItem() {
        return inspectionItem;
    }

    /**
     * Handles a tap on a sign field; views without a tag are ignored. If the object already has a
     * sign photo, the photos screen opens for this item with the signfile flag. Otherwise the
     * camera opens, and its callback replaces any existing sign and sign photo with the new
     * picture.
     */
    public void showSignFilePicker(View v) {
        if (v.getTag() == null)
            return;
        signTarget = (SignatureEntry) v.getTag();
        // The object whose sign columns are changed. The callback later casts it to
        // InspectionItem, so any other type ends in the catch block there.
        final ISettable sign = signTarget.GetObject();
        if (sign.Get("sign_photo") != null) {
            // The item is encoded into the extras so the photos screen can load it again; the
            // transition is then applied through the application context.
            Intent signPhotoAttachin = new Intent(ChecklistActivity.getAppContext(), PhotosActivity.class);
            Bundle signB = new Bundle();
            this.inspectionItem.EncodeInto(signB);
            signPhotoAttachin.putExtra("signfile", true);
            signPhotoAttachin.putExtras(signB);
            startActivity(signPhotoAttachin);
            ActivityUtils.applyTransition(ChecklistActivity.getAppContext());
        } else

            openCamera(new PhotoCallback() {
                @Override
                public void onPhotoTaken(String fileUrl, final String fileName) {
                    // Every failure below is caught and only printed, so a failed save leaves the
                    // item unchanged and shows the user no message.
                    try {
                        getLogger().info("Photo TakeN: " + fileUrl);
                        // A null attachment or a missing file on disk stops the callback here,
                        // before anything is written to the database.
                        FileAttachment attachment = FileAttachment.GetFrom(fileUrl, fileName);
                        if (attachment == null) {
                            getLogger().error("Cannot get Dateianhang from file " + fileUrl);
                            return;
                        }

                        // Checks the path the camera reported. If nothing was written there, the
                        // user sees a toast built from two resource texts.
                        if (!new File(fileUrl).exists()) {
                            Toast.makeText(getActivityContext(), InspectionItem_Activity.this.getResources().getString(StringIds.android_meldet) + " " + getResources().getString(StringIds.cannot_write_file), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The attachment is saved before its id is stored in sign_photo below.
                        getDatabaseHelper().saveFileAttachment(attachment);

                        // The old file handles are looked up while the old values are still set,
                        // and the files are deleted only after the new id is saved. An exception
                        // before that point leaves the old files on disk.
                        File oldsignFile = null;
                        File oldSignPhotoFile = null;

                        // The presence checks read the activity's item, while the values are
                        // cleared on the tapped object.
                        if (inspectionItem.GetSign() != null) {
                            oldsignFile = FileStorage.getSignFile(inspectionItem);
                            sign.Set("sign", null);
                        }
                        if (inspectionItem.GetSignPhoto() != null) {
                            oldSignPhotoFile = FileStorage.getSignPhotoFile(inspectionItem);
                            sign.Set("sign_photo", null);
                        }

                        // After this step sign_photo holds the new attachment id. A drawn sign
                        // that existed was cleared above and is not restored, so the item keeps
                        // only the photo.
                        sign.Set("sign_photo", attachment.GetId());

                        // Both columns are written explicitly; then the item is reloaded and saved
                        // as a whole.
                        getDatabaseHelper().saveColumn(sign, "sign");
                        getDatabaseHelper().saveColumn(sign, "sign_photo");

                        getDatabaseHelper().refreshInspectionItem((InspectionItem) sign, false);

                        ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable((ISettable) sign, true);

                        // Each replaced file is deleted, then a media scan and the removed-files
                        // notice run for its path.
                        if (oldsignFile != null) {
                            oldsignFile.delete();

                            AttachmentFiles.scanFiles(ChecklistActivity.getAppContext(), new String[]{oldsignFile.getPath()});
                            AttachmentFiles.notifyFilesRemoved(ChecklistActivity.getAppContext(), new String[]{oldsignFile.getPath()});
                        }
                        if (oldSignPhotoFile != null) {
                            oldSignPhotoFile.delete();
                            AttachmentFiles.scanFiles(ChecklistActivity.getAppContext(), new String[]{oldSignPhotoFile.getPath()});
                            AttachmentFiles.notifyFilesRemoved(ChecklistActivity.getAppContext(), new String[]{oldSignPhotoFile.getPath()});
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public File getTargetFile() {
                    // The inspection's folder in the work directory, where the sign photos are read.
                    return new File(FilePaths.combine((FileStorage.getWorkDir()), "inspection_" + inspectionItem.TryGetCorrespondingInspection().GetId()));
                }
            }

            );
    }

    /**
     * Opens the sign dialog for the tapped field. A view without a tag does nothing and leaves the
     * previous target in place.
     */
    public void showSignPopup(View v) {
        if (v.getTag() == null)
            return;

        this.signTarget = (SignatureEntry) v.getTag();
        // Keeps the target, so that saveSignature knows which object and file to write.
        SignDialog newFragment = SignDialog.newInstance(this.signTarget.GetObject(), false);
        newFragment.show(getSupportFragmentManager(), "sign_dialog");
    }

    /**
     * Reports whether the drawer currently shows a filter submenu rather than the sort and filter
     * overview.
     */
    public boolean isFilterActive() {
        return filterMode;
    }

    /**
     * Creates the list on first use, so callers always get a non-null, mutable list. The reset-all
     * action in initContent swaps in a new list object, so a list obtained before a reset is no
     * longer the one in use.
     */
    @Override
    public List<FilterCriteria> getFilters() {
        if (filters == null)
            filters = new ArrayList<>();
        return this.filters;
    }

    /**
     * True as soon as any filter type is available for this screen, whether or not a filter is
     * currently set.
     */
    @Override
    public  boolean hasFilters() {
        return FilterCriteria.FilterType.getAvailable(this).size() > 0;
    }

    /**
     * Sorting is allowed when the current key has id 11 or when the settings always allow sorting;
     * a null sort key falls through to the setting.
     */
    @Override
    public boolean allowsSort() {
        FieldKey sortOrder = this.getSortOrder();
        if (sortOrder != null && getSortOrder().getId() == 11)
            return true;
        else if (AppSettings.getInstance().allowsAlwaysSort())
            return true;
        else
            return false;
    }

    /**
     * Any returning result refreshes the pages, whatever the request or result code, so changes
     * made in the started screen show up here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refreshPages();
    }

    /**
     * The filter handler gets the back press first and can consume it; the activity goes back only
     * when there is no handler or the handler declines.
     */
    @Override
    public void onBackPressed() {
        if (filterHelper == null || !filterHelper.onBackPressed())
            super.onBackPressed();
    }

    /**
     * The presenter call runs through DeviceFlags.runTask under the label shown; the final
     * configuration is captured for the runnable.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DeviceFlags.runTask(new Runnable() {
            @Override
            public void run() {
                presenter.onConfigurationChanged(newConfig);
            }
        }, "InspectionItem_Activity onConfigurationChanged", true);

    }

    /**
     * Order matters here. The item is decoded before super.onCreate so it is already set while the
     * base setup runs, and the presenter is created only after the pager, tabs and drawer exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        inspectionItem = InspectionItem.DecodeFrom(this.getIntent().getExtras(), this.getDatabaseHelper());
        super.onCreate(savedInstanceState);
        // Turns off four database caches, so item, list, section and point reads go to the
        // database while this screen is open; onResume turns off the first three again.
        getDatabaseHelper().setInspectionItemCache(false);
        getDatabaseHelper().setInspectionListCache(false);
        getDatabaseHelper().setInspectionSectionCache(false);
        getDatabaseHelper().setInspectionPointCache(false);

        // Records an inspection-item scope on the shared session stack.
        SessionStack.entries.add(SessionScope.Kind.INSPECTIONITEM);

        // Only two tabs are created, so the pager positions are 0 for INFO and 1 for ELEMENTS.
        tabTypes = new ArrayList<>();
        tabTypes.add(TabType.INFO);
        tabTypes.add(TabType.ELEMENTS);

        // Prepares the item's attachment files; onResume repeats this after reloading the item.
        AttachmentFiles.prepare(inspectionItem);

        tabLayout = (TabLayout)

                findViewById(R.id.tab_layout);

        viewPager = (DisablableViewPager)

                findViewById(R.id.pager);

        // The pager adapter keeps one fragment per tab type; see InspectionPagerAdapter.
        adapter = new InspectionPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // The right drawer starts locked closed because the pager starts on the info tab; the tab
        // listener unlocks it only on the elements tab.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);

        // On each tab change the listener syncs the pager, rebuilds the options menu for the new
        // tab, hides help and the keyboard, ends any list edit mode and sets the drawer lock.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                invalidateOptionsMenu();
                hideHelp();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tabLayout.getWindowToken(), 0);

                // An active edit mode on the elements list is ended by simulating a tap on the
                // close button of its bottom menu, so the same close logic runs as for a real tap.
                if (filterHelper != null && filterHelper.isInEditMode()) {
                    TabFragment elementsFragment = getElementsFragment();
                    elementsFragment.getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                }

                //Drawer locking
                if (tab.getPosition() == 1) {
                    // The list handler is created on the first switch to the elements tab. Its
                    // views are then set up and it is resumed, in that order.
                    if (filterHelper == null) {
                        filterHelper = new GenericListHandler(InspectionItem_Activity.this);

                        filterHelper.initViews();
                        filterHelper.onResume();
                    }
                    // The drawer is unlocked only when sort and filter are enabled in the
                    // settings; otherwise it stays locked from the initial state or from the last
                    // switch away.
                    if (AppSettings.getInstance().isSortFilterEnabled())
                        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
                } else {
                    // Leaving the elements tab closes the drawer before locking it, so an open
                    // drawer cannot stay on screen over the info tab.
                    getDrawerLayout().closeDrawer(Gravity.RIGHT);
                    getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // With two tabs, an offscreen limit of one keeps both fragments alive while either one is
        // shown.
        viewPager.setOffscreenPageLimit(1);

        // Single-page mode turns off swiping and hides the tab strip; onResume then moves the
        // pager to the configured tab.
        if (AppSettings.getInstance().isSinglePageMode()) {
            viewPager.setPagingEnabled(false);
            tabLayout.setVisibility(View.GONE);
        }
        // The presenter is created last. getTreeHelper returns null until then, and
        // onConfigurationChanged uses it without a check.
        presenter = new NavigationHelper(this);
        // Called once the presenter exists; it may start the help tour on first use.
        showOverscreenHelpIfNeeded();
    }

    /**
     * The item is not decoded again from the new intent. Only the elements list is refreshed, and
     * only when its handler exists.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (filterHelper != null) {
            filterHelper.refreshList(null);

        }
    }

    /**
     * Each resume reloads the item and finishes the screen if the item is gone; otherwise it
     * refreshes the pages and the list handler.
     */
    @Override
    public void onResume() {
        super.onResume();

        DeviceFlags.runTask(new Runnable() {
            @Override
            public void run() {
                getDatabaseHelper().setInspectionItemCache(false);
                getDatabaseHelper().setInspectionListCache(false);
                getDatabaseHelper().setInspectionSectionCache(false);

                // The item is refreshed before the existence check. The check then looks the item
                // up by id and closes the screen when that lookup returns null.
                getDatabaseHelper().refreshInspectionItem(inspectionItem, true);
                if (inspectionItem == null || getDatabaseHelper().getInspectionItem(inspectionItem.GetId()) == null) {
                    finish();
                } else {
                    AttachmentFiles.prepare(inspectionItem);

                    adapter.notifyDataSetChanged();
                    if (filterHelper != null) {
                        filterHelper.onResume();

                    }

                    // In single-page mode the pager jumps to the configured tab on every resume,
                    // since the hidden tab strip offers no way to switch tabs.
                    if (AppSettings.getInstance().isSinglePageMode()) {
                        viewPager.setCurrentItem(AppSettings.getInstance().getSingleTabIndex());
                    }
                }
            }
        }, "InspectionItem_Activity onResume on GenLH", true);

    }

    /**
     * Reads the header text view from the elements fragment's list header, creating that fragment
     * first if needed.
     */
    @Override
    public TextView getListHeaderText() {
        return (TextView) this.getElementsFragment().getListHeader().findViewById(R.id.list_header_text);

    }

    /**
     * Reloads the item and redraws only the current row of the info tab's list, then lets the tree
     * helper show itself when the presenter has one.
     */
    @Override
    public void refreshInfoTab() {

        getDatabaseHelper().refreshInspectionItem(inspectionItem, true);
        // Requires the INFO fragment to have been created already. This method reads the fragment
        // cache directly and does not create the fragment through getItem().
        InspectionItemFragment iif = (InspectionItemFragment) adapter.fragments.get(TabType.INFO);
        int pos = iif.getAdapter().getCurrentPosition();
        iif.getAdapter().notifyItemChanged(pos);

        // The tree helper may be null; in that case only the info row is refreshed.
        InspectionTreeHelper r = this.presenter != null ? this.presenter.getTreeHelper() : null;
        if (r != null) {
            r.show("onIconSelected");
        }
    }

    /**
     * Builds the help tour for the tab strip once the drawer layout has been laid out, after
     * hiding any help already shown.
     */
    @Override
    public void showHelpOverlay() {
        hideHelp();
        // One-element array used as a mutable flag inside the listener. The tour is built only on
        // the first global layout after this call, and the listener then removes itself.
        final boolean[] first = {true};
        getDrawerLayout().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if (first[0]) {
                            first[0] = false;
                            getDrawerLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else
                            return;

                        // Waits 100 ms after that layout pass before reading tab positions, then
                        // builds one tour step for each touchable view in the tab strip.
                        getDrawerLayout().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<TourStep> tourSteps = new ArrayList<>();

                                // The counter starts at -1 and is incremented at the top of each
                                // iteration, so the first touchable gets index 0.
                                int i = -1;
                                for (View tab : tabLayout.getTouchables()) {
                                    i++;

                                    // The first three touchables get fixed ids so each tour step
                                    // can point at its view. Any later touchable keeps its own id
                                    // and gets an empty message.
                                    if (i == 0)
                                        tab.setId(R.id.tab1);
                                    if (i == 1)
                                        tab.setId(R.id.tab2);
                                    if (i == 2)
                                        tab.setId(R.id.tab3);
                                    // Every branch sets the same arrow position, so each step
                                    // points from the top, centered.
                                    TourStep.ArrowPosition arrow = TourStep.ArrowPosition.ARROWTOP_ALIGNCENTER;
                                    String msg = "";
                                    if (i == 0) {
                                        msg = getResources().getString(StringIds.regal_hint_tab1);
                                    } else if (i == 1) {
                                        msg = getResources().getString(StringIds.regal_hint_tab2);
                                        arrow = TourStep.ArrowPosition.ARROWTOP_ALIGNCENTER;

                                    } else if (i == 2) {
                                        msg = getResources().getString(StringIds.regal_hint_tab3);
                                        arrow = TourStep.ArrowPosition.ARROWTOP_ALIGNCENTER;

                                    }

                                    final TourStep t = new TourStep(arrow, tab.getId(), msg, null, 2);
                                    int[] loc = new int[2];
                                    tab.getLocationOnScreen(loc);
                                    // The step takes the view's screen x and half of its screen y:
                                    // a tab at (40, 300) gives a step at (40, 150).
                                    t.setPosition(loc[0], (loc[1] / 2));
                                    tourSteps.add(t);
                                }

                                // The steps are shown in tab order, with the launcher flags fixed
                                // here.
                                TourLauncher.show(tourSteps, InspectionItem_Activity.this, false, true, false);
                            }
                        }, 100);

                    }

                }
        );
    }

    /**
     * The elements tab lists inspection lists, so this names InspectionList rather than the item
     * class.
     */
    @Override
    public Class getItemClass() {
        return InspectionList.class;
    }

    @Override
    public FieldKey getSortOrder() {
        return sortOrder;
    }

    /**
     * Makes the first part of the check below true at most once per activity instance.
     */
    private boolean overscreenHelpShown;

    @Override
    public void showOverscreenHelpIfNeeded() {

        // Because && binds tighter than ||, the help shows when it has not been shown here and the
        // help setting exists and is true, or whenever the once-flag setting is missing. On a
        // first run with no settings the second part is true; after that the once-flag is saved,
        // and only the first part can trigger the help again.
        if (!overscreenHelpShown && getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP) && getSettingsDao().getSetting(Setting.SettingType.OVERSCREEN_HELP).GetValue_AsBoolean() || !getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP_ONCE_PRUEFOBJEKT)) {
            getSettingsDao().saveSetting(new Setting(Setting.SettingType.OVERSCREEN_HELP_ONCE_PRUEFOBJEKT, Boolean.TRUE));
            overscreenHelpShown = true;
            showHelpOverlay();
        }
    }

    /**
     * Shows the drawer's reset icon when a filter of the given type exists, or when any filter
     * exists if the type is null. INVISIBLE rather than GONE keeps the header layout unchanged.
     */
    private void updateResetButton(final FilterCriteria.FilterType ft)
    {
        // Looks the reset icon up in the current drawer content, so it acts on the header that
        // initContent or applyFilter added most recently.
        ImageView filterReset = (ImageView) getRightContent().findViewById(R.id.reset);

        if (ft != null) {
            boolean anySet = false;
            for (FilterCriteria f : getFilters()) {
                if (f.getType() == ft) {
                    anySet = true;
                    break;
                }

            }
            if (anySet)
                filterReset.setVisibility(View.VISIBLE);
            else
                filterReset.setVisibility(View.INVISIBLE);
        } else {
            if (getFilters().size() > 0) {
                filterReset.setVisibility(View.VISIBLE);
            } else
                filterReset.setVisibility(View.INVISIBLE);

        }

        // The list header is updated as well, so the visible filter state matches the icon.
        if (filterHelper != null) {
            filterHelper.updateHeader();
        }

    }

    @Override
    public void saveSignature() {
        // saveSignature needs a prior tap on a sign view that set signTarget. Without one it only shows
        // a retry message.
        if (signTarget == null) {
            Toast.makeText(getActivityContext(), getResources().getString(StringIds.error) + " - " + getResources().getString(StringIds.please_try_again_later), Toast.LENGTH_LONG).show();
            return;
        }
        // Writes the drawn signature for the object of the last tapped sign field.
        FileStorage.saveSign(signTarget.getSignature(), signTarget.GetObject());

    }

    /**
     * Returns the cached elements fragment. If the pager has not yet asked for position 1, getItem
     * creates and caches a new fragment that the pager reuses later.
     */
    @Override
    public TabFragment getElementsFragment() {

        return (TabFragment) adapter.getItem(1);
    }

    /**
     * Replaces the drawer content with the submenu of one filter type: a header with back and
     * reset, then one row per bound of that type's date range. Each row shows the bound's current
     * value and opens a date dialog that sets it.
     */
    public void applyFilter(final FilterType ft) {
        filterMode = true;
        final LinearLayout rightPanel = getRightContent();
        rightPanel.removeAllViews();

        final View filterHeader = View.inflate(this, R.layout.drawer_item_right_header_filter, null);
        filterHeader.findViewById(R.id.icon_left).setVisibility(View.GONE);
        filterHeader.findViewById(R.id.back).setVisibility(View.VISIBLE);
        // Back rebuilds the top-level sort and filter menu, which also clears filterMode.
        filterHeader.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initContent();
            }
        });
        ViewEffects.applyEffect(filterHeader.findViewById(R.id.back));
        ViewEffects.applyEffect(filterHeader.findViewById(R.id.reset));
        filterHeader.findViewById(R.id.count).setVisibility(View.VISIBLE);

        ((TextView) filterHeader.findViewById(R.id.text)).setText(getResources().getString(ft.getTitleRes()));
        ImageView btnReset = ((ImageView) filterHeader.findViewById(R.id.reset));
        // Reset removes only the filters of this type, rebuilds this submenu so every bound shows
        // empty, and then reloads the list.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<FilterCriteria> remove = new ArrayList<>();
                for (FilterCriteria f : getFilters()) {
                    if (f.getType() == ft)
                        remove.add(f);
                }
                // The matching entries are collected first and removed afterwards; removing them
                // inside the loop would throw a ConcurrentModificationException.
                getFilters().removeAll(remove);
                applyFilter(ft);

                filterHelper.refreshListFrom("Filter Reset Submenu " + ft, null);
            }
        });
        rightPanel.addView(filterHeader);

        // Sets the reset icon of the header just added, before the rows are built.
        updateResetButton(ft);

        // Only the three date filter types have a submenu; any other type ends with just the
        // header.
        switch (ft) {

            // The switches inside handle FROM and UNTIL; a bound without a case shows no value and
            // sets none.
            case INSPECTIONLIST_CREATIONDATE:
                for (final DateRangeFilter.Bound b : DateRangeFilter.Bound.values()) {
                    View dateEntry = View.inflate(this, R.layout.drawer_item_right_entry_date, null);
                    ViewEffects.applyTint(dateEntry, R.color.gray4);
                    ((TextView) dateEntry.findViewById(R.id.title)).setText(b.getLabel());
                    final TextView valueText = ((TextView) dateEntry.findViewById(R.id.text));
                    // Only the first creation-date filter is read, because the loop stops after
                    // it; a bound without a value leaves the text empty.
                    for (FilterCriteria filter : getFilters()) {
                        if (filter.getType() != FilterType.INSPECTIONLIST_CREATIONDATE)
                            continue;
                        DateRangeFilter df = (DateRangeFilter) filter;
                        switch (b) {
                            case FROM:
                                if (df.getFrom() != null)
                                    valueText.setText(DateFormatter.formatDate(df.getFrom()));
                                break;
                            case UNTIL:
                                if (df.getUntil() != null)
                                    valueText.setText(DateFormatter.formatDate(df.getUntil()));
                                break;
                        } //switch

                        break;
                    }
                    // The dialog reuses the date-and-time layout with the time picker hidden, so
                    // only the date is picked; the time set on the hidden picker does not reach
                    // the result.
                    dateEntry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(InspectionItem_Activity.this);
                            LayoutInflater inflater2 = getLayoutInflater();
                            View view = inflater2.inflate(R.layout.dialog_dateandtime, null);
                            builder.setView(view);
                            final TimePicker timepicker = (TimePicker) view.findViewById(R.id.timePicker1);
                            timepicker.setVisibility(View.GONE);
                            final DatePicker datepicker = (DatePicker) view.findViewById(R.id.datePicker1);
                            timepicker.setIs24HourView(true); // used to display in 24hr
                            // format. ex: 14:00 instead
                            // of 2:00

                            Date dateVal = null;
                            // Finds the current value of this bound in the same first-filter way
                            // as above, to preset the date picker.
                            for (FilterCriteria filter : getFilters()) {
                                if (filter.getType() != FilterType.INSPECTIONLIST_CREATIONDATE)
                                    continue;
                                DateRangeFilter df = (DateRangeFilter) filter;
                                switch (b) {
                                    case FROM:
                                        dateVal = df.getFrom();
                                        break;
                                    case UNTIL:
                                        dateVal = df.getUntil();
                                        break;
                                }
                                break;
                            }

                            // With no existing value the picker keeps its default date; an
                            // exception while presetting is only printed.
                            if (dateVal != null) {
                                // Get the existing value
                                try {
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(dateVal);

                                    timepicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                                    timepicker.setCurrentMinute(cal.get(Calendar.MINUTE));

                                    datepicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    getLogger().debug(
                                            "Picked RAW date/time: " + timepicker.getCurrentMinute() + " - " + timepicker.getCurrentHour() + " - " + datepicker.getDayOfMonth() + " - " + datepicker.getYear() + " - "
                                                    + datepicker.getMonth());
                                    // FROM becomes the start of the chosen day: 5 March gives 5
                                    // March 00:00:00.000 local time. DatePicker months are
                                    // zero-based like GregorianCalendar months, so the month
                                    // passes through unchanged.
                                    Date value = null;
                                    switch (b) {
                                        case FROM:
                                            value = new GregorianCalendar(datepicker.getYear(), datepicker.getMonth(), datepicker.getDayOfMonth(), 0, 0).getTime();
                                            break;
                                        case UNTIL:
                                            // UNTIL is 23:59:59.999 of the chosen day, so the
                                            // whole day counts.
                                            value = new Date(new GregorianCalendar(datepicker.getYear(), datepicker.getMonth(), datepicker.getDayOfMonth(), 23, 59, 59).getTimeInMillis() + 999);
                                            break;
                                    }

                                    // If a creation-date filter exists, only this bound is updated
                                    // on it, so setting UNTIL keeps an earlier FROM. Otherwise a
                                    // new filter holding only this bound is added.
                                    boolean foundExisting = false;
                                    for (FilterCriteria filter : getFilters()) {
                                        if (filter.getType() != FilterType.INSPECTIONLIST_CREATIONDATE)
                                            continue;

                                        DateRangeFilter df2 = (DateRangeFilter) filter;
                                        switch (b) {
                                            case FROM:
                                                df2.setFrom(value);
                                                break;
                                            case UNTIL:
                                                df2.setUntil(value);
                                                break;
                                        }
                                        foundExisting = true;
                                        break;
                                    }

                                    if (!foundExisting) {
                                        switch (b) {
                                            case FROM:
                                                getFilters().add(new DateRangeFilter(value, null));
                                                break;
                                            case UNTIL:
                                                getFilters().add(new DateRangeFilter(null, value));
                                                break;
                                        }

                                    }

                                    // After a pick the row shows date and time, while rows built
                                    // when the submenu opens show only the date.
                                    valueText.setText(DateFormatter.formatDateTime(value));
                                    // Confirming refreshes the reset icon for this type and
                                    // reloads the list; cancel changes nothing.
                                    updateResetButton(FilterType.INSPECTIONLIST_CREATIONDATE);
                                    filterHelper.refreshListFrom("Filter Submenu " + FilterType.INSPECTIONLIST_CREATIONDATE, null);

                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.show();

                        }

                    });

                    rightPanel.addView(dateEntry);

                }
                break;

            // Same flow as the creation-date case, but on DateAttributeFilter entries of the
            // last-inspection-date type; only the first such filter is read or updated.
            case INSPECTIONLIST_ATTRIBUTE_LAST_INSPECTION_DATE:
                for (final DateAttributeFilter.Bound b : DateAttributeFilter.Bound.values()) {
                    View dateEntry = View.inflate(this, R.layout.drawer_item_right_entry_date, null);
                    ViewEffects.applyTint(dateEntry, R.color.gray4);
                    ((TextView) dateEntry.findViewById(R.id.title)).setText(b.getLabel());
                    final TextView valueText = ((TextView) dateEntry.findViewById(R.id.text));
                    for (FilterCriteria filter : getFilters()) {
                        if (filter.getType() != FilterType.INSPECTIONLIST_ATTRIBUTE_LAST_INSPECTION_DATE)
                            continue;
                        DateAttributeFilter df = (DateAttributeFilter) filter;
                        switch (b) {
                            case FROM:
                                if (df.getFrom() != null)
                                    valueText.setText(DateFormatter.formatDate(df.getFrom()));
                                break;
                            case UNTIL:
                                if (df.getUntil() != null)
                                    valueText.setText(DateFormatter.formatDate(df.getUntil()));
                                break;
                        } //switch

                        break;
                    }
                    dateEntry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivityContext());
                            LayoutInflater inflater2 = getLayoutInflater();
                            View view = inflater2.inflate(R.layout.dialog_dateandtime, null);
                            builder.setView(view);
                            final TimePicker timepicker = (TimePicker) view.findViewById(R.id.timePicker1);
                            timepicker.setVisibility(View.GONE);
                            final DatePicker datepicker = (DatePicker) view.findViewById(R.id.datePicker1);
                            timepicker.setIs24HourView(true); // used to display in 24hr
                            // format. ex: 14:00 instead
                            // of 2:00

                            Date dateVal = null;
                            for (FilterCriteria filter : getFilters()) {
                                if (filter.getType() != FilterType.INSPECTIONLIST_ATTRIBUTE_LAST_INSPECTION_DATE)
                                    continue;
                                DateAttributeFilter df = (DateAttributeFilter) filter;
                                switch (b) {
                                    case FROM:
                                        dateVal = df.getFrom();
                                        break;
                                    case UNTIL:
                                        dateVal = df.getUntil();
                                        break;
                                }
                                break;
                            }

                            if (dateVal != null) {
                                // Get the existing value
                                try {
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(dateVal);

                                    timepicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                                    timepicker.setCurrentMinute(cal.get(Calendar.MINUTE));

                                    datepicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    getLogger().debug(
                                            "Picked RAW date/time: " + timepicker.getCurrentMinute() + " - " + timepicker.getCurrentHour() + " - " + datepicker.getDayOfMonth() + " - " + datepicker.getYear() + " - "
                                                    + datepicker.getMonth());
                                    Date value = null;
                                    switch (b) {
                                        case FROM:
                                            value = new GregorianCalendar(datepicker.getYear(), datepicker.getMonth(), datepicker.getDayOfMonth(), 0, 0).getTime();
                                            break;
                                        case UNTIL:
                                            // Here too the end bound is the last millisecond of
                                            // the chosen day, for example 5 March 23:59:59.999, so
                                            // anything from that day stays inside the range.
                                            value = new Date(new GregorianCalendar(datepicker.getYear(), datepicker.getMonth(), datepicker.getDayOfMonth(), 23, 59, 59).getTimeInMillis() + 999);
                                            break;
                                    }

                                    boolean foundExisting = false;
                                    for (FilterCriteria filter : getFilters()) {
                                        if (filter.getType() != FilterType.INSPECTIONLIST_ATTRIBUTE_LAST_INSPECTION_DATE)
                                            continue;

                                        DateAttributeFilter df2 = (DateAttributeFilter) filter;
                                        switch (b) {
                                            case FROM:
                                                df2.setFrom(value);
                                                break;
                                            case UNTIL:
                                                df2.setUntil(value);
                                                break;
                                        }
                                        foundExisting = true;
                                        break;
                                    }

                                    if (!foundExisting) {
                                        switch (b) {
                                            case FROM:
                                                getFilters().add(new DateAttributeFilter(value, null));
                                                break;
                                            case UNTIL:
                                                getFilters().add(new DateAttributeFilter(null, value));
                                                break;
                                        }

                                    }

                                    valueText.setText(DateFormatter.formatDateTime(value));
                                    updateResetButton(FilterType.INSPECTIONLIST_ATTRIBUTE_LAST_INSPECTION_DATE);
                                    filterHelper.refreshListFrom("Filter Submenu " + FilterType.INSPECTIONLIST_ATTRIBUTE_LAST_INSPECTION_DATE, null);

                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.show();
                        }

                    });

                    rightPanel.addView(dateEntry);

                }
                break;

            // Same flow again for the next-inspection-date type, using NextDateAttributeFilter
            // entries: each confirm updates the first such filter or adds a new one.
            case INSPECTIONLIST_ATTRIBUTE_NEXT_INSPECTION_DATE:
                for (final NextDateAttributeFilter.Bound b : NextDateAttributeFilter.Bound.values()) {
                    View dateEntry = View.inflate(this, R.layout.drawer_item_right_entry_date, null);
                    ViewEffects.applyTint(dateEntry, R.color.gray4);
                    ((TextView) dateEntry.findViewById(R.id.title)).setText(b.getLabel());
                    final TextView valueText = ((TextView) dateEntry.findViewById(R.id.text));
                    for (FilterCriteria filter : getFilters()) {
                        if (filter.getType() != FilterType.INSPECTIONLIST_ATTRIBUTE_NEXT_INSPECTION_DATE)
                            continue;
                        NextDateAttributeFilter df = (NextDateAttributeFilter) filter;
                        switch (b) {
                            case FROM:
                                if (df.getFrom() != null)
                                    valueText.setText(DateFormatter.formatDate(df.getFrom()));
                                break;
                            case UNTIL:
                                if (df.getUntil() != null)
                                    valueText.setText(DateFormatter.formatDate(df.getUntil()));
                                break;
                        } //switch

                        break;
                    }
                    dateEntry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivityContext());
                            LayoutInflater inflater2 = getLayoutInflater();
                            View view = inflater2.inflate(R.layout.dialog_dateandtime, null);
                            builder.setView(view);
                            final TimePicker timepicker = (TimePicker) view.findViewById(R.id.timePicker1);
                            timepicker.setVisibility(View.GONE);
                            final DatePicker datepicker = (DatePicker) view.findViewById(R.id.datePicker1);
                            timepicker.setIs24HourView(true); // used to display in 24hr
                            // format. ex: 14:00 instead
                            // of 2:00

                            Date dateVal = null;
                            for (FilterCriteria filter : getFilters()) {
                                if (filter.getType() != FilterType.INSPECTIONLIST_ATTRIBUTE_NEXT_INSPECTION_DATE)
                                    continue;
                                NextDateAttributeFilter df = (NextDateAttributeFilter) filter;
                                switch (b) {
                                    case FROM:
                                        dateVal = df.getFrom();
                                        break;
                                    case UNTIL:
                                        dateVal = df.getUntil();
                                        break;
                                }
                                break;
                            }

                            if (dateVal != null) {
                                // Get the existing value
                                try {
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(dateVal);

                                    timepicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                                    timepicker.setCurrentMinute(cal.get(Calendar.MINUTE));

                                    datepicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    getLogger().debug(
                                            "Picked RAW date/time: " + timepicker.getCurrentMinute() + " - " + timepicker.getCurrentHour() + " - " + datepicker.getDayOfMonth() + " - " + datepicker.getYear() + " - "
                                                    + datepicker.getMonth());
                                    Date value = null;
                                    switch (b) {
                                        case FROM:
                                            value = new GregorianCalendar(datepicker.getYear(), datepicker.getMonth(), datepicker.getDayOfMonth(), 0, 0).getTime();
                                            break;
                                        case UNTIL:
                                            value = new Date(new GregorianCalendar(datepicker.getYear(), datepicker.getMonth(), datepicker.getDayOfMonth(), 23, 59, 59).getTimeInMillis() + 999);
                                            break;
                                    }

                                    boolean foundExisting = false;
                                    for (FilterCriteria filter : getFilters()) {
                                        if (filter.getType() != FilterType.INSPECTIONLIST_ATTRIBUTE_NEXT_INSPECTION_DATE)
                                            continue;

                                        NextDateAttributeFilter df2 = (NextDateAttributeFilter) filter;
                                        switch (b) {
                                            case FROM:
                                                df2.setFrom(value);
                                                break;
                                            case UNTIL:
                                                df2.setUntil(value);
                                                break;
                                        }
                                        foundExisting = true;
                                        break;
                                    }

                                    if (!foundExisting) {
                                        switch (b) {
                                            case FROM:
                                                getFilters().add(new NextDateAttributeFilter(value, null));
                                                break;
                                            case UNTIL:
                                                getFilters().add(new NextDateAttributeFilter(null, value));
                                                break;
                                        }

                                    }

                                    // As in the other cases, the reset icon and the list are
                                    // refreshed after the filter changed.
                                    valueText.setText(DateFormatter.formatDateTime(value));
                                    updateResetButton(FilterType.INSPECTIONLIST_ATTRIBUTE_NEXT_INSPECTION_DATE);
                                    filterHelper.refreshListFrom("Filter Submenu " + FilterType.INSPECTIONLIST_ATTRIBUTE_NEXT_INSPECTION_DATE, null);

                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.show();
                        }

                    });

                    rightPanel.addView(dateEntry);

                }
                break;
        }

    }

    /**
     * Rebuilds the drawer's top level: a sort header with one row per sort key, then, when filter
     * types exist, a filter header with one row per type that opens that type's submenu.
     */
    @Override
    public void initContent() {
        filterMode = false;

        final LinearLayout rightPanel = getRightContent();
        rightPanel.removeAllViews();
        final View rightHeader = View.inflate(this, R.layout.drawer_item_right_header, null);
        ((TextView) rightHeader.findViewById(R.id.text)).setText(getResources().getString(StringIds.sort));
        rightPanel.addView(rightHeader);

        // Maps each key to its row, so a tap can reset every row and then highlight the tapped
        // one. The order on screen comes from FieldKey.getAll, not from this map.
        final HashMap<FieldKey, View> viewsByKey = new HashMap<>();
        for (final FieldKey sort : FieldKey.getAll(this)) {
            View rightEntry = View.inflate(this, R.layout.drawer_item_right_entry_sort, null);
            ViewEffects.applyTint(rightEntry, R.color.gray4);
            final TextView text = (TextView) rightEntry.findViewById(R.id.text);
            text.setText(sort.getLabel(this));
            final ImageView image = ((ImageView) rightEntry.findViewById(R.id.image));
            // Keys are compared by id, so the current key is highlighted even when getAll returns
            // a different instance for it.
            if (sortOrder != null && sortOrder.getId() == sort.getId()) {
                text.setTextColor(getResources().getColor(R.color.primary));

                if (sortOrder.isAscending())
                    image.setImageDrawable(ContextCompat.getDrawable(ChecklistActivity.getAppContext(), R.drawable.ic_arrow_up));
                else
                    image.setImageDrawable(ContextCompat.getDrawable(ChecklistActivity.getAppContext(), R.drawable.ic_arrow_down));

                image.setVisibility(View.VISIBLE);
            } else {
                text.setTextColor(getResources().getColor(R.color.black));
                image.setVisibility(View.INVISIBLE);
            }
            viewsByKey.put(sort, rightEntry);
            rightPanel.addView(rightEntry);
        }
        for (final FieldKey key : viewsByKey.keySet()) {
            final View itemView = viewsByKey.get(key);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every row is reset to black with no arrow before the tapped row is marked.
                    for (FieldKey subKey : viewsByKey.keySet()) {
                        View view = viewsByKey.get(subKey);
                        final ImageView image = ((ImageView) view.findViewById(R.id.image));
                        image.setVisibility(View.INVISIBLE);
                        final TextView text = (TextView) view.findViewById(R.id.text);
                        text.setTextColor(getResources().getColor(R.color.black));
                    }
                    final ImageView image = ((ImageView) itemView.findViewById(R.id.image));
                    TextView text = (TextView) itemView.findViewById(R.id.text);
                    text.setTextColor(getResources().getColor(R.color.primary));
                    // Tapping the current key flips its direction; tapping another key makes it
                    // the sort key after its direction is adjusted.
                    if (getSortOrder().getId() == key.getId())
                        getSortOrder().toggleDirection();
                    else {
                        // A new key's direction depends on its reversed flag. A key without
                        // it takes the current direction: tapping it while sorting ascending makes
                        // it ascending. A key with the flag takes the opposite direction: tapping
                        // it while ascending makes it descending. The toggle changes the FieldKey
                        // instance itself, so the same object keeps that direction afterwards.
                        if (((key.isAscending() != getSortOrder().isAscending() && !key.isReversed()) || (key.isAscending() == getSortOrder().isAscending() && key.isReversed())))
                            key.toggleDirection();
                        sortOrder = key;
                    }
                    // The arrow shows the resulting direction: up for ascending, down for
                    // descending.
                    if (getSortOrder().isAscending())
                        image.setImageDrawable(ContextCompat.getDrawable(ChecklistActivity.getAppContext(), R.drawable.ic_arrow_up));
                    else
                        image.setImageDrawable(ContextCompat.getDrawable(ChecklistActivity.getAppContext(), R.drawable.ic_arrow_down));
                    image.setVisibility(View.VISIBLE);

                    // Every tap reloads the list in the new order.
                    filterHelper.refreshListFrom("Sort by " + sortOrder, null);

                }
            });

        }

        // The filter section appears only when at least one filter type is available.
        ArrayList<FilterType> filtertypes = FilterCriteria.FilterType.getAvailable(this);
        if (filtertypes.size() > 0) {
            View filterHeader = View.inflate(this, R.layout.drawer_item_right_header_filter, null);
            filterHeader.findViewById(R.id.icon_left).setVisibility(View.VISIBLE);
            ((ImageView) filterHeader.findViewById(R.id.icon_left)).setImageDrawable(ContextCompat.getDrawable(ChecklistActivity.getAppContext(), R.drawable.ic_menu_filter));
            filterHeader.findViewById(R.id.back).setVisibility(View.GONE);
            filterHeader.findViewById(R.id.count).setVisibility(View.VISIBLE);
            filterHeader.findViewById(R.id.reset).setVisibility(View.INVISIBLE);
            ViewEffects.applyEffect(filterHeader.findViewById(R.id.reset));
            ((TextView) filterHeader.findViewById(R.id.text)).setText(getResources().getString(StringIds.filter));
            rightPanel.addView(filterHeader);
            // Null means any filter counts, so the icon shows whenever the filter list is not
            // empty.
            updateResetButton((FilterCriteria.FilterType) null);

            // Set when any available type has a filter; it decides whether the header's reset-all
            // action is wired below.
            boolean anyFilter = false;
            for (final FilterType ft : filtertypes) {
                View filterEntry = View.inflate(this, R.layout.drawer_item_right_entry_filter, null);

                ViewEffects.applyTint(filterEntry, R.color.gray4);

                TextView filterTitle = ((TextView) filterEntry.findViewById(R.id.text));
                filterTitle.setText(getResources().getString(ft.getTitleRes()));
                ImageView filterImage = ((ImageView) filterEntry.findViewById(R.id.image));
                filterImage.setVisibility(View.INVISIBLE);
                // A row's icon is visible when a filter of its type exists; one match is enough.
                for (FilterCriteria f : this.getFilters())
                    if (f.getType() == ft) {
                        anyFilter = true;
                        filterImage.setVisibility(View.VISIBLE);
                        break;
                    }
                filterEntry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyFilter(ft);
                    }
                });
                rightPanel.addView(filterEntry);
            }

            // The reset-all icon gets a listener only when a filter exists. The listener replaces
            // the filter list with an empty one, rebuilds this menu and reloads the list.
            if (anyFilter) {
                filterHeader.findViewById(R.id.reset).setVisibility(View.VISIBLE);

                ((ImageView) filterHeader.findViewById(R.id.reset)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        filters = new ArrayList<>();
                        initContent();
                        filterHelper.refreshListFrom("Filter Reset", null);
                    }
                });
            }
        }
    }

    /**
     * Reloads the item, then returns all inspection lists stored for it. Each call builds a new
     * list, so callers can change it freely.
     */
    @Override
    public List<IGenericListItem> getList() {
        getLogger().info("RefreshInspectionItem from GetList");
        getDatabaseHelper().refreshInspectionItem(inspectionItem, true);

        final List<IGenericListItem> result = new ArrayList<>();
        DebugLog.log("GetList Start");
        result.addAll(getDatabaseHelper().getInspectionListsForItem(inspectionItem));
        DebugLog.log("GetList Finished " + result.size());

        return result;
    }

    /**
     * Adapter for the tabs. It keeps its own map from tab type to fragment, so getItem returns the
     * same fragment on every call for a position, and other code can reach the created tabs
     * through that map.
     */
    public class InspectionPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * Fragment cache keyed by tab type; refreshInfoTab reads it directly instead of going
         * through getItem.
         */
        private HashMap<TabType, TabFragment> fragments;

        public InspectionPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new HashMap<>();
        }

        // Refreshes the pages and the list adapters of the created tabs
        @Override
        public void notifyDataSetChanged() {
            // Besides the pager update, the inner list adapter of each created fragment is
            // notified; fragments that have no adapter yet are skipped.
            super.notifyDataSetChanged();
            for (TabType inspectionType : fragments.keySet()) {
                if (this.fragments.get(inspectionType).getAdapter() != null)
                    this.fragments.get(inspectionType).getAdapter().notifyDataSetChanged();
            }
        }

        // Returns the cached fragment of a tab or creates it
        @Override
        public Fragment getItem(int position) {
            // Looks the fragment up by the tab type at this position, so position 1 always maps to
            // the ELEMENTS fragment.
            if (fragments.containsKey(tabTypes.get(position)))
                return fragments.get(tabTypes.get(position));
            Fragment tab = new InspectionItemFragment();
            Bundle args = new Bundle();
            // Each tab fragment gets the item and its tab type as arguments; both tabs are
            // InspectionItemFragment instances that differ only in the encoded tab type.
            inspectionItem.EncodeInto(args);
            tabTypes.get(position).encodeInto(args);
            tab.setArguments(args);
            fragments.put(tabTypes.get(position), (TabFragment) tab);
            return tab;
        }

        // Number of tabs
        @Override
        public int getCount() {
            return tabTypes.size();
        }

        // Title of a tab
        @Override
        public CharSequence getPageTitle(int position) {
            // Position 2 has a title too, but with two tab types the pager only asks for 0 and 1;
            // any other position gets an UNKNOWN text with the number.
            switch (position) {
                case 0:
                    return InspectionItem_Activity.this.getResources().getString(StringIds.regal_tab_1);
                case 1:
                    return InspectionItem_Activity.this.getResources().getString(StringIds.regal_tab_2);
                case 2:
                    return InspectionItem_Activity.this.getResources().getString(StringIds.regal_tab_3);

            }
            return "UNKNOWN! " + position;
        }
    }

    /**
     * Checks the item id against several cases in turn. Apart from delete, which returns at once,
     * every item also reaches the filter handler and the checks after it.
     */
    @Override
    protected void handleMenuItem(MenuItem item) {
        // Navigation opens the inspections list on top of this screen without finishing it.
        if (item.getItemId() == R.id.menu_navigation) {
            Intent intent = new Intent(ChecklistActivity.getAppContext(), Inspections_ListActivity.class);
            startActivity(intent);
        }

        // Delete returns early, so neither the filter handler nor the checks below see it here.
        if (item.getItemId() == R.id.menu_delete) {
            return;
        }

        // Copy first asks through the copy dialog whether files are copied too, then runs the
        // duplication as a task with its own commit and rollback handling.
        if (item.getItemId() == R.id.menu_kopieren) {

            CopyDialogs.show(new CopyListener() {
                @Override
                public void onConfirm(final boolean copyFiles) {
                    // A one-element array, so the task body can hand the first created item over
                    // to the result callback.
                    final InspectionItem[] newItem = new InspectionItem[]{null};

                    runTask(StringIds.kopieren, new ListFilter() {

                                @Override
                                public boolean execute(ProgressListener progressListener) {
                                    try {
                                        // The cache is turned off and auto-commit disabled, so the
                                        // item is read fresh and every copy write stays pending
                                        // until commitAll or rollbackAll.
                                        getDatabaseHelper().setInspectionItemCache(false);
                                        getDatabaseHelper().setAutoCommit(false);
                                        InspectionItem mainItem = getDatabaseHelper().getInspectionItem(inspectionItem.GetId());
                                        Inspection insp = mainItem.GetInspection();
                                        // Cancellation is checked before any copy work and again
                                        // after saving. In either case everything written so far
                                        // is rolled back and false is returned.
                                        if (progressListener.isCancelled()) {
                                            getDatabaseHelper().rollbackAll();
                                            return false;
                                        }

                                        String copyFrom = getResources().getString(StringIds.kopie);

                                        // The copy's title joins the original title with the
                                        // resource copy text; the code stays the original one.
                                        String title = StringUtils.join(" - ", new String[]{mainItem.GetTitle(), copyFrom});
                                        // DuplicateRaw returns the set of created objects;
                                        // created.Save writes them below, after the parent
                                        // inspection is saved.
                                        ObjectListSet created = mainItem.DuplicateRaw(title, mainItem.GetCode(), copyFiles, mainItem.TryGetCorrespondingInspection(), progressListener, 0, 30, null);

                                        getDatabaseHelper().saveSettable((ISettable) insp, true);

                                        created.Save(getDatabaseHelper(), getSettingsDao(), progressListener, 30, 20, getActivityContext(), true, null);

                                        // After saving, the inspection's earliest deadlines are
                                        // recomputed and stored in their column.
                                        insp.RefetchEarliestDeadlines(null, null, 50, 20);
                                        getDatabaseHelper().saveColumn(insp, "inspectionpoints_deadlines");

                                        // Only the first created item is kept for reopening; if
                                        // none was created, the callback does not navigate.
                                        Iterator<InspectionItem> createdItems = created.InspectionItems.iterator();
                                        if (createdItems.hasNext())
                                            newItem[0] = createdItems.next();

                                        // Each new list recomputes its cached fields, and the
                                        // three cached columns are saved only when that call
                                        // returns true.
                                        for (InspectionList newList : created.InspectionLists) {

                                            if (newList.RefetchAllCachingFieldsTogether()) {

                                                getDatabaseHelper().saveColumn(newList, "earliest_deadline");

                                                getDatabaseHelper().saveColumn(newList, "count_dangerous_assessments");
                                                getDatabaseHelper().saveColumn(newList, "most_dangerous_assessment");
                                            }

                                        }
                                        // The created key-value pairs are saved. CancelCheck is
                                        // then given the files-to-delete-on-abort type together
                                        // with the current cancel state.
                                        getSettingsDao().saveKeyValuePairs(created.KeyValuePairs);
                                        CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, getActivityContext(), progressListener.isCancelled(), progressListener, null, 70, 10, true);

                                        if (progressListener.isCancelled()) {
                                            getDatabaseHelper().rollbackAll();
                                            return false;
                                        }

                                        // Commit happens only after the last cancel check has
                                        // passed; a second CancelCheck call follows the commit.
                                        getDatabaseHelper().commitAll();
                                        CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, getActivityContext(), progressListener, null, 80, 20, true);
                                    } catch (Exception ex) {
                                        // Any exception rolls everything back and returns false,
                                        // which the callback turns into an error toast.
                                        getLogger().error("Copy", ex);
                                        getDatabaseHelper().rollbackAll();
                                        ex.printStackTrace();

                                        return false;
                                    }

                                    return true;
                                }
                            }
                            , new TreeCallback() {

                                @Override
                                public void onResult(Object result) {
                                    // Only an explicit false shows the error; any other result
                                    // reopens the screen on the copy when one was created.
                                    if (result != null && result instanceof Boolean && !((Boolean) result)) {
                                        Toast.makeText(getActivityContext(), ChecklistActivity.getAppContext().getResources().getString(StringIds.android_meldet) + " " + ChecklistActivity.getAppContext().getResources().getString(StringIds.error), Toast.LENGTH_SHORT).show();
                                    } else if (newItem[0] != null) {
                                        // The current screen is finished before the copy's screen
                                        // starts, so back does not return to the original item.
                                        finish();
                                        Intent intent = new Intent(InspectionItem_Activity.this, InspectionItem_Activity.class);
                                        Bundle bundle = new Bundle();
                                        newItem[0].EncodeInto(bundle);
                                        intent.putExtras(bundle);
                                        startActivity(intent);

                                    }
                                }

                                @Override
                                public void onProgress(ProgressListener progressListener) {
                                    getDatabaseHelper().rollbackAll();
                                }
                            }
                            , false, false, true
                            , DeviceFlags.TaskType.COPY
                    );

                }
            }, this);

        }

        // Every item except delete is also passed to the filter handler when it exists; a local
        // copy of the field is used for both the check and the call.
        GenericListHandler filterHelper2 = this.filterHelper;
        if (filterHelper2 != null)
            filterHelper2.handleMenuItem(item);

        // Starting multi-select closes the sort and filter drawer.
        if (item.getItemId() == R.id.menu_multipleselect) {
            getDrawerLayout().closeDrawer(Gravity.RIGHT);
        }

        // The overflow button shows a popup menu whose clicks are routed through
        // onOptionsItemSelected, so they come back into this method.
        if (item.getItemId() == R.id.overflow) {
            final PopupMenu popup = new PopupMenu(this, findViewById(R.id.overflow));
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onOptionsItemSelected(item);
                    return false;
                }
            });

            // Inflating the Popup using xml file
            popup.getMenuInflater().inflate(R.menu.popup_pruefobjekt, popup.getMenu());

            popup.show();
            // The activity's onPrepareOptionsMenu runs on the popup's menu after it is shown, so
            // the visibility rules in prepareMenu also apply to the popup items.
            onPrepareOptionsMenu(popup.getMenu());

        }

    }

    /**
     * Menu visibility follows the current pager page: multi-select and sort/filter appear only on
     * the elements page, and the sitemap item only outside landscape.
     */
    @Override
    protected void prepareMenu(Menu menu) {
        MenuItem menu_multipleselect = menu.findItem(R.id.menu_multipleselect);
        MenuItem sort_filter = menu.findItem(R.id.menu_sort_filter);

        // The info page hides multi-select and sort/filter; items the menu does not contain are
        // skipped.
        if (viewPager.getCurrentItem() == 0) {

            if (menu_multipleselect != null)
                menu_multipleselect.setEnabled(false).setVisible(false);
            if (sort_filter != null)
                sort_filter.setEnabled(false).setVisible(false);

        } else if (viewPager.getCurrentItem() == 1) {
            if (menu_multipleselect != null)
                menu_multipleselect.setEnabled(true).setVisible(true);
            // On the elements page sort/filter also depends on the settings, matching the drawer
            // unlock in the tab listener; the handler then adjusts the menu further.
            if (sort_filter != null) {
                if (AppSettings.getInstance().isSortFilterEnabled())
                    sort_filter.setEnabled(true).setVisible(true);
                else
                    sort_filter.setEnabled(false).setVisible(false);
            }
            if (filterHelper != null)
                filterHelper.prepareOptionsMenu(menu);
        } else if (viewPager.getCurrentItem() == 2) {
            // Position 2 is handled like the info page; with two tabs the pager never reaches it.
            if (menu_multipleselect != null)
                menu_multipleselect.setEnabled(false).setVisible(false);
            if (sort_filter != null)
                sort_filter.setEnabled(false).setVisible(false);
        }

        MenuItem sitemap = menu.findItem(R.id.menu_sitemap);
        if (sitemap != null) {
            // The sitemap entry is hidden in landscape and shown in every other orientation.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                sitemap.setVisible(false);
            } else
                sitemap.setVisible(true);
        }
    }

    @Override
    public boolean showsSortMenu() {
        return true;
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public BaseActionbarActivity getActivityContext() {
        return this;
    }

    @Override
    public boolean isDrawerEnabled() {
        return true;
    }

    @Override
    public boolean isArrowLogo() {
        return true;
    }

    @Override
    public boolean allowsMultiSelect() {
        return true;
    }

    /**
     * The tab view provider is the elements fragment, created on demand as in getElementsFragment.
     */
    @Override
    public TabViewProvider getTabViewProvider() {
        return getElementsFragment();
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public boolean hasSearch() {
        return false;
    }

    @Override
    public boolean supportsShare() {
        return false;
    }

    @Override
    public boolean supportsMore() {
        return true;
    }

    @Override
    public boolean supportsDelete() {
        return true;
    }

    /**
     * The popup of the add button when a template was used before: pick a template, or add a
     * checklist from the last used one (popup_add_pruefliste). The chosen entry runs its action.
     */
    public PopupMenu showTemplateOptions(final RunnableMapProvider actions, View anchor) {
        // Without an anchor the popup attaches to the toolbar.
        final PopupMenu popup = new PopupMenu(this, anchor != null ? anchor : findViewById(R.id.toolbar));
        popup.getMenuInflater().inflate(R.menu.popup_add_pruefliste, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The menu item id is looked up in the supplied action map. An id without an
                // action does nothing, and the click counts as handled either way.
                Runnable action = actions.getActions().get(item.getItemId());
                if (action != null) {
                    action.run();
                }
                return true;
            }
        });
        popup.show();
        return popup;
    }

}
