/*
 * Switches the tree and content panes between two arrangements: side by side with borders in
 * landscape, and stacked without borders in portrait. The constructor looks up the root layout and
 * both wrappers, then applies the layout once. onConfigurationChanged applies it again, so the
 * activity has to forward configuration changes for the panes to follow rotation. Each call edits
 * the wrappers' existing layout params in place and flips the root LinearLayout between horizontal
 * and vertical.
 */
package com.dravanex.checklist.helper;

import app.checklist.core.R;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.dravanex.checklist.activities.base.ChecklistActivity;

/**
 * Role: Responsible for layout adaptation
 * <br>Class: com.dravanex.checklist.helper.ResponsiveLayoutHelper
 */
public class ResponsiveLayoutHelper
{
    private ChecklistActivity activity;

    private final LinearLayout root;
    private LinearLayout treeWrapper;
    private RelativeLayout contentWrapper;

    public ResponsiveLayoutHelper(ChecklistActivity activity)
    {
        this.activity = activity;
        this.activity.findViewById(R.id.tree);
        // These casts require the layout to contain these ids with exactly these view types. A
        // mismatch throws ClassCastException here, and a missing id leaves a null that makes
        // applyLayout throw.
        root = (LinearLayout) this.activity.findViewById(R.id.layout);
        treeWrapper = (LinearLayout) this.activity.findViewById(R.id.wrapper_tree);
        contentWrapper = (RelativeLayout) this.activity.findViewById(R.id.wrapper_content);

        applyLayout();
    }

    public void applyLayout()
    {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)treeWrapper.getLayoutParams();
        LinearLayout.LayoutParams params_content = (LinearLayout.LayoutParams)contentWrapper.getLayoutParams();

        // Margins are whole pixels, so the converted 15 dp is rounded once and the same value is
        // used for every margin.
        float px = DimenUtil.dpToPx(activity,15);
        int padding = Math.round(px);

        int orientation = activity.getResources().getConfiguration().orientation;
        // Any orientation other than landscape, including an undefined one, takes the portrait
        // branch.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            //===============================================================
            // landscape: tree and content side by side, with borders

            ViewHelper.setBackground(treeWrapper, ContextCompat.getDrawable(activity, R.drawable.tree_border));
            ViewHelper.setBackground(contentWrapper, ContextCompat.getDrawable(activity, R.drawable.tree_border));

            params.topMargin =    padding;
            params.bottomMargin = padding;
            params.leftMargin =   padding;
            params.rightMargin =  padding;
            // A zero width together with the horizontal root leaves the width to LinearLayout's
            // weight distribution, so the panes share the row instead of each measuring itself.
            params.width =  0;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // A 1 px padding insets the children so one pixel of the border background stays
            // visible around them.
            treeWrapper.setPadding(1,1,1,1);

            params_content.topMargin =    padding;
            params_content.bottomMargin = padding;
            // The tree's right margin already separates the panes, so a zero left margin keeps the
            // gap between them at 15 dp rather than 30.
            params_content.leftMargin =   0;
            params_content.rightMargin =  padding;
            params_content.width =  0;
            params_content.height = ViewGroup.LayoutParams.MATCH_PARENT;
            contentWrapper.setPadding(1,1,1,1);

            root.setOrientation(LinearLayout.HORIZONTAL);

            //===============================================================
        } else {
            //==============================================
            // portrait: tree and content stacked, without borders

            ViewHelper.setBackground(treeWrapper, ContextCompat.getDrawable(activity, R.drawable.tree_noborder));
            ViewHelper.setBackground(contentWrapper, ContextCompat.getDrawable(activity, R.drawable.tree_noborder));

            contentWrapper.setPadding(0,0,0,0);

            treeWrapper.setPadding(0,0,0,0);

            params.topMargin =    0;
            params.bottomMargin = 0;
            params.leftMargin =   0;
            params.rightMargin =  0;
            params.width =  ViewGroup.LayoutParams.MATCH_PARENT;
            // In the vertical root the zero height plays the role the zero width plays in
            // landscape, so the panes split the height.
            params.height = 0;

            params_content.topMargin =    0;
            params_content.bottomMargin = 0;
            params_content.leftMargin =   0;
            params_content.rightMargin =  0;
            params_content.width =  ViewGroup.LayoutParams.MATCH_PARENT;
            params_content.height = 0;

            root.setOrientation(LinearLayout.VERTICAL);

            //==============================================
        }
        // Setting the tree's params triggers a new layout pass. The content params are the object
        // that wrapper already holds, so the edits above take effect in the same pass.
        treeWrapper.setLayoutParams(params);
    }

    /**
     * newConfig is not read; applyLayout takes the orientation from the activity's current
     * resources instead.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        applyLayout();
    }
}
