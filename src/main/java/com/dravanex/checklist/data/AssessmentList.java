/*
 * Holds one assessment list as a database row: a description, an integer type code and an eagerly
 * loaded collection of Assessment children. Column-name Get and Set calls first go to DbObject for
 * id and db version, then handle this class's own columns. GetXmlProperties names the columns that
 * take part in serialization. The children feed three derived views: a cached sorted copy, a title
 * and cached subtitle built by joining localized titles, and IsMatrix, which checks whether the
 * children span more than one X position. The nested Type enum maps names to the integer codes;
 * known codes also include any extra types supplied by AppSettings.
 */
package com.dravanex.checklist.data;

import android.content.Context;

import app.resources.StringIds;
import app.checklist.core.settings.AppSettings;
import app.core.base.dao.AssessmentListDao;
import app.export.dialog.SelectableItem;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.dravanex.checklist.data.helper.ISerializable;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.IdentifierMatcher;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

@DatabaseTable(tableName = "assessmentlists", daoClass = AssessmentListDao.class)
public class AssessmentList extends DbObject implements SelectableItem, ISerializable, ISettable {
    /**
     * Created lazily by Log() on first use.
     */
    private static Logger _logger;

    public static final String COL_DESCRIPTION = "description";

    public static final String COL_IS_DELETED = "is_deleted";

    public static final String COL_TYPE = "type";

    /**
     * Integer codes stored in the type column; Type.GetId maps each enum constant to one of these.
     */
    private static int ID_YES_NO_DANGER = 0;
    private static int ID_YES_NO = 1;
    private static int ID_DANGER_NOTOK_OK = 2;
    private static int ID_RED_YELLOW_GREEN = 3;
    private static int ID_DANGER_FIVE_STEPS = 4;
    private static int ID_MATRIX = 5;
    private static int ID_HORIZONTAL_DIAGONAL = 6;
    private static int ID_NONE = 7;
    private static int ID_ONE_TWO_THREE = 8;
    private static int ID_YES_NO_NODANGER = 9;
    private static int ID_RED_GREEN = 10;
    private static int ID_NOTOK_OK_SHORT = 11;
    private static int ID_NOTOK_OK_TOBEREPAIRED_IRRELEVANT_SHORT = 12;
    private static int ID_NOTOK_OK_TOBEREPAIRED_SHORT = 13;
    private static int ID_DONE_NOTDONE = 14;
    private static int ID_NOTOK_OK_OTHER_IRRELEVANT_SHORT = 15;

    /**
     * Codes that IsUnknownType accepts. It holds the built-in codes plus any extras from the
     * settings, so a code can be known here yet have no Type constant.
     */
    private static ArrayList<Integer> AssessmentListTypes = new ArrayList<Integer>();

    static {
        AssessmentListTypes.add(ID_YES_NO_DANGER);
        AssessmentListTypes.add(ID_YES_NO);
        AssessmentListTypes.add(ID_DANGER_NOTOK_OK);
        AssessmentListTypes.add(ID_RED_YELLOW_GREEN);
        AssessmentListTypes.add(ID_DANGER_FIVE_STEPS);
        AssessmentListTypes.add(ID_MATRIX);
        AssessmentListTypes.add(ID_HORIZONTAL_DIAGONAL);
        AssessmentListTypes.add(ID_NONE);
        AssessmentListTypes.add(ID_ONE_TWO_THREE);
        AssessmentListTypes.add(ID_YES_NO_NODANGER);
        AssessmentListTypes.add(ID_RED_GREEN);
        AssessmentListTypes.add(ID_NOTOK_OK_SHORT);
        AssessmentListTypes.add(ID_NOTOK_OK_TOBEREPAIRED_IRRELEVANT_SHORT);
        AssessmentListTypes.add(ID_NOTOK_OK_TOBEREPAIRED_SHORT);
        AssessmentListTypes.add(ID_DONE_NOTDONE);
        AssessmentListTypes.add(ID_NOTOK_OK_OTHER_IRRELEVANT_SHORT);

        // further types provided by the settings
        Collection<Integer> additionalTypes = AppSettings.getInstance().getAdditionalAssessmentListTypes();
        // The settings may return null, in which case only the built-in codes are known. This runs
        // once, when the class is first initialized, so AppSettings.getInstance() must already
        // work at that point.
        if (additionalTypes != null) {
            AssessmentListTypes.addAll(additionalTypes);
        }
    }

    private static Logger Log() {
        if (_logger == null)
            _logger = new Logger(AssessmentList.class);
        return _logger;
    }

