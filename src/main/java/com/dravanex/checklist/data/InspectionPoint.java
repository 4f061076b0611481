/*
 * Holds one checklist question and the answer given to it as an ORMLite row of the
 * inspectionpoints table, linked to its InspectionSection by a foreign column. Get and Set map
 * column names to fields, so XML handling and Equals_WithReason can walk the list from
 * GetStaticXmlProperties. Set also turns XML text into ids, numbers, dates and flags. Between
 * screens only the id travels, in a Bundle or Parcel, and the receiver gets a fresh instance
 * through the database helper, so a point has to be saved before it is passed on. The
 * package-private Duplicate builds the unsaved copy that InspectionSection.Duplicate and
 * DuplicateRaw then store or keep in memory.
 */
package com.dravanex.checklist.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import app.export.dialog.IOrdableItem;
import app.export.dialog.SelectableItem;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.helper.IBundleEncoder;
import com.dravanex.checklist.data.helper.IFileAttachmentable;
import com.dravanex.checklist.data.helper.ISerializable;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.DateParser;
import com.dravanex.checklist.helper.IdentifierMatcher;
import com.dravanex.checklist.helper.ObjectComparer;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * One question of a checklist section ("Pruefpunkt"). It is answered with an Assessment out of
 * its AssessmentList; comment, measure, responsible person and deadline belong to the answer.
 * A point crosses activity and dialog borders as a Parcelable that carries only its id, and is
 * read again from the database on the other side.
 */
