package app.checklist.core.presentation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.checklist.core.R;
import app.export.dialog.SelectableItem;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.AnalyticsScreen;
import com.dravanex.checklist.helper.InspectionTreeHelper;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.StringUtils;

/**
 * How the screens present the app's objects in rows (their default icon and texts), and what
 * follows once a row has saved a change to an object.
 */
public class ItemPresenter {

    private static ItemPresenter instance;

    private Logger logger;

    public static synchronized ItemPresenter getInstance() {
        if (instance == null) {
            instance = new ItemPresenter();
        }
        return instance;
    }

    private Logger getLogger() {
        if (logger == null) {
            logger = new Logger(ItemPresenter.class.getSimpleName());
        }
        return logger;
    }

    /** The default icon of an object's kind: inspection, inspected object, checklist. */
    public Drawable getIcon(SelectableItem item, Context context) {
        int res = R.drawable.ic_menu_pruefungen;
        if (item instanceof InspectionItem) {
            res = R.drawable.fa_industry;
        } else if (item instanceof InspectionList) {
            res = R.drawable.fa_file_text_o;
        } else if (item instanceof Inspection) {
            res = R.drawable.ic_menu_pruefungen;
        }
        return ContextCompat.getDrawable(context, res);
    }

    /**
     * Completes a row's texts: an empty title gets the object's own title, an empty subtitle its
     * subtitle only when the title is still empty after that, and a subtitle that stays empty is
     * hidden. Texts already set are kept.
     */
    public void applyTexts(SelectableItem item, TextView titleView, TextView subtitleView, Context context) {
        if (item == null) {
            return;
        }
        if (titleView != null && titleView.getText().length() == 0) {
            String title = item.GetTitle(context);
            if (!StringUtils.isEmpty(title)) {
                titleView.setText(title);
            }
        }
        if (subtitleView != null) {
            if (subtitleView.getText().length() == 0 && titleView != null && titleView.getText().length() == 0) {
                String subtitle = item.GetSubtitle(context);
                if (!StringUtils.isEmpty(subtitle)) {
                    subtitleView.setText(subtitle);
                }
            }
            subtitleView.setVisibility(subtitleView.getText().length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Called after a row wrote one column of the object: the object is stored as changed (its
     * parents too when refreshParent), and the current screen's tree redraws the object's node.
     */
    public void onSettableSaved(ISettable settable, boolean refreshParent) {
        if (settable == null) {
            return;
        }
        ChecklistActivity activity = ChecklistActivity.getCurrentActivity();
        if (activity == null) {
            activity = ChecklistActivity.getAppContext();
        }
        if (activity == null) {
            return;
        }
        try {
            activity.getDatabaseHelper().saveSettable(settable, refreshParent);
        } catch (Exception e) {
            getLogger().error("onSettableSaved", e, settable);
        }
        if (activity instanceof AnalyticsScreen && settable instanceof SelectableItem) {
            InspectionTreeHelper treeHelper = ((AnalyticsScreen) activity).getTreeHelper();
            if (treeHelper != null) {
                treeHelper.onItemChanged((SelectableItem) settable);
            }
        }
    }
}