    /**
     * Loaded together with the list, one level deep, so the assessments are available without a
     * separate query.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 1)
    private Collection<Assessment> _assessments;

    @DatabaseField(columnName = COL_DESCRIPTION)
    private String _description;

    /**
     * Filled by GetAssessmentsSorted and rebuilt only while null or empty, so assessments added
     * after a non-empty build are not in it.
     */
    private ArrayList<Assessment> _sortedAssessments;
    /**
     * Set from outside through SetTempCountOfCorrespondingInspectionPoints and only used to add a
     * count suffix to the subtitle.
     */
    private int _tempCountOfCorrespondingInspectionPoints;

    /**
     * Cached joined titles for GetSubtitle. An empty result is not treated as cached, so it is
     * recomputed on each call.
     */
    private String _tempSubtitle;

    @DatabaseField(columnName = COL_TYPE)
    private Integer _type;

    public void AddAssessment(Assessment assessment) {
        this.GetAssessments().add(assessment);
    }

    /**
     * The copy gets a fresh random id, so it is stored as a new row. The description and db
     * version are copied, and each assessment is duplicated and re-parented to the copy, so the
     * two lists share no children.
     */
    public AssessmentList Duplicate() {
        AssessmentList list = new AssessmentList();
        list.SetId(UUID.randomUUID());
        list.SetDescription(GetDescription());
        list.SetDbVersion(GetDbVersion());

        // An unknown or null type is left unset on the copy instead of being carried over.
        if (!IsUnknownType()) {
            list.SetType(_type);
        }

        for (Assessment assessment : GetAssessments()) {
            Assessment dup = assessment.Duplicate();
            dup.SetAssessmentList(list);
            list.AddAssessment(dup);
        }

        return list;
    }

    @Override
    public Object Get(String column) {
        // Id and db version come from the base class. Any non-null value from it wins.
        Object returnVal = super.Get(column);

        if (returnVal != null) {
            return returnVal;
        }

        if (column == null) {
            return null;
        }

        if (column.equals(COL_DESCRIPTION)) {
            return GetDescription();
        } else if (column.equals(COL_TYPE)) {
            // An unknown type reads as null, not as its raw code.
            if (!IsUnknownType()) {
                return _type;
            }
        } else if (column.equals(COL_IS_DELETED)) {
            return IsDeleted();
        }

        return null;
    }

    public Collection<Assessment> GetAssessments() {
        // Created on demand so callers never receive null for a list that was built in code rather
        // than loaded.
        if (_assessments == null) {
            _assessments = new ArrayList<Assessment>();
        }

        return _assessments;
    }

    public ArrayList<Assessment> GetAssessmentsSorted() {
        // Builds a sorted copy, leaving the underlying collection in its original order.
        if ((_sortedAssessments == null) || (_sortedAssessments.size() <= 0)) {
            _sortedAssessments = new ArrayList<>();
            _sortedAssessments.addAll(GetAssessments());

            Collections.sort(_sortedAssessments, new Comparator<Assessment>() {
                @Override
                public int compare(Assessment a1, Assessment a2) {
                    // The sort key is the Y position, except that the irrelevant, hint and other
                    // answer titles get key 1000 and move to the end. Example: Y positions 2, 0
                    // and an irrelevant entry at 1 give keys 2, 0, 1000, so the order is 0, 2,
                    // irrelevant. Collections.sort is stable, so entries with equal keys keep
                    // their collection order.
                    Integer a1Pos = new Integer(a1.GetYPos());
                    Integer a2Pos = new Integer(a2.GetYPos());

                    // force Irrelevant/Hinweis/Sonstiges to last position
                    a1Pos = (StringUtils.areEqual(a1.GetTitle(), "androidres_listen_antwort_irrelevant")
                            || StringUtils.areEqual(a1.GetTitle(), "androidres_listen_antwort_hinweis")
                            || StringUtils.areEqual(a1.GetTitle(), "androidres_listen_antwort_sonstiges")) ? 1000 : a1Pos;
                    a2Pos = (StringUtils.areEqual(a2.GetTitle(), "androidres_listen_antwort_irrelevant")
                            || StringUtils.areEqual(a2.GetTitle(), "androidres_listen_antwort_hinweis")
                            || StringUtils.areEqual(a2.GetTitle(), "androidres_listen_antwort_sonstiges")) ? 1000 : a2Pos;

                    a1Pos = (StringUtils.areEqual(a1.GetTitle(), "androidres_listen_antwort_sonstiges")) ? 1000 : a1Pos;
                    a2Pos = (StringUtils.areEqual(a2.GetTitle(), "androidres_listen_antwort_sonstiges")) ? 1000 : a2Pos;

                    a1Pos = (StringUtils.areEqual(a1.GetTitle(), "androidres_listen_antwort_hinweis")) ? 1000 : a1Pos;
                    a2Pos = (StringUtils.areEqual(a2.GetTitle(), "androidres_listen_antwort_hinweis")) ? 1000 : a2Pos;

                    // Ascending by key.
                    return a1Pos.compareTo(a2Pos);
                }
            });
        }

        return _sortedAssessments;
    }

