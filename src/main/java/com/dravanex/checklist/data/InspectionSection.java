/*
 * Holds one section of an inspection list as an ORMLite row, together with its points, which
 * ORMLite loads eagerly in order_id order. Get, Set and GetStaticXmlProperties expose the
 * section's own columns by name, while Equals_WithReason compares the points separately. Duplicate
 * copies the section through CopyInto, saves it first and then saves each point copied by
 * InspectionPoint.Duplicate, and finally refreshes the copy. DuplicateRaw builds the same copies
 * in memory with random ids. toBoolean turns XML text into flags for this class and for
 * InspectionPoint.
 */
package com.dravanex.checklist.data;

import android.content.Context;

import app.export.dialog.IOrdable;
import app.export.dialog.IOrdableItem;
import app.export.dialog.SelectableItem;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.helper.ISerializable;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.data.helper.ObjectListSet;
import com.dravanex.checklist.helper.CancelCheck;
import com.dravanex.checklist.helper.IdentifierMatcher;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.ObjectComparer;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * A block of inspection points inside an inspection list (a "Sektion"). Sections are ordered in
 * their list by order_id, and their points in turn by the points' order_id.
 */
@DatabaseTable(tableName = "inspectionsections")
public class InspectionSection extends DbObject implements ISettable, ISerializable, SelectableItem, IOrdable, IOrdableItem {

    public static final String COL_INSPECTIONLIST_ID = "inspectionlist_id";
    public static final String COL_TITLE = "title";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_ORDER_ID = "order_id";
    public static final String COL_IS_DELETABLE = "is_deletable";
    public static final String COL_IS_TITLE_EDITABLE = "is_title_editable";
    public static final String COL_IS_INSPECTIONPOINT_EDITING_ENABLED = "is_inspectionpoint_editing_enabled";
    /**
     * Names the foreign collection of points. It is not in the property list, so the points are
     * compared apart from the section's own columns.
     */
    public static final String COL_INSPECTIONPOINTS = "inspectionpoints";

    /**
     * Shared by all sections and created on the first call to Log().
     */
    private static Logger _logger;

    /**
     * For a loaded section, ORMLite sets only the id of this list, which is why InspectionPoint
     * reads the section again before following it upward.
     */
    @DatabaseField(columnName = COL_INSPECTIONLIST_ID, foreign = true, canBeNull = true)
    private InspectionList _inspectionList;

    /**
     * Loaded with the section, one level deep, in order_id order.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 1, orderColumnName = COL_ORDER_ID, columnName = COL_INSPECTIONPOINTS)
    private Collection<InspectionPoint> _inspectionPoints;

    @DatabaseField(columnName = COL_TITLE)
    private String _title;

    @DatabaseField(columnName = COL_DESCRIPTION)
    private String _description;

    @DatabaseField(columnName = COL_ORDER_ID, canBeNull = true)
    private Integer _orderId;

    /**
     * New sections start deletable and with an editable title; loaded rows and Set overwrite these
     * defaults.
     */
    @DatabaseField(columnName = COL_IS_DELETABLE)
    private boolean _isDeletable = true;

    @DatabaseField(columnName = COL_IS_TITLE_EDITABLE)
    private boolean _isTitleEditable = true;

    /**
     * A Boolean that may be null, unlike the two flags above. Set never makes it null, but
     * CopyInto copies a null unchanged.
     */
    @DatabaseField(columnName = COL_IS_INSPECTIONPOINT_EDITING_ENABLED)
    private Boolean _isInspectionPointEditingEnabled;

    protected static Logger Log() {
        if (_logger == null) {
            _logger = new Logger(InspectionSection.class);
        }
        return _logger;
    }

    // Constructor is only for ORMLite
    InspectionSection() {
    }

    /**
     * With a null list the section has no parent, and GetParentId returns null.
     */
    public InspectionSection(InspectionList inspectionList) {
        SetParent(inspectionList);
    }

