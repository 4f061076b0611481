package app.checklist.core.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.checklist.core.R;
import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.helper.ColorUtils;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * The answers of one assessment list as cells of AssessmentListDialog's grid: each cell in the
 * answer's colour with its title (text white on dark colours). In matrix mode the cells are
 * placed by their x and y position (row by row, five columns) and show "x / y".
 * The answer that the points already share is marked.
 */
public class AssessmentAdapter extends BaseAdapter {

    private final ChecklistActivity activity;
    private final InspectionPoint inspectionPoint;
    private final List<Assessment> assessments;
    private final boolean matrix;
    private final UUID currentAssessmentId;
    private final boolean markCurrent;
    private final boolean forSeveralPoints;

    /**
     * @param currentAssessmentId the answer all points share, or null
     * @param markCurrent         whether that answer gets its mark
     * @param forSeveralPoints    the dialog answers several points at once (set all answers)
     */
    public AssessmentAdapter(ChecklistActivity activity, InspectionPoint inspectionPoint, List<Assessment> assessments,
                             boolean matrix, UUID currentAssessmentId, boolean markCurrent, boolean forSeveralPoints) {
        this.activity = activity;
        this.inspectionPoint = inspectionPoint;
        this.matrix = matrix;
        this.currentAssessmentId = currentAssessmentId;
        this.markCurrent = markCurrent;
        this.forSeveralPoints = forSeveralPoints;
        this.assessments = new ArrayList<>(assessments);
        if (matrix) {
            // Row by row from the top: y first, then x.
            Collections.sort(this.assessments, new Comparator<Assessment>() {
                @Override
                public int compare(Assessment a, Assessment b) {
                    int c = Integer.compare(pos(a.GetYPos()), pos(b.GetYPos()));
                    return c != 0 ? c : Integer.compare(pos(a.GetXPos()), pos(b.GetXPos()));
                }
            });
        }
    }

    private static int pos(Integer p) {
        return p == null ? 0 : p;
    }

    public InspectionPoint getInspectionPoint() {
        return inspectionPoint;
    }

    public boolean isForSeveralPoints() {
        return forSeveralPoints;
    }

    @Override
    public int getCount() {
        return assessments.size();
    }

    @Override
    public Assessment getItem(int position) {
        return assessments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The text of a cell: the localized title, or in matrix mode the position "x / y". */
    public String getText(Assessment assessment) {
        if (matrix) {
            return pos(assessment.GetXPos()) + " / " + pos(assessment.GetYPos());
        }
        String title = StringUtils.localize(assessment.GetTitle(), activity);
        return title != null ? title : "";
    }

    public boolean isCurrent(Assessment assessment) {
        return markCurrent && currentAssessmentId != null && UuidUtils.areEqual(currentAssessmentId, assessment.GetId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(activity).inflate(R.layout.viewable_antwort, parent, false);
        }
        Assessment assessment = getItem(position);
        TextView text = (TextView) cell.findViewById(R.id.antwort_text);
        text.setText(getText(assessment));

        String color = assessment.GetColor();
        if (!StringUtils.isEmpty(color)) {
            cell.setBackgroundColor(Color.parseColor(color.startsWith("#") ? color : "#" + color));
            text.setTextColor(activity.getResources().getColor(ColorUtils.isLight(color) ? R.color.black : R.color.white));
        } else {
            cell.setBackgroundColor(activity.getResources().getColor(R.color.gray3));
            text.setTextColor(activity.getResources().getColor(R.color.black));
        }

        View check = cell.findViewById(R.id.antwort_check);
        check.setVisibility(isCurrent(assessment) ? View.VISIBLE : View.GONE);
        cell.setContentDescription(isCurrent(assessment)
                ? getText(assessment) + " (" + activity.getResources().getString(StringIds.antwort) + ")"
                : getText(assessment));
        return cell;
    }
}
