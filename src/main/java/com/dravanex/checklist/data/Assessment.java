/*
 * Maps one row of the assessments table through ORMLite and mirrors each column in a string-keyed
 * Get/Set pair used for XML import and export, with GetXmlProperties naming the columns that take
 * part. Set turns text into numbers through toInteger and keeps the current number when the text
 * is blank, while the position getters read a missing X or Y as 0. Duplicate gives a detached copy
 * that the caller must link to a list, and equality and hashing rest on the id alone.
 */
package com.dravanex.checklist.data;

import android.content.Context;

import app.export.dialog.SelectableItem;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dravanex.checklist.data.helper.ISerializable;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.IdentifierMatcher;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * One answer of an AssessmentList. The title is usually a resource key ("androidres_..."). The
 * danger grade orders answers by severity (above 0 counts as dangerous); X and Y place the answer
 * in the grid, a matrix when the list uses more than one X.
 */
@DatabaseTable(tableName = "assessments")
public class Assessment extends DbObject implements ISettable, ISerializable, SelectableItem {

    /**
     * Each constant is both the database column name and the key accepted by Get, Set and the XML
     * property list.
     */
    public static final String COL_TITLE = "title";
    public static final String COL_COLOR = "color";
    public static final String COL_DANGERMENT_GRADE = "dangerment_grade";
    public static final String COL_X_POS = "x_pos";
    public static final String COL_Y_POS = "y_pos";
    public static final String COL_ASSESSMENTLIST_ID = "assessmentlist_id";

    /**
     * Foreign column: ORMLite stores only the owning list's id here.
     */
    @DatabaseField(columnName = COL_ASSESSMENTLIST_ID, foreign = true, canBeNull = true)
    private AssessmentList _assessmentList;

    @DatabaseField(columnName = COL_TITLE)
    private String _title;

    /**
     * Hex colour such as "#FF0000" or "FF0000"; AEAEAE marks a neutral answer.
     */
    @DatabaseField(columnName = COL_COLOR)
    private String _color;

    /**
     * A primitive int, so a new Assessment starts at grade 0.
     */
    @DatabaseField(columnName = COL_DANGERMENT_GRADE)
    private int _dangermentGrade;

    /**
     * Boxed and may be read back as null; GetXPos and GetYPos turn null into 0.
     */
    @DatabaseField(columnName = COL_X_POS)
    private Integer _xPos = 0;

    @DatabaseField(columnName = COL_Y_POS)
    private Integer _yPos = 0;

    public Assessment() {
    }

    /**
     * Copy with a new random id and no list; the caller attaches it with SetAssessmentList.
     */
    public Assessment Duplicate() {
        Assessment copy = new Assessment();
        // A fresh random id keeps the copy from clashing with the source when both are stored.
        copy.SetId(UUID.randomUUID());
        copy.SetDbVersion(GetDbVersion());
        copy.SetTitle(_title);
        copy.SetColor(_color);
        copy.SetDangermentGrade(_dangermentGrade);
        // The raw field is passed, so a null position stays null in the copy and still reads as 0
        // there.
        copy.SetXPos(_xPos);
        copy.SetYPos(_yPos);
        return copy;
    }

    public AssessmentList GetAssessmentList() {
        return _assessmentList;
    }

    public void SetAssessmentList(AssessmentList assessmentList) {
        _assessmentList = assessmentList;
    }

    public String GetTitle() {
        return _title;
    }

    public void SetTitle(String title) {
        _title = title;
    }

    /**
     * Never null: an unset colour reads as "".
     */
    public String GetColor() {
        return _color == null ? "" : _color;
    }

    public void SetColor(String color) {
        _color = color;
    }

    public int GetDangermentGrade() {
        return _dangermentGrade;
    }

    public void SetDangermentGrade(int dangermentGrade) {
        _dangermentGrade = dangermentGrade;
    }

    public Integer GetXPos() {
        return _xPos == null ? 0 : _xPos;
    }

    public void SetXPos(Integer xPos) {
        _xPos = xPos;
    }

    public Integer GetYPos() {
        return _yPos == null ? 0 : _yPos;
    }

