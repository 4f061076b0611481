package com.dravanex.checklist.helper.inspectionactions;

import android.view.View;
import android.widget.TextView;

import app.tour.TabViewProvider;

import com.dravanex.checklist.activities.base.BaseActionbarActivity;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.filter.FilterCriteria;

import java.util.List;

/**
 * A screen whose list runs through GenericListHandler: it hands the handler its items, its
 * views, the sort key and the filters set in its right drawer, and says which actions the
 * multi-select bar offers. The list screens (BaseListActivity), the inspection screen and the
 * inspection object screen are hosts.
 */
public interface ListHost {

    /** The screen itself: the handler runs its tasks, dialogs and screen changes on it. */
    BaseActionbarActivity getActivityContext();

    /** The views of the list: recycler view, empty view, bottom bar. */
    TabViewProvider getTabViewProvider();

    /** Loads the items to show; called on a background thread on every full reload. */
    List<IGenericListItem> getList();

    /** The class of the listed items; it chooses the sort keys and filter types offered. */
    Class getItemClass();

    /** The filters set in the drawer (a live list: the drawer adds and removes entries). */
    List<FilterCriteria> getFilters();

    /** Whether the screen offers filters at all. */
    boolean hasFilters();

    /** The current sort key, or null for the loaded order. */
    FieldKey getSortOrder();

    boolean allowsSort();

    /** Whether the sorted list gets a separator row before each group of equal sort values. */
    boolean isGrouped();

    /** Whether the toolbar shows the search item. */
    boolean hasSearch();

    /** Shows "shown/loaded", e.g. "3/12"; null when the screen has no such view. */
    TextView getCountView();

    /** The text of the list header, which names the active filters; null for none. */
    TextView getListHeaderText();

    /** The list header (shown only while filters are active); tapping it opens the drawer. */
    View getListContainer();

    /** Whether the multi-select bar offers sharing the selection. */
    boolean supportsShare();

    /** Whether the multi-select bar offers the more popup (copy). */
    boolean supportsMore();

    /** Whether the multi-select bar offers deleting the selection. */
    boolean supportsDelete();
}
