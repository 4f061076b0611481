package app.checklist.inspection.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.filter.FieldKey;

/**
 * A row of GenericListAdapter that shows one listed object. The sort key decides which of the
 * object's texts go into the row's title and subtitle.
 */
public abstract class BaseItemHolder extends RecyclerView.ViewHolder {

    private Logger logger;

    public BaseItemHolder(View itemView) {
        super(itemView);
    }

    /** Shows the object; objects of another type leave the row as it is. */
    public abstract void bind(Object object, FieldKey fieldKey);

    /** The screen the row is shown on. */
    public ChecklistActivity getActivity() {
        if (itemView.getContext() instanceof ChecklistActivity) {
            return (ChecklistActivity) itemView.getContext();
        }
        return ChecklistActivity.getCurrentActivity();
    }

    public AppDatabaseHelper getDatabaseHelper() {
        return getActivity().getDatabaseHelper();
    }

    public Logger getLogger() {
        if (logger == null) {
            logger = new Logger(getClass());
        }
        return logger;
    }
}