    public String GetDescription() {
        return _description;
    }

    @Override
    public String GetSubtitle(Context context) {
        @SuppressWarnings("unused")
        String output = "";

        // the number of inspectionpoints that are assigned to this assessmentlist
        output = (GetTempCountOfCorrespondingPruefpunkten() > 0) ? " (" + GetTempCountOfCorrespondingPruefpunkten() + "x)" : "";

        // Matrix lists get a fixed localized label ending in " 5x5" instead of the joined answer
        // titles.
        if (IsMatrix()) {
            return context.getResources().getString(StringIds.risikomatrix_eintrittswahrscheinlichkeit) + " - "
                    + context.getResources().getString(StringIds.risikomatrix_schadenshoehe) + " 5x5" + output;
        } else { // this is one of the "normal" AssessmentLists
            // the subtitle is cached
            if (StringUtils.isEmpty(_tempSubtitle)) {
                @SuppressWarnings("unused")
                String assessments = "";
                ArrayList<Assessment> assessmentList = GetAssessmentsSorted();

                if ((assessmentList != null) && (assessmentList.size() > 0)) {
                    for (Assessment assessment : assessmentList) {
                        // If localization returns null, the raw title key is shown instead.
                        String title = StringUtils.localize(assessment.GetTitle(), context);
                        assessments += (title != null) ? title : assessment.GetTitle();
                        assessments += ", ";
                    }
                }

                // Drops the trailing separator. For example, "Yes, No, " becomes "Yes, No". An
                // empty list gives "".
                _tempSubtitle = assessments.endsWith(", ") ? assessments.substring(0, assessments.length() - 2) : assessments;
            }

            // The count suffix is added after the cache, so later count changes still show.
            return _tempSubtitle + output;
        }
    }

    public int GetTempCountOfCorrespondingPruefpunkten() {
        return _tempCountOfCorrespondingInspectionPoints;
    }

    @Override
    public String GetTitle(Context context) {
        if (IsMatrix()) {
            return context.getResources().getString(StringIds.risikomatrix);
        } else { // this is one of the "normal" AssessmentLists
            @SuppressWarnings("unused")
            String assessments = "";
            ArrayList<Assessment> assessmentList = GetAssessmentsSorted();

            if ((assessmentList != null) && (assessmentList.size() > 0)) {
                for (Assessment a : assessmentList) {
                    String title = StringUtils.localize(a.GetTitle(), context);
                    assessments += (title != null) ? title : a.GetTitle();
                    assessments += ", ";
                }
            }

            return assessments.endsWith(", ") ? assessments.substring(0, assessments.length() - 2) : assessments;
        }
    }

    /**
     * Raw stored code; may be null or a code that IsUnknownType rejects.
     */
    public Integer GetTypeInt() {
        return _type;
    }

    @Override
    public ArrayList<String> GetXmlProperties() {
        // Column order of the serialized properties; each name must also be handled by Get and
        // Set.
        ArrayList<String> properties = new ArrayList<String>();
        properties.add(DbObject.COL_ID);
        properties.add(DbObject.COL_DB_VERSION);
        properties.add(COL_DESCRIPTION);
        properties.add(COL_TYPE);

        return properties;
    }

    /**
     * Always false, and SetIsDeleted stores nothing, so the is_deleted column always reads back
     * false.
     */
    public boolean IsDeleted() {
        return false;
    }

