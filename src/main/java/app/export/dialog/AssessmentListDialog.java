/*
 * Lets a ChecklistActivity host pick, or clear, one assessment for a set of inspection points and
 * saves it. A factory packs the points into the argument bundle, onCreate unpacks them into
 * inspectionPoints, and onCreateView loads the first point's assessment list into a sorted grid. A
 * grid click runs a transaction through activity.runTask that writes the pick to each point and
 * refreshes the affected inspection lists' danger counters. The clear button does the same with
 * null, directly in its click handler. Both paths change inspectionPoints in place and restore the
 * previous ids on failure.
 */
package app.export.dialog;

import app.checklist.core.R;
import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.resources.StringIds;
import app.checklist.core.adapter.AssessmentAdapter;
import app.checklist.core.settings.AppSettings;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.custom_views.ProportionalGridView;
import com.dravanex.checklist.custom_views.VerticalTextView;
import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.AssessmentList;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;
import com.dravanex.checklist.helper.tasks.TreeCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.UUID;

/**
 * Lets the user pick one assessment for one or more inspection points. The pick is written to
 * every point, and picking the current shared assessment unsets it. The hosting activity must
 * implement SelectionListener.
 */
public class AssessmentListDialog extends DialogFragment {
    /**
     * The points being edited, in argument order; built in onCreate and changed in place by both
     * the grid and clear handlers, so index i here matches index i in each previousIds snapshot.
     */
    private ArrayList<InspectionPoint> inspectionPoints;
    /**
     * The host activity, cast in onAttach; it receives the resulting assessment, or null, only
     * after a successful commit.
     */
    private SelectionListener listener;
    private TextView xTitleView, xValueView, yValueView;
    private VerticalTextView yTitleView;
    private ProportionalGridView gridView;
    private View xLegendView, yLegendView;
    private Button clearButton;

    // logger
    private Logger logger;

    /**
     * Creates the logger on first use, so logging works no matter which lifecycle call runs first.
     */
    public Logger getLogger() {
        if (logger == null) {
            logger = new Logger(AssessmentListDialog.class.getName());
        }

        return logger;
    }

    /**
     * Wraps the single point in a one-element array under the same key the list factory uses, so
     * onCreate handles both factories alike.
     */
    public static AssessmentListDialog newInstance(InspectionPoint inspectionPoint) {
        AssessmentListDialog f = new AssessmentListDialog();

        // Supply dependents as an argument.
        Bundle args = new Bundle();
        Parcelable[] points = new Parcelable[1];
        points[0] = inspectionPoint;
        args.putParcelableArray("inspectionpoints", points);
        f.setArguments(args);

        return f;
    }

