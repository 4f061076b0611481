/*
 * Binds one node of a template tree into a list row and handles taps on it. bind stores the
 * tracker, node, activity and listener that onClick later uses, and sets the title, icon, child
 * count, arrow state and background from the node. A tap on a node that wraps an item hands that
 * item to the listener. Any other node is expanded, by inserting wrapped children directly below
 * it, or collapsed, and each change is recorded in the ExpansionTracker.
 */
package app.checklist.inspection.ui;

import app.checklist.core.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.export.dialog.SelectionListener;
import app.resources.StringIds;
import app.items.Assignee;
import app.template.list.TemplateListItem;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.view.ColorTinter;
import com.dravanex.checklist.helper.view.ViewEffects;

import java.util.ArrayList;

public class TreeNodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView text, title;
    private final ImageView arrow, icon, newBadge;
    private final View separator, indicator, rowView;
    private ChecklistActivity activity;
    private ExpansionTracker adapter;
    private TemplateListItem node;
    private SelectionListener listener;

    public TreeNodeViewHolder(View v) {
        super(v);
        v.setOnClickListener(this);
        text = v.findViewById(R.id.text);
        title = v.findViewById(R.id.title);
        arrow = v.findViewById(R.id.arrow);
        separator = v.findViewById(R.id.separator);
        newBadge = v.findViewById(R.id.neu_badge);
        icon = v.findViewById(R.id.icon);
        indicator = v.findViewById(R.id.indicator);
        rowView = v;

    }

    public boolean bind(final ExpansionTracker adapter, final TemplateListItem node, ChecklistActivity activity, final SelectionListener listener) {
        this.listener = listener;
        this.adapter = adapter;
        this.activity = activity;
        this.node = node;
        newBadge.setVisibility(View.GONE);

        // The uppercased node name is only the fallback title; a wrapped item's title replaces it
        // below.
        String t = node.getName();
        if (t != null) {
            title.setText(t.toUpperCase());
        } else {
            title.setText("");
        }
        // A fixed default icon is set first; a named item icon replaces it only when getIdentifier
        // returns a non-zero id.
        icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_menu_mangel));
        if (node.getItem() != null) {
            title.setText(node.getItem().GetTitle());

            String ico = node.getItem().GetIcon();
            if (!StringUtils.isEmpty(ico)) {
                try {
                    int resID = activity.getResources().getIdentifier(ico, "drawable", activity.getPackageName());
                    if (resID != 0) icon.setImageResource(resID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (node.getChildren().size() > 0) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
        }

        text.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        try {
            if (node.getChildren().size() <= 0) {
                arrow.setVisibility(View.GONE);
            } else {
                arrow.setVisibility(View.VISIBLE);
            }
            if (node.getChildren().size() > 0) {
                // For example, a node with 3 children shows "3 " followed by the templates string.
                text.setText(node.getChildren().size() + " " + activity.getResources().getString(StringIds.menu_templates));
                text.setVisibility(View.VISIBLE);
            } else if (node.getItem() != null && node.getItem().IsTemplate()) {
                if (StringUtils.isEmpty(node.getItem().GetDescription())) {
                    text.setVisibility(View.GONE);
                } else {
                    text.setText(node.getItem().GetDescription());
                    text.setVisibility(View.VISIBLE);
                }
            } else
                text.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) separator.getLayoutParams();
            // The margin is reset to zero on every bind so a recycled row never keeps an indent.
            layoutParams.leftMargin = 0;
            separator.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        indicator.setVisibility(View.INVISIBLE);

        // Background and view effects are cleared because a recycled row may carry another row's
        // state.
        rowView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        ViewEffects.reset(rowView);
        if (adapter.isExpanded(node.getKey())) {
            arrow.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_down));
        } else {
            arrow.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_right));
        }
        ColorTinter.tint(icon, R.color.gray);
        // For items that are not user templates the arrow slot shows a cog and is forced visible,
        // even on leaves, which overrides the expansion arrow set above.
        if (node.getItem() != null && !node.getItem().IsUserTemplate()) {
            arrow.setImageResource(R.drawable.fa_cog_small);
            arrow.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public void onClick(View arg0) {
        if (node.getItem() != null) {
            listener.onSelected(node.getItem());
        } else {
            //expand/collapse only
            if (!adapter.isExpanded(node.getKey())) {
                // Each child list is wrapped in a new TemplateListItem that points back to this
                // node and carries the same listener, so taps on the inserted rows reach the same
                // callback.
                ArrayList<Assignee> children = new ArrayList<>();
                for (InspectionList child : node.getChildren()) {
                    TemplateListItem ct = new TemplateListItem(child, node);
                    ct.setListener(listener);
                    children.add(ct);
                }
                // Position is read before the insert, so the children land at the next position,
                // directly under this node.
                int currentPosition = adapter.getPositionOf(node);
                arrow.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_down));
                adapter.setExpanded(node.getKey());
                adapter.insertRows(children, currentPosition + 1);
            } else {
                arrow.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_right));
                // Collapse goes through the tracker with the node, and then the key is cleared so
                // later binds draw the right-pointing arrow.
                adapter.collapse(node);
                adapter.clearExpansion(node.getKey());
            }
        }
    }
}
