package app.items;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.adapter.holder.state.EnabledCheck;
import app.checklist.core.R;
import app.checklist.inspection.ui.ButtonRowViewHolder;

/**
 * A button row that runs an action, such as "add extra field". The button is hidden while its
 * check says it is disabled. A single button spans the row; otherwise it takes the left half.
 */
public class ActionItem implements Assignee {

    private Runnable action;
    private final EnabledCheck enabledCheck;
    private final int labelRes;
    private final Integer iconRes;
    private final boolean singleButton;

    /**
     * @param iconRes a drawable shown before the label, or null
     */
    public ActionItem(Runnable action, EnabledCheck enabledCheck, int labelRes, Integer iconRes, boolean singleButton) {
        this.action = action;
        this.enabledCheck = enabledCheck;
        this.labelRes = labelRes;
        this.iconRes = iconRes;
        this.singleButton = singleButton;
    }

    public ActionItem setAction(Runnable action) {
        this.action = action;
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.viewable_buttons;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new ButtonRowViewHolder(itemView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (action != null && (enabledCheck == null || !enabledCheck.isDisabled())) {
                    action.run();
                }
            }
        };
        ((ButtonRowViewHolder) holder).bindValues(run, run, enabledCheck, null, labelRes, labelRes);
        TextView button = (TextView) holder.itemView.findViewById(R.id.left_button);
        button.setCompoundDrawablesWithIntrinsicBounds(iconRes != null ? iconRes : 0, 0, 0, 0);
        holder.itemView.findViewById(R.id.right_button).setVisibility(singleButton ? View.GONE : View.INVISIBLE);
    }
}
