package com.dravanex.checklist.helper;

import android.content.res.Configuration;

import androidx.recyclerview.widget.RecyclerView;

import app.checklist.core.R;

import com.dravanex.checklist.activities.base.ChecklistActivity;

/**
 * The navigation beside a screen's content: the layout that puts the side tree next to the
 * content in landscape (ResponsiveLayoutHelper) and the inspection tree in it
 * (InspectionTreeHelper, R.id.tree). The tree is only shown in landscape; turning the device
 * rebuilds the layout and, in landscape, the tree.
 */
public class NavigationHelper {

    private final ChecklistActivity activity;
    private final ResponsiveLayoutHelper layoutHelper;
    private final InspectionTreeHelper treeHelper;

    public NavigationHelper(ChecklistActivity activity) {
        this.activity = activity;
        this.layoutHelper = new ResponsiveLayoutHelper(activity);
        RecyclerView tree = (RecyclerView) activity.findViewById(R.id.tree);
        this.treeHelper = tree != null ? new InspectionTreeHelper(activity, tree, true) : null;
        showTreeIfLandscape(activity.getResources().getConfiguration(), "NavigationHelper");
    }

    /** The helper of the side tree; null when the screen has no tree. */
    public InspectionTreeHelper getTreeHelper() {
        return treeHelper;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        layoutHelper.onConfigurationChanged(newConfig);
        showTreeIfLandscape(newConfig, "onConfigurationChanged");
    }

    private void showTreeIfLandscape(Configuration config, String where) {
        if (treeHelper != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            treeHelper.show(where);
        }
    }
}
