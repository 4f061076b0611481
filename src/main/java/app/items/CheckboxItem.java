/*
 * A checkbox row bound to one column of an ISettable. bindViewHolder shows the column's current
 * value and installs a listener. On each toggle the listener writes the value into the object and
 * saves that column through the activity's database helper. On success it reports the save to
 * ItemPresenter and runs the action. On failure it restores both the object's old value and the
 * box's checked state.
 */
package app.items;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.core.presentation.ItemPresenter;
import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.helper.ISettable;

/**
 * A yes/no column of an object as a checkbox. Each tick is saved to the column at once; when the
 * save fails, the old value comes back. The action runs after each saved change.
 */
public class CheckboxItem implements Assignee {

    private final ISettable settable;
    private final int labelRes;
    private final String column;
    private Runnable action;

    public CheckboxItem(ISettable settable, int labelRes, String column, Runnable action) {
        this.settable = settable;
        this.labelRes = labelRes;
        this.column = column;
        this.action = action;
    }

    public CheckboxItem setAction(Runnable action) {
        this.action = action;
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.viewable_checkbox;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        // A plain holder; bindViewHolder looks the checkbox up by id on each bind.
        return new RecyclerView.ViewHolder(itemView) {
        };
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        final ChecklistActivity activity = adapter.getActivity();
        final CheckBox checkBox = (CheckBox) holder.itemView.findViewById(R.id.checkbox);
        // The listener is cleared before setChecked, so showing a recycled holder's value does not
        // fire the previous row's listener and save into its object.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(labelRes);
        // Only Boolean.TRUE ticks the box; null or any other value shows it unticked.
        checkBox.setChecked(Boolean.TRUE.equals(settable.Get(column)));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                Object old = settable.Get(column);
                settable.Set(column, checked);
                boolean saved;
                try {
                    // A thrown exception is treated like a false return, so both lead to the
                    // rollback.
                    saved = activity.getDatabaseHelper().saveColumn(settable, column);
                } catch (Exception e) {
                    saved = false;
                }
                if (!saved) {
                    settable.Set(column, old);
                    // The listener is detached around setChecked so restoring the box does not
                    // trigger another save; the same listener is then reattached.
                    button.setOnCheckedChangeListener(null);
                    button.setChecked(Boolean.TRUE.equals(old));
                    button.setOnCheckedChangeListener(this);
                    Toast.makeText(activity, StringIds.failed_setting_string_column, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reached only after a successful save.
                ItemPresenter.getInstance().onSettableSaved(settable, true);
                if (action != null) {
                    action.run();
                }
            }
        });
    }
}
