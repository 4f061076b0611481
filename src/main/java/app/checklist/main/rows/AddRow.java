package app.checklist.main.rows;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.adapter.holder.state.EnabledCheck;
import app.checklist.core.R;
import app.checklist.inspection.ui.ButtonRowViewHolder;
import app.items.Assignee;

import com.dravanex.checklist.data.InspectionSection;

/**
 * The row at the end of a checklist section with two buttons: add an inspection point to the
 * section (left) and add a new section after it (right). Each button is hidden while its check
 * says it is disabled; a disabled button's action does not run.
 */
public class AddRow implements Assignee {

    private final EnabledCheck pointCheck;
    private final EnabledCheck sectionCheck;
    private final int pointTextId;
    private final int sectionTextId;
    private InspectionSection section;
    private Runnable onAddPoint;
    private Runnable onAddSection;

    /**
     * @param section the section the row ends, or null for the row of an empty checklist
     */
    public AddRow(EnabledCheck pointCheck, EnabledCheck sectionCheck, int pointTextId, int sectionTextId,
                  InspectionSection section) {
        this.pointCheck = pointCheck;
        this.sectionCheck = sectionCheck;
        this.pointTextId = pointTextId;
        this.sectionTextId = sectionTextId;
        this.section = section;
    }

    public InspectionSection getSection() {
        return section;
    }

    public AddRow setSection(InspectionSection section) {
        this.section = section;
        return this;
    }

    public AddRow setOnAddPoint(Runnable onAddPoint) {
        this.onAddPoint = onAddPoint;
        return this;
    }

    public AddRow setOnAddSection(Runnable onAddSection) {
        this.onAddSection = onAddSection;
        return this;
    }

    public boolean canAddPoint() {
        return pointCheck == null || !pointCheck.isDisabled();
    }

    public boolean canAddSection() {
        return sectionCheck == null || !sectionCheck.isDisabled();
    }

    /** Runs the add-point action when allowed; false when it did not run. */
    public boolean addPoint() {
        if (onAddPoint == null || !canAddPoint()) {
            return false;
        }
        onAddPoint.run();
        return true;
    }

    /** Runs the add-section action when allowed; false when it did not run. */
    public boolean addSection() {
        if (onAddSection == null || !canAddSection()) {
            return false;
        }
        onAddSection.run();
        return true;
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
        ((ButtonRowViewHolder) holder).bindValues(new Runnable() {
            @Override
            public void run() {
                addPoint();
            }
        }, new Runnable() {
            @Override
            public void run() {
                addSection();
            }
        }, pointCheck, sectionCheck, pointTextId, sectionTextId);
        holder.itemView.findViewById(R.id.left_button).setVisibility(canAddPoint() ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.findViewById(R.id.right_button).setVisibility(canAddSection() ? View.VISIBLE : View.INVISIBLE);
        ((android.widget.TextView) holder.itemView.findViewById(R.id.left_button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
}
