package com.dravanex.checklist.helper.inspectionactions;

import app.tour.TabFragment;

/**
 * A screen with tabs whose ELEMENTS tab holds the list that GenericListHandler runs: the tab's
 * fragment gives the list's views. While the screen is locked, its list may not be changed.
 */
public interface ListActionHost {

    /** The fragment of the ELEMENTS tab (made on first use). */
    TabFragment getElementsFragment();

    /** Whether the list's objects may not be added, changed or deleted now. */
    boolean isLocked();
}
