/*
 * Two EditTexts bound to the label and value columns of a LabelValue. Each bind first removes the
 * watcher a recycled view still carries, then sets the text, then attaches a new watcher. That
 * watcher is stored in the view's tag so the next bind or unbind can find and remove it. On every
 * edit the watcher writes the text into the LabelValue and saves that column. On success it
 * notifies ItemPresenter about the owner and runs the action; on failure it restores the model
 * value and shows a toast.
 */
package app.items;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.core.presentation.ItemPresenter;
import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.StringUtils;

import java.util.UUID;

/**
 * An extra field of an object: its label and its value, both edited in place and saved to the
 * LabelValue at each change. A label that is only given as a string resource name shows that
 * string until the user writes a label of their own. The action runs after each saved change.
 */
public class LabelValueItem implements Assignee {

    /**
     * Used only to notify ItemPresenter; when null, no notification is sent.
     */
    private final ISettable owner;
    private final LabelValue labelValue;
    private Runnable action;

    public LabelValueItem(ISettable owner, LabelValue labelValue, Runnable action) {
        this.owner = owner;
        this.labelValue = labelValue;
        this.action = action;
    }

    public LabelValueItem setAction(Runnable action) {
        this.action = action;
        return this;
    }

    public LabelValue getLabelValue() {
        return labelValue;
    }

    public ISettable getOwner() {
        return owner;
    }

    @Override
    public UUID getKey() {
        // The LabelValue's id, by which the list locates this row; null when the row has no
        // LabelValue.
        return labelValue != null ? labelValue.GetId() : null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.viewable_labelvalue;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new RecyclerView.ViewHolder(itemView) {
        };
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        ChecklistActivity activity = adapter.getActivity();
        EditText labelEdit = (EditText) holder.itemView.findViewById(R.id.label);
        EditText valueEdit = (EditText) holder.itemView.findViewById(R.id.value);
        // Without a LabelValue both fields are emptied and left without watchers, so typing in
        // them saves nothing.
        if (labelValue == null) {
            unbind(labelEdit);
            unbind(valueEdit);
            return;
        }
        bind(labelEdit, LabelValue.COL_LABEL, displayLabel(activity), activity);
        bind(valueEdit, LabelValue.COL_VALUE, labelValue.GetValue(), activity);
    }

    private void unbind(EditText edit) {
        // The watcher is removed before setText("") so that clearing the field does not save an
        // empty string into the previous row's LabelValue.
        Object old = edit.getTag(R.id.tag_item_action);
        if (old instanceof TextWatcher) {
            edit.removeTextChangedListener((TextWatcher) old);
        }
        edit.setTag(R.id.tag_item_action, null);
        edit.setText("");
    }

    /**
     * A stored label wins. Only when it is empty and a resource name is set is the name resolved
     * with getIdentifier. A name with no matching string (id 0) falls back to the stored, empty
     * label.
     */
    private String displayLabel(ChecklistActivity activity) {
        String label = labelValue.GetLabel();
        if (StringUtils.isEmpty(label) && !StringUtils.isEmpty(labelValue.GetLabelRes())) {
            int res = activity.getResources().getIdentifier(labelValue.GetLabelRes(), "string", activity.getPackageName());
            if (res != 0) {
                return activity.getString(res);
            }
        }
        return label;
    }

    private void bind(final EditText edit, final String column, String text, final ChecklistActivity activity) {
        Object old = edit.getTag(R.id.tag_item_action);
        if (old instanceof TextWatcher) {
            edit.removeTextChangedListener((TextWatcher) old);
        }
        // setText runs before the new watcher is attached, so loading the text does not save it. A
        // label shown from a resource therefore reaches the label column only when the user edits
        // it. A null text shows as empty.
        edit.setText(text == null ? "" : text);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The previous value is kept so the model can be put back if the save returns
                // false or throws.
                Object before = labelValue.Get(column);
                labelValue.Set(column, s.toString());
                boolean saved;
                try {
                    // Runs after every text change, so each keystroke saves the column once.
                    saved = activity.getDatabaseHelper().saveColumn(labelValue, column);
                } catch (Exception e) {
                    saved = false;
                }
                if (!saved) {
                    labelValue.Set(column, before);
                    Toast.makeText(activity, StringIds.failed_setting_string_column, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (owner != null) {
                    ItemPresenter.getInstance().onSettableSaved(owner, true);
                }
                if (action != null) {
                    action.run();
                }
            }
        };
        edit.addTextChangedListener(watcher);
        // Stored under tag_item_action so the next bind or unbind of this view removes exactly
        // this watcher.
        edit.setTag(R.id.tag_item_action, watcher);
    }
}
