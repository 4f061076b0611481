package app.items;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.inspection.ui.EditableValueViewHolder;

import com.dravanex.checklist.data.helper.ISettable;

/**
 * A text column of an object, edited in place (EditableValueViewHolder saves each change to the
 * column). The action runs after each change the user makes.
 */
public class TextItem implements Assignee {

    private final ISettable settable;
    private final int labelRes;
    private final String column;
    private final boolean singleLine;
    private final Integer maxLength;
    private Runnable action;
    private final boolean readOnly;

    /**
     * @param maxLength at most this many characters (with a counter), null for the default limit
     * @param action    runs after each change, may be null (see setAction)
     * @param readOnly  the value is shown but cannot be edited
     */
    public TextItem(ISettable settable, int labelRes, String column, boolean singleLine, Integer maxLength, Runnable action, boolean readOnly) {
        this.settable = settable;
        this.labelRes = labelRes;
        this.column = column;
        this.singleLine = singleLine;
        this.maxLength = maxLength;
        this.action = action;
        this.readOnly = readOnly;
    }

    public TextItem setAction(Runnable action) {
        this.action = action;
        return this;
    }

    public ISettable getSettable() {
        return settable;
    }

    public String getColumn() {
        return column;
    }

    @Override
    public int getLayoutId() {
        return R.layout.viewable_value;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new EditableValueViewHolder(itemView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        ((EditableValueViewHolder) holder).bindValues(settable, labelRes, column, maxLength, singleLine, adapter.getActivity());
        EditText edit = (EditText) holder.itemView.findViewById(R.id.value);
        edit.setEnabled(!readOnly);
        holder.itemView.findViewById(R.id.more).setVisibility(readOnly ? View.GONE : View.VISIBLE);
        bindAction(edit, action);
    }

    /**
     * Puts the action behind the field's own saving watcher, replacing the action of the row that
     * the view showed before. It runs only for user edits, which the holder marks by the field's
     * tag being true.
     */
    static void bindAction(final EditText edit, final Runnable action) {
        Object old = edit.getTag(R.id.tag_item_action);
        if (old instanceof TextWatcher) {
            edit.removeTextChangedListener((TextWatcher) old);
        }
        if (action == null) {
            edit.setTag(R.id.tag_item_action, null);
            return;
        }
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Boolean.TRUE.equals(edit.getTag())) {
                    action.run();
                }
            }
        };
        edit.addTextChangedListener(watcher);
        edit.setTag(R.id.tag_item_action, watcher);
    }
}
