package com.dravanex.checklist.helper;

import app.core.resources.analytics.AnalyticsTracker;
import app.export.dialog.SelectableItem;

/**
 * A screen showing one object in the inspection tree: it names the object it shows and the tree
 * helper of its navigation drawer, and has a screen tracker for usage events.
 */
public interface AnalyticsScreen {

    /** The object the screen shows; the tree marks it as selected. */
    SelectableItem getItemModel();

    /** The helper of the screen's navigation tree; null until the screen has built it. */
    InspectionTreeHelper getTreeHelper();

    /** Where the screen's usage events go. */
    default AnalyticsTracker getScreenTracker() {
        return AnalyticsTracker.instance();
    }
}
