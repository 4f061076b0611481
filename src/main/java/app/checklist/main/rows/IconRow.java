/*
 * Puts an item's icon into a checklist list as its own row type, handing the item, its label and
 * the adapter's activity to IconViewHolder.
 */
package app.checklist.main.rows;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.inspection.ui.IconViewHolder;
import app.items.Assignee;

import com.dravanex.checklist.data.helper.ISettable;

/**
 * The icon of a checklist or object; tapping it opens the icon picker (IconViewHolder).
 */
public class IconRow implements Assignee {

    /**
     * The object whose icon the row shows. It is fixed for the row's lifetime and is returned by
     * getItem.
     */
    private final ISettable item;
    private final String label;

    public IconRow(ISettable item, String label) {
        this.item = item;
        this.label = label;
    }

    public ISettable getItem() {
        return item;
    }

    @Override
    public int getLayoutId() {
        return R.layout.viewable_icon;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new IconViewHolder(itemView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        ((IconViewHolder) holder).bind(item, label, adapter.getActivity());
    }
}
