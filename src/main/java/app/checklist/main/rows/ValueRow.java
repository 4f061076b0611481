/*
 * Shows a label and a value for one column of an object and, for date fields, lets a tap pick a
 * new date. Each constructor sets exactly one of labelRes and label, and binding uses whichever is
 * present. getText formats the value for display. setDate writes the picked date to the column as
 * formatted text and saves it, restoring the old value on failure, and onChange runs only after a
 * successful save.
 */
package app.checklist.main.rows;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.items.Assignee;
import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.DateFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A value shown with its label: a date column (e.g. the creation date, read-only) or a date
 * field of a checklist (a LabelValue of type date), whose date is picked with a date dialog when
 * the row is tapped and saved at once.
 */
public class ValueRow implements Assignee {

    private final ISettable settable;
    /**
     * Null when the label is given as text; the constructors never set both label fields.
     */
    private final Integer labelRes;
    private final String label;
    private final String column;
    private Runnable onChange;

    public ValueRow(ISettable settable, int labelRes, String column, Runnable onChange) {
        this.settable = settable;
        this.labelRes = labelRes;
        this.label = null;
        this.column = column;
        this.onChange = onChange;
    }

    public ValueRow(ISettable settable, String label, String column, Runnable onChange) {
        this.settable = settable;
        this.labelRes = null;
        this.label = label;
        this.column = column;
        this.onChange = onChange;
    }

    public ValueRow setOnChange(Runnable onChange) {
        this.onChange = onChange;
        return this;
    }

    @Override
    public java.util.UUID getKey() {
        // Only checklist fields give their id as the key; a plain column gives no key.
        return settable instanceof LabelValue ? settable.GetId() : null;
    }

    /** Whether the value can be picked: date fields can, other values are only shown. */
    public boolean isEditable() {
        return settable instanceof LabelValue && ((LabelValue) settable).IsDate();
    }

    /** The value as shown: dates in the user's date format. */
    public String getText() {
        // Date fields are read through their own date getter, so the column's stored text is not
        // shown raw.
        if (settable instanceof LabelValue && ((LabelValue) settable).IsDate()) {
            Date date = ((LabelValue) settable).GetValue_AsDate();
            return date != null ? DateFormatter.formatDate(date) : "";
        }
        Object value = settable.Get(column);
        // Other columns holding a Date are formatted too; anything else shows its string form, and
        // null shows as empty.
        if (value instanceof Date) {
            return DateFormatter.formatDate((Date) value);
        }
        return value == null ? "" : value.toString();
    }

    /** Stores a date field's new date (null clears it); false when the save failed. */
    public boolean setDate(Date date, ChecklistActivity activity) {
        Object old = settable.Get(column);
        // The date is stored as formatted text, not as a Date, and null clears the column.
        settable.Set(column, date != null ? DateFormatter.format(date) : null);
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
        return R.layout.viewable_text;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new RecyclerView.ViewHolder(itemView) {
        };
    }

    @Override
    public void bindViewHolder(final RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        final ChecklistActivity activity = adapter.getActivity();
        TextView labelView = (TextView) holder.itemView.findViewById(R.id.label);
        final TextView valueView = (TextView) holder.itemView.findViewById(R.id.value);
        if (labelRes != null) {
            labelView.setText(labelRes);
        } else {
            labelView.setText(label);
        }
        valueView.setText(getText());
        if (!isEditable()) {
            // setOnClickListener leaves the view clickable even when given null, so clickability
            // is turned off separately; this also drops a listener left from an earlier bind of a
            // recycled view.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
            return;
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored date the picker opens on today.
                Calendar cal = Calendar.getInstance();
                // The cast holds because this listener is set only when isEditable is true.
                Date current = ((LabelValue) settable).GetValue_AsDate();
                if (current != null) {
                    cal.setTime(current);
                }
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The picker's month is zero-based, like GregorianCalendar's, so it passes
                        // straight through; the resulting time is midnight in local time.
                        if (setDate(new GregorianCalendar(year, month, dayOfMonth).getTime(), activity)) {
                            // Only this row's value text is refreshed after the save.
                            valueView.setText(getText());
                        } else {
                            Toast.makeText(activity, StringIds.failed_setting_string_column, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }
}
