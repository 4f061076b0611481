package app.checklist.main.model.defect;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.inspection.ui.DefectViewHolder;
import app.export.dialog.SelectionListener;
import app.items.Assignee;

import com.dravanex.checklist.data.InspectionItem;

import java.util.UUID;

/**
 * A row for one defective inspection object (code, title, first field, its completed and
 * re-inspection marks), shown by DefectViewHolder on the tree row layout. A tap hands the object
 * to the listener.
 */
public class DefectRow implements Assignee {

    private final InspectionItem defect;
    private final SelectionListener listener;

    public DefectRow(InspectionItem defect, SelectionListener listener) {
        this.defect = defect;
        this.listener = listener;
    }

    public InspectionItem getDefect() {
        return defect;
    }

    @Override
    public UUID getKey() {
        return defect != null ? defect.GetId() : null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.tree_item;
    }

    @Override
    public int getViewType() {
        // tree_item also carries the tree's own rows, whose holder differs; layout ids are
        // positive, so the negative id cannot meet another row's type.
        return -R.layout.tree_item;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new DefectViewHolder(itemView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        ((DefectViewHolder) holder).bind(adapter, this, adapter.getActivity(), listener);
    }
}
