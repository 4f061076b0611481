package com.dravanex.checklist.helper.inspectionactions;

/**
 * A list screen whose toolbar offers sorting (in its right drawer) and the multi-select mode.
 */
public interface SortableList {

    /** Whether the toolbar shows the sort and filter item. */
    boolean showsSortMenu();

    /** Whether a long press starts the multi-select mode. */
    boolean allowsMultiSelect();
}