    public static AssessmentListDialog newInstance(ArrayList<InspectionPoint> inspectionPoints) {
        AssessmentListDialog f = new AssessmentListDialog();

        // Supply dependents as an argument.
        Bundle args = new Bundle();
        // The array length equals the list size, and the loop copies points in list order, which
        // onCreate keeps.
        Parcelable[] parcelables = new Parcelable[inspectionPoints.size()];
        int i = 0;
        for (InspectionPoint p : inspectionPoints) {
            parcelables[i] = p;
            i++;
        }

        args.putParcelableArray("inspectionpoints", parcelables);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with the activity's name if the host cannot receive the
            // selection, rather than later on a click.
            listener = (SelectionListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement IDialogListListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle args = getArguments();
        // Expects the array stored by newInstance; each element is cast back to InspectionPoint.
        Parcelable[] parcels = args.getParcelableArray("inspectionpoints");
        inspectionPoints = new ArrayList<>();
        for (Parcelable parc : parcels) {
            inspectionPoints.add((InspectionPoint) parc);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setCancelable(true);

        final ChecklistActivity activity = (ChecklistActivity) getActivity();
        // With no points there is nothing to show or save, so only the error layout is returned
        // and no listeners are set.
        if (inspectionPoints.size() <= 0) {
            return inflater.inflate(R.layout.error, container);
        }

        // The first point alone decides which assessment list is loaded and which point the
        // adapter receives.
        InspectionPoint inspectionPoint = inspectionPoints.get(0);

        // if we got multiple, determine whether they all have same assessmentid
        UUID setAssessmentId = null; // set id if we got the same everywhere
        // Collects distinct ids, and a HashSet keeps null too: if every point is unset the set is
        // {null} and setAssessmentId stays null; with ids A, A, B the set has two entries and it
        // also stays null.
        HashSet<UUID> assessmentIds = new HashSet<>();
        for (InspectionPoint inspection : inspectionPoints) {
            getLogger().info("AssessmentPoints: " + inspection.GetTitle() + " - " + inspection.GetAssessmentId());
            assessmentIds.add(inspection.GetAssessmentId());
        }

        // Only one shared id, for example every point on A, marks that assessment as currently
        // set.
        if (assessmentIds.size() == 1) {
            setAssessmentId = assessmentIds.iterator().next();
        }

        getLogger().info("AssessmentPoints all have same: " + setAssessmentId);


        // dialog content view and views
        AssessmentList assessmentList = activity.getDatabaseHelper().getAssessmentList(inspectionPoint.GetAssessmentListId());

        View dialogView = inflater.inflate(R.layout.viewable_antwortmoeglichkeiten_grid, container);
        xTitleView = dialogView.findViewById(R.id.x_title);
        yTitleView = dialogView.findViewById(R.id.y_title);
        xValueView = (TextView) dialogView.findViewById(R.id.x_value);
        yValueView = (TextView) dialogView.findViewById(R.id.y_value);
        gridView = (ProportionalGridView) dialogView.findViewById(R.id.grid_view);
        xLegendView = dialogView.findViewById(R.id.x_legend);
        yLegendView = dialogView.findViewById(R.id.y_legend);
        clearButton = (Button) dialogView.findViewById(R.id.antwort_loeschen);

        // Without a list, both titles show Error and the grid gets no adapter or click handler;
        // the clear button below is still wired.
        if (assessmentList == null) {
            getLogger().warn("AssessmentList is NULL for " + (inspectionPoint.GetAssessmentListId()));
            xTitleView.setText("Error");
            yTitleView.setText("Error");
        } else {
            // Matrix lists get a five-column grid with both axis legends; other lists get one
            // column with the legends hidden.
            if (assessmentList.IsMatrix()) {
                xTitleView.setText(activity.getResources().getString(StringIds.risikomatrix_schadenshoehe));
                yTitleView.setText(activity.getResources().getString(StringIds.risikomatrix_eintrittswahrscheinlichkeit));
                xValueView.setText("8");
                yValueView.setText("1");
                xLegendView.setVisibility(View.VISIBLE);
                yLegendView.setVisibility(View.VISIBLE);
                gridView.setMatrixMode(true);
                gridView.setNumColumns(5);
            } else {
                xLegendView.setVisibility(View.GONE);
                yLegendView.setVisibility(View.GONE);
                gridView.setMatrixMode(false);
                gridView.setNumColumns(1);
            }

            // Sorting this copy leaves the order of the assessment list's own collection
            // untouched.
            final ArrayList<Assessment> assessments = new ArrayList<>(assessmentList.GetAssessments());
            // Orders by y position; the three titles checked below are given 1000, which places
            // them after every entry with a lower y position. Collections.sort is stable, so equal
            // keys keep their list order.
            Collections.sort(assessments, new Comparator<Assessment>() {
                @Override
                public int compare(Assessment lhs, Assessment rhs) {
                    Integer lhsValue = new Integer(lhs.GetYPos().intValue());
                    Integer rhsValue = new Integer(rhs.GetYPos().intValue());

                    if (StringUtils.areEqual(lhs.GetTitle(), "androidres_listen_antwort_irrelevant"))
                        lhsValue = 1000;
                    if (StringUtils.areEqual(rhs.GetTitle(), "androidres_listen_antwort_irrelevant"))
                        rhsValue = 1000;
                    if (StringUtils.areEqual(lhs.GetTitle(), "androidres_listen_antwort_hinweis"))
                        lhsValue = 1000;
                    if (StringUtils.areEqual(rhs.GetTitle(), "androidres_listen_antwort_hinweis"))
                        rhsValue = 1000;
                    if (StringUtils.areEqual(lhs.GetTitle(), "androidres_listen_antwort_sonstiges"))
                        lhsValue = 1000;
                    if (StringUtils.areEqual(rhs.GetTitle(), "androidres_listen_antwort_sonstiges"))
                        rhsValue = 1000;

                    return lhsValue.compareTo(rhsValue);
                }
            });
            // Passes the shared id, or null, and whether more than one point is being edited.
            final AssessmentAdapter adapter = new AssessmentAdapter(activity, inspectionPoint, assessments, assessmentList.IsMatrix(), setAssessmentId, true, inspectionPoints.size() > 1);
            gridView.setAdapter(adapter);
            final UUID setAssessmentIdFinal = setAssessmentId;
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        final int position, long id) {
                    // The background work opens the transaction and commits it or rolls it back
                    // (a transaction belongs to the thread that began it).

                    final Assessment clicked = adapter.getItem(position);

                    // True only when all points share one non-null id; then clicking that same
                    // assessment unsets it on every point, while clicking another sets the new one
                    // everywhere.
                    final boolean isAlreadySet = setAssessmentIdFinal != null;

                    // A one-element array lets the background task hand its result to the callback
                    // from inside anonymous classes; it ends up holding the outcome for the last
                    // point.
                    final Assessment[] resultingAssessment = {null};
                    // Snapshot of the ids taken on the click, before any change, so a failed
                    // transaction can put every point back.
                    final ArrayList<UUID> previousIds = new ArrayList<>();
                    for (InspectionPoint point : inspectionPoints) {
                        previousIds.add(point.GetAssessmentId());
                    }

                    activity.runTask(StringIds.lade, new ListFilter() {
                        @Override
                        public boolean execute(ProgressListener pl) {
                            try {

                                // Turns off auto-commit so all point and list writes below land
                                // together through commitAll, or are discarded through rollbackAll
                                // in the catch.
                                activity.getDatabaseHelper().setAutoCommit(false);

                                if (inspectionPoints.size() > 0) {


                                    ArrayList<InspectionList> iLists = new ArrayList<>();
                                    HashSet<Object> iListIds = new HashSet<>();
                                    int pointCount = inspectionPoints.size();
                                    int currentPoint = 0;

                                    for (InspectionPoint cPoint : inspectionPoints) {
                                        // Example: with all points on A, clicking A makes each id
                                        // null and the result null; clicking B instead gives each
                                        // point B and the result B.
                                        if (isAlreadySet && UuidUtils.areEqual(cPoint.GetAssessmentId(), clicked.GetId())) {
                                            // unset
                                            cPoint.SetAssessmentId(null);
                                            resultingAssessment[0] = null;
                                        } else {
                                            // set and assign new
                                            cPoint.SetAssessmentId(clicked.GetId());
                                            resultingAssessment[0] = clicked;
                                        }

                                        activity.getDatabaseHelper().saveColumn(cPoint, "assessment_id");

                                        // Each distinct inspection list is loaded once; its
                                        // counters are refreshed once after the loop.
                                        if (iListIds.add(cPoint.GetInspectionSection().GetInspectionList().GetId())) {
                                            iLists.add(activity.getDatabaseHelper().getInspectionList(cPoint.GetInspectionSection().GetInspectionList().GetId()));
                                        }

                                        currentPoint++;
                                        if (pl != null) {
                                            // Scales point progress to 90 with the integer
                                            // division done first: with 7 points 90 / 7 is 12, so
                                            // the steps read 12, 24 … 84; with more than 90 points
                                            // every step reads 0. The last 10 percent is left for
                                            // the list updates and the commit.
                                            int percentage = 90 / pointCount * currentPoint;
                                            pl.setProgress(percentage);
                                        }
                                    }


                                    // Runs after all points are saved, so each distinct list
                                    // refreshes its most dangerous assessment and danger count
                                    // once, after every point has its new value.
                                    for (InspectionList iList : iLists) {
                                        iList.RefetchMostDangerousAssessment();

                                        activity.getDatabaseHelper().saveColumn(iList, "most_dangerous_assessment");
                                        activity.getDatabaseHelper().saveColumn(iList, "count_dangerous_assessments");

                                        ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(iList, true);
                                    }

                                    if (pl != null) {
                                        int percentage = 95;
                                        pl.setProgress(percentage);
                                    }
                                }


                                // Reached only if every write succeeded; any exception before this
                                // jumps to the rollback.
                                activity.getDatabaseHelper().commitAll();

                                if (pl != null) {
                                    int percentage = 100;
                                    pl.setProgress(percentage);
                                }

                                return true;
                            } catch (Exception e) {
                                // Rolls back the writes and restores each in-memory point from
                                // previousIds by index, then returns false so the callback leaves
                                // the dialog open.
                                getLogger().error("AssessmentListDialog SetAntwort", e, clicked);
                                activity.getDatabaseHelper().rollbackAll();
                                for (int i = 0; i < inspectionPoints.size(); i++) {
                                    inspectionPoints.get(i).SetAssessmentId(previousIds.get(i));
                                }
                                return false;
                            }
                        }
                    }, new TreeCallback() {
                        @Override
                        public void onResult(Object result) {
                            // Anything but true, including a failed task, skips the listener and
                            // keeps the dialog showing.
                            if (!Boolean.TRUE.equals(result)) {
                                return;
                            }
                            listener.onSelected(resultingAssessment[0]);
                            dismiss();
                        }

                        @Override
                        public void onProgress(ProgressListener pl) {

                        }
                    }, false, false);

                }
            });
        }
        if (assessmentIds.size() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Snapshot for restoring the in-memory points if the clear fails.
                final ArrayList<UUID> previousIds = new ArrayList<>();
                for (InspectionPoint point : inspectionPoints) {
                    previousIds.add(point.GetAssessmentId());
                }

                // Unlike the grid click, the clear runs inside the click handler itself rather
                // than through runTask, with its own transaction.
                try {
                    activity.getDatabaseHelper().setAutoCommit(false);
                    for (InspectionPoint point : inspectionPoints) {
                        point.SetAssessmentId(null);
                        activity.getDatabaseHelper().saveInspectionPoint(point, false);

                        ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(point, true);

                        // The list is fetched and updated once per point, not once per distinct
                        // list as in the grid path.
                        InspectionList iList = activity.getDatabaseHelper().getInspectionList(point.GetInspectionSection().GetInspectionList().GetId());

                        iList.HandleNewAssessment(null);
                        iList.RefetchMostDangerousAssessment();
                        activity.getDatabaseHelper().saveColumn(iList, "most_dangerous_assessment");
                        activity.getDatabaseHelper().saveColumn(iList, "count_dangerous_assessments");
                    }

                    activity.getDatabaseHelper().commitAll();
                } catch (Exception e) {

                    // On failure the writes are rolled back, the previous ids restored, and the
                    // method returns before the listener or dismiss are reached.
                    getLogger().error("AssessmentListDialog ClearAntwort", e);
                    activity.getDatabaseHelper().rollbackAll();
                    for (int i = 0; i < inspectionPoints.size(); i++) {
                        inspectionPoints.get(i).SetAssessmentId(previousIds.get(i));
                    }
                    return;
                }

                // Runs only when the clear was committed.
                listener.onSelected(null);
                dismiss();
            }
        });

        // Tapping outside closes the dialog without notifying the listener, since only the two
        // commit paths call it.
        getDialog().setCanceledOnTouchOutside(true);

        return dialogView;
    }

}
