/*
 * Edits one inspection point and reports back to the checklist screen through the activity result.
 * onCreate decodes the point, reloads it as part of its full list so that its section and list are
 * complete objects, and records a snapshot with describe. It then builds the views in buildContent
 * and sets a first result. Each later change (answer, deadline, photo) is stored at once and sets
 * the result again, so leaving by back or up returns the current changed flag. Adding a point
 * below and deleting the point each run in their own transaction and finish the screen with their
 * own result.
 */
package com.dravanex.checklist.activities;

import app.checklist.core.R;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.checklist.inspection.ui.EditableValueViewHolder;
import app.export.dialog.AssessmentListDialog;
import app.export.dialog.SelectableItem;
import app.export.dialog.SelectionListener;
import app.checklist.core.views.fields.sign.PhotoCallback;
import app.resources.StringIds;

import com.dravanex.checklist.activities.base.BaseActionbarUpNavigationActivity;
import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.AssessmentList;
import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.helper.AnalyticsScreen;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.ColorUtils;
import com.dravanex.checklist.helper.DateFormatter;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.HelpListener;
import com.dravanex.checklist.helper.InspectionTreeHelper;
import com.dravanex.checklist.helper.NavigationHelper;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * One inspection point: its question, the answer (from its assessment list, through
 * AssessmentListDialog), comment, measure, responsible, deadline and photos. Every change is
 * saved at once. The checklist screen opens it with request code 123 and gets back, in the
 * result's extras:
 * <ul>
 * <li>"id": the point (or the new point, see "added"),</li>
 * <li>"inspectionpoint_changed": true when anything of the point changed here,</li>
 * <li>"deleted": true when the point was deleted,</li>
 * <li>"added" and "below_inspectionpoint_id": a new point was added below this one (then "id"
 * is the new point, which the checklist screen opens next).</li>
 * </ul>
 * Templates show the question only (a user template's question can be edited); a point is
 * answered only in a checklist.
 */
public class InspectionPoint_Activity extends BaseActionbarUpNavigationActivity implements SelectionListener, AnalyticsScreen, HelpListener {

    public static final String RESULT_ID = "id";
    public static final String RESULT_CHANGED = "inspectionpoint_changed";
    public static final String RESULT_DELETED = "deleted";
    /**
     * Only the add-below path sets these two; the delete path sets RESULT_DELETED, and every other
     * result carries RESULT_ID and RESULT_CHANGED.
     */
    public static final String RESULT_ADDED = "added";
    public static final String RESULT_BELOW_ID = "below_inspectionpoint_id";

    private InspectionPoint inspectionPoint;
    /**
     * The describe string taken when the screen opened, which isChanged compares against. It stays
     * null when onCreate finishes early, and then no result reports a change.
     */
    private String startState;
    private NavigationHelper navigationHelper;
    /**
     * Limits the automatic help to once per activity instance; a recreated activity starts again
     * with false.
     */
    private boolean helpShown = false;

    @Override
    public int getLayoutId() {
        return R.layout.activity_pruefpunkt;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_pruefpunkt;
    }

    @Override
    public int getNavMenuId() {
        return R.id.drawer_inspections_list;
    }

    @Override
    public boolean isArrowLogo() {
        return true;
    }

    public InspectionPoint getInspectionPoint() {
        return inspectionPoint;
    }

    @Override
    public SelectableItem getItemModel() {
        return inspectionPoint;
    }

    @Override
    public InspectionTreeHelper getTreeHelper() {
        // Null until onCreate creates navigationHelper, which it does after the content is built.
        return navigationHelper != null ? navigationHelper.getTreeHelper() : null;
    }

    @Override
    public String getPageTitleText() {
        // The point was decoded before super.onCreate, so it is null here only when decoding
        // failed or there were no extras.
        if (inspectionPoint == null) {
            return null;
        }
        return getResources().getString(StringIds.pruefpunkt);
    }

    @Override
    public String getPageSubtitle() {
        if (inspectionPoint == null || inspectionPoint.GetInspectionSection() == null) {
            return null;
        }
        InspectionList list = inspectionPoint.GetInspectionSection().GetInspectionList();
        // For example, a list with code "A1" and title "Shelves" gives the subtitle "A1 -
        // Shelves".
        return list != null ? StringUtils.join(" - ", new String[]{list.GetCode(), list.GetTitle()}) : null;
    }

    /**
     * The point as part of its checklist: read with its list, so that its section and the
     * section's list are complete objects (a point read alone only knows their ids).
     */
    private InspectionPoint linked(InspectionPoint point) {
        if (point == null || point.GetInspectionSection() == null) {
            return point;
        }
        // The list is found through the section's id, since a point read alone may know its
        // section only by id.
        UUID listId = getDatabaseHelper().getInspectionSectionParentId(point.GetInspectionSection().GetId());
        InspectionList list = listId != null ? getDatabaseHelper().getInspectionList(listId) : null;
        if (list != null) {
            // A linear search over every point of every section; the copy it returns hangs in the
            // loaded object tree, so GetInspectionSection().GetInspectionList() gives the full
            // list.
            for (InspectionSection section : list.GetInspectionSections()) {
                for (InspectionPoint p : section.GetInspectionPoints()) {
                    if (UuidUtils.areEqual(p.GetId(), point.GetId())) {
                        return p;
                    }
                }
            }
        }
        // Reached when the list or the point in it is not found; the point is then used as it was
        // decoded.
        return point;
    }

    private InspectionList getList() {
        // Needs the point's section and the section's list, which linked makes complete in
        // onCreate.
        return inspectionPoint.GetInspectionSection().GetInspectionList();
    }

    /** Whether the point's question may be changed here (not in built-in templates or locked lists). */
    public boolean isEditable() {
        InspectionList list = getList();
        // Three cases. A template is editable only as a user template. A checklist with locked
        // instances is editable only when its section enables point editing, and a null flag
        // counts as no. Any other checklist is editable.
        if (list.IsTemplate()) {
            return list.IsUserTemplate();
        }
        if (list.InstancesAreLocked()) {
            return Boolean.TRUE.equals(inspectionPoint.GetInspectionSection().IsInspectionPointEditingEnabled());
        }
        return true;
    }

    /** Whether the point is answered here: in checklists, not in templates. */
    public boolean isAnswerable() {
        // Only the list's template flag decides this; locking has no effect on answering.
        return !getList().IsTemplate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The point is decoded before super.onCreate, which builds the titles from it.
        // Points, sections and lists are read fresh, as on the checklist screen, so the answer
        // dialog's counts see the answers just stored.
        getDatabaseHelper().setInspectionListCache(false);
        getDatabaseHelper().setInspectionSectionCache(false);
        getDatabaseHelper().setInspectionPointCache(false);
        Bundle extras = getIntent().getExtras();
        // Decoding happens before super.onCreate, so the title and subtitle can already use the
        // point.
        inspectionPoint = extras != null ? linked(InspectionPoint.DecodeFrom(extras, getDatabaseHelper())) : null;
        super.onCreate(savedInstanceState);

        // The point must still be stored; a point deleted elsewhere closes the screen before any
        // view is built.
        if (inspectionPoint == null || getDatabaseHelper().getInspectionPoint(inspectionPoint.GetId()) == null) {
            finish();
            return;
        }
        // The snapshot is taken before any edit, so every later isChanged compares against the
        // state at opening.
        startState = describe(inspectionPoint);
        AttachmentFiles.prepare(inspectionPoint);

        buildContent();
        // Set this early so that even an immediate back or finish returns the id and a changed
        // flag.
        setResult(RESULT_OK, resultIntent());

        navigationHelper = new NavigationHelper(this);
        showOverscreenHelpIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again because the point may have been deleted while another screen was on top.
        if (inspectionPoint != null && getDatabaseHelper().getInspectionPoint(inspectionPoint.GetId()) != null) {
            // Photos may have been added or deleted on the photo screen.
            getDatabaseHelper().refreshInspectionPoint(inspectionPoint, false);
            // The photo count is the only part redrawn here; the other fields keep their views.
            showPhotos();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (navigationHelper != null) {
            navigationHelper.onConfigurationChanged(newConfig);
        }
    }

    /** Fills the screen from the point; which parts show follows the list and the point's flags. */
    public void buildContent() {
        InspectionSection section = inspectionPoint.GetInspectionSection();
        ((TextView) findViewById(R.id.section_title)).setText(section.GetTitle());

        ViewGroup titleField = (ViewGroup) findViewById(R.id.title_field);
        // Cleared first so that a second call to buildContent does not add a second title field.
        titleField.removeAllViews();
        TextView question = (TextView) findViewById(R.id.prueffrage);
        if (isEditable()) {
            // An editable question becomes a saving field with the default length limit and
            // several lines, and it replaces the read-only question text.
            titleField.addView(field(StringIds.prueffrage, InspectionPoint.COL_TITLE, null, false));
            question.setVisibility(View.GONE);
        } else {
            question.setVisibility(View.VISIBLE);
            question.setText(StringUtils.isEmpty(inspectionPoint.GetTitle())
                    ? getResources().getString(StringIds.keine_prueffrage) : inspectionPoint.GetTitle());
        }
        TextView description = (TextView) findViewById(R.id.description);
        description.setText(inspectionPoint.GetDescription());
        // An empty description takes up no space.
        description.setVisibility(StringUtils.isEmpty(inspectionPoint.GetDescription()) ? View.GONE : View.VISIBLE);

        boolean answerable = isAnswerable();
        AssessmentList assessmentList = getDatabaseHelper().getAssessmentList(inspectionPoint.GetAssessmentListId());
        // The answer row shows only in a checklist whose point has an assessment list with at
        // least one assessment; a missing list counts as having none.
        boolean hasAnswers = assessmentList != null && assessmentList.GetAssessments().size() > 0;
        findViewById(R.id.answer_row).setVisibility(answerable && hasAnswers ? View.VISIBLE : View.GONE);
        findViewById(R.id.answer_box).setTag(inspectionPoint);
        findViewById(R.id.answer_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAnswerDialog();
            }
        });
        showAnswer();

        ViewGroup fields = (ViewGroup) findViewById(R.id.point_fields);
        fields.removeAllViews();
        // Comment, measure and responsible appear only in checklists, each unless its own flag
        // column hides it.
        if (answerable) {
            if (!isHidden(InspectionPoint.COL_IS_COMMENT_HIDDEN)) {
                // Comment and measure hold up to 3000 characters over several lines.
                fields.addView(field(StringIds.bemerkung_pruefpunkt, InspectionPoint.COL_COMMENT, 3000, false));
            }
            if (!isHidden(InspectionPoint.COL_IS_MEASURE_HIDDEN)) {
                fields.addView(field(StringIds.massnahme, InspectionPoint.COL_MEASURE, 3000, false));
            }
            if (!isHidden(InspectionPoint.COL_IS_RESPONSIBLE_HIDDEN)) {
                // The responsible field is single-line, with the default length limit.
                fields.addView(field(StringIds.verantwortlich, InspectionPoint.COL_RESPONSIBLE, null, true));
            }
        }

        findViewById(R.id.deadline_row).setVisibility(answerable && !isHidden(InspectionPoint.COL_IS_DEADLINE_HIDDEN) ? View.VISIBLE : View.GONE);
        // The listeners are set even while the row is hidden, so showing the row later needs no
        // rebinding.
        findViewById(R.id.deadline_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDeadline();
            }
        });
        findViewById(R.id.deadline_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDeadline(null);
            }
        });
        showDeadline();

        // The photos row follows the same rule as the deadline: answerable and not hidden by its
        // flag.
        findViewById(R.id.photos_row).setVisibility(answerable && !isHidden(InspectionPoint.COL_IS_MEDIA_HIDDEN) ? View.VISIBLE : View.GONE);
        findViewById(R.id.photo_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPhoto();
            }
        });
        findViewById(R.id.photos_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotos();
            }
        });
        showPhotos();
    }

    private boolean isHidden(String flagColumn) {
        // Only a stored Boolean TRUE hides a part; null or false leave it shown.
        return Boolean.TRUE.equals(inspectionPoint.Get(flagColumn));
    }

    /** A text column of the point as an editable field that saves each change (viewable_value). */
    private View field(int labelRes, String column, Integer maxLength, boolean singleLine) {
        // Inflated without a parent, so the layout_ attributes of the layout's root are not
        // applied; the view gets its layout params from the container it is added to.
        View view = getLayoutInflater().inflate(R.layout.viewable_value, null, false);
        // The holder is not kept. It binds the view to the given column of inspectionPoint and
        // saves each change there.
        new EditableValueViewHolder(view).bindValues(inspectionPoint, labelRes, column, maxLength, singleLine, this);
        view.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup opens only when the button's tag holds an InspectionMenuHelper; any
                // other tag makes the tap do nothing.
                if (v.getTag() instanceof app.checklist.inspection.ui.InspectionMenuHelper) {
                    ((app.checklist.inspection.ui.InspectionMenuHelper) v.getTag()).showPopup(v);
                }
            }
        });
        return view;
    }

    // region answer

    public void showAnswerDialog() {
        // Templates are never answered, even when the dialog is asked for directly.
        if (!isAnswerable()) {
            return;
        }
        // The dialog stores the choice itself and then calls onSelected on this screen.
        AssessmentListDialog.newInstance(inspectionPoint).show(getSupportFragmentManager(), "dialog_antwort");
    }

    /** The answer box: the answer's colour and text, or the plus while unanswered. */
    public void showAnswer() {
        RelativeLayout box = (RelativeLayout) findViewById(R.id.answer_box);
        TextView text = (TextView) findViewById(R.id.answer_text);
        View plus = findViewById(R.id.answer_plus);
        // No answer id, or an id with no stored assessment, both count as unanswered.
        Assessment answer = inspectionPoint.GetAssessmentId() != null ? getDatabaseHelper().getAssessment(inspectionPoint.GetAssessmentId()) : null;
        if (answer == null) {
            plus.setVisibility(View.VISIBLE);
            text.setText("");
            box.setBackgroundColor(getResources().getColor(R.color.gray3));
            return;
        }
        plus.setVisibility(View.GONE);
        AssessmentList list = getDatabaseHelper().getAssessmentList(inspectionPoint.GetAssessmentListId());
        if (list != null && list.IsMatrix()) {
            // Matrix answers show their two positions; for example, x 2 and y 3 give "2 / 3" with
            // the nach_nohl text on a second line.
            text.setText(answer.GetXPos() + " / " + answer.GetYPos() + "\n" + getResources().getString(StringIds.nach_nohl));
        } else {
            text.setText(StringUtils.localize(answer.GetTitle(), this));
        }
        String color = answer.GetColor();
        // The colour may be stored with or without '#': "FF0000" becomes "#FF0000".
        // Color.parseColor throws IllegalArgumentException on text it cannot read.
        box.setBackgroundColor(Color.parseColor(color.startsWith("#") ? color : "#" + color));
        // Black text on light colours and white text on dark ones, so the answer stays readable.
        text.setTextColor(getResources().getColor(ColorUtils.isLight(color) ? R.color.black : R.color.white));
    }

    /** The answer dialog stored the chosen answer (null: cleared); the point is read again. */
    @Override
    public void onSelected(SelectableItem item) {
        // The point is read again because the dialog stored the answer in the database, not in
        // this object.
        getDatabaseHelper().refreshInspectionPoint(inspectionPoint, false);
        showAnswer();
        // The answer counts toward the changed flag, so the result is set again.
        setResult(RESULT_OK, resultIntent());
    }

    // endregion

    // region deadline

    private void showDeadline() {
        Date deadline = inspectionPoint.GetDeadline();
        ((TextView) findViewById(R.id.deadline)).setText(deadline != null ? DateFormatter.formatDate(deadline) : "");
        // INVISIBLE keeps the button's space, so the date text does not move when a deadline is
        // cleared.
        findViewById(R.id.deadline_clear).setVisibility(deadline != null ? View.VISIBLE : View.INVISIBLE);
    }

    private void pickDeadline() {
        // The picker starts at the current deadline, or at today when there is none.
        Calendar cal = Calendar.getInstance();
        if (inspectionPoint.GetDeadline() != null) {
            cal.setTime(inspectionPoint.GetDeadline());
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker's month is zero-based like GregorianCalendar's, so they match;
                // picking 5 March passes month 2 and gives midnight local time of that day.
                setDeadline(new GregorianCalendar(year, month, dayOfMonth).getTime());
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Stores the deadline (null clears it) and the checklist's earliest deadline, in one
     * transaction; on failure the old deadline stays.
     */
    public boolean setDeadline(Date deadline) {
        // The old value is kept so that a failed save can restore the in-memory point.
        Date old = inspectionPoint.GetDeadline();
        inspectionPoint.SetDeadline(deadline);
        try {
            // Turning auto-commit off opens the transaction that commitAll or rollbackAll ends;
            // the deadline and the list's cached values are stored or dropped together.
            getDatabaseHelper().setAutoCommit(false);
            getDatabaseHelper().saveColumn(inspectionPoint, InspectionPoint.COL_DEADLINE);
            saveListCaches();
            getDatabaseHelper().commitAll();
        } catch (Exception e) {
            getLogger().error("InspectionPoint_Activity setDeadline", e, inspectionPoint);
            getDatabaseHelper().rollbackAll();
            // Restores the object so that it matches the rolled-back database and showDeadline
            // still shows the old date.
            inspectionPoint.SetDeadline(old);
            Toast.makeText(this, StringIds.failed_setting_string_column, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Reached only after the commit, so the display never shows an unsaved deadline.
        showDeadline();
        setResult(RESULT_OK, resultIntent());
        return true;
    }

    /** The checklist's cached earliest deadline and danger count, after a change of its points. */
    private void saveListCaches() throws Exception {
        // Read fresh from the database by id. The three cached columns and the list are saved only
        // when RefetchAllCachingFieldsTogether returns true.
        InspectionList list = getDatabaseHelper().getInspectionList(getList().GetId());
        if (list != null && list.RefetchAllCachingFieldsTogether()) {
            getDatabaseHelper().saveColumn(list, "earliest_deadline");
            getDatabaseHelper().saveColumn(list, "count_dangerous_assessments");
            getDatabaseHelper().saveColumn(list, "most_dangerous_assessment");
            getDatabaseHelper().saveSettable(list, true);
        }
    }

    // endregion

    // region photos

    private void showPhotos() {
        int count = AttachmentFiles.countPhotos(inspectionPoint);
        TextView countView = (TextView) findViewById(R.id.photos_count);
        // Both views are looked up with a null check, so a layout without them simply skips that
        // part.
        if (countView != null) {
            // The count is passed twice: once to choose the plural form (1 gives the singular) and
            // once to fill the number into the text.
            countView.setText(getResources().getQuantityString(R.plurals.fotos, count, count));
        }
        View show = findViewById(R.id.photos_show);
        if (show != null) {
            // The photo screen opens only when there is at least one photo.
            show.setEnabled(count > 0);
        }
    }

    /** Takes a photo with the camera; it becomes an attachment of the point. */
    public void addPhoto() {
        openCamera(new PhotoCallback() {
            @Override
            public void onPhotoTaken(String path, String title) {
                addPhotoFile(path, title);
            }

            @Override
            public File getTargetFile() {
                // Photos are written into the point's own attachment folder, so addPhotoFile finds
                // them already in place.
                return new File(FileStorage.getAttachmentDir(inspectionPoint));
            }
        });
    }

    /** Adds the file (already in the point's folder) as a photo of the point. */
    public boolean addPhotoFile(String path, String title) {
        // A missing path or file ends here with the cannot-write message, and nothing is stored.
        if (path == null || !new File(path).exists()) {
            Toast.makeText(this, getResources().getString(StringIds.android_meldet) + " " + getResources().getString(StringIds.cannot_write_file), Toast.LENGTH_LONG).show();
            return false;
        }
        FileAttachment attachment = FileAttachment.GetFrom(path, title);
        try {
            // The attachment row and the point's attachment list are stored in one transaction, so
            // neither is kept without the other.
            getDatabaseHelper().setAutoCommit(false);
            getDatabaseHelper().saveFileAttachment(attachment);
            inspectionPoint.AddFileAttachment(attachment.GetId());
            getDatabaseHelper().saveColumn(inspectionPoint, InspectionPoint.COL_FILEATTACHMENTS);
            getDatabaseHelper().commitAll();
        } catch (Exception e) {
            getLogger().error("InspectionPoint_Activity addPhoto", e, inspectionPoint);
            getDatabaseHelper().rollbackAll();
            // Undoes the in-memory addition so that the object matches the rolled-back database.
            inspectionPoint.RemoveFileAttachment(attachment.GetId());
            return false;
        }
        // The file is announced only after the commit.
        AttachmentFiles.notifyFileCreated(this, path);
        showPhotos();
        setResult(RESULT_OK, resultIntent());
        return true;
    }

    /** The photo screen with the point's photos. */
    public void openPhotos() {
        Intent intent = new Intent(this, PhotosActivity.class);
        Bundle bundle = new Bundle();
        // The photo screen reads the point from these extras; when it returns, onResume refreshes
        // the count.
        inspectionPoint.EncodeInto(bundle);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    // endregion

    // region menu: add below, delete

    @Override
    protected void prepareMenu(Menu menu) {
        MenuItem add = menu.findItem(R.id.pruefpunkt_darunter_hinzufuegen);
        if (add != null) {
            // Both items follow isEditable, so built-in templates and locked lists without section
            // editing offer neither.
            add.setVisible(isEditable()).setEnabled(isEditable());
        }
        MenuItem delete = menu.findItem(R.id.pruefpunkt_loeschen);
        if (delete != null) {
            delete.setVisible(isEditable()).setEnabled(isEditable());
        }
    }

    @Override
    protected void handleMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.pruefpunkt_darunter_hinzufuegen) {
            InspectionPoint added = addPointBelow();
            // When the point could not be stored, the screen stays open and its result is
            // unchanged.
            if (added != null) {
                Intent data = new Intent();
                // RESULT_ID is the new point here, which the checklist screen opens next. This
                // result carries no RESULT_CHANGED.
                data.putExtra(RESULT_ID, added.GetId());
                data.putExtra(RESULT_ADDED, true);
                data.putExtra(RESULT_BELOW_ID, inspectionPoint.GetId());
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (item.getItemId() == R.id.pruefpunkt_loeschen) {
            new AlertDialog.Builder(this)
                    .setTitle(StringIds.loeschen)
                    .setMessage(R.string.pruefpunkt_loeschen_frage)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When the delete fails, the screen stays open and the dialog just
                            // closes.
                            if (deletePoint()) {
                                Intent data = new Intent();
                                // The id of the deleted point, so the checklist screen can drop
                                // it.
                                data.putExtra(RESULT_ID, inspectionPoint.GetId());
                                data.putExtra(RESULT_DELETED, true);
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * A new point right after this one in its section, with the same assessment list: the
     * points after it move one place down. Null when it could not be stored.
     */
    public InspectionPoint addPointBelow() {
        InspectionSection section = inspectionPoint.GetInspectionSection();
        // The new point shares this point's section and assessment list.
        InspectionPoint point = new InspectionPoint(section, inspectionPoint.GetAssessmentListId());
        point.SetDbVersion(23);
        try {
            getDatabaseHelper().setAutoCommit(false);
            // The section is read again so that the order ids compared below are the stored ones.
            getDatabaseHelper().refreshInspectionSection(section);
            Integer orderId = inspectionPoint.GetOrderId();
            // A point without an order id leaves the others untouched and saves the new point with
            // none.
            if (orderId != null) {
                // Iterates over a copy of the section's points. For example, with this point at
                // order 4, the points at 5 and 6 move to 6 and 7, and the new point takes 5.
                for (InspectionPoint other : new ArrayList<>(section.GetInspectionPoints())) {
                    if (!UuidUtils.areEqual(other.GetId(), inspectionPoint.GetId()) && other.GetOrderId() != null && other.GetOrderId() > orderId) {
                        other.SetOrderId(other.GetOrderId() + 1);
                        getDatabaseHelper().saveColumn(other, InspectionPoint.COL_ORDER_ID);
                    }
                }
                point.SetOrderId(orderId + 1);
            }
            getDatabaseHelper().saveInspectionPoint(point, true);
            // The list is saved in the same transaction as the new point.
            getDatabaseHelper().saveSettable(getList(), true);
            getDatabaseHelper().commitAll();
            return point;
        } catch (Exception e) {
            getLogger().error("InspectionPoint_Activity addPointBelow", e, point);
            getDatabaseHelper().rollbackAll();
            // After the rollback none of the order shifts stay stored; the shifted in-memory
            // points keep their new values.
            return null;
        }
    }

    /** Deletes the point with its photos and updates the checklist's cached values. */
    public boolean deletePoint() {
        try {
            getDatabaseHelper().setAutoCommit(false);
            getDatabaseHelper().deleteInspectionPoint(inspectionPoint, true, null);
            // The cached values are computed after the delete, inside the same transaction, so
            // they no longer count the deleted point.
            saveListCaches();
            getDatabaseHelper().commitAll();
            return true;
        } catch (Exception e) {
            getLogger().error("InspectionPoint_Activity deletePoint", e, inspectionPoint);
            getDatabaseHelper().rollbackAll();
            return false;
        }
    }

    // endregion

    // region result

    /** What the screen's result tells about the point; fields that can change on this screen. */
    private String describe(InspectionPoint p) {
        // Only these fields count as a change; order or hidden flags do not. A missing deadline
        // gives the text "null", so setting and then clearing a deadline returns to the starting
        // state.
        return StringUtils.join("|", new String[]{p.GetTitle(), p.GetComment(), p.GetMeasure(), p.GetResponsible(),
                String.valueOf(p.GetDeadline() != null ? p.GetDeadline().getTime() : null), String.valueOf(p.GetAssessmentId()),
                String.valueOf(p.GetFileAttachmentIds())});
    }

    /** Whether the point differs from when the screen opened. */
    public boolean isChanged() {
        // Compares the stored point, not this object, so unsaved text in a field does not count. A
        // point that is no longer stored counts as unchanged.
        InspectionPoint stored = getDatabaseHelper().getInspectionPoint(inspectionPoint.GetId());
        return stored != null && startState != null && !startState.equals(describe(stored));
    }

    private Intent resultIntent() {
        Intent data = new Intent();
        data.putExtra(RESULT_ID, inspectionPoint.GetId());
        // With no snapshot the flag is false, and the database is not read.
        data.putExtra(RESULT_CHANGED, startState != null && isChanged());
        return data;
    }

    @Override
    public void onBackPressed() {
        // While the help is shown, back only closes it.
        if (getHelpLayer() != null && getHelpLayer().getVisibility() == View.VISIBLE) {
            hideHelp();
            return;
        }
        // Back always sets a fresh result before finishing, so the changed flag reflects the
        // latest stored state.
        setResult(RESULT_OK, resultIntent());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Toolbar up takes the same path as back, so both return the same result.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // endregion

    // region help

    @Override
    public void showHelpOverlay() {
        showHelp();
        // Without a help layer there is nothing to add the text to.
        if (getHelpLayer() == null) {
            return;
        }
        View v = View.inflate(this, R.layout.centered_text, null);
        getHelpLayer().addView(v);
        ((TextView) v.findViewById(R.id.centered_text)).setText(getResources().getString(StringIds.help_inspectionpoint));
        // A tap anywhere on the layer closes the help.
        getHelpLayer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideHelp();
            }
        });
    }

    @Override
    public void showOverscreenHelpIfNeeded() {
        // Shown by itself only while the help setting asks for it, once per screen.
        if (!helpShown && getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP)
                && getSettingsDao().getSetting(Setting.SettingType.OVERSCREEN_HELP).GetValue_AsBoolean()) {
            // Set before showing, so a second call during this screen does nothing.
            helpShown = true;
            showHelpOverlay();
        }
    }

    // endregion
}