    /**
     * A new list per call; the parent list and the points are left out.
     */
    public static ArrayList<String> GetStaticXmlProperties() {
        ArrayList<String> props = new ArrayList<String>();
        props.add(COL_ID);
        props.add(COL_DB_VERSION);
        props.add(COL_TITLE);
        props.add(COL_DESCRIPTION);
        props.add(COL_ORDER_ID);
        props.add(COL_IS_DELETABLE);
        props.add(COL_IS_TITLE_EDITABLE);
        props.add(COL_IS_INSPECTIONPOINT_EDITING_ENABLED);
        return props;
    }

    @Override
    public ArrayList<String> GetXmlProperties() {
        return GetStaticXmlProperties();
    }

    public InspectionList GetInspectionList() {
        return _inspectionList;
    }

    /**
     * Null never clears the parent.
     */
    public void SetParent(InspectionList inspectionList) {
        if (inspectionList != null) {
            _inspectionList = inspectionList;
        }
    }

    @Override
    public UUID GetParentId() {
        return _inspectionList != null ? _inspectionList.GetId() : null;
    }

    public String GetTitle() {
        return _title == null ? "" : _title;
    }

    public void SetTitle(String title) {
        _title = title;
    }

    public String GetDescription() {
        return _description == null ? "" : _description;
    }

    public void SetDescription(String description) {
        _description = description;
    }

    @Override
    public Integer GetOrderId() {
        return _orderId;
    }

    @Override
    public void SetOrderId(Integer orderId) {
        _orderId = orderId;
    }

    public boolean IsDeletable() {
        return _isDeletable;
    }

    public void SetIsDeletable(boolean isDeletable) {
        _isDeletable = isDeletable;
    }

    public boolean IsTitleEditable() {
        return _isTitleEditable;
    }

    public void SetIsTitleEditable(boolean isTitleEditable) {
        _isTitleEditable = isTitleEditable;
    }

    public Boolean IsInspectionPointEditingEnabled() {
        return _isInspectionPointEditingEnabled;
    }

    public void SetIsInspectionPointEditingEnabled(Boolean enabled) {
        _isInspectionPointEditingEnabled = enabled;
    }

    /**
     * A copy in order_id order; adding to it does not attach a point. For a section read from the
     * database the collection is ORMLite's, so the points follow the stored order.
     */
    public ArrayList<InspectionPoint> GetInspectionPoints() {
        ArrayList<InspectionPoint> points = new ArrayList<InspectionPoint>();
        // Created here so that, for a section built in memory, later AddInspectionPoint calls and
        // this getter use the same collection.
        if (_inspectionPoints == null) {
            _inspectionPoints = new ArrayList<InspectionPoint>();
        }
        // Copying keeps callers from changing the section's own collection through the returned
        // list.
        points.addAll(_inspectionPoints);
        return points;
    }

    /**
     * Only for sections built in memory (new or duplicated); stored sections get their points
     * through saveInspectionSection.
     */
    public void AddInspectionPoint(InspectionPoint point) {
        if (_inspectionPoints == null) {
            _inspectionPoints = new ArrayList<InspectionPoint>();
        }
        _inspectionPoints.add(point);
    }

    @Override
    public List<IOrdableItem> GetOrdables() {
        ArrayList<IOrdableItem> ordables = new ArrayList<IOrdableItem>();
        // Holds the same point objects, so changes made to them reach the section's points, but
        // adding or removing entries does not.
        ordables.addAll(GetInspectionPoints());
        return ordables;
    }

    private InspectionSection CopyInto(InspectionList newParent) {
        // The copy has no id and no points. Its parent comes from the constructor, so a null
        // newParent leaves it without one, and the kept db version lets it compare equal on that
        // property.
        InspectionSection clone = new InspectionSection(newParent);
        clone.SetTitle(GetTitle());
        clone.SetDescription(GetDescription());
        clone.SetOrderId(GetOrderId());
        clone.SetIsDeletable(IsDeletable());
        clone.SetIsTitleEditable(IsTitleEditable());
        clone.SetIsInspectionPointEditingEnabled(IsInspectionPointEditingEnabled());
        clone.SetDbVersion(GetDbVersion());
        return clone;
    }

