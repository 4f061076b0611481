/*
 * Binds a separator row: a label, a coloured line and a container whose orientation is chosen on
 * each bind. Colour and height are resolved through ChecklistActivity.getCurrentActivity().
 */
package app.checklist.inspection.ui;

import app.checklist.core.R;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.helper.DimenUtil;

public class SeparatorViewHolder extends RecyclerView.ViewHolder {

    private final TextView labelView;
    private final View lineView;
    private LinearLayout layoutContainer;

    public SeparatorViewHolder(View itemView) {
        super(itemView);
        labelView = (TextView) itemView.findViewById(R.id.label);
        lineView = itemView.findViewById(R.id.line);
        layoutContainer = (LinearLayout) itemView.findViewById(R.id.layout);
    }

    /**
     * A non-null labelResId takes precedence over label. Colour and height come from
     * ChecklistActivity.getCurrentActivity(), so an activity must be current when this binds.
     */
    public boolean bindValues(Integer labelResId, String label, int heightDp, boolean isHorizontal, int colorRes) {
        if (labelResId != null){
            labelView.setText(labelResId);
        } else {
            labelView.setText(label);
        }

        // The container is set to horizontal or vertical on every bind, because a recycled holder
        // may keep the orientation from an earlier bind.
        if (isHorizontal) {
            layoutContainer.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            layoutContainer.setOrientation(LinearLayout.VERTICAL);
        }

        // colorRes is resolved through the current activity's resources, and heightDp is converted
        // to pixels with DimenUtil.
        lineView.setBackgroundColor(ChecklistActivity.getCurrentActivity().getResources().getColor(colorRes));
        // The height is written into the line's existing layout params, so the line view must
        // already have params from its layout.
        lineView.getLayoutParams().height = (int) DimenUtil.dpToPx(ChecklistActivity.getCurrentActivity(), heightDp);

        // This method always returns true.
        return true;
    }
}