@DatabaseTable(tableName = "inspectionpoints")
public class InspectionPoint extends DbObject implements ISettable, ISerializable, SelectableItem, IOrdableItem, IFileAttachmentable,
        IBundleEncoder, Parcelable {

    /**
     * These names are used as table columns, as keys for Get and Set, and in the property list, so
     * renaming one changes the stored column and every lookup by that name.
     */
    public static final String COL_INSPECTIONSECTION_ID = "inspectionsection_id";
    public static final String COL_TITLE = "title";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_COMMENT = "comment";
    public static final String COL_MEASURE = "measure";
    public static final String COL_RESPONSIBLE = "responsible";
    public static final String COL_DEADLINE = "deadline";
    public static final String COL_ASSESSMENT_ID = "assessment_id";
    public static final String COL_ASSESSMENTLIST_ID = "assessmentlist_id";
    public static final String COL_TYPE = "type";
    public static final String COL_ORDER_ID = "order_id";
    public static final String COL_SIGN = "sign";
    public static final String COL_SIGN_PHOTO = "sign_photo";
    public static final String COL_IS_COMMENT_HIDDEN = "is_comment_hidden";
    public static final String COL_IS_MEASURE_HIDDEN = "is_measure_hidden";
    public static final String COL_IS_MEDIA_HIDDEN = "is_media_hidden";
    public static final String COL_IS_RESPONSIBLE_HIDDEN = "is_responsible_hidden";
    public static final String COL_IS_DEADLINE_HIDDEN = "is_deadline_hidden";
    /**
     * Get answers this column, but it is not in the property list, so attachments take no part in
     * Equals_WithReason.
     */
    public static final String COL_FILEATTACHMENTS = "fileattachments";

    /**
     * Returned by both bundle-key getters and read back by DecodeFrom; the id is stored under it
     * as a ParcelUuid.
     */
    public static final String BUNDLE_KEY_ID = "inspectionpoint_id";

    /**
     * For a point read from the database, ORMLite sets only the id of this section. The section is
     * not in the property list, so Equals_WithReason never compares the parent.
     */
    @DatabaseField(columnName = COL_INSPECTIONSECTION_ID, foreign = true, canBeNull = true)
    private InspectionSection _inspectionSection;

    @DatabaseField(columnName = COL_TITLE)
    private String _title;

    @DatabaseField(columnName = COL_DESCRIPTION)
    private String _description;

    @DatabaseField(columnName = COL_COMMENT)
    private String _comment;

    @DatabaseField(columnName = COL_MEASURE)
    private String _measure;

    @DatabaseField(columnName = COL_RESPONSIBLE)
    private String _responsible;

    @DatabaseField(columnName = COL_DEADLINE)
    private Date _deadline;

    /**
     * Id of the chosen Assessment, or null. Set clears it only on a real null, never on text that
     * does not give an id.
     */
    @DatabaseField(columnName = COL_ASSESSMENT_ID, canBeNull = true)
    private UUID _assessmentId;

    /**
     * Set by the constructor and carried over by Duplicate in every case, so copies keep the same
     * answer list.
     */
    @DatabaseField(columnName = COL_ASSESSMENTLIST_ID, canBeNull = true)
    private UUID _assessmentListId;

    /**
     * Kind of point; 403 marks points whose deadline does not count for the earliest deadline.
     */
    @DatabaseField(columnName = COL_TYPE, canBeNull = true)
    private Integer _type = 0;

    /**
     * Position among the points of one section; the section's foreign collection is sorted by this
     * column.
     */
    @DatabaseField(columnName = COL_ORDER_ID, canBeNull = true)
    private Integer _orderId;

    /**
     * At most one of _sign and _signPhoto is non-null after SetSign or SetSignPhoto. Duplicate
     * copies neither of them.
     */
    @DatabaseField(columnName = COL_SIGN, canBeNull = true)
    private UUID _sign;

    @DatabaseField(columnName = COL_SIGN_PHOTO, canBeNull = true)
    private UUID _signPhoto;

    /**
     * The five hidden flags are false for a new point and are copied by Duplicate under every flag
     * combination.
     */
    @DatabaseField(columnName = COL_IS_COMMENT_HIDDEN)
    private boolean _isCommentHidden;

    @DatabaseField(columnName = COL_IS_MEASURE_HIDDEN)
    private boolean _isMeasureHidden;

    @DatabaseField(columnName = COL_IS_MEDIA_HIDDEN)
    private boolean _isMediaHidden;

    @DatabaseField(columnName = COL_IS_RESPONSIBLE_HIDDEN)
    private boolean _isResponsibleHidden;

    @DatabaseField(columnName = COL_IS_DEADLINE_HIDDEN)
    private boolean _isDeadlineHidden;

    /**
     * ORMLite stores the whole list in one column through Java serialization. GetFileAttachmentIds
     * creates it empty on first use, so after that call it is never null.
     */
    @DatabaseField(columnName = COL_FILEATTACHMENTS, dataType = DataType.SERIALIZABLE)
    private ArrayList<UUID> _fileAttachmentIds;

    // not stored: attachments built in memory (XML import, raw copies)
    private ArrayList<FileAttachment> _tempFromXmlCreatedFileAttachments;

    // Constructor is only for ORMLite
    InspectionPoint() {
    }

    /**
     * With a null section the point has no parent, and GetParentId returns null.
     */
    public InspectionPoint(InspectionSection section, UUID assessmentListId) {
        SetParent(section);
        _assessmentListId = assessmentListId;
    }

    /**
     * Builds a new list on each call, so callers may change it. Its order is the order in which
     * Equals_WithReason compares and reports the first difference; parent and attachments are left
     * out.
     */
    public static ArrayList<String> GetStaticXmlProperties() {
        ArrayList<String> props = new ArrayList<String>();
        props.add(COL_ID);
        props.add(COL_DB_VERSION);
        props.add(COL_TITLE);
        props.add(COL_DESCRIPTION);
        props.add(COL_COMMENT);
        props.add(COL_MEASURE);
        props.add(COL_RESPONSIBLE);
        props.add(COL_DEADLINE);
        props.add(COL_ASSESSMENT_ID);
        props.add(COL_ASSESSMENTLIST_ID);
        props.add(COL_TYPE);
        props.add(COL_ORDER_ID);
        props.add(COL_SIGN);
        props.add(COL_SIGN_PHOTO);
        props.add(COL_IS_COMMENT_HIDDEN);
        props.add(COL_IS_MEASURE_HIDDEN);
        props.add(COL_IS_MEDIA_HIDDEN);
        props.add(COL_IS_RESPONSIBLE_HIDDEN);
        props.add(COL_IS_DEADLINE_HIDDEN);
        return props;
    }

    @Override
    public ArrayList<String> GetXmlProperties() {
        return GetStaticXmlProperties();
    }

    /**
     * Copy under newParent without an id. The question (title, description, answer list, type,
     * order, hidden flags) is always copied; keepIds also keeps the answer and what was entered
     * with it, keepAttachments the attachment ids.
     */
    InspectionPoint Duplicate(InspectionSection newParent, boolean keepIds, boolean keepAttachments) {
        // Going through the constructor copies the parent and the answer list at once. The clone
        // gets no id here: callers either save it or give it a random id, as InspectionSection
        // does.
        InspectionPoint clone = new InspectionPoint(newParent, _assessmentListId);
        // Keeping the db version lets the copy compare equal to the original on that property.
        clone.SetDbVersion(GetDbVersion());
        clone._title = _title;
        clone._description = _description;
        clone._type = _type;
        clone._orderId = _orderId;
        clone._isCommentHidden = _isCommentHidden;
        clone._isMeasureHidden = _isMeasureHidden;
        clone._isMediaHidden = _isMediaHidden;
        clone._isResponsibleHidden = _isResponsibleHidden;
        clone._isDeadlineHidden = _isDeadlineHidden;
        // Sign and sign photo are not copied under either flag.
        if (keepIds) {
            clone._assessmentId = _assessmentId;
            clone._comment = _comment;
            clone._measure = _measure;
            clone._responsible = _responsible;
            clone._deadline = _deadline;
        }
        if (keepAttachments) {
            // addAll copies the ids into the clone's own lazily created list, so later adds or
            // removes on one point do not reach the other.
            clone.AddFileAttachment(GetFileAttachmentIds());
        }
        return clone;
    }

    public InspectionSection GetInspectionSection() {
        return _inspectionSection;
    }

    /**
     * Null never clears the section.
     */
    public void SetParent(InspectionSection section) {
        // This keeps a point from losing its section when Set receives an id that the database
        // lookup does not resolve.
        if (section != null) {
            _inspectionSection = section;
        }
    }

    @Override
    public UUID GetParentId() {
        return _inspectionSection != null ? _inspectionSection.GetId() : null;
    }

    /**
     * Walks up section, list and object; a section or list that is only an id reference is read
     * from the database first. Null for points of templates.
     */
    @Override
    public Inspection TryGetCorrespondingInspection() {
        AppDatabaseHelper db = ChecklistActivity.getAppContext().getDatabaseHelper();
        InspectionSection section = _inspectionSection;
        if (section == null) {
            // The point's own section reference is null, so the stored copy of this point is read
            // to find its section.
            InspectionPoint stored = db.getInspectionPoint(GetId());
            section = stored != null ? stored.GetInspectionSection() : null;
        }
        if (section == null) {
            return null;
        }
        // A section loaded only as a foreign reference has no list set, so the section is read
        // again by id to reach its parent.
        InspectionList list = section.GetInspectionList();
        if (list == null) {
            InspectionSection stored = db.getInspectionSection(section.GetId());
            list = stored != null ? stored.GetInspectionList() : null;
        }
        return list != null ? list.TryGetCorrespondingInspection() : null;
    }

    public String GetTitle() {
        // The text getters return empty text instead of null, so Get and Equals_WithReason treat a
        // missing value and an empty one as the same.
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

    public String GetComment() {
        return _comment == null ? "" : _comment;
    }

    public void SetComment(String comment) {
        _comment = comment;
    }

    public String GetMeasure() {
        return _measure == null ? "" : _measure;
    }

    public void SetMeasure(String measure) {
        _measure = measure;
    }

    public String GetResponsible() {
        return _responsible == null ? "" : _responsible;
    }

    public void SetResponsible(String responsible) {
        _responsible = responsible;
    }

    /**
     * Unlike the text getters, this may return null.
     */
    public Date GetDeadline() {
        return _deadline;
    }

    public void SetDeadline(Date deadline) {
        _deadline = deadline;
    }

    public UUID GetAssessmentId() {
        return _assessmentId;
    }

    public void SetAssessmentId(UUID assessmentId) {
        _assessmentId = assessmentId;
    }

    public UUID GetAssessmentListId() {
        return _assessmentListId;
    }

    public void SetAssessmentListId(UUID assessmentListId) {
        _assessmentListId = assessmentListId;
    }

    /**
     * May be null after Set received a real null, despite the field's default of 0.
     */
    public Integer GetType() {
        return _type;
    }

    public void SetType(Integer type) {
        _type = type;
    }

    @Override
    public Integer GetOrderId() {
        return _orderId;
    }

    @Override
    public void SetOrderId(Integer orderId) {
        _orderId = orderId;
    }

    /**
     * Sign and sign photo exclude each other, as on InspectionItem.
     */
    public void SetSign(UUID sign) {
        _sign = sign;
        // A null argument leaves the photo alone, so SetSign(null) after SetSignPhoto(p) keeps p.
        if (sign != null) {
            _signPhoto = null;
        }
    }

    public void SetSignPhoto(UUID signPhoto) {
        _signPhoto = signPhoto;
        // If both values are set in property-list order, sign then sign photo, only the photo
        // remains: Set(COL_SIGN, a) then Set(COL_SIGN_PHOTO, b) leaves _sign null and _signPhoto
        // b.
        if (signPhoto != null) {
            _sign = null;
        }
    }

    @Override
    public ArrayList<UUID> GetFileAttachmentIds() {
        // Lazy creation means that a point loaded with a null column still offers a list for the
        // add and remove methods below to write into.
        if (_fileAttachmentIds == null) {
            _fileAttachmentIds = new ArrayList<UUID>();
        }
        return _fileAttachmentIds;
    }

    @Override
    public void AddFileAttachment(UUID fileAttachmentId) {
        GetFileAttachmentIds().add(fileAttachmentId);
    }

    @Override
    public void AddFileAttachment(int position, UUID fileAttachmentId) {
        // position must lie between 0 and the current size, or ArrayList throws
        // IndexOutOfBoundsException.
        GetFileAttachmentIds().add(position, fileAttachmentId);
    }

    @Override
    public void AddFileAttachment(ArrayList<UUID> fileAttachmentIds) {
        GetFileAttachmentIds().addAll(fileAttachmentIds);
    }

    @Override
    public void RemoveFileAttachment(UUID fileAttachmentId) {
        // If an id was added twice, only its first occurrence is removed.
        GetFileAttachmentIds().remove(fileAttachmentId);
    }

    @Override
    public void ClearFileAttachments() {
        GetFileAttachmentIds().clear();
    }

    @Override
    public ArrayList<FileAttachment> GetFromXmlCreatedFileAttachments() {
        // This list is never stored or copied by Duplicate, so these attachments exist only on
        // this instance.
        if (_tempFromXmlCreatedFileAttachments == null) {
            _tempFromXmlCreatedFileAttachments = new ArrayList<FileAttachment>();
        }
        return _tempFromXmlCreatedFileAttachments;
    }

    @Override
    public void AddFromXmlCreatedFileAttachment(FileAttachment fileAttachment) {
        GetFromXmlCreatedFileAttachments().add(fileAttachment);
    }

    @Override
    public Object Get(String column) {
        // The base class is asked first. A column that the base class answers with a non-null
        // value never reaches the switch below.
        Object result = super.Get(column);
        if (result != null || column == null) {
            return result;
        }
        switch (column) {
            case COL_TITLE:
                return GetTitle();
            case COL_DESCRIPTION:
                return GetDescription();
            case COL_COMMENT:
                return GetComment();
            case COL_MEASURE:
                return GetMeasure();
            case COL_RESPONSIBLE:
                return GetResponsible();
            case COL_DEADLINE:
                return GetDeadline();
            case COL_ASSESSMENT_ID:
                return GetAssessmentId();
            case COL_ASSESSMENTLIST_ID:
                return GetAssessmentListId();
            case COL_TYPE:
                return GetType();
            case COL_ORDER_ID:
                return GetOrderId();
            case COL_SIGN:
                // Signs are read straight from the fields, because this class has no getters for
                // them.
                return _sign;
            case COL_SIGN_PHOTO:
                return _signPhoto;
            case COL_IS_COMMENT_HIDDEN:
                return _isCommentHidden;
            case COL_IS_MEASURE_HIDDEN:
                return _isMeasureHidden;
            case COL_IS_MEDIA_HIDDEN:
                return _isMediaHidden;
            case COL_IS_RESPONSIBLE_HIDDEN:
                return _isResponsibleHidden;
            case COL_IS_DEADLINE_HIDDEN:
                return _isDeadlineHidden;
            case COL_FILEATTACHMENTS:
                return GetFileAttachmentIds();
            case COL_INSPECTIONSECTION_ID:
                return GetInspectionSection();
            // An unknown column gives null, the same as a known column whose value is null.
            default:
                return null;
        }
    }

    /**
     * Text from XML is converted; blank text leaves ids, numbers and flags unchanged, while null
     * clears ids and the deadline.
     */
    @Override
    public void Set(String column, Object value) {
        // The base class sees every call first, then this switch runs; a column it does not list
        // is ignored here.
        super.Set(column, value);
        if (column == null) {
            return;
        }
        switch (column) {
            case COL_TITLE:
                // A non-String value throws ClassCastException. A null clears the text, which the
                // getter then shows as empty.
                SetTitle((String) value);
                break;
            case COL_DESCRIPTION:
                SetDescription((String) value);
                break;
            case COL_COMMENT:
                SetComment((String) value);
                break;
            case COL_MEASURE:
                SetMeasure((String) value);
                break;
            case COL_RESPONSIBLE:
                SetResponsible((String) value);
                break;
            case COL_DEADLINE:
                if (value == null) {
                    SetDeadline(null);
                } else if (value instanceof String) {
                    // Blank text leaves the deadline as it was; any other type must be a Date, or
                    // the cast throws.
                    if (!StringUtils.isBlank((String) value)) {
                        SetDeadline(DateParser.parse((String) value));
                    }
                } else {
                    SetDeadline((Date) value);
                }
                break;
            case COL_ASSESSMENT_ID:
                // toUuid gives null for a string that UuidUtils.parse cannot turn into an id, so
                // such text keeps the current id. Only a value of null reaches the setter as null.
                if (value == null || toUuid(value) != null) {
                    SetAssessmentId(toUuid(value));
                }
                break;
            case COL_ASSESSMENTLIST_ID:
                if (value == null || toUuid(value) != null) {
                    SetAssessmentListId(toUuid(value));
                }
                break;
            case COL_SIGN:
                // Goes through SetSign, so a new non-null sign also clears the sign photo.
                if (value == null || toUuid(value) != null) {
                    SetSign(toUuid(value));
                }
                break;
            case COL_SIGN_PHOTO:
                if (value == null || toUuid(value) != null) {
                    SetSignPhoto(toUuid(value));
                }
                break;
            case COL_TYPE:
                if (value == null) {
                    SetType(null);
                } else if (value instanceof String) {
                    if (!StringUtils.isBlank((String) value)) {
                        SetType(IdentifierMatcher.parseInteger((String) value));
                    }
                } else {
                    // Any non-String value must be an Integer, otherwise the cast throws.
                    SetType((Integer) value);
                }
                break;
            case COL_ORDER_ID:
                if (value == null) {
                    SetOrderId(null);
                } else if (value instanceof String) {
                    if (!StringUtils.isBlank((String) value)) {
                        SetOrderId(IdentifierMatcher.parseInteger((String) value));
                    }
                } else {
                    SetOrderId((Integer) value);
                }
                break;
            case COL_IS_COMMENT_HIDDEN:
                // toBoolean gives null for null and for blank text, so neither changes the flag.
                // Other text counts as true only for "true" in any case: "TRUE" gives true, while
                // "1" or "yes" give false.
                if (InspectionSection.toBoolean(value) != null) {
                    _isCommentHidden = InspectionSection.toBoolean(value);
                }
                break;
            case COL_IS_MEASURE_HIDDEN:
                if (InspectionSection.toBoolean(value) != null) {
                    _isMeasureHidden = InspectionSection.toBoolean(value);
                }
                break;
            case COL_IS_MEDIA_HIDDEN:
                if (InspectionSection.toBoolean(value) != null) {
                    _isMediaHidden = InspectionSection.toBoolean(value);
                }
                break;
            case COL_IS_RESPONSIBLE_HIDDEN:
                if (InspectionSection.toBoolean(value) != null) {
                    _isResponsibleHidden = InspectionSection.toBoolean(value);
                }
                break;
            case COL_IS_DEADLINE_HIDDEN:
                if (InspectionSection.toBoolean(value) != null) {
                    _isDeadlineHidden = InspectionSection.toBoolean(value);
                }
                break;
            case COL_INSPECTIONSECTION_ID:
                // Text is taken as a section id and the section is read from the database; if no
                // section comes back, SetParent keeps the current one. Other value types are
                // ignored.
                if (value instanceof String) {
                    UUID id = UuidUtils.parse((String) value);
                    if (id != null) {
                        SetParent(ChecklistActivity.getAppContext().getDatabaseHelper().getInspectionSection(id));
                    }
                } else if (value instanceof InspectionSection) {
                    SetParent((InspectionSection) value);
                }
                break;
        }
    }

    /**
     * Null stays null, a UUID passes through unchanged, and any other type throws
     * ClassCastException.
     */
    private static UUID toUuid(Object value) {
        if (value instanceof String) {
            return UuidUtils.parse((String) value);
        }
        return (UUID) value;
    }

    /**
     * Null when both match, otherwise the first differing property.
     */
    public String Equals_WithReason(Object obj, boolean skipId) {
        // Null and wrong types give a reason text instead of null, so they never count as equal.
        if (!(obj instanceof InspectionPoint)) {
            return obj == null ? "OtherObj is NULL" : "OtherObj is not a InspectionPoint";
        }
        InspectionPoint other = (InspectionPoint) obj;
        // Values are compared as Get returns them, so a null comment and an empty one match.
        // skipId skips only the id; the db version is still compared.
        for (String prop : GetXmlProperties()) {
            if (skipId && prop.equals(COL_ID)) {
                continue;
            }
            if (!ObjectComparer.areEqual(Get(prop), other.Get(prop))) {
                // Only the first difference in property-list order is reported.
                return "Equals false for " + prop + " - " + Get(prop) + " - " + other.Get(prop);
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // The id is compared too, so a duplicate with a new id is not equal; Equals_WithReason
        // with skipId true ignores the id.
        return Equals_WithReason(obj, false) == null;
    }

    @Override
    public int hashCode() {
        // Only the id feeds the hash, and equals also compares the id, so equal points share a
        // hash. Points without an id all hash to 0.
        return GetId() == null ? 0 : GetId().hashCode();
    }

    @Override
    public String GetIdBundleKey() {
        return BUNDLE_KEY_ID;
    }

    @Override
    public String GetIdBundleKey_Unique() {
        return BUNDLE_KEY_ID;
    }

    @Override
    public void EncodeInto(Bundle bundle) {
        // Only the id is written, so the receiver sees the stored state; unsaved changes to this
        // instance do not travel.
        bundle.putParcelable(GetIdBundleKey(), new ParcelUuid(GetId()));
    }

    public static InspectionPoint DecodeFrom(Bundle bundle, AppDatabaseHelper db) {
        // Null when the key is missing. When the key is present, the result is whatever the helper
        // finds for that id.
        if (bundle.containsKey(BUNDLE_KEY_ID)) {
            return db.getInspectionPoint(((ParcelUuid) bundle.getParcelable(BUNDLE_KEY_ID)).getUuid());
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses the same scheme as EncodeInto: the parcel holds only the id, wrapped in a
        // ParcelUuid.
        dest.writeParcelable(new ParcelUuid(GetId()), flags);
    }

    public static final Parcelable.Creator<InspectionPoint> CREATOR = new Parcelable.Creator<InspectionPoint>() {
        @Override
        public InspectionPoint createFromParcel(Parcel source) {
            // Reads the id with ParcelUuid's class loader and fetches a new instance from the
            // database, so the result is not the object that was written.
            ParcelUuid id = source.readParcelable(ParcelUuid.class.getClassLoader());
            return ChecklistActivity.getAppContext().getDatabaseHelper().getInspectionPoint(id.getUuid());
        }

        @Override
        public InspectionPoint[] newArray(int size) {
            return new InspectionPoint[size];
        }
    };

    @Override
    public String GetTitle(Context context) {
        return GetTitle();
    }

    @Override
    public String GetSubtitle(Context context) {
        // Selection dialogs show the description as the subtitle; the context is not used.
        return GetDescription();
    }

    @Override
    public String toString() {
        return "InspectionPoint - " + GetId() + " - " + GetTitle() + " - Order: " + GetOrderId() + " - Assessment: " + GetAssessmentId()
                + " - AssessmentList: " + GetAssessmentListId() + " - Deadline: " + GetDeadline() + " - ParentId: " + GetParentId();
    }
}
