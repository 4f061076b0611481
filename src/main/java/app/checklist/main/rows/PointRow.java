package app.checklist.main.rows;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.inspection.ui.InspectionPointViewHolder;
import app.items.Assignee;

import com.dravanex.checklist.activities.InspectionList_Activity;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.helper.ISettable;

import java.util.UUID;

/**
 * One inspection point of a checklist (InspectionPointViewHolder): its question with comment and
 * photo count, and the answer box in the answer's colour. Tapping the row opens the point screen;
 * tapping the answer box opens the checklist screen's answer dialog.
 */
public class PointRow implements Assignee {

    private final InspectionPoint point;
    private final Assignee parent;

    /**
     * @param parent the row the point belongs under (its section's row), or null
     */
    public PointRow(InspectionPoint point, Assignee parent) {
        this.point = point;
        this.parent = parent;
    }

    @Override
    public Assignee getParent() {
        return parent;
    }

    /** The point shown. */
    public ISettable GetSettableObject() {
        return point;
    }

    public InspectionPoint getPoint() {
        return point;
    }

    @Override
    public UUID getKey() {
        return point != null ? point.GetId() : null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.viewable_pruefpunkt;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new InspectionPointViewHolder(itemView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        final InspectionList_Activity listScreen = adapter.getActivity() instanceof InspectionList_Activity
                ? (InspectionList_Activity) adapter.getActivity() : null;
        ((InspectionPointViewHolder) holder).bind(point, adapter.getActivity());
        View answerBox = holder.itemView.findViewById(R.id.answer_box);
        if (listScreen != null) {
            answerBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listScreen.showAntwortDialog(v);
                }
            });
        } else {
            answerBox.setOnClickListener(null);
            answerBox.setClickable(false);
        }
    }
}