    /**
     * Returns true as soon as an assessment's X position differs from the first one's. For
     * example, X positions 0, 0, 1 give true at the third entry. An empty or single-entry list is
     * never a matrix.
     */
    public boolean IsMatrix() {
        Integer prevX = null;

        for (Assessment a : GetAssessments()) {
            if (prevX == null) {
                prevX = a.GetXPos();
            } else {
                if (!prevX.equals(a.GetXPos())) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean IsUnknownType() {
        // Null, or a code missing from AssessmentListTypes, counts as unknown.
        if ((_type == null) || (!AssessmentListTypes.contains(_type))) {
            return true;
        }

        return false;
    }

    @Override
    public void Set(String column, Object value) {
        // Id and db version are handled by the base class first.
        super.Set(column, value);

        if (column == null) {
            return;
        }

        if (column.equals(COL_DESCRIPTION)) {
            SetDescription((String) value);
        } else if (column.equals(COL_TYPE)) {
            // The type value must be a String holding an integer. Any other object fails the cast,
            // and non-numeric text makes parseInt throw.
            SetType(Integer.parseInt((String) value));
        } else if (column.equals(COL_IS_DELETED)) {
            // An empty string is ignored. Non-string values are cast to Boolean.
            if (value instanceof String) {
                String v = (String) value;

                if (!StringUtils.isEmpty(v)) {
                    SetIsDeleted(Boolean.parseBoolean(v));
                }
            } else {
                SetIsDeleted((Boolean) value);
            }
        }
    }

    public void SetDescription(String description) {
        _description = description;
    }

    public void SetIsDeleted(boolean isDeleted) {
    }

    public void SetTempCountOfCorrespondingInspectionPoints(int value) {
        _tempCountOfCorrespondingInspectionPoints = value;
    }

    public void SetType(Integer value) {
        _type = value;
    }

    /**
     * Declaration order does not match the codes (YES_NO_NODANGER is second here but has code 9),
     * so use GetId rather than ordinal().
     */
    public enum Type {
        YES_NO_DANGER, YES_NO_NODANGER, YES_NO, DANGER_NOTOK_OK, RED_YELLOW_GREEN, DANGER_FIVE_STEPS, MATRIX, HORIZONTAL_DIAGONAL, NONE, ONE_TWO_THREE, RED_GREEN,
        NOTOK_OK_SHORT, NOTOK_OK_TOBEREPAIRED_IRRELEVANT_SHORT, NOTOK_OK_TOBEREPAIRED_SHORT, DONE_NOTDONE, NOTOK_OK_OTHER_IRRELEVANT_SHORT;

        /**
         * Null-safe: two nulls are equal, and one null is unequal. Otherwise constants are
         * compared by code.
         */
        public static boolean Equals(Type first, Type second) {
            if ((first == null) && (second == null)) {
                return true;
            } else if ((first == null) && (second != null)) {
                return false;
            } else if ((first != null) && (second == null)) {
                return false;
            }

            return first.GetId() != second.GetId() ? false : true;
        }

        /**
         * Returns the first constant whose code matches. If none matches, it logs a warning and
         * returns null, which includes extra codes added from the settings.
         */
        public static Type GetType(Integer type) {
            if (type == null) {
                return null;
            }

            for (Type t : Type.values()) {
                if (IdentifierMatcher.matches(Integer.valueOf(t.GetId()), type)) {
                    return t;
                }
            }

            Log().warn("Unknown AssessmentListType for Id", type);

            return null;
        }

        public int GetId() {
            // Each constant has a case; the code after the switch is only the fallback Java
            // requires, and it returns 0.
            switch (this) {
                case YES_NO_DANGER:
                    return ID_YES_NO_DANGER;
                case YES_NO:
                    return ID_YES_NO;
                case DANGER_NOTOK_OK:
                    return ID_DANGER_NOTOK_OK;
                case RED_YELLOW_GREEN:
                    return ID_RED_YELLOW_GREEN;
                case DANGER_FIVE_STEPS:
                    return ID_DANGER_FIVE_STEPS;
                case MATRIX:
                    return ID_MATRIX;
                case HORIZONTAL_DIAGONAL:
                    return ID_HORIZONTAL_DIAGONAL;
                case NONE:
                    return ID_NONE;
                case ONE_TWO_THREE:
                    return ID_ONE_TWO_THREE;
                case YES_NO_NODANGER:
                    return ID_YES_NO_NODANGER;
                case RED_GREEN:
                    return ID_RED_GREEN;
                case NOTOK_OK_SHORT:
                    return ID_NOTOK_OK_SHORT;
                case NOTOK_OK_TOBEREPAIRED_IRRELEVANT_SHORT:
                    return ID_NOTOK_OK_TOBEREPAIRED_IRRELEVANT_SHORT;
                case NOTOK_OK_TOBEREPAIRED_SHORT:
                    return ID_NOTOK_OK_TOBEREPAIRED_SHORT;
                case DONE_NOTDONE:
                    return ID_DONE_NOTDONE;
                case NOTOK_OK_OTHER_IRRELEVANT_SHORT:
                    return ID_NOTOK_OK_OTHER_IRRELEVANT_SHORT;
            }

            Log().warn("Unknown AssessmentListType", this);

            return 0;
        }
    }

    @Override
    public String GetIdBundleKey_Unique() {
        return null;
    }

    @Override
    public UUID GetParentId() {
        return null;
    }

    /**
     * Equality is by id alone, so two lists that both lack an id are equal regardless of content.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof AssessmentList))
            return false;

        AssessmentList al = (AssessmentList) obj;

        return GetId() == null ? al.GetId() == null : GetId().equals(al.GetId());
    }

    @Override
    public String toString() {
        // Calls IsMatrix and GetAssessments, so it iterates the children and may create the empty
        // collection.
        return "AssessmentList: " + GetId() + " - Type: " + _type + " IsMatrix: - " + IsMatrix() + " - DbVersion: " + GetDbVersion() + " - Assessments: "
                + GetAssessments().size() + " - IsDeleted: " + IsDeleted();
    }
}
