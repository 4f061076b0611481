package app.common.ui.tree.nodes;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.inspection.ui.TreeItemViewHolder;
import app.export.dialog.SelectableItem;
import app.items.Assignee;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.helper.AnalyticsScreen;
import com.dravanex.checklist.helper.InspectionNavigator;
import com.dravanex.checklist.helper.InspectionTreeHelper;
import com.dravanex.checklist.helper.UuidUtils;

import java.util.UUID;

/**
 * A node of the inspection tree beside a screen (InspectionTreeHelper): the inspection, one of
 * its objects, or one checklist of an object, shown by TreeItemViewHolder. A tap opens the node's
 * screen (not the one shown now); the arrow opens or closes the node's children, and the tree is
 * built again with them.
 */
public class TreeNodeItem implements Assignee {

    private SelectableItem item;
    private final TreeNodeItem parent;
    private final InspectionItem owner;

    /** The inspection, at the top of the tree. */
    public TreeNodeItem(Inspection inspection) {
        this(inspection, null, null);
    }

    /** An object of the inspection node. */
    public TreeNodeItem(InspectionItem item, TreeNodeItem inspectionNode) {
        this(item, null, inspectionNode);
    }

    /** A checklist of an object, below the inspection node. */
    public TreeNodeItem(InspectionList list, InspectionItem owner, TreeNodeItem inspectionNode) {
        this((SelectableItem) list, owner, inspectionNode);
    }

    private TreeNodeItem(SelectableItem item, InspectionItem owner, TreeNodeItem parent) {
        this.item = item;
        this.owner = owner;
        this.parent = parent;
    }

    public SelectableItem getItem() {
        return item;
    }

    /** The object a checklist node belongs to; null for other nodes. */
    public InspectionItem getOwner() {
        return owner;
    }

    /** Takes the changed object when it is the one this node shows. */
    public void update(SelectableItem changed) {
        if (changed != null && item != null && UuidUtils.areEqual(changed.GetId(), item.GetId())) {
            item = changed;
        }
    }

    @Override
    public UUID getKey() {
        return item != null ? item.GetId() : null;
    }

    @Override
    public Assignee getParent() {
        return parent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.tree_item;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new TreeItemViewHolder(itemView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, final ExpansionTracker adapter) {
        final ChecklistActivity activity = adapter.getActivity();
        if (!(activity instanceof AnalyticsScreen)) {
            return;
        }
        ((TreeItemViewHolder) holder).bindValues(item, (AnalyticsScreen) activity, adapter, this);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(activity);
            }
        });
        View arrow = holder.itemView.findViewById(R.id.arrow);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(adapter);
            }
        });
    }

    /** Opens the node's screen, unless it is the screen shown now. */
    void open(ChecklistActivity activity) {
        SelectableItem shown = ((AnalyticsScreen) activity).getItemModel();
        if (shown != null && UuidUtils.areEqual(shown.GetId(), item.GetId())) {
            return;
        }
        if (item instanceof Inspection) {
            InspectionNavigator.openInspection(activity, (Inspection) item);
        } else if (item instanceof InspectionItem) {
            InspectionNavigator.openInspectionItem(activity, (InspectionItem) item, true);
        } else if (item instanceof InspectionList) {
            InspectionNavigator.openInspectionList(activity, (InspectionList) item, true);
        }
    }

    /** Opens or closes the node and builds the tree again. */
    void toggle(ExpansionTracker adapter) {
        if (adapter.isExpanded(getKey())) {
            adapter.clearExpansion(getKey());
        } else {
            adapter.setExpanded(getKey());
        }
        InspectionTreeHelper helper = ((AnalyticsScreen) adapter.getActivity()).getTreeHelper();
        if (helper != null) {
            helper.show("toggle " + getKey());
        }
    }
}
