package com.dravanex.checklist.activities.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.checklist.core.R;
import app.checklist.core.dialog.ExportListHost;
import app.resources.StringIds;
import app.tour.TabViewProvider;

import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.helper.DateFormatter;
import com.dravanex.checklist.helper.HelpListener;
import com.dravanex.checklist.helper.filter.CompletionFilter;
import com.dravanex.checklist.helper.filter.DateAttributeFilter;
import com.dravanex.checklist.helper.filter.DateRangeCriterion;
import com.dravanex.checklist.helper.filter.DateRangeFilter;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.filter.FilterCriteria;
import com.dravanex.checklist.helper.filter.NextDateAttributeFilter;
import com.dravanex.checklist.helper.filter.ReinspectionFilter;
import com.dravanex.checklist.helper.filter.ReportDateFilter;
import com.dravanex.checklist.helper.inspectionactions.GenericListHandler;
import com.dravanex.checklist.helper.inspectionactions.ListHost;
import com.dravanex.checklist.helper.view.ViewEffects;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A screen that is one list (the inspections, the PDF reports, the templates): its layout holds
 * the toolbar, the list header, the recycler view with the add button, the multi-select bar and
 * the right drawer (R.id.right_content) for sorting and filtering. GenericListHandler loads,
 * searches, filters, sorts and shows the list; this class gives it the views, the sort key and
 * the filters, builds the drawer and the overflow popup, and passes the menu to the handler.
 * <p>
 * A subclass names its items (getListItems, getItemClass), its sort keys (getActiveFilters),
 * its filter types (getFilterOptions) and its default sort; it may set {@link #sortKey} and add
 * filters (getFilters) before super.onCreate, e.g. from its intent extras.
 */
public abstract class BaseListActivity extends BaseSearchActivity implements ListHost {

    /** The current sort key; null until first asked for, then getDefaultListSort(). */
    protected FieldKey sortKey;

    private ArrayList<FilterCriteria> filters;

    private GenericListHandler listHandler;

    // ---------------------------------------------------------------- what the screen is

    /** Whether the toolbar logo is a back arrow (the screen is reached from another one). */
    public abstract boolean allowsBackNavigation();

    public abstract boolean showsToolbar();

    /** Whether the left drawer with the app's main screens is offered. */
    public abstract boolean usesDrawerMenu();

    /** Whether the toolbar shows the overflow item that opens getPopupMenuResId. */
    public abstract boolean hasOverflowMenu();

    public abstract boolean allowsAddButton();

    /** A detail screen (below another one) shows the back arrow instead of the menu logo. */
    public abstract boolean isDetailScreen();

    /** The list header (R.id.list_header), shown while filters are active. */
    public abstract View getHeaderView();

    /** The provider of the list's views; a list screen is its own. */
    public abstract TabViewProvider asHeaderHost();

    /** The items to list; runs on a background thread on every full reload. */
    public abstract List<IGenericListItem> getListItems();

    public abstract FieldKey getDefaultListSort();

    /** The filter types offered in the drawer. */
    public abstract ArrayList<FilterCriteria.FilterType> getFilterOptions();

    /** The sort keys offered in the drawer. */
    public abstract ArrayList<FieldKey> getActiveFilters();

    public abstract boolean hasFilterOptions();

    public abstract boolean hasActiveFilters();

    /** The menu the overflow item opens as a popup, or null for none. */
    public abstract Integer getPopupMenuResId();

    public abstract boolean isLicenseActive();

    @Override
    public boolean isArrowLogo() {
        return isDetailScreen();
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // builds the drawer through initContent
        super.onCreate(savedInstanceState);

        if (!showsToolbar() && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (!usesDrawerMenu()) {
            getListView().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        }

        getListHandler().initViews();
        if (!allowsAddButton() && findViewById(R.id.add_button) != null) {
            findViewById(R.id.add_button).setVisibility(View.GONE);
        }

        if (this instanceof HelpListener) {
            ((HelpListener) this).showOverscreenHelpIfNeeded();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // reloads the list from the database and drops the highlight of the last visit
        getListHandler().onResume();
    }

    @Override
    public void onBackPressed() {
        if (listHandler != null && listHandler.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public GenericListHandler getListHandler() {
        if (listHandler == null) {
            listHandler = new GenericListHandler(this);
        }
        return listHandler;
    }

    /** The root of the layout: the drawer layout that holds the list and both drawers. */
    public DrawerLayout getListView() {
        return getDrawerLayout();
    }

    // ---------------------------------------------------------------- menu

    @Override
    public void addMenuItems(Menu menu) {
        // the handler finishes the screen when asked before its views are set up
        if (getListHandler().areReferencesOk()) {
            getListHandler().setupSearchView(menu);
        }
    }

    @Override
    protected void prepareMenu(Menu menu) {
        if (getListHandler().areReferencesOk()) {
            getListHandler().prepareOptionsMenu(menu);
        }
        MenuItem overflow = menu.findItem(R.id.overflow);
        if (overflow != null && (!hasOverflowMenu() || getPopupMenuResId() == null)) {
            overflow.setVisible(false).setEnabled(false);
        }
    }

    @Override
    protected void handleMenuItem(MenuItem item) {
        handleOptionsItem(item);
    }

    /**
     * A toolbar or overflow popup item was chosen. Subclasses handle their own items and call
     * super for the list's (sort drawer, multi-select, overflow).
     */
    public void handleOptionsItem(MenuItem item) {
        if (item.getItemId() == R.id.overflow) {
            showOverflowPopup();
            return;
        }
        getListHandler().handleMenuItem(item);
    }

    /**
     * The overflow item's popup (getPopupMenuResId). Its items go through onOptionsItemSelected
     * like toolbar items, so help, sitemap and the screen's own items are handled the same way.
     */
    public PopupMenu showOverflowPopup() {
        Integer menuRes = getPopupMenuResId();
        if (menuRes == null) {
            return null;
        }
        View anchor = findViewById(R.id.overflow);
        if (anchor == null) {
            anchor = findViewById(R.id.toolbar);
        }
        PopupMenu popup = new PopupMenu(this, anchor, Gravity.RIGHT);
        popup.getMenuInflater().inflate(menuRes, popup.getMenu());
        getListHandler().prepareOptionsMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        popup.show();
        return popup;
    }

    // ---------------------------------------------------------------- ListHost

    @Override
    public BaseActionbarActivity getActivityContext() {
        return this;
    }

    @Override
    public TabViewProvider getTabViewProvider() {
        return asHeaderHost();
    }

    @Override
    public List<IGenericListItem> getList() {
        return getListItems();
    }

    @Override
    public List<FilterCriteria> getFilters() {
        // also called before onCreate, by subclasses that set filters from their extras
        if (filters == null) {
            filters = new ArrayList<>();
        }
        return filters;
    }

    @Override
    public boolean hasFilters() {
        return hasFilterOptions();
    }

    @Override
    public FieldKey getSortOrder() {
        if (sortKey == null) {
            sortKey = getDefaultListSort();
        }
        return sortKey;
    }

    @Override
    public boolean allowsSort() {
        return hasActiveFilters();
    }

    /**
     * Dates, languages and groups are listed under a separator per value; names and codes, which
     * differ from entry to entry, are not.
     */
    @Override
    public boolean isGrouped() {
        FieldKey key = getSortOrder();
        if (key == null) {
            return false;
        }
        switch (key.getId()) {
            case 2:  // inspection date
            case 8:  // report date
            case 16: // creation date
            case 26: // language
            case 29: // language and group
            case 30: // group
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean hasSearch() {
        return true;
    }

    /** The count in the drawer's filter header. */
    @Override
    public TextView getCountView() {
        LinearLayout drawer = getRightContent();
        return drawer == null ? null : (TextView) drawer.findViewById(R.id.count);
    }

    @Override
    public View getListContainer() {
        return getHeaderView();
    }

    @Override
    public boolean supportsShare() {
        return this instanceof ExportListHost;
    }

    @Override
    public boolean supportsMore() {
        return true;
    }

    @Override
    public boolean supportsDelete() {
        return true;
    }

    // ---------------------------------------------------------------- TabViewProvider parts

    public RecyclerView getRecyclerView() {
        return (RecyclerView) findViewById(R.id.recycler_view);
    }

    public RecyclerView.Adapter getAdapter() {
        RecyclerView recyclerView = getRecyclerView();
        return recyclerView == null ? null : recyclerView.getAdapter();
    }

    public View getNoItemsView() {
        return findViewById(R.id.no_items);
    }

    public View getBottomMenu() {
        return findViewById(R.id.bottom_menu);
    }

    // ---------------------------------------------------------------- right drawer

    /** Rebuilds the drawer's main page: the sort keys, then the filter types. */
    @Override
    public void initContent() {
        setSearchOpen(false);
        final LinearLayout ll = getRightContent();
        ll.removeAllViews();

        ArrayList<FieldKey> keys = getActiveFilters();
        if (keys.size() > 0) {
            View headerView = View.inflate(this, R.layout.drawer_item_right_header, null);
            ((TextView) headerView.findViewById(R.id.text)).setText(getResources().getString(StringIds.sortieren));
            ll.addView(headerView);

            final LinkedHashMap<FieldKey, View> sortEntries = new LinkedHashMap<>();
            for (FieldKey key : keys) {
                View entry = View.inflate(this, R.layout.drawer_item_right_entry_sort, null);
                ViewEffects.applyTint(entry, R.color.gray4);
                ((TextView) entry.findViewById(R.id.text)).setText(key.getLabel(this));
                sortEntries.put(key, entry);
                ll.addView(entry);
            }
            for (final FieldKey key : sortEntries.keySet()) {
                sortEntries.get(key).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectSortKey(key);
                        showSortState(sortEntries);
                        getListHandler().refreshListFrom("Sort by " + sortKey, null);
                    }
                });
            }
            showSortState(sortEntries);
        }

        ArrayList<FilterCriteria.FilterType> types = getFilterOptions();
        if (types.size() > 0) {
            View filterHeader = View.inflate(this, R.layout.drawer_item_right_header_filter, null);
            filterHeader.findViewById(R.id.back).setVisibility(View.GONE);
            filterHeader.findViewById(R.id.icon_left).setVisibility(View.VISIBLE);
            ((ImageView) filterHeader.findViewById(R.id.icon_left)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_menu_filter));
            ((TextView) filterHeader.findViewById(R.id.text)).setText(getResources().getString(StringIds.filter));
            filterHeader.findViewById(R.id.count).setVisibility(View.VISIBLE);
            ImageView reset = (ImageView) filterHeader.findViewById(R.id.reset);
            ViewEffects.applyEffect(reset);
            reset.setVisibility(getFilters().size() > 0 ? View.VISIBLE : View.INVISIBLE);
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFilters().clear();
                    initContent();
                    getListHandler().refreshListFrom("Filter Reset", null);
                }
            });
            ll.addView(filterHeader);

            for (final FilterCriteria.FilterType type : types) {
                View typeEntry = View.inflate(this, R.layout.drawer_item_right_entry_filter, null);
                ViewEffects.applyTint(typeEntry, R.color.gray4);
                ((TextView) typeEntry.findViewById(R.id.text)).setText(getResources().getString(type.getTitleRes()));
                typeEntry.findViewById(R.id.image).setVisibility(countFilters(type) > 0 ? View.VISIBLE : View.INVISIBLE);
                typeEntry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterSubmenu(type);
                    }
                });
                ll.addView(typeEntry);
            }
        }

        if (getListHandler().areReferencesOk()) {
            getListHandler().updateHeader();
        }
    }

    /**
     * Picking the active key flips its direction. Another key keeps the current direction,
     * unless it is a reversed key (dates), which takes the opposite one.
     */
    void selectSortKey(FieldKey key) {
        FieldKey current = getSortOrder();
        if (current != null && current.getId() == key.getId()) {
            current.toggleDirection();
            return;
        }
        boolean currentAscending = current == null || current.isAscending();
        if ((key.isAscending() != currentAscending) != key.isReversed()) {
            key.toggleDirection();
        }
        sortKey = key;
    }

    private void showSortState(LinkedHashMap<FieldKey, View> sortEntries) {
        FieldKey current = getSortOrder();
        for (FieldKey key : sortEntries.keySet()) {
            View entry = sortEntries.get(key);
            TextView text = (TextView) entry.findViewById(R.id.text);
            ImageView image = (ImageView) entry.findViewById(R.id.image);
            if (current != null && current.getId() == key.getId()) {
                text.setTextColor(ContextCompat.getColor(this, R.color.primary));
                image.setImageDrawable(ContextCompat.getDrawable(this, current.isAscending() ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down));
                image.setVisibility(View.VISIBLE);
            } else {
                text.setTextColor(ContextCompat.getColor(this, R.color.black));
                image.setVisibility(View.INVISIBLE);
            }
        }
    }

    private int countFilters(FilterCriteria.FilterType type) {
        int count = 0;
        for (FilterCriteria criteria : getFilters()) {
            if (criteria.getType() == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * Shows one filter type's entries in the drawer: the states of the completion and
     * re-inspection filters (each one on or off), the two bounds of a date range. Back returns to
     * the main page, reset drops this type's filters.
     */
    public void showFilterSubmenu(final FilterCriteria.FilterType type) {
        setSearchOpen(true);
        final LinearLayout ll = getRightContent();
        ll.removeAllViews();

        final View header = View.inflate(this, R.layout.drawer_item_right_header_filter, null);
        header.findViewById(R.id.icon_left).setVisibility(View.GONE);
        header.findViewById(R.id.back).setVisibility(View.VISIBLE);
        ViewEffects.applyEffect(header.findViewById(R.id.back));
        header.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initContent();
            }
        });
        ((TextView) header.findViewById(R.id.text)).setText(getResources().getString(type.getTitleRes()));
        header.findViewById(R.id.count).setVisibility(View.VISIBLE);
        final ImageView reset = (ImageView) header.findViewById(R.id.reset);
        ViewEffects.applyEffect(reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<FilterCriteria> remove = new ArrayList<>();
                for (FilterCriteria criteria : getFilters()) {
                    if (criteria.getType() == type) {
                        remove.add(criteria);
                    }
                }
                getFilters().removeAll(remove);
                showFilterSubmenu(type);
                getListHandler().refreshListFrom("Filter Reset Submenu " + type, null);
            }
        });
        ll.addView(header);

        switch (type) {
            case INSPECTIONITEM_COMPLETE:
                for (final CompletionFilter.State state : CompletionFilter.State.values()) {
                    addStateEntry(ll, type, state.getLabel(), new FilterMatch() {
                        @Override
                        public boolean matches(FilterCriteria criteria) {
                            return ((CompletionFilter) criteria).getState() == state;
                        }

                        @Override
                        public FilterCriteria create() {
                            return new CompletionFilter(state);
                        }
                    });
                }
                break;
            case INSPECTIONITEM_REINSPECTION:
                for (final ReinspectionFilter.State state : ReinspectionFilter.State.values()) {
                    addStateEntry(ll, type, state.getLabel(), new FilterMatch() {
                        @Override
                        public boolean matches(FilterCriteria criteria) {
                            return ((ReinspectionFilter) criteria).getState() == state;
                        }

                        @Override
                        public FilterCriteria create() {
                            return new ReinspectionFilter(state);
                        }
                    });
                }
                break;
            case INSPECTION_DATE:
            case INSPECTIONITEM_REPORT_DATE:
            case INSPECTIONLIST_CREATIONDATE:
            case INSPECTIONLIST_ATTRIBUTE_LAST_INSPECTION_DATE:
            case INSPECTIONLIST_ATTRIBUTE_NEXT_INSPECTION_DATE:
                for (DateRangeFilter.Bound bound : DateRangeFilter.Bound.values()) {
                    addDateEntry(ll, type, bound);
                }
                break;
            default:
                break;
        }
        reset.setVisibility(countFilters(type) > 0 ? View.VISIBLE : View.INVISIBLE);
        if (getListHandler().areReferencesOk()) {
            getListHandler().updateHeader();
        }
    }

    /** How a state entry finds its filter among getFilters() and makes a new one. */
    interface FilterMatch {
        boolean matches(FilterCriteria criteria);

        FilterCriteria create();
    }

    private void addStateEntry(final LinearLayout ll, final FilterCriteria.FilterType type, int label, final FilterMatch match) {
        View entry = View.inflate(this, R.layout.drawer_item_right_entry_filter, null);
        ViewEffects.applyTint(entry, R.color.gray4);
        ((TextView) entry.findViewById(R.id.text)).setText(label);
        entry.findViewById(R.id.arrow).setVisibility(View.GONE);
        final ImageView image = (ImageView) entry.findViewById(R.id.image);
        image.setVisibility(findFilter(type, match) != null ? View.VISIBLE : View.INVISIBLE);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterCriteria existing = findFilter(type, match);
                if (existing != null) {
                    getFilters().remove(existing);
                    image.setVisibility(View.INVISIBLE);
                } else {
                    getFilters().add(match.create());
                    image.setVisibility(View.VISIBLE);
                }
                ll.findViewById(R.id.reset).setVisibility(countFilters(type) > 0 ? View.VISIBLE : View.INVISIBLE);
                getListHandler().refreshListFrom("Filter Submenu " + type, null);
            }
        });
        ll.addView(entry);
    }

    private FilterCriteria findFilter(FilterCriteria.FilterType type, FilterMatch match) {
        for (FilterCriteria criteria : getFilters()) {
            if (criteria.getType() == type && match.matches(criteria)) {
                return criteria;
            }
        }
        return null;
    }

    /** The first date range filter of this type, or null. */
    private DateRangeFilter findDateFilter(FilterCriteria.FilterType type) {
        for (FilterCriteria criteria : getFilters()) {
            if (criteria.getType() == type && criteria instanceof DateRangeFilter) {
                return (DateRangeFilter) criteria;
            }
        }
        return null;
    }

    /** A new date range filter of the given type. */
    protected DateRangeFilter newDateFilter(FilterCriteria.FilterType type, Date from, Date until) {
        switch (type) {
            case INSPECTION_DATE:
                return new DateRangeCriterion(from, until);
            case INSPECTIONITEM_REPORT_DATE:
                return new ReportDateFilter(from, until);
            case INSPECTIONLIST_ATTRIBUTE_LAST_INSPECTION_DATE:
                return new DateAttributeFilter(from, until);
            case INSPECTIONLIST_ATTRIBUTE_NEXT_INSPECTION_DATE:
                return new NextDateAttributeFilter(from, until);
            default:
                return new DateRangeFilter(from, until);
        }
    }

    /**
     * One bound of a date range: a tap opens a date picker. FROM becomes 00:00 and UNTIL
     * 23:59:59.999 of the picked day, so picking one day for both keeps that whole day. One
     * filter holds both bounds; it is created with the first bound that is set.
     */
    private void addDateEntry(final LinearLayout ll, final FilterCriteria.FilterType type, final DateRangeFilter.Bound bound) {
        View entry = View.inflate(this, R.layout.drawer_item_right_entry_date, null);
        ViewEffects.applyTint(entry, R.color.gray4);
        ((TextView) entry.findViewById(R.id.title)).setText(bound.getLabel());
        final TextView entryText = (TextView) entry.findViewById(R.id.text);
        DateRangeFilter existing = findDateFilter(type);
        Date current = existing == null ? null : (bound == DateRangeFilter.Bound.FROM ? existing.getFrom() : existing.getUntil());
        if (current != null) {
            entryText.setText(DateFormatter.formatDate(current));
        }
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getLayoutInflater().inflate(R.layout.dialog_dateandtime, null);
                view.findViewById(R.id.timePicker1).setVisibility(View.GONE);
                final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker1);
                DateRangeFilter filter = findDateFilter(type);
                Date shown = filter == null ? null : (bound == DateRangeFilter.Bound.FROM ? filter.getFrom() : filter.getUntil());
                if (shown != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(shown);
                    datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseListActivity.this);
                builder.setView(view);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Date picked = bound == DateRangeFilter.Bound.FROM
                                ? new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0).getTime()
                                : new Date(new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 23, 59, 59).getTimeInMillis() + 999);
                        DateRangeFilter filter = findDateFilter(type);
                        if (filter == null) {
                            getFilters().add(bound == DateRangeFilter.Bound.FROM ? newDateFilter(type, picked, null) : newDateFilter(type, null, picked));
                        } else if (bound == DateRangeFilter.Bound.FROM) {
                            filter.setFrom(picked);
                        } else {
                            filter.setUntil(picked);
                        }
                        entryText.setText(DateFormatter.formatDate(picked));
                        ll.findViewById(R.id.reset).setVisibility(View.VISIBLE);
                        getListHandler().refreshListFrom("Filter Submenu " + type, null);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
        });
        ll.addView(entry);
    }
}