    public void SetYPos(Integer yPos) {
        _yPos = yPos;
    }

    @Override
    public ArrayList<String> GetXmlProperties() {
        // The list link is not among these properties.
        ArrayList<String> props = new ArrayList<String>();
        props.add(COL_ID);
        props.add(COL_DB_VERSION);
        props.add(COL_TITLE);
        props.add(COL_COLOR);
        props.add(COL_DANGERMENT_GRADE);
        props.add(COL_X_POS);
        props.add(COL_Y_POS);
        return props;
    }

    @Override
    public Object Get(String column) {
        // The base class answers first; the switch runs only when it returns null for a non-null
        // column.
        Object result = super.Get(column);
        if (result != null || column == null) {
            return result;
        }
        switch (column) {
            case COL_TITLE:
                return GetTitle();
            case COL_COLOR:
                return GetColor();
            case COL_DANGERMENT_GRADE:
                return GetDangermentGrade();
            case COL_X_POS:
                return GetXPos();
            case COL_Y_POS:
                return GetYPos();
            case COL_ASSESSMENTLIST_ID:
                return GetAssessmentList();
            default:
                return null;
        }
    }

    /**
     * Numbers may come as text from XML; blank text leaves a number unchanged.
     */
    @Override
    public void Set(String column, Object value) {
        // The base class sees every column first; names not handled below are ignored.
        super.Set(column, value);
        if (column == null) {
            return;
        }
        switch (column) {
            case COL_TITLE:
                // Title and colour must be a String or null; any other type throws
                // ClassCastException.
                SetTitle((String) value);
                break;
            case COL_COLOR:
                SetColor((String) value);
                break;
            case COL_DANGERMENT_GRADE: {
                // E.g. "3" gives 3 and sets the grade, while "", "  " or null give null and keep
                // the current grade.
                Integer grade = toInteger(value);
                if (grade != null) {
                    SetDangermentGrade(grade);
                }
                break;
            }
            case COL_X_POS: {
                Integer x = toInteger(value);
                if (x != null) {
                    SetXPos(x);
                }
                break;
            }
            case COL_Y_POS: {
                Integer y = toInteger(value);
                if (y != null) {
                    SetYPos(y);
                }
                break;
            }
            case COL_ASSESSMENTLIST_ID:
                // Any other value, such as an id string, leaves the current list link as it is.
                if (value instanceof AssessmentList) {
                    SetAssessmentList((AssessmentList) value);
                }
                break;
        }
    }

    /**
     * Blank or null input gives null; a String is parsed by IdentifierMatcher, and any other
     * non-Integer type throws ClassCastException.
     */
    private static Integer toInteger(Object value) {
        if (value instanceof String) {
            return StringUtils.isBlank((String) value) ? null : IdentifierMatcher.parseInteger((String) value);
        }
        return (Integer) value;
    }

    @Override
    public UUID GetParentId() {
        // Null until the answer is attached, e.g. right after Duplicate.
        return _assessmentList != null ? _assessmentList.GetId() : null;
    }

    @Override
    public String GetIdBundleKey_Unique() {
        return null;
    }

    /**
     * Same id, same answer: lists are compared by their assessments' ids.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Assessment)) {
            return false;
        }
        // An assessment without an id equals nothing, itself included.
        return GetId() != null && UuidUtils.areEqual(GetId(), ((Assessment) obj).GetId());
    }

    @Override
    public int hashCode() {
        // Hashes the id, matching equals; an object without an id hashes to 0.
        return GetId() == null ? 0 : GetId().hashCode();
    }

    /** The answer's text: its title, localized when it is a resource key. */
    @Override
    public String GetTitle(Context context) {
        return StringUtils.localize(_title, context);
    }

    @Override
    public String GetSubtitle(Context context) {
        // Answers have no subtitle.
        return null;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so unset positions show as null here even though the getters
        // return 0.
        return "Assessment - " + GetId() + " - " + _title + " - Color: " + _color + " - Grade: " + _dangermentGrade + " - X: " + _xPos
                + " - Y: " + _yPos + " - DbVersion: " + GetDbVersion();
    }
}