    /**
     * Stores a copy of this section and its points under newParent. keepIds keeps the points'
     * answers (assessment ids and the texts entered with them); without it the copy starts
     * unanswered, as a template. keepAttachments also links the points' attachment ids.
     * Cancelling returns null; what was saved before stays.
     */
    public InspectionSection Duplicate(InspectionList newParent, boolean keepIds, boolean keepAttachments, ProgressListener listener)
            throws Exception {
        InspectionSection clone = CopyInto(newParent);
        // The section is saved first; the points saved below refer to it through their foreign
        // column, which stores its id.
        ChecklistActivity.getAppContext().getDatabaseHelper().saveInspectionSection(clone, false);

        for (InspectionPoint point : GetInspectionPoints()) {
            // Checked before each point, so a cancel after n points leaves the saved section with
            // those n copies.
            if (CancelCheck.isCancelled(listener)) {
                return null;
            }
            InspectionPoint pointClone = point.Duplicate(clone, keepIds, keepAttachments);
            ChecklistActivity.getAppContext().getDatabaseHelper().saveInspectionPoint(pointClone, false);
        }
        // CopyInto added no points to the clone in memory, so the clone is refreshed to pick up
        // the points just saved.
        ChecklistActivity.getAppContext().getDatabaseHelper().refreshInspectionSection(clone);
        return clone;
    }

    /**
     * Same copy as Duplicate, but nothing is saved: the section and its points get random ids
     * and are returned in the set, the points also attached to the copy in memory.
     */
    public ObjectListSet DuplicateRaw(InspectionList newParent, boolean keepIds, boolean keepAttachments, ProgressListener listener) {
        ObjectListSet result = new ObjectListSet();
        InspectionSection clone = CopyInto(newParent);
        // A random id lets the points' GetParentId report this section before anything is saved.
        clone.SetId(UUID.randomUUID());

        for (InspectionPoint point : GetInspectionPoints()) {
            if (CancelCheck.isCancelled(listener)) {
                // On cancel, the set holds the point copies made so far but not the section, and
                // newParent is not touched.
                return result;
            }
            InspectionPoint pointClone = point.Duplicate(clone, keepIds, keepAttachments);
            pointClone.SetId(UUID.randomUUID());
            // Each point is also attached to the copy, so the clone's GetInspectionPoints lists
            // the points without the database.
            clone.AddInspectionPoint(pointClone);
            result.InspectionPoints.add(pointClone);
        }
        if (newParent != null) {
            // The parent list also receives the copy in memory, so the whole tree can be walked
            // before saving.
            newParent.AddInspectionSection(clone);
        }
        result.InspectionSections.add(clone);
        return result;
    }

