package app.checklist.main.rows;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.inspection.ui.InspectionMenuHelper;
import app.items.TextItem;

import com.dravanex.checklist.data.helper.ISettable;

/**
 * A text column of a checklist (code, title, description, group), edited in place; each change
 * is saved to the column (EditableValueViewHolder) and then the change action runs. Its more
 * button opens the field popup (text template, QR or NFC code into the field).
 */
public class FieldRow extends TextItem {

    /**
     * @param maxLength at most this many characters, null for the default limit
     * @param onChange  runs after each change, may be null (see setOnChange)
     * @param readOnly  shown but not editable
     */
    public FieldRow(ISettable settable, int labelRes, String column, boolean singleLine, Integer maxLength,
                    Runnable onChange, boolean readOnly) {
        super(settable, labelRes, column, singleLine, maxLength, onChange, readOnly);
    }

    public FieldRow setOnChange(Runnable onChange) {
        setAction(onChange);
        return this;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        super.bindViewHolder(holder, adapter);
        holder.itemView.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EditableValueViewHolder puts the field's popup helper into the button's tag.
                if (v.getTag() instanceof InspectionMenuHelper) {
                    ((InspectionMenuHelper) v.getTag()).showPopup(v);
                }
            }
        });
    }
}
