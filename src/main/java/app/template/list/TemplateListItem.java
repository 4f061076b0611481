package app.template.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.inspection.ui.TreeNodeViewHolder;
import app.export.dialog.SelectionListener;
import app.items.Assignee;

import com.dravanex.checklist.data.InspectionList;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A row of the checklist template tree, shown by TreeNodeViewHolder: either a group node (a name
 * such as "de - shelves" with the templates of that group as children, opened and closed inline)
 * or one template, which the listener gets when it is tapped.
 */
public class TemplateListItem implements Assignee {

    /** Template rows have their own holder on tree_item, so they have their own view type. */
    static final int VIEW_TYPE = 0x7e000001;

    private final String name;
    private final InspectionList item;
    private final List<InspectionList> children;
    private final TemplateListItem parent;
    private SelectionListener listener;

    /** A group node: the name shown (upper-cased) and the templates of the group. */
    public TemplateListItem(String name, List<InspectionList> children) {
        this.name = name;
        this.item = null;
        this.children = children != null ? children : new ArrayList<InspectionList>();
        this.parent = null;
    }

    /** One template, below the given group node (null at the top of the list). */
    public TemplateListItem(InspectionList item, TemplateListItem parent) {
        this.name = item != null ? item.GetTitle() : null;
        this.item = item;
        this.children = new ArrayList<>();
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    /** The template of this row, or null for a group node. */
    public InspectionList getItem() {
        return item;
    }

    /** The templates of a group node; empty for a template row. */
    public List<InspectionList> getChildren() {
        return children;
    }

    public SelectionListener getListener() {
        return listener;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /** A template row stands for its template; a group node for its name. */
    @Override
    public UUID getKey() {
        if (item != null) {
            return item.GetId();
        }
        return UUID.nameUUIDFromBytes(("template group " + name).getBytes(StandardCharsets.UTF_8));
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
    public int getViewType() {
        return VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new TreeNodeViewHolder(itemView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        ((TreeNodeViewHolder) holder).bind(adapter, this, adapter.getActivity(), listener);
    }
}