    /**
     * Null when both match, otherwise the first difference. Points are matched in any order.
     */
    public String Equals_WithReason(Object obj, boolean skipId) {
        if (obj == null) {
            return "OtherObj is NULL";
        }
        if (!(obj instanceof InspectionSection)) {
            return "OtherObj is not a InspectionSection";
        }
        InspectionSection other = (InspectionSection) obj;
        for (String prop : GetXmlProperties()) {
            if (skipId && prop.equals(COL_ID)) {
                continue;
            }
            if (!ObjectComparer.areEqual(Get(prop), other.Get(prop))) {
                return "Equals false for " + prop + " - " + Get(prop) + " - " + other.Get(prop);
            }
        }
        // Equal sizes are required, because the matching below only checks this section's points
        // against the other's.
        if (GetInspectionPoints().size() != other.GetInspectionPoints().size()) {
            return "GetInspectionPoints.size() doesnt equal!";
        }
        // GetInspectionPoints returns a copy, so removing matches does not alter the other
        // section. Each match is removed, so a duplicate point must appear equally often on both
        // sides: [A, A] against [A, B] fails on the second A.
        ArrayList<InspectionPoint> unmatched = other.GetInspectionPoints();
        for (InspectionPoint point : GetInspectionPoints()) {
            boolean found = false;
            for (int i = 0; i < unmatched.size(); i++) {
                // Point comparison includes each point's order id, so points in different
                // positions still differ; only the collection order is ignored.
                if (point.Equals_WithReason(unmatched.get(i), skipId) == null) {
                    found = true;
                    unmatched.remove(i);
                    break;
                }
            }
            if (!found) {
                return "Didnt found InspectionPoint in other obj " + point;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return Equals_WithReason(obj, false) == null;
    }

    @Override
    public int hashCode() {
        // Only the id feeds the hash, and equals also compares the id, so equal sections share a
        // hash. Sections without an id all hash to 0.
        return GetId() == null ? 0 : GetId().hashCode();
    }

    @Override
    public Object Get(String column) {
        // As in InspectionPoint, the base class answers first, and the switch runs only when it
        // gives null.
        Object result = super.Get(column);
        if (result != null || column == null) {
            return result;
        }
        switch (column) {
            case COL_TITLE:
                return GetTitle();
            case COL_DESCRIPTION:
                return GetDescription();
            case COL_ORDER_ID:
                return GetOrderId();
            case COL_IS_DELETABLE:
                return IsDeletable();
            case COL_IS_TITLE_EDITABLE:
                return IsTitleEditable();
            case COL_IS_INSPECTIONPOINT_EDITING_ENABLED:
                return IsInspectionPointEditingEnabled();
            case COL_INSPECTIONLIST_ID:
                // Returns the list object itself, not its id, even though the column is named as
                // an id.
                return GetInspectionList();
            default:
                return null;
        }
    }

    @Override
    public void Set(String column, Object value) {
        // Every call reaches the base class first; unknown columns go no further than that.
        super.Set(column, value);
        if (column == null) {
            return;
        }
        switch (column) {
            case COL_TITLE:
                SetTitle((String) value);
                break;
            case COL_DESCRIPTION:
                SetDescription((String) value);
                break;
            case COL_ORDER_ID:
                if (value == null) {
                    SetOrderId(null);
                } else if (value instanceof String) {
                    if (!StringUtils.isBlank((String) value)) {
                        // Blank text leaves the order id unchanged; other text goes through
                        // IdentifierMatcher.parseInteger.
                        SetOrderId(IdentifierMatcher.parseInteger((String) value));
                    }
                } else {
                    SetOrderId((Integer) value);
                }
                break;
            case COL_IS_DELETABLE:
                // Null and blank text leave the flag alone, so a value that is missing from XML
                // keeps the current setting, true for a new section.
                if (toBoolean(value) != null) {
                    SetIsDeletable(toBoolean(value));
                }
                break;
            case COL_IS_TITLE_EDITABLE:
                if (toBoolean(value) != null) {
                    SetIsTitleEditable(toBoolean(value));
                }
                break;
            case COL_IS_INSPECTIONPOINT_EDITING_ENABLED:
                if (toBoolean(value) != null) {
                    SetIsInspectionPointEditingEnabled(toBoolean(value));
                }
                break;
            case COL_INSPECTIONLIST_ID:
                // A text id is looked up in the database. SetParent ignores a null result, so an
                // id that the lookup does not resolve keeps the current list.
                if (value instanceof String) {
                    UUID id = UuidUtils.parse((String) value);
                    if (id != null) {
                        SetParent(ChecklistActivity.getAppContext().getDatabaseHelper().getInspectionList(id));
                    }
                } else if (value instanceof InspectionList) {
                    SetParent((InspectionList) value);
                }
                break;
        }
    }

    /**
     * XML gives text, the database objects; blank text means "leave as is" (null).
     */
    static Boolean toBoolean(Object value) {
        // Boolean.parseBoolean yields true only for "true" in any case: "TRUE" gives true, while
        // "1" gives false.
        if (value instanceof String) {
            return StringUtils.isBlank((String) value) ? null : Boolean.parseBoolean((String) value);
        }
        // Null stays null; any value other than String or Boolean throws ClassCastException.
        return (Boolean) value;
    }

    @Override
    public String GetIdBundleKey_Unique() {
        // The same text as InspectionPoint.COL_INSPECTIONSECTION_ID.
        return "inspectionsection_id";
    }

    @Override
    public String GetTitle(Context context) {
        return GetTitle();
    }

    @Override
    public String GetSubtitle(Context context) {
        // The context is not used; the description serves as the subtitle.
        return GetDescription();
    }

    @Override
    public String toString() {
        // GetInspectionPoints copies the point list on each call, here only to count it.
        return "InspectionSection - " + GetId() + " - " + GetTitle() + " - Order: " + GetOrderId() + " - DbVersion: " + GetDbVersion()
                + " - ParentId: " + GetParentId() + " - InspectionPoints: " + GetInspectionPoints().size();
    }
}
