/*
 * Shows one inspection, loaded by the id in the launch intent, as three pager tabs and acts as the
 * host that the tab fragments, the item list handler and the signature dialogs call back into.
 * InspectionPagerAdapter creates and caches one DefaultTabFragment per TabType in the order of the
 * tabs list, so page positions 0, 1 and 2 are fixed throughout the class. The item list on the
 * elements tab is driven by a GenericListHandler (searchPanel), created the first time that tab is
 * selected or a code search runs. The right drawer holds the sort and filter controls, which write
 * into sortOrder and filters; after each change the activity asks searchPanel to refresh its list.
 * The signature entry points record the pending entry and whether it is the customer's, and
 * saveSignature later reads both; the options menu adds copy, export and scanner searches.
 */
package com.dravanex.checklist.activities;

import app.checklist.core.R;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import app.checklist.core.settings.AppSettings;
import app.export.dialog.CopyDialogs;
import app.export.dialog.CopyListener;
import app.checklist.core.dialogs.FileShare;
import app.checklist.core.dialog.SelectionDialog;
import app.export.dialog.ListDialog;
import com.dravanex.checklist.helper.inspectionactions.ListHost;
import app.export.dialog.SelectableItem;
import app.export.dialog.SelectionListener;
import app.checklist.core.dialogs.SessionScope;
import app.checklist.core.dialogs.SessionStack;
import app.checklist.core.dialogs.SignDialog;
import app.checklist.core.tabs.DefaultTabFragment;
import app.tour.TabFragment;
import app.tour.TabType;
import app.tour.TabViewProvider;
import app.checklist.core.views.fields.sign.PhotoCallback;
import app.checklist.core.views.fields.sign.SignatureEntry;
import app.checklist.core.views.fields.sign.SignatureHost;
import app.checklist.core.ui.inspection.menu.RunnableMapProvider;
import app.common.ui.host.ScreenOptions;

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
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.data.helper.ObjectListSet;
import com.dravanex.checklist.helper.ActivityUtils;
import com.dravanex.checklist.helper.AnalyticsScreen;
import com.dravanex.checklist.helper.CancelCheck;
import com.dravanex.checklist.helper.DateFormatter;
import com.dravanex.checklist.helper.DebugLog;
import com.dravanex.checklist.helper.ExportAsXml;
import com.dravanex.checklist.helper.HelpListener;
import com.dravanex.checklist.helper.InspectionNavigator;
import com.dravanex.checklist.helper.InspectionTreeHelper;
import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.MessageListener;
import com.dravanex.checklist.helper.NavigationHelper;
import com.dravanex.checklist.helper.NfcHelper;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.QrScannerLauncher;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;
import com.dravanex.checklist.helper.files.FilePaths;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.inspectionactions.GenericListHandler;
import com.dravanex.checklist.helper.inspectionactions.ListActionHost;
import com.dravanex.checklist.helper.filter.CompletionFilter;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.filter.FilterCriteria;
import com.dravanex.checklist.helper.filter.ReinspectionFilter;
import com.dravanex.checklist.helper.filter.ReportDateFilter;
import com.dravanex.checklist.helper.tasks.TreeCallback;
import com.dravanex.checklist.helper.tasks.DeviceFlags;
import com.dravanex.checklist.helper.tour.TourLauncher;
import com.dravanex.checklist.helper.tour.TourStep;
import com.dravanex.checklist.helper.view.ViewEffects;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Implements several host interfaces so the objects it passes itself to, such as
 * GenericListHandler and NavigationHelper, can call back into one activity. Most interface methods
 * return fixed values or delegate to the elements fragment, the right drawer or AppSettings.
 */
