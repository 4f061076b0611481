package com.dravanex.checklist.activities.base;

/**
 * A drawer screen whose right drawer narrows its list: a main page (sort keys and filter
 * types, built by initContent) and, while one filter type is being set, that type's submenu.
 * Back from a submenu returns to the main page (GenericListHandler.onBackPressed calls
 * initContent while isSearchOpen).
 */
public abstract class BaseSearchActivity extends BaseLeftNavSimpleActivity {

    private boolean searchOpen = false;

    /** True while the right drawer shows a filter submenu instead of its main page. */
    public boolean isSearchOpen() {
        return searchOpen;
    }

    /** Set by the drawer: true when a filter submenu is built, false when the main page is. */
    protected void setSearchOpen(boolean open) {
        this.searchOpen = open;
    }
}
