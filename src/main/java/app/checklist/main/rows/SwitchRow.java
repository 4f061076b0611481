package app.checklist.main.rows;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.items.Assignee;
import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.helper.ISettable;

/**
 * A yes/no property of a checklist template as a switch that states what is allowed, over a
 * column that states what is refused (e.g. "instances are editable" over
 * "instances_not_editable"): the switch is on while the column is false. Each change is saved to
 * the column at once; when the save fails, the old value comes back.
 */
public class SwitchRow implements Assignee {

    private final ISettable settable;
    private final int labelRes;
    private final String column;
    private Runnable onChange;

    public SwitchRow(ISettable settable, int labelRes, String column, Runnable onChange) {
        this.settable = settable;
        this.labelRes = labelRes;
        this.column = column;
        this.onChange = onChange;
    }

    public SwitchRow setOnChange(Runnable onChange) {
        this.onChange = onChange;
        return this;
    }

    /** The switch position for the stored column value. */
    public boolean isOn() {
        return !Boolean.TRUE.equals(settable.Get(column));
    }

    /** Stores the switch position (the column gets its negation); false when the save failed. */
    public boolean setOn(boolean on, ChecklistActivity activity) {
        Object old = settable.Get(column);
        settable.Set(column, !on);
        boolean saved;
        try {
            saved = activity.getDatabaseHelper().saveColumn(settable, column);
        } catch (Exception e) {
            saved = false;
        }
        if (!saved) {
            settable.Set(column, old);
            return false;
        }
        if (onChange != null) {
            onChange.run();
        }
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.viewable_switch;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new RecyclerView.ViewHolder(itemView) {
        };
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        final ChecklistActivity activity = adapter.getActivity();
        final SwitchCompat button = (SwitchCompat) holder.itemView.findViewById(R.id.switch_button);
        button.setOnCheckedChangeListener(null);
        button.setText(labelRes);
        button.setChecked(isOn());
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                if (!setOn(checked, activity)) {
                    b.setOnCheckedChangeListener(null);
                    b.setChecked(!checked);
                    b.setOnCheckedChangeListener(this);
                    Toast.makeText(activity, StringIds.failed_setting_string_column, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