public class Inspection_Activity extends BaseRightNavigationUpActivity implements SignatureHost,
        PopupMenu.OnMenuItemClickListener, ListHost, ListActionHost, AnalyticsScreen, HelpListener, ScreenOptions {

    /**
     * Delegates to navigationHelper, which onCreate assigns only as its last step, so this returns
     * null before then and whenever onCreate finished early because the inspection was missing.
     */
    @Override
    public InspectionTreeHelper getTreeHelper() {
        if (this.navigationHelper != null) {
            return this.navigationHelper.getTreeHelper();
        }
        return null;
    }

    private TabLayout tabLayout;
    /**
     * A ViewPager subclass whose paging is switched off in single page mode, where the tab strip
     * is also hidden.
     */
    private DisablableViewPager viewPager;
    private Inspection_Activity.InspectionPagerAdapter pagerAdapter;
    /**
     * Tab order in this list defines the page positions used by the tab listener, prepareMenu,
     * getElementsFragment and getPageTitle: 0 is INFO, 1 is ELEMENTS, 2 is ABSCHLUSS.
     */
    private ArrayList<TabType> tabs;
    /**
     * Loaded once in onCreate and afterwards refreshed in place through the database helper rather
     * than replaced, so every holder of this reference sees the refreshed values.
     */
    private Inspection inspection;

    /**
     * Stays null until the elements tab is first selected or searchByCode runs; several drawer and
     * menu handlers call it directly and rely on the elements tab having been opened first.
     */
    private GenericListHandler searchPanel;
    private boolean helpShown;
    /**
     * Guards showOverscreenHelpIfNeeded so one activity instance shows the overlay at most once
     * through the first branch of its condition.
     */
    private NavigationHelper navigationHelper;
    /**
     * Optional item to open once the activity resumes; onResume clears it after opening so later
     * resumes do not open it again.
     */
    private UUID inspectionItemId;
    /**
     * Set by each of the four signature entry points and read by saveSignature to choose between
     * the customer and the inspector signature.
     */
    private boolean isCustomerSign;
    /**
     * The signature entry whose view was tapped last; saveSignature reports an error when it is
     * still null.
     */
    private SignatureEntry pendingSignItem;

    public Inspection_Activity() {
        new HashMap<>();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pruefung;
    }

    /**
     * A subtitle built by AppSettings takes precedence when one is configured; otherwise the
     * result depends on the inspection's code, start date and name, and it is null when there is
     * no inspection.
     */
    @Override
    public String getPageSubtitle() {
        if (AppSettings.getInstance().hasCustomSubtitle()) {
            return AppSettings.getInstance().buildSubtitle(this.inspection, this);
        } else if (this.inspection != null) {
            // Stays empty when the inspection has no start date, so only code and name carry text
            // into the join.
            String date_text = "";
            if (this.inspection.GetInspectionDateStart() != null) {
                date_text = DateFormatter.formatDate(this.inspection.GetInspectionDateStart());
            }
            String text = StringUtils.join(" - ", new String[]{this.inspection.GetCode(), date_text, this.inspection.GetName()});
            if (!StringUtils.isEmpty(text)) {
                return getResources().getString(StringIds.pruefung);
            }
        }
        return null;
    }

    /**
     * A configured custom title wins; otherwise the code, formatted start date and name are joined
     * with " - ", and the generic resource string is used when there is no inspection or the
     * joined text is empty.
     */
    @Override
    public String getPageTitleText() {
        if (AppSettings.getInstance().hasCustomTitle()) {
            return AppSettings.getInstance().buildTitle(this.inspection, this);
        } else {
            if (this.inspection != null) {
                String date_text = "";
                if (this.inspection.GetInspectionDateStart() != null) {
                    date_text = DateFormatter.formatDate(this.inspection.GetInspectionDateStart());
                }
                String text = StringUtils.join(" - ", new String[]{this.inspection.GetCode(), date_text, this.inspection.GetName()});
                return StringUtils.isEmpty(text) ? getResources().getString(StringIds.pruefung) : text;
            }
            return getResources().getString(StringIds.pruefung);
        }
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_pruefung;
    }

    /**
     * Holds criteria of every filter type in one list. It is created lazily by getFilters,
     * replaced with an empty list by the drawer's reset button and edited in place by the filter
     * submenus.
     */
    private ArrayList<FilterCriteria> filters;

    @Override
    public DrawerLayout getDrawerLayout() {
        // Looked up by id on every call rather than cached, so it is usable from any point after
        // setContentView.
        return (DrawerLayout) this.findViewById(R.id.drawer_layout);
    }

    @Override
    public int getNavMenuId() {
        return R.id.drawer_inspections_list;
    }

    @Override
    public View getListContainer() {
        // Delegates to the elements fragment at page 1, which the adapter creates on first
        // request.
        return this.getElementsFragment().getListHeader();
    }

    @Override
    public SelectableItem getItemModel() {
        return this.inspection;
    }

    /**
     * Starts as the default from AppSettings. A sort click replaces it with one of the FieldKey
     * objects from FieldKey.getAll, and a repeated click flips that object's direction in place.
     */
    private FieldKey sortOrder = AppSettings.getInstance().getDefaultSort();
    /**
     * True while a filter submenu fills the drawer and false after initContent rebuilds the main
     * drawer page.
     */
    private boolean filterActive = false;

    /**
     * Rebuilds the whole right drawer: a sort header, one row per FieldKey, then, if any filter
     * type is available, a filter header with a count and a reset button plus one row per filter
     * type. The back button of a filter submenu and the reset button both call it again to return
     * to this page.
     */
    @Override
    public void initContent() {
        this.filterActive = false;
        LinearLayout ll = this.getRightContent();
        // The drawer is rebuilt on every call; without clearing it, each rebuild would append a
        // second copy of every header and row.
        ll.removeAllViews();

        View headerView = View.inflate(this, R.layout.drawer_item_right_header, null);
        final TextView headerText = ((TextView) headerView.findViewById(R.id.text));
        headerText.setText(this.getResources().getString(StringIds.sort));
        ll.addView(headerView);

        // Maps each FieldKey to its row so a click on any row can first reset the highlight and
        // arrow of every other row.
        HashMap<FieldKey, View> sortEntries = new HashMap<>();
        for (FieldKey key : FieldKey.getAll(this)) {
            final FieldKey k = key;
            final View entry = View.inflate(this, R.layout.drawer_item_right_entry_sort, null);
            ViewEffects.applyTint(entry, R.color.gray4);

            final TextView entryText = (TextView) entry.findViewById(R.id.text);
            entryText.setText(k.getLabel(this));
            final ImageView image = (ImageView) entry.findViewById(R.id.image);

            // Keys are compared by id, so the current sort matches its row even when sortOrder is
            // a different FieldKey object than the one in this loop. The matching row turns
            // primary-coloured and shows an up or down arrow for the direction.
            if (sortOrder != null && sortOrder.getId() == k.getId()) {
                entryText.setTextColor(this.getResources().getColor(R.color.primary));
                if (sortOrder.isAscending()) {
                    image.setImageDrawable(ContextCompat.getDrawable(ChecklistActivity.getAppContext(), R.drawable.ic_arrow_up));
                } else {
                    image.setImageDrawable(ContextCompat.getDrawable(ChecklistActivity.getAppContext(), R.drawable.ic_arrow_down));
                }
                image.setVisibility(View.VISIBLE);
            } else {
                entryText.setTextColor(this.getResources().getColor(R.color.black));
                image.setVisibility(View.INVISIBLE);
            }
            sortEntries.put(k, entry);
            ll.addView(entry);
        }

        // Listeners are attached only after every row is in sortEntries; each one captures its own
        // key and row.
        for (final FieldKey k : sortEntries.keySet()) {
            final View entry = sortEntries.get(k);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the highlight and arrow on every row before the tapped row is marked,
                    // so exactly one row shows an arrow afterwards.
                    for (FieldKey key : sortEntries.keySet()) {
                        View entry = sortEntries.get(key);
                        ImageView image = (ImageView) entry.findViewById(R.id.image);
                        image.setVisibility(View.INVISIBLE);
                        ((TextView) entry.findViewById(R.id.text)).setTextColor(Inspection_Activity.this.getResources().getColor(R.color.black));
                    }
                    final ImageView image = (ImageView) entry.findViewById(R.id.image);
                    final TextView entryText = (TextView) entry.findViewById(R.id.text);
                    entryText.setTextColor(Inspection_Activity.this.getResources().getColor(R.color.primary));

                    // Tapping the current key only flips its direction. Tapping another key first
                    // aligns that key's direction: a plain key takes over the current direction
                    // and a reversed key takes the opposite one. Example: current sort ascending,
                    // tapped plain key descending, so it is toggled to ascending; a tapped
                    // reversed key that is ascending is toggled to descending.
                    if (Inspection_Activity.this.getSortOrder().getId() == k.getId()) {
                        Inspection_Activity.this.getSortOrder().toggleDirection();
                    } else {
                        if (k.isAscending() != Inspection_Activity.this.getSortOrder().isAscending() && !k.isReversed()
                                || k.isAscending() == Inspection_Activity.this.getSortOrder().isAscending() && k.isReversed()) {
                            k.toggleDirection();
                        }
                        sortOrder = k;
                    }
                    // The arrow follows the direction of sortOrder after the switch or toggle
                    // above, not the direction the key had before the tap.
                    if (Inspection_Activity.this.getSortOrder().isAscending()) {
                        image.setImageDrawable(ContextCompat.getDrawable(ChecklistActivity.getAppContext(), R.drawable.ic_arrow_up));
                    } else {
                        image.setImageDrawable(ContextCompat.getDrawable(ChecklistActivity.getAppContext(), R.drawable.ic_arrow_down));
                    }
                    image.setVisibility(View.VISIBLE);
                    // The drawer is unlocked only while the elements tab is selected, and
                    // selecting that tab creates searchPanel first, so this call runs after
                    // searchPanel exists.
                    searchPanel.refreshListFrom("Sort by " + sortOrder, null);
                }
            });
        }

        // Without any available filter type the whole filter section, including the count view and
        // the reset button, is left out of the drawer.
        ArrayList<FilterCriteria.FilterType> filterTypes = FilterCriteria.FilterType.getAvailable(this);
        if (filterTypes.size() > 0) {

            final View filterHeaderView = View.inflate(this, R.layout.drawer_item_right_header_filter, null);
            filterHeaderView.findViewById(R.id.icon_left).setVisibility(View.VISIBLE);
            ((ImageView) filterHeaderView.findViewById(R.id.icon_left)).setImageDrawable(ContextCompat.getDrawable(ChecklistActivity.getAppContext(), R.drawable.ic_menu_filter));
            // On the main page the header shows the filter icon and no back button; the reset
            // button starts invisible and its visibility is settled below.
            filterHeaderView.findViewById(R.id.back).setVisibility(View.GONE);
            filterHeaderView.findViewById(R.id.count).setVisibility(View.VISIBLE);
            filterHeaderView.findViewById(R.id.reset).setVisibility(View.INVISIBLE);
            ViewEffects.applyEffect(filterHeaderView.findViewById(R.id.reset));
            final TextView filterHeaderText = (TextView) filterHeaderView.findViewById(R.id.text);
            filterHeaderText.setText(this.getResources().getString(StringIds.filter));
            ll.addView(filterHeaderView);

            // Must run after the header is added, because updateResetButton finds the reset button
            // by id inside the drawer's current content; null counts criteria of every type.
            updateResetButton(null);

            // Becomes true as soon as any available type has at least one criterion; only then
            // does the reset button get its click handler.
            boolean atLeatOneFillter = false;
            for (final FilterCriteria.FilterType type : filterTypes) {
                final View typeEntry = View.inflate(this, R.layout.drawer_item_right_entry_filter, null);
                ViewEffects.applyTint(typeEntry, R.color.gray4);
                TextView typeText = (TextView) typeEntry.findViewById(R.id.text);
                typeText.setText(this.getResources().getString(type.getTitleRes()));
                final ImageView typeIcon = (ImageView) typeEntry.findViewById(R.id.image);
                typeIcon.setVisibility(View.INVISIBLE);
                // A row's indicator icon is shown when at least one criterion of that type exists,
                // however many there are.
                for (FilterCriteria criteria : this.getFilters()) {
                    if (criteria.getType() == type) {
                        atLeatOneFillter = true;
                        typeIcon.setVisibility(View.VISIBLE);
                        break;
                    }
                }
                typeEntry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Swaps the whole drawer content for the submenu of this type.
                        Inspection_Activity.this.showFilterSubmenu(type);
                    }
                });
                ll.addView(typeEntry);
            }

            if (atLeatOneFillter) {
                filterHeaderView.findViewById(R.id.reset).setVisibility(View.VISIBLE);
                ((ImageView) filterHeaderView.findViewById(R.id.reset)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing every criterion first makes the rebuilt drawer show no
                        // indicators and an invisible reset button; the list is then refreshed
                        // without filters.
                        filters = new ArrayList<>();
                        initContent();
                        searchPanel.refreshListFrom("Filter Reset", null);
                    }
                });
            }

        }
    }

    /**
     * Refreshes the inspection on every request before querying its items, so each list refresh
     * reads current database state rather than what was loaded in onCreate.
     */
    @Override
    public List<IGenericListItem> getList() {
        this.reloadInspection();

        List<IGenericListItem> items = new ArrayList<>();
        DebugLog.log("GetList Start");
        items.addAll(getDatabaseHelper().getInspectionItemsForInspection(this.inspection));
        DebugLog.log("GetList Finish " + items.size());

        return items;
    }

    public GenericListHandler getSearchPanel() {
        return this.searchPanel;
    }

    public Inspection getInspection() {
        return this.inspection;
    }

    /**
     * Never returns null: the list is created on first use, so callers can add to and remove from
     * it directly.
     */
    @Override
    public List<FilterCriteria> getFilters() {
        if (filters == null) {
            this.filters = new ArrayList<>();
        }
        return filters;
    }

    public boolean isFilterActive() {
        return this.filterActive;
    }

    @Override
    public boolean isLocked() {
        // The lock state comes from the global settings, not from this inspection.
        return AppSettings.getInstance().isInspectionLocked();
    }

    public void reloadInspection() {
        // Updates the existing inspection object in place; this.inspection keeps pointing at the
        // same instance.
        getDatabaseHelper().refreshInspection(this.inspection);
    }

    /**
     * The list handler gets the first chance to consume Back; only when it returns false does the
     * activity's default handling run.
     */
    @Override
    public void onBackPressed() {
        getLogger().debug("onBackPressed");
        if (searchPanel != null) {
            if (searchPanel.onBackPressed()) {
                return;
            }
        }
        getLogger().debug("super.onBackPressed()!");
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // newConfig is final so the Runnable can forward it; the navigation helper is notified
        // through DeviceFlags.runTask rather than called directly.
        DeviceFlags.runTask(new Runnable() {
            @Override
            public void run() {
                Inspection_Activity.this.navigationHelper.onConfigurationChanged(newConfig);
            }
        }, "Inspection_Activity onConfigurationChanged Navigation", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets the session stack to a single INSPECTION entry, discarding whatever entries were
        // recorded before this activity was created.
        SessionStack.entries.clear();
        SessionStack.entries.add(SessionScope.Kind.INSPECTION);

        // Must be filled before the pager adapter is created, because the adapter's getCount and
        // getItem read this list.
        tabs = new ArrayList<>();
        tabs.add(TabType.INFO);
        tabs.add(TabType.ELEMENTS);
        tabs.add(TabType.ABSCHLUSS);

        // Requires the extras to carry a ParcelUuid under inspection_id.
        ParcelUuid uuid = getIntent().getExtras().getParcelable("inspection_id");
        this.inspection = getDatabaseHelper().getInspection(uuid.getUuid());
        // When the id no longer exists in the database the activity finishes before any view is
        // set up, so pagerAdapter, searchPanel and navigationHelper stay null.
        if (this.inspection == null) {
            getLogger().warn("getDbHelperApp().GetInspection(uuid)", "Tried to get Pruefung with id " + uuid.getUuid() + " but this inspection doesnt exist in db anymore!");
            this.finish();
            return;
        }

        // The item id is optional; it is only stored here and opened later by onResume.
        if (getIntent().getExtras().containsKey("inspectionitem_id")) {
            ParcelUuid puuid = (ParcelUuid) getIntent().getExtras().getParcelable("inspectionitem_id");
            if (puuid != null) {
                this.inspectionItemId = puuid.getUuid();
            }
        }
        this.tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        this.viewPager = (DisablableViewPager) findViewById(R.id.pager);
        this.pagerAdapter = this.new InspectionPagerAdapter(this.getSupportFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
        // setupWithViewPager creates the tabs from the adapter, so the three getTabAt calls below
        // depend on the adapter reporting exactly three pages.
        this.tabLayout.setupWithViewPager(this.viewPager);
        this.tabLayout.getTabAt(0).setTag("tab_" + TabType.INFO.getKey());
        this.tabLayout.getTabAt(1).setTag("tab_" + TabType.ELEMENTS.getKey());
        this.tabLayout.getTabAt(2).setTag("tab_" + TabType.ABSCHLUSS.getKey());

        // The sort and filter drawer starts locked closed and is unlocked only on the elements tab
        // when sorting and filtering are enabled in the settings.
        this.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Inspection_Activity.this.viewPager.setCurrentItem(tab.getPosition());
                // Rebuilding the options menu makes prepareMenu run again for the new page, which
                // decides which actions are visible.
                Inspection_Activity.this.invalidateOptionsMenu();
                Inspection_Activity.this.refreshTitles();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(Inspection_Activity.this.tabLayout.getWindowToken(), 0);

                if (searchPanel != null) {
                    // An open edit mode is ended by clicking the bottom close button, so the same
                    // handler runs as when the user taps it.
                    if (searchPanel.isInEditMode()) {
                        getElementsFragment().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                    }
                }

                if (tab.getPosition() == 1) {
                    // Lazily creates the list handler on the first visit to the elements tab;
                    // initViews runs before onResume, the same order searchByCode uses.
                    if (searchPanel == null) {
                        searchPanel = new GenericListHandler(Inspection_Activity.this);
                        searchPanel.initViews();
                        searchPanel.onResume();
                    }
                    if (AppSettings.getInstance().isSortFilterEnabled()) {
                        Inspection_Activity.this.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
                    }
                } else {
                    // Leaving the elements tab closes the drawer and locks it, so its sort and
                    // filter controls are reachable only while the list is visible.
                    Inspection_Activity.this.getDrawerLayout().closeDrawer(Gravity.RIGHT);
                    Inspection_Activity.this.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // With three pages, a limit of two keeps every page alive from any position, so cached
        // fragments keep their views while the user switches tabs.
        this.viewPager.setOffscreenPageLimit(2);

        // Only show one tab
        if (AppSettings.getInstance().isSinglePageMode()) {
            this.viewPager.setPagingEnabled(false);
            this.tabLayout.setVisibility(View.GONE);
        }

        // Created last because it relies on the views set up above; the help overlay check follows
        // once the tabs exist.
        this.navigationHelper = new NavigationHelper(this);
        showOverscreenHelpIfNeeded();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Refreshes the current inspection rather than reading a new id from the incoming intent,
        // then pushes the change to the pager and to every cached fragment's adapter.
        getDatabaseHelper().refreshInspection(this.inspection);
        this.pagerAdapter.notifyDataSetChanged();
        if (searchPanel != null) {
            searchPanel.refreshList(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceFlags.runTask(new Runnable() {
            @Override
            public void run() {
                // The three caches are switched off before the refresh so the following reads go
                // to the database and can detect a deleted inspection.
                getDatabaseHelper().setInspectionListCache(false);
                getDatabaseHelper().setInspectionItemCache(false);
                getDatabaseHelper().setInspectionSectionCache(false);

                getDatabaseHelper().refreshInspection(inspection);
                // Finishes when the inspection was deleted while this activity was in the
                // background.
                if (inspection == null || getDatabaseHelper().getInspection(inspection.GetId()) == null) {
                    finish();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                    if (searchPanel != null) {
                        searchPanel.onResume();
                    }

                    // In single page mode the configured tab index is reapplied on every resume,
                    // since the hidden tab strip offers no way to change page.
                    if (AppSettings.getInstance().isSinglePageMode()) {
                        viewPager.setCurrentItem(AppSettings.getInstance().getSingleTabIndex());
                    }

                    // Opens the item passed in the launch intent once; clearing the id keeps later
                    // resumes from opening it again.
                    if (inspectionItemId != null) {
                        InspectionNavigator.openInspectionItem(getHostActivity(), getDatabaseHelper().getInspectionItem(inspectionItemId), true);
                        inspectionItemId = null;
                    }
                }
            }
        }, "Inspection_Activity onResume on GenLH", true);
    }

    @Override
    public void showHelpOverlay() {
        this.refreshTitles();
        // The flag sits in an array so the anonymous listener can change it. Global layout fires
        // on every layout pass; this listener removes itself, and the flag limits the tour to the
        // first pass. The tour then starts 100 ms later.
        final boolean[] firstTime = new boolean[]{true};
        this.getDrawerLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!firstTime[0]) {
                    return;
                }

                firstTime[0] = false;
                Inspection_Activity.this.getDrawerLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Inspection_Activity.this.getDrawerLayout().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Touchables of the tab strip are numbered in the order returned, and the
                        // first three get the fixed ids tab1 to tab3 so each tour step can point
                        // at its tab by id; any further touchable keeps its own id and gets an
                        // empty title.
                        ArrayList<TourStep> steps = new ArrayList<>();

                        int counter = 0;
                        for (View v : tabLayout.getTouchables()) {
                            if (counter == 0) {
                                v.setId(R.id.tab1);
                            }
                            if (counter == 1) {
                                v.setId(R.id.tab2);
                            }
                            if (counter == 2) {
                                v.setId(R.id.tab3);
                            }

                            String title = "";
                            TourStep.ArrowPosition position = TourStep.ArrowPosition.ARROWTOP_ALIGNCENTER;
                            if (counter == 0) {
                                title = Inspection_Activity.this.getResources().getString(StringIds.pruefung_hint_tab1);
                            } else if (counter == 1) {
                                title = Inspection_Activity.this.getResources().getString(StringIds.pruefung_hint_tab2);
                                position = TourStep.ArrowPosition.ARROWTOP_ALIGNCENTER;
                            } else if (counter == 2) {
                                title = Inspection_Activity.this.getResources().getString(StringIds.pruefung_hint_tab3);
                                position = TourStep.ArrowPosition.ARROWTOP_ALIGNCENTER;
                            }

                            TourStep step = new TourStep(position, v.getId(), title, null, 2);
                            int[] loc = new int[2];
                            v.getLocationOnScreen(loc);
                            // The step is placed at the view's screen x and half its screen y; a
                            // tab at (120, 300) gives a step positioned at (120, 150).
                            step.setPosition(loc[0], loc[1] / 2);
                            steps.add(step);

                            counter++;
                        }

                        TourLauncher.show(steps, Inspection_Activity.this, false, true, false);
                    }
                }, 100);
            }
        });
    }

    @Override
    public TextView getListHeaderText() {
        // Any exception while reaching the header, for example when the elements fragment has no
        // header yet, yields null, so callers must accept null.
        try {
            TextView textView = (TextView) getElementsFragment().getListHeader().findViewById(R.id.list_header_text);
            return textView;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The tapped view's tag must hold the SignatureEntry; an untagged view is ignored. When a
     * customer sign photo already exists, PhotosActivity opens on it; otherwise a new photo is
     * taken and stored through the callback below.
     */
    public void showCustomerSignFilePicker(View view) {
        if (view.getTag() == null) {
            return;
        }
        this.pendingSignItem = (SignatureEntry) view.getTag();
        this.isCustomerSign = true;
        final ISettable settable = this.pendingSignItem.GetObject();
        if (settable.Get("customer_sign_photo") != null) {
            // The signfile and customersign extras tell PhotosActivity which signature photo to
            // show; the inspection itself travels encoded in the bundle.
            Intent intent = new Intent(ChecklistActivity.getAppContext(), PhotosActivity.class);
            Bundle args = new Bundle();
            this.inspection.EncodeInto(args);
            intent.putExtra("signfile", true);
            intent.putExtra("customersign", true);
            intent.putExtras(args);
            startActivity(intent);
            ActivityUtils.applyTransition(ChecklistActivity.getAppContext());
        } else {
            PhotoCallback callback = new PhotoCallback() {
                @Override
                public void onPhotoTaken(String path, String title) {
                    // Any exception in this callback is printed and swallowed, so a failure leaves
                    // no message on screen; the toast covers only a missing file.
                    try {

                        Inspection_Activity.this.getLogger().debug("Photo TakeN: " + path);
                        FileAttachment attachment = FileAttachment.GetFrom(path, title);
                        // Without an attachment nothing is changed: no database record and no file
                        // removal.
                        if (attachment == null) {
                            Inspection_Activity.this.getLogger().error("Cannot get Dateianhang from file " + path);
                            return;
                        }

                        File photoFile = new File(path);

                        // The photo must exist on disk before anything is saved; otherwise the
                        // user gets a toast and the old signature stays in place.
                        if (!photoFile.exists()) {
                            Toast.makeText(getHostActivity(), getResources().getString(StringIds.android_meldet) + " " + getResources().getString(StringIds.cannot_write_file), Toast.LENGTH_LONG).show();
                            return;
                        }
                        getDatabaseHelper().saveFileAttachment(attachment);
                        File oldSignFile = null;
                        File oldPhotoFile = null;
                        // The old file paths are taken from the inspection before its fields are
                        // cleared, so the files can still be found and deleted afterwards.
                        if (inspection.GetCustomerSign() != null) {
                            oldSignFile = FileStorage.getCustomerSignFile(inspection);
                            settable.Set("customer_sign", null);
                        }
                        if (inspection.GetCustomerSignPhoto() != null) {
                            oldPhotoFile = FileStorage.getCustomerSignPhotoFile(inspection);
                            settable.Set("customer_sign_photo", null);
                        }
                        // A new photo replaces both kinds of customer signature: the drawn sign
                        // column is saved as null and the photo column gets the new attachment id.
                        settable.Set("customer_sign_photo", attachment.GetId());
                        getDatabaseHelper().saveColumn(settable, "customer_sign");
                        getDatabaseHelper().saveColumn(settable, "customer_sign_photo");
                        // The cast requires the entry's object to be an Inspection; any other type
                        // throws and ends in the catch below.
                        getDatabaseHelper().refreshInspection((Inspection) settable);
                        ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(settable, true);

                        // Old files are deleted only after the database points at the new photo;
                        // the media scan and removal notice then drop the deleted path from the
                        // device's file indexes.
                        if (oldSignFile != null) {
                            oldSignFile.delete();
                            AttachmentFiles.scanFiles(ChecklistActivity.getAppContext(), new String[]{
                                    oldSignFile.getPath()
                            });
                            AttachmentFiles.notifyFilesRemoved(ChecklistActivity.getAppContext(), new String[]{
                                    oldSignFile.getPath()
                            });
                        }
                        if (oldPhotoFile != null) {
                            oldPhotoFile.delete();
                            AttachmentFiles.scanFiles(ChecklistActivity.getAppContext(), new String[]{
                                    oldPhotoFile.getPath()
                            });
                            AttachmentFiles.notifyFilesRemoved(ChecklistActivity.getAppContext(), new String[]{
                                    oldPhotoFile.getPath()
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public File getTargetFile() {
                    File dirSignFiles = new File(FilePaths.combine(FileStorage.getWorkDir(), "inspection_" + Inspection_Activity.this.inspection.GetId()));
                    return dirSignFiles;
                }
            };
            this.pickPhoto(callback);
        }
    }

    /**
     * Opens the drawing dialog in customer mode; the stroke is saved later through saveSignature,
     * which reads the flags set here.
     */
    public void showCustomerSignPopup(View view) {
        if (view.getTag() == null) {
            return;
        }
        this.pendingSignItem = (SignatureEntry) view.getTag();
        this.isCustomerSign = true;
        ISettable settable = this.pendingSignItem.GetObject();
        SignDialog.newInstance(settable, true).show(this.getSupportFragmentManager(), "sign_dialog");
    }

    /**
     * Same flow as the customer variant but on the sign and sign_photo fields, with the
     * customersign extra set to false.
     */
    public void showSignFilePicker(View view) {
        if (view.getTag() == null) {
            return;
        }
        this.pendingSignItem = (SignatureEntry) view.getTag();
        this.isCustomerSign = false;
        final ISettable settable = this.pendingSignItem.GetObject();

        if (settable.Get("sign_photo") != null) {
            Intent intent = new Intent(ChecklistActivity.getAppContext(), PhotosActivity.class);
            Bundle args = new Bundle();
            this.inspection.EncodeInto(args);
            intent.putExtra("signfile", true);
            intent.putExtra("customersign", false);
            intent.putExtras(args);
            startActivity(intent);
            ActivityUtils.applyTransition(ChecklistActivity.getAppContext());
        } else {

            PhotoCallback callback = new PhotoCallback() {
                @Override
                public void onPhotoTaken(String path, String title) {
                    try {

                        Inspection_Activity.this.getLogger().debug("Photo TakeN: " + path);
                        FileAttachment attachment = FileAttachment.GetFrom(path, title);
                        if (attachment == null) {
                            Inspection_Activity.this.getLogger().error("Cannot get Dateianhang from file " + path);
                            return;
                        }

                        File photoFile = new File(path);

                        if (!photoFile.exists()) {
                            Toast.makeText(getHostActivity(), getResources().getString(StringIds.android_meldet) + " " + getResources().getString(StringIds.cannot_write_file), Toast.LENGTH_LONG).show();
                            return;
                        }
                        getDatabaseHelper().saveFileAttachment(attachment);
                        File oldSignFile = null;
                        File oldPhotoFile = null;
                        // As in the customer flow, a new inspector photo clears the drawn sign and
                        // any earlier photo, and their files are removed only after the new id is
                        // saved.
                        if (inspection.GetSign() != null) {
                            oldSignFile = FileStorage.getSignFile(inspection);
                            settable.Set("sign", null);
                        }
                        if (inspection.GetSignPhoto() != null) {
                            oldPhotoFile = FileStorage.getSignPhotoFile(inspection);
                            settable.Set("sign_photo", null);
                        }
                        settable.Set("sign_photo", attachment.GetId());
                        getDatabaseHelper().saveColumn(settable, "sign");
                        getDatabaseHelper().saveColumn(settable, "sign_photo");
                        getDatabaseHelper().refreshInspection((Inspection) settable);
                        ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(settable, true);

                        if (oldSignFile != null) {
                            oldSignFile.delete();
                            AttachmentFiles.scanFiles(ChecklistActivity.getAppContext(), new String[]{
                                    oldSignFile.getPath()
                            });
                            AttachmentFiles.notifyFilesRemoved(ChecklistActivity.getAppContext(), new String[]{
                                    oldSignFile.getPath()
                            });
                        }
                        if (oldPhotoFile != null) {
                            oldPhotoFile.delete();
                            AttachmentFiles.scanFiles(ChecklistActivity.getAppContext(), new String[]{
                                    oldPhotoFile.getPath()
                            });
                            AttachmentFiles.notifyFilesRemoved(ChecklistActivity.getAppContext(), new String[]{
                                    oldPhotoFile.getPath()
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public File getTargetFile() {
                    File dirSignFiles = new File(FilePaths.combine(FileStorage.getWorkDir(), "inspection_" + Inspection_Activity.this.inspection.GetId()));
                    return dirSignFiles;
                }
            };
            this.pickPhoto(callback);
        }
    }

    /**
     * Opens the drawing dialog in inspector mode; isCustomerSign is false, so saveSignature writes
     * through FileStorage.saveSign.
     */
    public void showSignPopup(View view) {
        if (view.getTag() == null) {
            return;
        }
        this.pendingSignItem = (SignatureEntry) view.getTag();
        this.isCustomerSign = false;
        ISettable settable = this.pendingSignItem.GetObject();
        SignDialog.newInstance(settable, false).show(this.getSupportFragmentManager(), "sign_dialog");
    }

    @Override
    public Class getItemClass() {
        return InspectionItem.class;
    }

    @Override
    public void showOverscreenHelpIfNeeded() {
        // && binds tighter than ||, so the overlay shows when this instance has not shown it and
        // the OVERSCREEN_HELP setting is true, or whenever the once-marker setting is absent. On a
        // fresh install neither setting exists, the second test is true and the marker is saved,
        // so afterwards only the first test can show it again.
        if (!this.helpShown && getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP) && getSettingsDao().getSetting(Setting.SettingType.OVERSCREEN_HELP).GetValue_AsBoolean() || !getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP_ONCE_PRUEFUNG)) {
            getSettingsDao().saveSetting(new Setting(Setting.SettingType.OVERSCREEN_HELP_ONCE_PRUEFUNG, Boolean.valueOf(true)));
            this.helpShown = true;
            this.showHelpOverlay();
        }

    }

    /**
     * The search view is added only once the list handler exists, which is after the elements tab
     * was first opened or a code search ran.
     */
    @Override
    public void addMenuItems(Menu menu) {
        if (searchPanel != null) {
            searchPanel.setupSearchView(menu);
        }
    }

    /**
     * Code searches can arrive before the elements tab was ever opened, so the handler is created
     * here with the same init order as in the tab listener.
     */
    public void searchByCode(String code) {
        if (searchPanel == null) {
            searchPanel = new GenericListHandler(this);
            searchPanel.initViews();
            searchPanel.onResume();
        }
        searchPanel.scheduleSearch(code);
    }

    @Override
    public void saveSignature() {
        // A save without a preceding signature entry point shows an error toast and writes
        // nothing.
        if (this.pendingSignItem == null) {
            Toast.makeText(getHostActivity(), getResources().getString(StringIds.error) + " - " + getResources().getString(StringIds.please_try_again_later), Toast.LENGTH_LONG).show();
            return;
        }
        // The target is decided by the flag from the last signature entry point, not by the entry
        // itself.
        if (!this.isCustomerSign) {
            FileStorage.saveSign(this.pendingSignItem.getSignature(), this.pendingSignItem.GetObject());
        } else {
            FileStorage.saveCustomerSign(this.pendingSignItem.getSignature(), this.pendingSignItem.GetObject());
        }
    }

    @Override
    public FieldKey getSortOrder() {
        return sortOrder;
    }

    @Override
    public TextView getCountView() {
        // Finds the count view of whichever header is in the drawer at the moment, the main filter
        // header or a submenu header; with no filter types there is none and the result is null.
        LinearLayout ll = getRightContent();
        TextView countView = (TextView) ll.findViewById(R.id.count);
        return countView;
    }

    @Override
    public TabFragment getElementsFragment() {
        // getItem returns the cached fragment for page 1, creating it on the first call, so every
        // caller gets the same elements fragment.
        return (TabFragment) this.pagerAdapter.getItem(1);
    }

    /**
     * Counts only criteria of the given type, or all criteria when type is null, and shows the
     * reset button when the count is above zero. The button is looked up in the drawer's current
     * content, so the header must already be added.
     */
    private void updateResetButton(FilterCriteria.FilterType type) {
        LinearLayout ll = this.getRightContent();
        ImageView resetButton = (ImageView) ll.findViewById(R.id.reset);
        if (type != null) {
            int count = 0;
            for (FilterCriteria crit : getFilters()) {
                if (crit.getType() == type) {
                    count++;
                }
            }
            if (count > 0) {
                resetButton.setVisibility(View.VISIBLE);
            } else {
                resetButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (getFilters().size() > 0) {
                resetButton.setVisibility(View.VISIBLE);
            } else {
                resetButton.setVisibility(View.INVISIBLE);
            }
        }

        if (this.searchPanel != null) {
            searchPanel.updateHeader();
        }
    }

    /**
     * Replaces the drawer content with one filter type's page: a header with back and reset
     * buttons, followed by rows that depend on the type. Back returns to the main page through
     * initContent.
     */
    public void showFilterSubmenu(FilterCriteria.FilterType type) {
        this.filterActive = true;
        LinearLayout ll = this.getRightContent();
        ll.removeAllViews();
        final FilterCriteria.FilterType ftype = type;
        View headerView = View.inflate(this, R.layout.drawer_item_right_header_filter, null);
        headerView.findViewById(R.id.icon_left).setVisibility(View.GONE);
        headerView.findViewById(R.id.back).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initContent();
            }
        });
        ViewEffects.applyEffect(headerView.findViewById(R.id.back));
        ViewEffects.applyEffect(headerView.findViewById(R.id.reset));
        headerView.findViewById(R.id.count).setVisibility(View.VISIBLE);
        TextView headerText = (TextView) headerView.findViewById(R.id.text);
        headerText.setText(this.getResources().getString(ftype.getTitleRes()));
        ((ImageView) headerView.findViewById(R.id.reset)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matches are collected first and removed together, since removing from the list
                // while iterating it with for-each would throw a ConcurrentModificationException.
                List<FilterCriteria> filtersToRemove = new ArrayList<>();
                for (FilterCriteria c : getFilters()) {
                    if (c.getType() == ftype) {
                        filtersToRemove.add(c);
                    }
                }
                getFilters().removeAll(filtersToRemove);
                // The submenu is rebuilt so every row's indicator reflects the reduced list, then
                // the item list is refreshed.
                showFilterSubmenu(ftype);
                searchPanel.refreshListFrom("Filter Reset Submenu " + ftype, null);
            }

        });
        ll.addView(headerView);
        // Called after the header is in the drawer, so the reset lookup finds this header's button
        // and counts only this type's criteria.
        updateResetButton(type);

        switch (type) {
            case INSPECTIONITEM_COMPLETE: {
                // One row per completion state; a row's check icon is visible when a
                // CompletionFilter with that state exists, and the icon's visibility serves as the
                // row's on or off state.
                HashMap<CompletionFilter.State, View> subEntries = new HashMap<>();
                for (final CompletionFilter.State state : CompletionFilter.State.values()) {
                    final View subEntry = View.inflate(this, R.layout.drawer_item_right_entry_filter, null);
                    ViewEffects.applyTint(subEntry, R.color.gray4);
                    TextView entryText = (TextView) subEntry.findViewById(R.id.text);
                    entryText.setText(state.getLabel());
                    subEntry.findViewById(R.id.arrow).setVisibility(View.GONE);
                    final ImageView image = (ImageView) subEntry.findViewById(R.id.image);
                    image.setVisibility(View.INVISIBLE);

                    for (FilterCriteria crit : getFilters()) {
                        if (crit.getType() == FilterCriteria.FilterType.INSPECTIONITEM_COMPLETE && ((CompletionFilter) crit).getState() == state) {
                            image.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                    subEntries.put(state, subEntry);
                    ll.addView(subEntry);
                }
                for (final CompletionFilter.State state : subEntries.keySet()) {
                    subEntries.get(state).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageView image = (ImageView) v.findViewById(R.id.image);
                            // A visible icon means the state is active: the first matching
                            // CompletionFilter is removed. An invisible icon adds a new filter for
                            // the state, so each state is present at most once from this page.
                            if (image.getVisibility() == View.VISIBLE) {
                                // Remove
                                for (FilterCriteria crit : getFilters()) {
                                    if (crit.getType() != FilterCriteria.FilterType.INSPECTIONITEM_COMPLETE) {
                                        continue;
                                    }
                                    if (((CompletionFilter) crit).getState() == state) {
                                        getFilters().remove(crit);
                                        break;
                                    }
                                }

                                image.setVisibility(View.INVISIBLE);
                            } else {
                                // Add
                                getFilters().add(new CompletionFilter(state));
                                image.setVisibility(View.VISIBLE);
                            }
                            updateResetButton(FilterCriteria.FilterType.INSPECTIONITEM_COMPLETE);
                            searchPanel.refreshListFrom("Filter Submenu " + FilterCriteria.FilterType.INSPECTIONITEM_COMPLETE, null);
                        }
                    });
                }
                break;
            }

            case INSPECTIONITEM_REINSPECTION: {
                // Same toggle scheme as the completion page, keyed by the reinspection states and
                // backed by ReinspectionFilter criteria.
                HashMap<ReinspectionFilter.State, View> subEntries = new HashMap<>();
                for (final ReinspectionFilter.State state : ReinspectionFilter.State.values()) {
                    final View subEntry = View.inflate(this, R.layout.drawer_item_right_entry_filter, null);
                    ViewEffects.applyTint(subEntry, R.color.gray4);
                    TextView entryText = (TextView) subEntry.findViewById(R.id.text);
                    entryText.setText(state.getLabel());
                    subEntry.findViewById(R.id.arrow).setVisibility(View.GONE);
                    final ImageView image = (ImageView) subEntry.findViewById(R.id.image);
                    image.setVisibility(View.INVISIBLE);

                    for (FilterCriteria crit : getFilters()) {
                        if (crit.getType() == FilterCriteria.FilterType.INSPECTIONITEM_REINSPECTION && ((ReinspectionFilter) crit).getState() == state) {
                            image.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                    subEntries.put(state, subEntry);
                    ll.addView(subEntry);
                }
                for (final ReinspectionFilter.State  state : subEntries.keySet()) {
                    subEntries.get(state).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageView image = (ImageView) v.findViewById(R.id.image);
                            if (image.getVisibility() == View.VISIBLE) {
                                // Remove
                                for (FilterCriteria crit : getFilters()) {
                                    if (crit.getType() != FilterCriteria.FilterType.INSPECTIONITEM_REINSPECTION) {
                                        continue;
                                    }
                                    if (((ReinspectionFilter) crit).getState() == state) {
                                        getFilters().remove(crit);
                                        break;
                                    }
                                }

                                image.setVisibility(View.INVISIBLE);
                            } else {
                                // Add
                                getFilters().add(new ReinspectionFilter(state));
                                image.setVisibility(View.VISIBLE);
                            }
                            updateResetButton(FilterCriteria.FilterType.INSPECTIONITEM_REINSPECTION);
                            searchPanel.refreshListFrom("Filter Submenu " + FilterCriteria.FilterType.INSPECTIONITEM_REINSPECTION, null);
                        }
                    });
                }
                break;
            }

            case INSPECTIONITEM_REPORT_DATE: {
                // One row for each bound, FROM and UNTIL. A row shows the bound's date from the
                // first ReportDateFilter in the list and stays blank when that bound is null or no
                // such filter exists.
                for (final ReportDateFilter.Bound bound : ReportDateFilter.Bound.values()) {
                    final View entry = View.inflate(this, R.layout.drawer_item_right_entry_date, null);
                    ViewEffects.applyTint(entry, R.color.gray4);
                    ((TextView) entry.findViewById(R.id.title)).setText(bound.getLabel());
                    final TextView entryText = (TextView) entry.findViewById(R.id.text);
                    for (FilterCriteria crit : getFilters()) {
                        if (crit.getType() != FilterCriteria.FilterType.INSPECTIONITEM_REPORT_DATE) {
                            continue;
                        }
                        ReportDateFilter filter = (ReportDateFilter) crit;
                        switch (bound) {
                            case FROM: {
                                if (filter.getFrom() != null) {
                                    entryText.setText(DateFormatter.formatDate(filter.getFrom()));
                                }
                                break;
                            }
                            case UNTIL: {
                                if (filter.getUntil() != null) {
                                    entryText.setText(DateFormatter.formatDate(filter.getUntil()));
                                }
                                break;
                            }
                        }
                        break;
                    }
                    entry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Inspection_Activity.this);
                            LayoutInflater inflater = getLayoutInflater();
                            View view = inflater.inflate(R.layout.dialog_dateandtime, null);
                            builder.setView(view);
                            final TimePicker time = (TimePicker) view.findViewById(R.id.timePicker1);
                            // Only the date can be chosen; the time picker stays hidden, and the
                            // time of a picked bound is fixed by the code below.
                            time.setVisibility(View.GONE);
                            final DatePicker date = (DatePicker) view.findViewById(R.id.datePicker1);
                            time.setIs24HourView(true);

                            // The dialog opens on the current value of this bound when one exists,
                            // and otherwise on the picker's own default.
                            Date currentdate = null;
                            for (FilterCriteria crit : getFilters()) {
                                if (crit.getType() != FilterCriteria.FilterType.INSPECTIONITEM_REPORT_DATE) {
                                    continue;
                                }
                                ReportDateFilter filter = (ReportDateFilter) crit;
                                switch (bound) {
                                    case FROM: {
                                        currentdate = filter.getFrom();
                                        break;
                                    }
                                    case UNTIL: {
                                        currentdate = filter.getUntil();
                                        break;
                                    }
                                }
                                break;
                            }
                            if (currentdate != null) {
                                try {
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(currentdate);
                                    time.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                                    time.setCurrentMinute(cal.get(Calendar.MINUTE));

                                    date.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    getLogger().info("Picked RAW date/time: " + time.getCurrentMinute() + " - " + time.getCurrentHour() + " - " + date.getDayOfMonth() + " - " + date.getYear() + " - " + date.getMonth());

                                    int selectedYear = date.getYear();
                                    int selectedMonth = date.getMonth();
                                    int selectedDay = date.getDayOfMonth();

                                    Date selectedDate = null;
                                    switch (bound) {
                                        case FROM: {
                                            // FROM is set to 00:00 and UNTIL to 23:59:59.999 of the
                                            // chosen day, so a single day picked for both bounds
                                            // covers that whole day. DatePicker months are 0-based
                                            // like GregorianCalendar's, so they pass straight
                                            // through. UNTIL includes the last minute of the
                                            // chosen day.
                                            GregorianCalendar calendarFrom = new GregorianCalendar(selectedYear, selectedMonth, selectedDay, 0, 0);
                                            selectedDate = calendarFrom.getTime();
                                            break;
                                        }
                                        case UNTIL: {
                                            GregorianCalendar calendarTo = new GregorianCalendar(selectedYear, selectedMonth, selectedDay, 23, 59, 59);
                                            calendarTo.set(Calendar.MILLISECOND, 999);
                                            selectedDate = calendarTo.getTime();
                                            break;
                                        }
                                    }

                                    // The first ReportDateFilter found gets the new bound; only
                                    // when there is none is a filter added carrying just this
                                    // bound. Example: FROM 5 March with no date filter creates one
                                    // from 5 March 00:00 with no end; a later UNTIL of 7 March
                                    // sets that same filter's end to 23:59:59.999 on 7 March.
                                    boolean setNew = false;
                                    for (FilterCriteria crit : getFilters()) {
                                        if (crit.getType() != FilterCriteria.FilterType.INSPECTIONITEM_REPORT_DATE) {
                                            continue;
                                        }
                                        ReportDateFilter filter = (ReportDateFilter) crit;
                                        setNew = true;
                                        switch (bound) {
                                            case FROM: {
                                                filter.setFrom(selectedDate);
                                                break;
                                            }
                                            case UNTIL: {
                                                filter.setUntil(selectedDate);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    if (!setNew) {
                                        switch (bound) {
                                            case FROM: {
                                                getFilters().add(new ReportDateFilter(selectedDate, null));
                                                break;
                                            }
                                            case UNTIL: {
                                                getFilters().add(new ReportDateFilter(null, selectedDate));
                                                break;
                                            }
                                        }
                                    }

                                    // The row shows the chosen date at once, then the reset button
                                    // and the list are updated for the date type.
                                    entryText.setText(DateFormatter.formatDateTime(selectedDate));
                                    updateResetButton(FilterCriteria.FilterType.INSPECTIONITEM_REPORT_DATE);
                                    searchPanel.refreshListFrom("Filter Submenu " + FilterCriteria.FilterType.INSPECTIONITEM_REPORT_DATE, null);
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, null);

                            builder.show();
                        }
                    });
                    ll.addView(entry);
                }
                break;
            }
        }
    }

    /**
     * The checks are separate ifs rather than else-ifs, so one item id can match several blocks;
     * every item except menu_delete, which returns early, is also passed on to the list handler.
     */
    @Override
    protected void handleMenuItem(final MenuItem item) {
        if (item.getItemId() == R.id.search_by_nfc) {
            // A scanned NFC code is passed straight to searchByCode without the sanitizing applied
            // to QR codes below.
            NfcHelper.startScan(getHostActivity(), code -> {
                getLogger().debug("Code search: " + code);
                searchByCode(code);
            });
        }
        if (item.getItemId() == R.id.menu_navigation) {
            startActivity(new Intent(getHostActivity(), Inspections_ListActivity.class));
        }
        if (item.getItemId() == R.id.menu_delete) {
            return;
        }
        if (item.getItemId() == R.id.menu_kopieren) {
            CopyDialogs.show(new CopyListener() {
                @Override
                public void onConfirm(boolean withFiles) {
                    // The copy is named after the original with the localized copy word appended,
                    // joined by " - ".
                    String name = StringUtils.join(" - ", new String[]{
                            inspection.GetName(),
                            getResources().getString(StringIds.kopie)
                    });
                    // A one-element array lets the task store the new inspection where the result
                    // callback can read it.
                    Inspection[] newInspection = new Inspection[]{null};
                    runTask(StringIds.kopieren, new ListFilter() {
                        @Override
                        public boolean execute(ProgressListener listener) {

                            getDatabaseHelper().refreshInspection(inspection);

                            try {

                                // Auto-commit is off for the whole copy, so the duplicate, the
                                // save and the cached-field updates become one transaction that is
                                // committed or rolled back together.
                                getDatabaseHelper().setAutoCommit(false);
                                getDatabaseHelper().setAutoCommit(false);

                                ObjectListSet list = inspection.DuplicateRaw(name, withFiles, getHostActivity().getDatabaseHelper(), true, true, listener, 0, 30, null);
                                // A cancel during duplication rolls back everything written so far
                                // and reports false, which the result callback turns into an error
                                // toast.
                                if (listener.isCancelled()) {
                                    getHostActivity().getDatabaseHelper().rollbackAll();
                                    return false;
                                }
                                getLogger().debug("Copied: " + list);
                                // nextInt(5) yields 0 to 4, so Save receives a value from 15 to
                                // 19.
                                int seconds = 15 + (new Random().nextInt(5));
                                list.Save(getHostActivity().getDatabaseHelper(), getHostActivity().getSettingsDao(), listener, 60, seconds, getHostActivity(), true, null);

                                // Each copied inspection gets its earliest deadlines recomputed
                                // and stored; newInspection ends up holding the last inspection in
                                // the list, the one opened afterwards.
                                for (Inspection insp : list.Inspections) {
                                    newInspection[0] = insp;
                                    insp.RefetchEarliestDeadlines(null, null, 0, 0);
                                    getHostActivity().getDatabaseHelper().saveColumn(insp, "inspectionpoints_deadlines");
                                }
                                for (InspectionList l : list.InspectionLists) {
                                    // The three cached columns of a list are written only when
                                    // recomputing them reports a change.
                                    boolean changed = l.RefetchAllCachingFieldsTogether();
                                    if (changed) {
                                        getHostActivity().getDatabaseHelper().saveColumn(l, "earliest_deadline");
                                        getHostActivity().getDatabaseHelper().saveColumn(l, "count_dangerous_assessments");
                                        getHostActivity().getDatabaseHelper().saveColumn(l, "most_dangerous_assessment");
                                    }
                                }

                                listener.setProgress(80);
                                getHostActivity().getSettingsDao().saveKeyValuePairs(list.KeyValuePairs);
                                CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, getHostActivity(), listener.isCancelled(), listener, null, 80, 10, true);
                                if (listener.isCancelled()) {
                                    getHostActivity().getDatabaseHelper().rollbackAll();
                                    return false;
                                }

                                // Committing happens only after both cancel checks, so a copy
                                // cancelled at any earlier point leaves no rows behind.
                                getHostActivity().getDatabaseHelper().commitAll();

                                CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, getHostActivity(), listener, null, 90, 10, true);

                            } catch (Exception e) {
                                // Any exception during the copy rolls back and reports false
                                // instead of leaving a partial copy.
                                getHostActivity().getDatabaseHelper().rollbackAll();
                                getLogger().error("Copy Pruefung", e, inspection);
                                return false;
                            }
                            return true;
                        }
                    }, new TreeCallback() {
                        @Override
                        public void onResult(Object mobj) {
                            // A false result shows an error toast. On success this activity
                            // finishes and a new instance opens on the copy; when no inspection
                            // was copied nothing happens.
                            if (mobj != null && mobj instanceof Boolean && !(Boolean) mobj) {
                                Toast.makeText(getHostActivity(), ChecklistActivity.getAppContext().getResources().getString(StringIds.android_meldet) + " " + ChecklistActivity.getAppContext().getResources().getString(StringIds.error), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (newInspection[0] != null) {

                                Inspection_Activity.this.finish();

                                Intent intent = new Intent(Inspection_Activity.this, Inspection_Activity.class);
                                Bundle args = new Bundle();
                                newInspection[0].EncodeInto(args);
                                intent.putExtras(args);
                                Inspection_Activity.this.startActivity(intent);
                            }
                        }

                        @Override
                        public void onProgress(ProgressListener listener) {
                            getHostActivity().getDatabaseHelper().rollbackAll();
                        }
                    }, false, false, true, DeviceFlags.TaskType.COPY);
                }
            }, this);
        }
        if (item.getItemId() == R.id.menu_exportieren) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
            builder.setTitle(StringIds.exportieren);
            builder.setMessage(StringIds.export_inspection_question);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Exports only this inspection, into the work directory. The callback gets a
                    // String to show as a message or a File to hand to the share sheet; null
                    // results are ignored.
                    HashSet<UUID> ids = new HashSet<>();
                    ids.add(inspection.GetId());
                    ListDialog.DialogKind kind = ListDialog.DialogKind.INSPECTION;
                    TreeCallback callback = new TreeCallback() {
                        @Override
                        public void onResult(Object param) {
                            if (param != null) {
                                if (param instanceof String) {
                                    getLogger().warn("ExportAsXml", "onPostExecute " + param);
                                    Toast.makeText(Inspection_Activity.this, getResources().getString(StringIds.android_meldet) + " " + param, Toast.LENGTH_LONG).show();
                                } else if (param instanceof File) {
                                    FileShare.share(Inspection_Activity.this, (File) param);
                                }
                            }
                        }

                        @Override
                        public void onProgress(ProgressListener param) {

                        }
                    };
                    ExportAsXml.export(ids, getHostActivity(), callback, kind, true, FileStorage.getWorkDir());
                }
            });
            builder.setNegativeButton(StringIds.cancel, null);
            builder.show();
        }
        if (item.getItemId() == R.id.menu_sort_filter) {
            // Toggles the sort and filter drawer; the menu entry is visible only on the elements
            // tab, where the drawer can be unlocked.
            if (getDrawerLayout().isDrawerOpen(Gravity.RIGHT)) {
                getDrawerLayout().closeDrawer(Gravity.RIGHT);
            } else {
                getDrawerLayout().openDrawer(Gravity.RIGHT);
            }
        }
        if (searchPanel != null) {
            searchPanel.handleMenuItem(item);
        }
        if (item.getItemId() == R.id.menu_multipleselect) {
            getDrawerLayout().closeDrawer(Gravity.RIGHT);
        }
        if (item.getItemId() == R.id.overflow) {
            // The overflow popup is inflated from popup_pruefung, and its clicks go back through
            // onOptionsItemSelected, so they reach the same handling as toolbar items.
            PopupMenu popup = new PopupMenu(this, findViewById(R.id.overflow));
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    getLogger().debug("Clicked: " + item);
                    onOptionsItemSelected(item);
                    return false;
                }
            });
            MenuInflater mInflater = popup.getMenuInflater();
            mInflater.inflate(R.menu.popup_pruefung, popup.getMenu());
            popup.show();
            // The popup's menu goes through the same prepare step as the options menu, so the
            // per-tab visibility rules apply to its entries too.
            this.onPrepareOptionsMenu(popup.getMenu());
        }
        if (item.getItemId() == R.id.menu_find_inspectionitem) {
            QrScannerLauncher.startQrScan(getHostActivity(), new MessageListener() {
                @Override
                public void onMessage(final String code) {
                    // A scan that returns no code ends here with a toast; nothing is searched.
                    if (code == null) {
                        Toast.makeText(getHostActivity(), getResources().getString(StringIds.search_from_code_scanner_empty_code), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The pair holds the sanitized code and whether the scan was clean; an unclean
                    // scan only gets a warning toast and the search continues with the sanitized
                    // code.
                    Pair<String, Boolean> pair = StringUtils.sanitize(code, false);
                    if (!pair.second) {
                        try {
                            Toast.makeText(getHostActivity(), StringIds.invalid_char_in_scanned_code, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }

                    final String codetofind = pair.first;
                    if (StringUtils.isEmpty(codetofind)) {
                        Toast.makeText(getHostActivity(), getResources().getString(StringIds.search_from_code_scanner_empty_code), Toast.LENGTH_LONG).show();
                        return;
                    }

                    final ArrayList<InspectionItem>[] thematchingitems = new ArrayList[]{new ArrayList<InspectionItem>()};

                    runTask(StringIds.pruefobjekt_suchen, new ListFilter() {
                        @Override
                        public boolean execute(ProgressListener progressListener) {
                            ArrayList<InspectionItem> matches = new ArrayList<>();
                            // Searches a freshly loaded copy of the inspection, comparing each
                            // item's code with the scanned code through StringUtils.areEqual.
                            Inspection insp = getDatabaseHelper().getInspection(inspection.GetId());
                            for (InspectionItem item : insp.GetInspectionItems()) {
                                if (StringUtils.areEqual(item.GetCode(), codetofind)) {
                                    matches.add(item);
                                }
                            }
                            thematchingitems[0] = matches;
                            return true;
                        }
                    }, new TreeCallback() {
                        @Override
                        public void onResult(Object mobj) {
                            // No match shows a toast. One match is reloaded by id and checked for
                            // a parent inspection before it is opened. Several matches are offered
                            // in a selection dialog.
                            if (thematchingitems[0].size() <= 0) {
                                Toast.makeText(getHostActivity(), getResources().getString(StringIds.search_from_code_scanner_no_item_found) + " " + codetofind, Toast.LENGTH_LONG).show();
                            } else if (thematchingitems[0].size() == 1) {
                                InspectionItem insp = thematchingitems[0].get(0);
                                if (insp == null) {
                                    Toast.makeText(getHostActivity(), "Error 1: " + getResources().getString(StringIds.search_from_code_scanner_no_item_found) + codetofind, Toast.LENGTH_LONG).show();
                                    getLogger().debug("Found null inspectionitem for code " + codetofind);
                                    return;
                                }
                                insp = getDatabaseHelper().getInspectionItem(insp.GetId());
                                if (insp == null) {
                                    Toast.makeText(getHostActivity(), "Error 2: " + getResources().getString(StringIds.search_from_code_scanner_no_item_found) + codetofind, Toast.LENGTH_LONG).show();
                                    getLogger().debug("Found null inspectionitem from id for code " + codetofind);
                                    return;
                                }
                                if (insp.GetInspection() == null) {
                                    Toast.makeText(getHostActivity(), "Error 5: " + getResources().getString(StringIds.search_from_code_scanner_no_item_found) + codetofind, Toast.LENGTH_LONG).show();
                                    getLogger().debug("Found null inspection from inspection item for code " + codetofind);
                                    return;
                                }

                                InspectionNavigator.openInspectionItem(getHostActivity(), insp, true);
                            } else {
                                final SelectionDialog picker = new SelectionDialog();

                                picker.show(thematchingitems[0], true, inspection.GetId(), new SelectionListener() {
                                    @Override
                                    public void onSelected(SelectableItem selected) {
                                        if (selected == null) {
                                            return;
                                        }
                                        if (!(selected instanceof InspectionItem)) {
                                            return;
                                        }

                                        try {

                                            if (picker != null) {
                                                picker.dismiss();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        InspectionItem item = (InspectionItem) selected;
                                        Inspection insp = item.TryGetCorrespondingInspection();
                                        // A picked item that belongs to no inspection or to
                                        // another one is opened through openInspection; an item of
                                        // this inspection opens directly.
                                        if (insp == null || !UuidUtils.areEqual(insp.GetId(), inspection.GetId())) {
                                            InspectionNavigator.openInspection(getHostActivity(), insp, item);

                                        } else {
                                            InspectionNavigator.openInspectionItem(getHostActivity(), item, true);
                                        }
                                    }
                                }, getHostActivity());
                            }
                        }

                        @Override
                        public void onProgress(ProgressListener progressListener) {

                        }
                    }, false, true, true, null);
                }
            });
        }
    }

    @Override
    protected void prepareMenu(Menu menu) {
        MenuItem multiselect = menu.findItem(R.id.menu_multipleselect);
        MenuItem sortfilter = menu.findItem(R.id.menu_sort_filter);
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem findinspectionitem = menu.findItem(R.id.menu_find_inspectionitem);
        // NFC search is hidden first and re-enabled only on the elements tab, so it stays hidden
        // on any other page.
        MenuItem nfc = menu.findItem(R.id.search_by_nfc);
        if (nfc != null) {
            nfc.setEnabled(false).setVisible(false);
        }
        if (this.viewPager.getCurrentItem() == 0) {
            if (multiselect != null) {
                multiselect.setEnabled(false).setVisible(false);
            }
            if (sortfilter != null) {
                sortfilter.setEnabled(false).setVisible(false);
            }
            if (search != null) {
                search.setEnabled(false).setVisible(false);
            }
            if (findinspectionitem != null) {
                findinspectionitem.setEnabled(false).setVisible(false);
            }
        } else if (this.viewPager.getCurrentItem() == 1) {
            if (multiselect != null) {
                if (AppSettings.getInstance().isMultiSelectEnabled()) {
                    multiselect.setEnabled(true).setVisible(true);
                } else {
                    multiselect.setEnabled(false).setVisible(false);
                }
            }
            if (sortfilter != null) {
                if (AppSettings.getInstance().isSortFilterEnabled()) {
                    sortfilter.setEnabled(true).setVisible(true);
                } else {
                    sortfilter.setEnabled(false).setVisible(false);
                }
            }
            // The list handler prepares the menu before search, NFC and item finder are forced
            // visible, so those three end up visible on the elements tab whatever it set.
            if (searchPanel != null) {
                searchPanel.prepareOptionsMenu(menu);
            }
            if (search != null) {
                search.setEnabled(true).setVisible(true);
            }
            if (nfc != null) {
                nfc.setEnabled(true).setVisible(true);
            }
            if (findinspectionitem != null) {
                findinspectionitem.setEnabled(true).setVisible(true);
            }
        } else if (this.viewPager.getCurrentItem() == 2) {
            if (multiselect != null) {
                multiselect.setEnabled(false).setVisible(false);
            }
            if (sortfilter != null) {
                sortfilter.setEnabled(false).setVisible(false);
            }
            if (search != null) {
                search.setEnabled(false).setVisible(false);
            }
            if (findinspectionitem != null) {
                findinspectionitem.setEnabled(false).setVisible(false);
            }
        }
        MenuItem navigation = menu.findItem(R.id.menu_sitemap);
        if (navigation != null) {
            // The navigation entry is hidden in landscape and shown in any other orientation.
            int orientation = this.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                navigation.setVisible(false);
            } else {
                navigation.setVisible(true);
            }
        }
    }

    @Override
    public boolean isDrawerEnabled() {
        return true;
    }

    @Override
    public boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public BaseActionbarActivity getHostActivity() {
        return this;
    }

    @Override
    public boolean showsTabs() {
        return true;
    }

    @Override
    public boolean isCodeScanEnabled() {
        return true;
    }

    @Override
    public boolean isArrowLogo() {
        return true;
    }

    @Override
    public boolean hasFilters() {
        return true;
    }

    @Override
    public boolean isSingleTabMode() {
        return false;
    }

    @Override
    public boolean isReadOnlyMode() {
        return false;
    }

    @Override
    public BaseActionbarActivity getActivityContext() {
        return this;
    }

    @Override
    public TabViewProvider getTabViewProvider() {
        return getElementsFragment();
    }

    @Override
    public boolean allowsSort() {
        // Follows the same setting that unlocks the right drawer and shows the sort and filter
        // menu entry.
        return AppSettings.getInstance().isSortFilterEnabled();
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public boolean hasSearch() {
        return true;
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
     * The popup of the add button: an empty object, one found by text, or by a scanned QR or NFC
     * code (popup_add_pruefobjekt). The chosen entry runs its action.
     */
    public PopupMenu showAddOptions(final RunnableMapProvider actions, View anchor) {
        // Without an anchor the popup attaches to the toolbar.
        final PopupMenu popup = new PopupMenu(this, anchor != null ? anchor : findViewById(R.id.toolbar));
        popup.getMenuInflater().inflate(R.menu.popup_add_pruefobjekt, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Actions are looked up by the clicked item's id; an id without an action does
                // nothing, yet the click still counts as handled.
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

    /**
     * Supplies one DefaultTabFragment per entry in tabs and keeps them in a map, so the fragment
     * returned for a tab type is created once and reused.
     */
    public class InspectionPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * Keyed by tab type; it also lets notifyDataSetChanged reach every created fragment's
         * adapter.
         */
        private HashMap<TabType, TabFragment> fragments = new HashMap();

        public InspectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Follows the tabs list, which onCreate fills with three entries before this adapter
            // is set.
            return Inspection_Activity.this.tabs.size();
        }

        @Override
        public void notifyDataSetChanged() {
            // Besides the pager, every cached fragment's list adapter is told to redraw; an
            // exception from one adapter is printed and the loop continues with the rest.
            super.notifyDataSetChanged();
            for (TabType type : this.fragments.keySet()) {
                if (this.fragments.get(type).getAdapter() != null) {
                    try {
                        this.fragments.get(type).getAdapter().notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            // getElementsFragment also calls this for page 1, so the cache keeps those calls and
            // the pager on the same fragment instance.
            if (this.fragments.containsKey(Inspection_Activity.this.tabs.get(position))) {
                return this.fragments.get(Inspection_Activity.this.tabs.get(position));
            }
            Fragment fragment = new DefaultTabFragment();
            Bundle args = new Bundle();
            // Each new fragment receives the encoded inspection and its tab type as arguments,
            // which is how it learns what to show.
            Inspection_Activity.this.inspection.EncodeInto(args);
            Inspection_Activity.this.tabs.get(position).encodeInto(args);
            fragment.setArguments(args);
            this.fragments.put(Inspection_Activity.this.tabs.get(position), (TabFragment) fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the fixed page order; the default branch covers positions beyond the
            // three tabs.
            switch (position) {
                case 0:
                    return Inspection_Activity.this.getResources().getString(StringIds.pruefung_tab_1);
                case 1:
                    return Inspection_Activity.this.getResources().getString(StringIds.pruefung_tab_2);
                case 2:
                    return Inspection_Activity.this.getResources().getString(StringIds.pruefung_tab_3);
                default:
                    return "UNKNOWN! " + position;
            }
        }
    }
}
