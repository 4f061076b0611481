package app.checklist.main.rows;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.inspection.ui.SeparatorViewHolder;
import app.items.Assignee;

import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.StringUtils;

/**
 * The heading over a checklist's fields: the text stored in the owner's column (a template can
 * name its fields' group, e.g. "title_labelvalues"), or the default text when none is stored.
 */
public class LabelRow implements Assignee {

    private final ISettable owner;
    private final String column;
    private final String defaultText;

    public LabelRow(ISettable owner, String column, String defaultText) {
        this.owner = owner;
        this.column = column;
        this.defaultText = defaultText;
    }

    /** The heading shown: the stored text, else the default. */
    public String getText() {
        Object stored = owner != null && column != null ? owner.Get(column) : null;
        if (stored instanceof String && !StringUtils.isEmpty((String) stored)) {
            return (String) stored;
        }
        return defaultText;
    }

    @Override
    public int getLayoutId() {
        return R.layout.viewable_separator;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new SeparatorViewHolder(itemView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        ((SeparatorViewHolder) holder).bindValues(null, getText(), 1, false, R.color.ui_separator_color);
        holder.itemView.setOnClickListener(null);
        holder.itemView.setClickable(false);
    }
}
