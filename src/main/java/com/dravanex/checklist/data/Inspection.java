/*
 * Holds one inspection row and exposes its columns by name through Get and Set, which the XML
 * exchange, copying and comparison all go through. The loaded child collections are only read:
 * adding or removing an item or contact builds a new plain list, and saveInspection writes the
 * rows later. Objects built during XML import or DuplicateRaw are held in temporary lists until
 * that save. DuplicateRaw gathers a fresh-id copy with its fields, contacts, items and signature
 * copy jobs into one ObjectListSet. The deadline cache is rebuilt by RefetchEarliestDeadlines and
 * trimmed by HandleRemovedDeadline, and the remaining methods supply list text, sort keys and
 * filtering.
 */
package com.dravanex.checklist.data;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelUuid;

import app.export.dialog.SelectableItem;
import app.shared.core.adapters.ViewTypes;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.helper.IBundleEncoder;
import com.dravanex.checklist.data.helper.IFileAttachmentable;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.data.helper.ILabelValueHolder;
import com.dravanex.checklist.data.helper.ISerializable;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.data.helper.ObjectListSet;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.CancelCheck;
import com.dravanex.checklist.helper.DateFormatter;
import com.dravanex.checklist.helper.DateParser;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.IdentifierMatcher;
import com.dravanex.checklist.helper.ObjectComparer;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.filter.DateRangeFilter;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.filter.FilterCriteria;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * One inspection ("Pruefung"): the inspected objects (InspectionItem), its customer and
 * contractor (Contact), the time logged on it (TimeLog), report texts and signatures. The
 * deadlines of all its points are cached by point id in inspectionpoints_deadlines.
 */
@DatabaseTable(tableName = "inspections")
public class Inspection extends DbObject implements ISettable, ISerializable, SelectableItem, IGenericListItem, IBundleEncoder,
        IFileAttachmentable, ILabelValueHolder {

    /**
     * The column names double as the keys for Get and Set and as the XML property names, so
     * renaming a constant changes both the stored column and the exchange key.
     */
    public static final String COL_NAME = "name";
    public static final String COL_CODE = "code";
    public static final String COL_COMMENT = "comment";
    public static final String COL_INSPECTOR = "inspector";
    public static final String COL_INSPECTION_DATE_START = "inspection_date_start";
    public static final String COL_INSPECTION_DATE_END = "inspection_date_end";
    public static final String COL_NEXT_INSPECTION_DATE = "next_inspection_date";
    public static final String COL_LAST_INSPECTION_DATE = "last_inspection_date";
    public static final String COL_REPORT_SALUTATION = "report_salutation";
    public static final String COL_REPORT_CONTENT = "report_content";
    public static final String COL_REPORT_CUSTOMER = "report_customer";
    public static final String COL_SIGN = "sign";
    public static final String COL_SIGN_PHOTO = "sign_photo";
    public static final String COL_CUSTOMER_SIGN = "customer_sign";
    public static final String COL_CUSTOMER_SIGN_PHOTO = "customer_sign_photo";
    public static final String COL_MARK_AS_COMPLETE = "mark_as_complete";
    public static final String COL_REINSPECTION_NECESSARY = "reinspection_necessary";
    public static final String COL_INSPECTIONPOINTS_DEADLINES = "inspectionpoints_deadlines";
    public static final String COL_ERROR = "error";
    public static final String COL_CHANGED_SINCE_LAST_SYNC = "changed_since_last_sync";
    public static final String COL_EXTENDED_PROPERTIES = "extended_properties";
    public static final String COL_REMOTE_ID = "remote_id";
    public static final String COL_REMOTE_MODIFIED_DATE = "remote_modified_date";
    public static final String COL_SAMPLE_INSPECTION = "sample_inspection";
    public static final String COL_DURATION = "duration";
    public static final String COL_STATICFIELDS = "staticfields";
    public static final String COL_EXTRAFIELDS = "extrafields";
    public static final String COL_FILEATTACHMENTS = "fileattachments";
    public static final String COL_INSPECTIONITEMS = "inspectionitems";
    public static final String COL_CONTACTS = "contacts";
    public static final String COL_TIMELOGS = "timelogs";

    /**
     * EncodeInto stores the id under this key and DecodeFrom reads it back, and both
     * GetIdBundleKey variants return it. An encoded bundle therefore always decodes through this
     * class.
     */
    public static final String BUNDLE_KEY_ID = "inspection_id";

    @DatabaseField(columnName = COL_NAME)
    private String _name;

    @DatabaseField(columnName = COL_CODE)
    private String _code;

    @DatabaseField(columnName = COL_COMMENT)
    private String _comment;

    @DatabaseField(columnName = COL_INSPECTOR)
    private String _inspector;

    @DatabaseField(columnName = COL_INSPECTION_DATE_START)
    private Date _inspectionDateStart;

    /**
     * End of the inspection; the report is dated with it.
     */
    @DatabaseField(columnName = COL_INSPECTION_DATE_END)
    private Date _inspectionDateEnd;

    @DatabaseField(columnName = COL_NEXT_INSPECTION_DATE)
    private Date _nextInspectionDate;

    @DatabaseField(columnName = COL_LAST_INSPECTION_DATE)
    private Date _lastInspectionDate;

    @DatabaseField(columnName = COL_REPORT_SALUTATION)
    private String _reportSalutation;

    @DatabaseField(columnName = COL_REPORT_CONTENT)
    private String _reportContent;

    @DatabaseField(columnName = COL_REPORT_CUSTOMER)
    private String _reportCustomer;

    /**
     * These are ids of signature files, and a null column means that signature is absent. The
     * setters below keep each drawn/photo pair exclusive.
     */
    @DatabaseField(columnName = COL_SIGN, canBeNull = true)
    private UUID _sign;

    @DatabaseField(columnName = COL_SIGN_PHOTO, canBeNull = true)
    private UUID _signPhoto;

    @DatabaseField(columnName = COL_CUSTOMER_SIGN, canBeNull = true)
    private UUID _customerSign;

    @DatabaseField(columnName = COL_CUSTOMER_SIGN_PHOTO, canBeNull = true)
    private UUID _customerSignPhoto;

    @DatabaseField(columnName = COL_MARK_AS_COMPLETE)
    private boolean _markAsComplete;

    @DatabaseField(columnName = COL_REINSPECTION_NECESSARY)
    private boolean _reinspectionNecessary;

    /**
     * Point id to deadline for every point of this inspection that has one and counts for
     * deadlines (type 403 does not).
     */
    @DatabaseField(columnName = COL_INSPECTIONPOINTS_DEADLINES, dataType = DataType.SERIALIZABLE)
    private HashMap<UUID, Date> _inspectionPointsDeadlines;

    @DatabaseField(columnName = COL_ERROR)
    private String _error;

    @DatabaseField(columnName = COL_CHANGED_SINCE_LAST_SYNC)
    private boolean _changedSinceLastSync;

    @DatabaseField(columnName = COL_EXTENDED_PROPERTIES)
    private String _extendedProperties;

    @DatabaseField(columnName = COL_REMOTE_ID)
    private String _remoteId;

    @DatabaseField(columnName = COL_REMOTE_MODIFIED_DATE)
    private Date _remoteModifiedDate;

    @DatabaseField(columnName = COL_SAMPLE_INSPECTION)
    private boolean _sampleInspection;

    @DatabaseField(columnName = COL_DURATION)
    private String _duration;

    /**
     * These are ordered id sets of the label value rows that hold the inspection's fields, each
     * stored as one serialized column. Insertion order is kept, and DuplicateRaw copies the fields
     * in that order.
     */
    @DatabaseField(columnName = COL_STATICFIELDS, dataType = DataType.SERIALIZABLE)
    private LinkedHashSet<UUID> _staticFieldIds;

    @DatabaseField(columnName = COL_EXTRAFIELDS, dataType = DataType.SERIALIZABLE)
    private LinkedHashSet<UUID> _extraFieldIds;

    /**
     * Unlike the field sets, this ordered id list allows duplicates and insertion at a given
     * position.
     */
    @DatabaseField(columnName = COL_FILEATTACHMENTS, dataType = DataType.SERIALIZABLE)
    private ArrayList<UUID> _fileAttachmentIds;

    /**
     * The children load with the inspection, one level deep; their own children (the lists of an
     * item) then load when they are walked.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 1, columnName = COL_INSPECTIONITEMS)
    private Collection<InspectionItem> _inspectionItems;

    @ForeignCollectionField(eager = true, maxEagerLevel = 1, columnName = COL_CONTACTS)
    private Collection<Contact> _contacts;

    @ForeignCollectionField(eager = true, maxEagerLevel = 1, columnName = COL_TIMELOGS)
    private Collection<TimeLog> _timeLogs;

    // not stored: customer and contractor given in memory (new or copied inspections); they stay
    // attached when a refresh replaces the loaded contacts, so saveInspection can still save them
    private Contact _customer;
    private Contact _contractor;
    /**
     * This list selection state is not stored, so it starts false on every load.
     */
    private boolean _isHighlighted = false;
    /**
     * These objects were created during XML import or DuplicateRaw and are not yet rows. They live
     * only in this instance until the save that follows.
     */
    private ArrayList<InspectionItem> _tempFromXmlCreatedInspectionItems;
    private ArrayList<LabelValue> _tempFromXmlCreatedLabelValues;
    private ArrayList<FileAttachment> _tempFromXmlCreatedFileAttachments;
    /**
     * These are the attachment rows for the inspector's and the customer's signature. Each field
     * holds whichever of the drawn or photo signature was copied last.
     */
    private FileAttachment _tempFromXmlCreatedFileAttachmentSign;
    private FileAttachment _tempFromXmlCreatedFileAttachmentCustomerSign;

    /**
     * Creates an empty inspection with no id; DuplicateRaw gives its copy an id with SetId right
     * after this.
     */
    public Inspection() {
    }

    /**
     * The columns exchanged through XML, in the order Equals_WithReason compares them.
     */
    public static ArrayList<String> GetStaticXmlProperties() {
        // A new list is built on each call, so callers may change it. The four signature columns
        // come right after each other, and DuplicateRaw skips them with a prefix test.
        ArrayList<String> props = new ArrayList<String>();
        props.add(COL_ID);
        props.add(COL_DB_VERSION);
        props.add(COL_NAME);
        props.add(COL_CODE);
        props.add(COL_COMMENT);
        props.add(COL_INSPECTOR);
        props.add(COL_INSPECTION_DATE_START);
        props.add(COL_INSPECTION_DATE_END);
        props.add(COL_NEXT_INSPECTION_DATE);
        props.add(COL_LAST_INSPECTION_DATE);
        props.add(COL_REPORT_SALUTATION);
        props.add(COL_REPORT_CONTENT);
        props.add(COL_REPORT_CUSTOMER);
        props.add(COL_SIGN);
        props.add(COL_SIGN_PHOTO);
        props.add(COL_CUSTOMER_SIGN);
        props.add(COL_CUSTOMER_SIGN_PHOTO);
        props.add(COL_MARK_AS_COMPLETE);
        props.add(COL_REINSPECTION_NECESSARY);
        return props;
    }

    @Override
    public ArrayList<String> GetXmlProperties() {
        // Every instance exchanges the same column set; nothing depends on the instance's state.
        return GetStaticXmlProperties();
    }

    /**
     * Gives a new inspection its customer and contractor. Existing contacts are kept, so calling
     * it again adds nothing.
     */
    public void InitializeDefaultContent(Context context) {
        // GetCustomer looks at the in-memory contact and then at the loaded ones, so a stored
        // customer is enough to prevent a second one being created.
        if (GetCustomer() == null) {
            AddContact(new Contact(this, Contact.ContactType.CUSTOMER));
        }
        if (GetContractor() == null) {
            AddContact(new Contact(this, Contact.ContactType.CONTRACTOR));
        }
    }

    private void AddContact(Contact contact) {
        if (contact.IsCustomer()) {
            _customer = contact;
        } else if (contact.IsContractor()) {
            _contractor = contact;
        }
        // A plain list already in place is added to directly. Otherwise the current contacts are
        // first copied into a new list.
        if (_contacts == null || _contacts instanceof ForeignCollection) {
            // a loaded collection would insert on add; the contact is saved by saveInspection
            ArrayList<Contact> contacts = new ArrayList<Contact>();
            if (_contacts != null) {
                contacts.addAll(_contacts);
            }
            _contacts = contacts;
        }
        // There is no duplicate check here. A second customer is also added, and _customer then
        // points to the newer one.
        _contacts.add(contact);
    }

    public ArrayList<Contact> GetContacts() {
        // This is a copy, so callers cannot change the stored collection through it. It is empty
        // when the contacts were never loaded.
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        if (_contacts != null) {
            contacts.addAll(_contacts);
        }
        return contacts;
    }

    /**
     * The customer given in memory, otherwise the stored one; null when there is none (or the
     * contacts were not loaded).
     */
    public Contact GetCustomer() {
        if (_customer != null) {
            return _customer;
        }
        // This fallback scans in collection order and returns the first customer found.
        for (Contact contact : GetContacts()) {
            if (contact.IsCustomer()) {
                return contact;
            }
        }
        return null;
    }

    public Contact GetContractor() {
        if (_contractor != null) {
            return _contractor;
        }
        for (Contact contact : GetContacts()) {
            if (contact.IsContractor()) {
                return contact;
            }
        }
        return null;
    }

    /**
     * A snapshot; adding to it does not attach an item.
     */
    public ArrayList<InspectionItem> GetInspectionItems() {
        // The list is rebuilt on each call, so looping over it while AddInspectionItem or
        // DeleteInspectionItem replaces _inspectionItems is safe.
        ArrayList<InspectionItem> items = new ArrayList<InspectionItem>();
        if (_inspectionItems != null) {
            items.addAll(_inspectionItems);
        }
        return items;
    }

    public int GetCountInspectionItems() {
        // This counts without copying, unlike GetInspectionItems().size().
        return _inspectionItems == null ? 0 : _inspectionItems.size();
    }

    /**
     * Links the item in memory; an item with the same id is not added twice. The row itself is
     * written by saveInspectionItem, so a collection loaded from the database is replaced by a
     * plain list rather than inserted into.
     */
    public void AddInspectionItem(InspectionItem item) {
        for (InspectionItem existing : GetInspectionItems()) {
            // An item matches by reference or, when it has an id, by an equal id. An unsaved item
            // without an id is therefore only found by reference.
            if (existing == item || (item.GetId() != null && UuidUtils.areEqual(existing.GetId(), item.GetId()))) {
                return;
            }
        }
        // A new list is assigned rather than added to in place, which also swaps out a loaded
        // ForeignCollection so nothing is inserted into the database.
        ArrayList<InspectionItem> items = GetInspectionItems();
        items.add(item);
        _inspectionItems = items;
    }

    /**
     * Unlinks the item in memory. Returns false when it was not linked.
     */
    public boolean DeleteInspectionItem(InspectionItem item) {
        ArrayList<InspectionItem> items = GetInspectionItems();
        for (InspectionItem existing : items) {
            // Removing from the list inside the loop is only safe because the method returns at
            // once. At most the first match is removed.
            if (existing == item || (item.GetId() != null && UuidUtils.areEqual(existing.GetId(), item.GetId()))) {
                items.remove(existing);
                _inspectionItems = items;
                return true;
            }
        }
        return false;
    }

    public ArrayList<TimeLog> GetTimeLogs() {
        ArrayList<TimeLog> logs = new ArrayList<TimeLog>();
        if (_timeLogs != null) {
            logs.addAll(_timeLogs);
        }
        return logs;
    }

    public ArrayList<InspectionItem> GetFromXmlCreatedInspectionItems() {
        // The list is created on first use, and the live list is returned (not a copy), so
        // additions made through it are kept.
        if (_tempFromXmlCreatedInspectionItems == null) {
            _tempFromXmlCreatedInspectionItems = new ArrayList<InspectionItem>();
        }
        return _tempFromXmlCreatedInspectionItems;
    }

    /**
     * Items built in memory (XML import) that saveInspection writes once the inspection row has
     * been created.
     */
    public void AddFromXmlCreatedInspectionItem(InspectionItem item) {
        GetFromXmlCreatedInspectionItems().add(item);
    }

    /** A customer or contractor read from an export; it is saved with the inspection. */
    public void AddFromXmlCreatedContact(Contact contact) {
        // AddContact also sets _customer or _contractor, so the imported contact wins over a
        // loaded one in GetCustomer and GetContractor.
        AddContact(contact);
    }

    public ArrayList<LabelValue> GetFromXmlCreatedLabelValues() {
        if (_tempFromXmlCreatedLabelValues == null) {
            _tempFromXmlCreatedLabelValues = new ArrayList<LabelValue>();
        }
        return _tempFromXmlCreatedLabelValues;
    }

    public void AddFromXmlCreatedLabelValue(LabelValue labelValue) {
        GetFromXmlCreatedLabelValues().add(labelValue);
    }

    public FileAttachment GetFromXmlCreatedFileAttachmentSign() {
        return _tempFromXmlCreatedFileAttachmentSign;
    }

    public FileAttachment GetFromXmlCreatedFileAttachmentCustomerSign() {
        return _tempFromXmlCreatedFileAttachmentCustomerSign;
    }

    public String GetName() {
        return StringUtils.normalize(_name);
    }

    public void SetName(String name) {
        _name = name;
    }

    public String GetCode() {
        return StringUtils.normalize(_code);
    }

    public void SetCode(String code) {
        _code = code;
    }

    public String GetComment() {
        return StringUtils.normalize(_comment);
    }

    public String GetInspector() {
        return StringUtils.normalize(_inspector);
    }

    public Date GetInspectionDateStart() {
        return _inspectionDateStart;
    }

    public void SetInspectionDateStart(Date date) {
        _inspectionDateStart = date;
    }

    /**
     * The inspection's end date, printed as the date of its report.
     */
    public Date GetReportDate() {
        return _inspectionDateEnd;
    }

    public Date GetNextInspectionDate() {
        return _nextInspectionDate;
    }

    public Date GetLastInspectionDate() {
        return _lastInspectionDate;
    }

    public String GetReportSalutation() {
        return StringUtils.normalize(_reportSalutation);
    }

    public String GetReportContent() {
        return StringUtils.normalize(_reportContent);
    }

    public String GetReportCustomer() {
        return StringUtils.normalize(_reportCustomer);
    }

    public UUID GetSign() {
        return _sign;
    }

    /**
     * Sign and sign photo exclude each other; so do the customer's.
     */
    public void SetSign(UUID sign) {
        // Clearing with null touches only this id. For example, SetSign(null) leaves an existing
        // sign photo in place.
        _sign = sign;
        if (sign != null) {
            _signPhoto = null;
        }
    }

    public UUID GetSignPhoto() {
        return _signPhoto;
    }

    public void SetSignPhoto(UUID signPhoto) {
        _signPhoto = signPhoto;
        if (signPhoto != null) {
            _sign = null;
        }
    }

    public UUID GetCustomerSign() {
        return _customerSign;
    }

    public void SetCustomerSign(UUID customerSign) {
        _customerSign = customerSign;
        if (customerSign != null) {
            _customerSignPhoto = null;
        }
    }

    public UUID GetCustomerSignPhoto() {
        return _customerSignPhoto;
    }

    public void SetCustomerSignPhoto(UUID customerSignPhoto) {
        _customerSignPhoto = customerSignPhoto;
        if (customerSignPhoto != null) {
            _customerSign = null;
        }
    }

    public boolean IsCompleted() {
        return _markAsComplete;
    }

    public boolean IsReinspectionNecessary() {
        return _reinspectionNecessary;
    }

    /**
     * Point id to deadline, as last computed by RefetchEarliestDeadlines; never null.
     */
    public HashMap<UUID, Date> GetInspectionPointsDeadlines() {
        // The map is created on first use, and the live map is returned, so HandleRemovedDeadline
        // and direct edits change the cache itself.
        if (_inspectionPointsDeadlines == null) {
            _inspectionPointsDeadlines = new HashMap<UUID, Date>();
        }
        return _inspectionPointsDeadlines;
    }

    /**
     * The earliest cached point deadline; null when no point has one.
     */
    public Date GetEarliestDeadline() {
        Date earliest = null;
        // Null entries are skipped. For example, with values {later, null, earlier} the loop keeps
        // later, skips null, then replaces it with earlier.
        for (Date deadline : GetInspectionPointsDeadlines().values()) {
            if (deadline != null && (earliest == null || deadline.before(earliest))) {
                earliest = deadline;
            }
        }
        return earliest;
    }

    /**
     * Rebuilds the deadline cache from every point under every item and list. Progress runs from
     * progressStart over progressSpan when the span is above 0; a cancel returns false with the
     * cache unchanged. Returns true when the cache changed.
     */
    public boolean RefetchEarliestDeadlines(ProgressListener listener, String progressPrefix, int progressStart, int progressSpan) {
        if (listener != null && progressPrefix != null) {
            listener.setMessage(progressPrefix);
        }
        // The results are collected in a fresh map, so a cancel part way through leaves the old
        // cache in place.
        HashMap<UUID, Date> deadlines = new HashMap<UUID, Date>();
        ArrayList<InspectionItem> items = GetInspectionItems();
        int index = 0;
        for (InspectionItem item : items) {
            for (InspectionList list : item.GetInspectionLists()) {
                for (InspectionSection section : list.GetInspectionSections()) {
                    for (InspectionPoint point : section.GetInspectionPoints()) {
                        // Cancellation is checked once per point, so even a large item stops
                        // promptly.
                        if (CancelCheck.isCancelled(listener)) {
                            return false;
                        }
                        // A point with no type counts as relevant.
                        boolean isDeadlineRelevant = point.GetType() == null || !IdentifierMatcher.matches(point.GetType(), 403);
                        // Points without a deadline are left out of the new map, so a deadline
                        // that has been cleared disappears from the cache after a refetch.
                        if (point.GetDeadline() != null && isDeadlineRelevant) {
                            deadlines.put(point.GetId(), point.GetDeadline());
                        }
                    }
                }
            }
            index++;
            if (listener != null && progressSpan > 0) {
                // Progress is reported after each item, multiplying before dividing to keep
                // integer precision. For example, start 10, span 40 and 4 items give 20, 30, 40
                // and 50. items.size() is at least 1 inside this loop.
                listener.setProgress(progressStart + index * progressSpan / items.size());
            }
        }
        // HashMap equality compares every point id and date. The new map is assigned even when it
        // is equal.
        boolean changed = !deadlines.equals(GetInspectionPointsDeadlines());
        _inspectionPointsDeadlines = deadlines;
        return changed;
    }

    /**
     * Drops the given points (deleted ones) from the deadline cache. Returns true when one was
     * there.
     */
    public boolean HandleRemovedDeadline(ArrayList<UUID> removedPointIds) {
        boolean changed = false;
        // removedPointIds must not be null, because the for-each loop would throw
        // NullPointerException. Ids without a cached deadline are ignored.
        for (UUID pointId : removedPointIds) {
            if (GetInspectionPointsDeadlines().remove(pointId) != null) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public Set<UUID> GetStaticFields() {
        // This is a copy: adding to it does not change the inspection, so use AddStaticField
        // instead.
        LinkedHashSet<UUID> set = new LinkedHashSet<UUID>();
        if (_staticFieldIds != null) {
            set.addAll(_staticFieldIds);
        }
        return set;
    }

    @Override
    public Set<UUID> GetExtraFields() {
        LinkedHashSet<UUID> set = new LinkedHashSet<UUID>();
        if (_extraFieldIds != null) {
            set.addAll(_extraFieldIds);
        }
        return set;
    }

    /**
     * Static fields first, then extra fields, each id once.
     */
    public Set<UUID> GetStaticAndExtraFields() {
        // For example, static {A, B} and extra {B, C} give A, B, C, with B kept at its static
        // position.
        LinkedHashSet<UUID> set = new LinkedHashSet<UUID>();
        set.addAll(GetStaticFields());
        set.addAll(GetExtraFields());
        return set;
    }

    @Override
    public void AddStaticField(UUID labelValueId) {
        // The set is created on first use, and adding an id that is already present changes
        // nothing.
        if (_staticFieldIds == null) {
            _staticFieldIds = new LinkedHashSet<UUID>();
        }
        _staticFieldIds.add(labelValueId);
    }

    @Override
    public void AddExtraField(UUID labelValueId) {
        if (_extraFieldIds == null) {
            _extraFieldIds = new LinkedHashSet<UUID>();
        }
        _extraFieldIds.add(labelValueId);
    }

    @Override
    public boolean DeleteStaticField(UUID labelValueId) {
        // A null set gives false without being created.
        return _staticFieldIds != null && _staticFieldIds.remove(labelValueId);
    }

    @Override
    public boolean DeleteExtraField(UUID labelValueId) {
        return _extraFieldIds != null && _extraFieldIds.remove(labelValueId);
    }

    @Override
    public ArrayList<UUID> GetFileAttachmentIds() {
        // The live list is returned, so every AddFileAttachment and RemoveFileAttachment variant
        // works on the stored list.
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
        // The position must lie between 0 and the current size; ArrayList throws
        // IndexOutOfBoundsException otherwise.
        GetFileAttachmentIds().add(position, fileAttachmentId);
    }

    @Override
    public void AddFileAttachment(ArrayList<UUID> fileAttachmentIds) {
        GetFileAttachmentIds().addAll(fileAttachmentIds);
    }

    @Override
    public void RemoveFileAttachment(UUID fileAttachmentId) {
        // A UUID argument selects remove(Object), so only the first occurrence of a duplicated id
        // is removed.
        GetFileAttachmentIds().remove(fileAttachmentId);
    }

    @Override
    public void ClearFileAttachments() {
        GetFileAttachmentIds().clear();
    }

    @Override
    public ArrayList<FileAttachment> GetFromXmlCreatedFileAttachments() {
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
    public Inspection TryGetCorrespondingInspection() {
        return this;
    }

    /**
     * Unsaved copy with new random ids, returned with all its parts in an ObjectListSet for
     * ObjectListSet.Save. The copy gets newName and the other texts, dates and fields of this
     * inspection; duplicateContacts copies customer and contractor, duplicateItems the objects,
     * each with its lists when duplicateLists is set. Signature files become copy jobs in
     * KeyValuePairs. Returns null when cancelled.
     */
    public ObjectListSet DuplicateRaw(String newName, boolean duplicateLists, AppDatabaseHelper db, boolean duplicateItems,
                                      boolean duplicateContacts, ProgressListener listener, int progressStart, int progressSpan,
                                      String progressPrefix) throws Exception {
        ObjectListSet result = new ObjectListSet();

        // The clone gets a fresh random id and starts with no contacts, items or fields.
        Inspection clone = new Inspection();
        clone.SetId(UUID.randomUUID());
        for (String prop : GetXmlProperties()) {
            // The prefix test skips all four signature columns: "sign" matches sign and
            // sign_photo, and "customer_sign" matches customer_sign and customer_sign_photo. The
            // db version is copied, and text arrives normalized because it passes through Get.
            if (!prop.equals(COL_ID) && !prop.startsWith(COL_SIGN) && !prop.startsWith(COL_CUSTOMER_SIGN)) {
                clone.Set(prop, Get(prop));
            }
        }
        // This runs after the loop so that newName replaces the copied name.
        clone.SetName(newName);

        // Each field row is duplicated under a new id. A field whose row no longer exists is left
        // out of the copy.
        for (UUID fieldId : GetStaticFields()) {
            LabelValue copy = DuplicateField(db, fieldId, result, clone);
            if (copy != null) {
                clone.AddStaticField(copy.GetId());
            }
        }
        for (UUID fieldId : GetExtraFields()) {
            LabelValue copy = DuplicateField(db, fieldId, result, clone);
            if (copy != null) {
                clone.AddExtraField(copy.GetId());
            }
        }

        // Copying a contact also yields its own label value copies, which are added to the result
        // so they are saved with it.
        if (duplicateContacts) {
            for (Contact contact : GetContacts()) {
                Contact copy = contact.DuplicateRaw(clone);
                clone.AddContact(copy);
                result.Contacts.add(copy);
                result.LabelValues.addAll(copy.GetFromXmlCreatedLabelValues());
            }
        }
        // This is the first cancel point; fields and contacts built so far are dropped with the
        // null result.
        if (CancelCheck.isCancelled(listener)) {
            return null;
        }

        if (duplicateItems) {
            ArrayList<InspectionItem> items = GetInspectionItems();
            // Each item gets an equal integer share of the span. For example, span 90 over 4 items
            // gives 22 each, with progress starting at +0, +22, +44 and +66, and the remainder is
            // never reported. With no items the loop is skipped.
            int span = items.size() > 0 ? progressSpan / items.size() : 0;
            int index = 0;
            for (InspectionItem item : items) {
                if (listener != null && progressSpan > 0) {
                    listener.setProgress(progressStart + index * span);
                }
                // Each item copy reports progress inside its own sub-range, so the whole run stays
                // within progressStart to progressStart + progressSpan.
                ObjectListSet itemCopy = item.DuplicateRaw(item.GetTitle(), item.GetCode(), duplicateLists, clone, listener,
                        progressStart + index * span, span, progressPrefix);
                // A null item copy or a cancel aborts the whole duplication. Everything gathered
                // so far is discarded.
                if (itemCopy == null || CancelCheck.isCancelled(listener)) {
                    return null;
                }
                result.AddAll(itemCopy);
                index++;
            }
        }

        result.AddAll(AttachmentFiles.duplicateRaw(this, clone, listener, clone));

        // Each signature file is checked on disk. The clone only gets a new id when the file
        // exists; otherwise the column stays null, because the property loop skipped it.
        File signFile = FileStorage.getSignFile(this);
        if (signFile != null && signFile.exists()) {
            // The new id is set before FileStorage.getSignFile(clone) is evaluated, so the target
            // path is asked for once the clone already holds that id.
            clone.SetSign(UUID.randomUUID());
            clone._tempFromXmlCreatedFileAttachmentSign = CopySignFile(db, signFile, clone.GetSign(), FileStorage.getSignFile(clone), listener, result);
        }
        File signPhotoFile = FileStorage.getSignPhotoFile(this);
        if (signPhotoFile != null && signPhotoFile.exists()) {
            clone.SetSignPhoto(UUID.randomUUID());
            // SetSignPhoto clears the clone's sign id set just above, so the clone ends up with
            // the photo id when both files exist.
            clone._tempFromXmlCreatedFileAttachmentSign = CopySignFile(db, signPhotoFile, clone.GetSignPhoto(), FileStorage.getSignPhotoFile(clone), listener, result);
        }
        File customerSignFile = FileStorage.getCustomerSignFile(this);
        if (customerSignFile != null && customerSignFile.exists()) {
            clone.SetCustomerSign(UUID.randomUUID());
            clone._tempFromXmlCreatedFileAttachmentCustomerSign = CopySignFile(db, customerSignFile, clone.GetCustomerSign(),
                    FileStorage.getCustomerSignFile(clone), listener, result);
        }
        File customerSignPhotoFile = FileStorage.getCustomerSignPhotoFile(this);
        if (customerSignPhotoFile != null && customerSignPhotoFile.exists()) {
            clone.SetCustomerSignPhoto(UUID.randomUUID());
            clone._tempFromXmlCreatedFileAttachmentCustomerSign = CopySignFile(db, customerSignPhotoFile, clone.GetCustomerSignPhoto(),
                    FileStorage.getCustomerSignPhotoFile(clone), listener, result);
        }

        // The inspection goes in last, after every object that belongs to it.
        result.Inspections.add(clone);
        return result;
    }

    private static LabelValue DuplicateField(AppDatabaseHelper db, UUID fieldId, ObjectListSet result, Inspection clone) {
        // db is used without a null check, so DuplicateRaw needs a helper whenever the inspection
        // has fields.
        LabelValue field = db.getLabelValue(fieldId);
        if (field == null) {
            return null;
        }
        LabelValue copy = field.Duplicate();
        copy.SetId(UUID.randomUUID());
        // The copy is recorded both on the clone and in the result, so it reaches the clone's
        // pending list and the batch save.
        clone.AddFromXmlCreatedLabelValue(copy);
        result.LabelValues.add(copy);
        return copy;
    }

    /**
     * Records the copy of a signature file as a job and returns its attachment row under the new id.
     */
    private static FileAttachment CopySignFile(AppDatabaseHelper db, File source, UUID newId, File target, ProgressListener listener,
                                               ObjectListSet result) {
        // GetFrom(source, db) returns a separate object, so changing its id leaves the stored row
        // of the original file untouched. The callers only pass files that exist.
        FileAttachment attachment = FileAttachment.GetFrom(source, db);
        attachment.SetId(newId);
        // No file is copied here. The job carries source and target, and the listener goes with
        // it, for when the set is saved.
        result.KeyValuePairs.add(new KeyValuePair(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, listener, source, target));
        result.FileAttachment.add(attachment);
        return attachment;
    }

    @Override
    public UUID GetParentId() {
        return null;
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
        bundle.putParcelable(GetIdBundleKey(), new ParcelUuid(GetId()));
    }

    public static Inspection DecodeFrom(Bundle bundle, AppDatabaseHelper db) {
        // The result is null when the key is missing or the helper finds no inspection with that
        // id.
        if (bundle.containsKey(BUNDLE_KEY_ID)) {
            return db.getInspection(((ParcelUuid) bundle.getParcelable(BUNDLE_KEY_ID)).getUuid());
        }
        return null;
    }

    @Override
    public Object Get(String column) {
        // The base class answers its own columns; this switch runs only when the base returns
        // null.
        Object result = super.Get(column);
        if (result != null || column == null) {
            return result;
        }
        switch (column) {
            case COL_NAME:
                // Text columns come back normalized, so copies and comparisons made through Get
                // see the normalized text, not the raw field.
                return GetName();
            case COL_CODE:
                return GetCode();
            case COL_COMMENT:
                return GetComment();
            case COL_INSPECTOR:
                return GetInspector();
            case COL_INSPECTION_DATE_START:
                return _inspectionDateStart;
            case COL_INSPECTION_DATE_END:
                return _inspectionDateEnd;
            case COL_NEXT_INSPECTION_DATE:
                return _nextInspectionDate;
            case COL_LAST_INSPECTION_DATE:
                return _lastInspectionDate;
            case COL_REPORT_SALUTATION:
                return GetReportSalutation();
            case COL_REPORT_CONTENT:
                return GetReportContent();
            case COL_REPORT_CUSTOMER:
                return GetReportCustomer();
            case COL_SIGN:
                return _sign;
            case COL_SIGN_PHOTO:
                return _signPhoto;
            case COL_CUSTOMER_SIGN:
                return _customerSign;
            case COL_CUSTOMER_SIGN_PHOTO:
                return _customerSignPhoto;
            case COL_MARK_AS_COMPLETE:
                return _markAsComplete;
            case COL_REINSPECTION_NECESSARY:
                return _reinspectionNecessary;
            // The deadline map and the attachment list go through their getters and are never
            // null. The field id sets are returned raw and may be null.
            case COL_INSPECTIONPOINTS_DEADLINES:
                return GetInspectionPointsDeadlines();
            case COL_ERROR:
                return _error;
            case COL_CHANGED_SINCE_LAST_SYNC:
                return _changedSinceLastSync;
            case COL_EXTENDED_PROPERTIES:
                return _extendedProperties;
            case COL_REMOTE_ID:
                return _remoteId;
            case COL_REMOTE_MODIFIED_DATE:
                return _remoteModifiedDate;
            case COL_SAMPLE_INSPECTION:
                return _sampleInspection;
            case COL_DURATION:
                return _duration;
            case COL_STATICFIELDS:
                return _staticFieldIds;
            case COL_EXTRAFIELDS:
                return _extraFieldIds;
            case COL_FILEATTACHMENTS:
                return GetFileAttachmentIds();
            default:
                return null;
        }
    }

    /**
     * Text from XML is converted; blank text leaves dates, ids and flags unchanged, null clears
     * dates and ids.
     */
    @Override
    public void Set(String column, Object value) {
        // The base Set receives every column first.
        super.Set(column, value);
        if (column == null) {
            return;
        }
        switch (column) {
            case COL_NAME:
                // Text columns take the value as it is, null included. A value that is not a
                // String throws ClassCastException.
                _name = (String) value;
                break;
            case COL_CODE:
                _code = (String) value;
                break;
            case COL_COMMENT:
                _comment = (String) value;
                break;
            case COL_INSPECTOR:
                _inspector = (String) value;
                break;
            case COL_REPORT_SALUTATION:
                _reportSalutation = (String) value;
                break;
            case COL_REPORT_CONTENT:
                _reportContent = (String) value;
                break;
            case COL_REPORT_CUSTOMER:
                _reportCustomer = (String) value;
                break;
            case COL_ERROR:
                _error = (String) value;
                break;
            case COL_EXTENDED_PROPERTIES:
                _extendedProperties = (String) value;
                break;
            case COL_REMOTE_ID:
                _remoteId = (String) value;
                break;
            case COL_DURATION:
                _duration = (String) value;
                break;
            case COL_INSPECTION_DATE_START:
                // For example, "" gives a null date for a non-null value and is ignored, null
                // clears the field, and a Date is stored as given.
                if (value == null || ToDate(value) != null) {
                    _inspectionDateStart = ToDate(value);
                }
                break;
            case COL_INSPECTION_DATE_END:
                if (value == null || ToDate(value) != null) {
                    _inspectionDateEnd = ToDate(value);
                }
                break;
            case COL_NEXT_INSPECTION_DATE:
                if (value == null || ToDate(value) != null) {
                    _nextInspectionDate = ToDate(value);
                }
                break;
            case COL_LAST_INSPECTION_DATE:
                if (value == null || ToDate(value) != null) {
                    _lastInspectionDate = ToDate(value);
                }
                break;
            case COL_REMOTE_MODIFIED_DATE:
                if (value == null || ToDate(value) != null) {
                    _remoteModifiedDate = ToDate(value);
                }
                break;
            case COL_SIGN:
                // Going through the setters keeps each pair exclusive. XML lists sign before
                // sign_photo, so when both hold ids the later SetSignPhoto clears the sign.
                if (value == null || ToUuid(value) != null) {
                    SetSign(ToUuid(value));
                }
                break;
            case COL_SIGN_PHOTO:
                if (value == null || ToUuid(value) != null) {
                    SetSignPhoto(ToUuid(value));
                }
                break;
            case COL_CUSTOMER_SIGN:
                if (value == null || ToUuid(value) != null) {
                    SetCustomerSign(ToUuid(value));
                }
                break;
            case COL_CUSTOMER_SIGN_PHOTO:
                if (value == null || ToUuid(value) != null) {
                    SetCustomerSignPhoto(ToUuid(value));
                }
                break;
            case COL_MARK_AS_COMPLETE:
                // A value that toBoolean cannot read (a null result) leaves the flag unchanged.
                if (InspectionSection.toBoolean(value) != null) {
                    _markAsComplete = InspectionSection.toBoolean(value);
                }
                break;
            case COL_REINSPECTION_NECESSARY:
                if (InspectionSection.toBoolean(value) != null) {
                    _reinspectionNecessary = InspectionSection.toBoolean(value);
                }
                break;
            case COL_CHANGED_SINCE_LAST_SYNC:
                if (InspectionSection.toBoolean(value) != null) {
                    _changedSinceLastSync = InspectionSection.toBoolean(value);
                }
                break;
            case COL_SAMPLE_INSPECTION:
                if (InspectionSection.toBoolean(value) != null) {
                    _sampleInspection = InspectionSection.toBoolean(value);
                }
                break;
        }
    }

    private static Date ToDate(Object value) {
        if (value instanceof String) {
            // Blank text is treated as no date, which Set reads as "leave unchanged" for a
            // non-null value.
            return StringUtils.isBlank((String) value) ? null : DateParser.parse((String) value);
        }
        // Any other value must be a Date or null; anything else throws ClassCastException.
        return (Date) value;
    }

    private static UUID ToUuid(Object value) {
        if (value instanceof String) {
            // A null parse result makes Set keep the current id rather than clear it.
            return UuidUtils.parse((String) value);
        }
        return (UUID) value;
    }

    /**
     * Null when both match, otherwise the first difference: the XML properties, then the objects,
     * matched in any order.
     */
    public String Equals_WithReason(Object obj, boolean skipId) {
        if (!(obj instanceof Inspection)) {
            return obj == null ? "OtherObj is NULL" : "OtherObj is not a Inspection";
        }
        Inspection other = (Inspection) obj;
        // The comparison goes through Get, so text is compared normalized, and the db version is
        // compared too.
        for (String prop : GetXmlProperties()) {
            if (skipId && prop.equals(COL_ID)) {
                continue;
            }
            if (!ObjectComparer.areEqual(Get(prop), other.Get(prop))) {
                return "Equals false for " + prop + " - " + Get(prop) + " - " + other.Get(prop);
            }
        }
        // Sizes are checked first, so the matching loop below only has to find each item once.
        if (GetInspectionItems().size() != other.GetInspectionItems().size()) {
            return "GetInspectionItems.size() doesnt equal!";
        }
        // This is a copy of the other's items. Each matched item is removed from it, so one item
        // cannot satisfy two equal items on this side.
        ArrayList<InspectionItem> unmatched = other.GetInspectionItems();
        for (InspectionItem item : GetInspectionItems()) {
            boolean found = false;
            for (int i = 0; i < unmatched.size(); i++) {
                if (item.Equals_WithReason(unmatched.get(i), skipId) == null) {
                    found = true;
                    unmatched.remove(i);
                    break;
                }
            }
            if (!found) {
                return "Didnt found InspectionItem in other obj " + item;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // With skipId false the ids are compared, so equal inspections share an id and hashCode,
        // built from the id, stays consistent with equals.
        return Equals_WithReason(obj, false) == null;
    }

    @Override
    public int hashCode() {
        return GetId() == null ? 0 : GetId().hashCode();
    }

    @Override
    public boolean IsHighlighted() {
        return _isHighlighted;
    }

    @Override
    public void SetHighlighted(boolean highlight) {
        _isHighlighted = highlight;
    }

    @Override
    public int GetViewType() {
        return ViewTypes.INSPECTION;
    }

    @Override
    public boolean IsSelectable() {
        return true;
    }

    @Override
    public boolean CanBeSelected() {
        return true;
    }

    @Override
    public Object GetObject() {
        return this;
    }

    @Override
    public String GetSearchString() {
        Contact customer = GetCustomer();
        // The customer's company is only included when a customer is found in memory or among the
        // loaded contacts.
        return StringUtils.join(" - ", GetCode(), GetName(), customer != null ? customer.GetCompany() : null);
    }

    @Override
    public String GetTitle(Context context) {
        return StringUtils.join(" - ", GetCode(), GetName());
    }

    @Override
    public String GetSubtitle(Context context) {
        // An inspection without a start date gets an empty subtitle.
        return GetInspectionDateStart() == null ? "" : DateFormatter.format(GetInspectionDateStart());
    }

    /**
     * Sort ids: 2 = inspection date, 5 = name, 57/58 = code; others pick the label value field
     * with that identifier. Missing values sort last.
     */
    @Override
    public Comparable GetSortObj_BySortType(FieldKey fieldKey, AppDatabaseHelper databaseHelper) {
        switch (fieldKey.getId()) {
            case 2:
                // The largest possible Date sorts undated inspections after all dated ones in
                // ascending order.
                return GetInspectionDateStart() == null ? new Date(Long.MAX_VALUE) : GetInspectionDateStart();
            case 5:
                // The name comes first, then the code, both lower-cased and joined with " ZZ ".
                return StringUtils.join(" ZZ ", GetName().toLowerCase(), GetCode().toLowerCase());
            case 57:
            case 58:
                // A blank code is replaced by "zzzzzzzzz", so these inspections sort after
                // inspections with a code, then by name.
                return StringUtils.isBlank(GetCode()) ? StringUtils.join(" ZZ ", "zzzzzzzzz", GetName().toLowerCase())
                        : StringUtils.join(" ZZ ", GetCode().toLowerCase(), GetName().toLowerCase());
            default:
                return FieldValue(fieldKey, databaseHelper, "zzzzzzzzz");
        }
    }

    @Override
    public Comparable GetCompareObj_BySortType(FieldKey fieldKey, AppDatabaseHelper databaseHelper) {
        switch (fieldKey.getId()) {
            case 2:
                // The formatted date text is used here instead of the Date, so the comparison
                // works on that text.
                return GetInspectionDateStart() == null ? "" : DateFormatter.formatDate(GetInspectionDateStart());
            case 5:
                return GetName().toLowerCase();
            case 57:
            case 58:
                return StringUtils.isBlank(GetCode()) ? "zzzzzzzzz" : GetCode().toLowerCase();
            default:
                return FieldValue(fieldKey, databaseHelper, "zzzzzzzzz");
        }
    }

    @Override
    public String GetSeparatorText(FieldKey fieldKey, AppDatabaseHelper databaseHelper) {
        switch (fieldKey.getId()) {
            case 2:
                return GetInspectionDateStart() == null ? "" : DateFormatter.formatDate(GetInspectionDateStart());
            case 5:
                return GetName().toUpperCase();
            case 57:
            case 58:
                // The separator text is upper-cased, unlike the lower-cased sort keys.
                return GetCode().toUpperCase();
            default:
                return FieldValue(fieldKey, databaseHelper, "");
        }
    }

    /**
     * The lower-cased value of the first static or extra field whose identifier matches the key;
     * missing when there is none or it is blank.
     */
    private String FieldValue(FieldKey fieldKey, AppDatabaseHelper databaseHelper, String missing) {
        // Static fields are searched before extra fields, and the first field whose identifier
        // matches decides the result, even when its value is blank.
        for (UUID fieldId : GetStaticAndExtraFields()) {
            LabelValue field = databaseHelper.getLabelValue(fieldId);
            if (field != null && IdentifierMatcher.matches(field.GetFieldIdentifier(), fieldKey.getId())) {
                if (StringUtils.isBlank(field.GetValue())) {
                    return missing;
                }
                // A readable date field returns its formatted text as it is; any other value is
                // lower-cased.
                return field.IsDate() && field.GetValue_AsDate() != null ? field.GetDateValue_AsString() : field.GetValue().toLowerCase();
            }
        }
        return missing;
    }

    /**
     * A null criterion passes. The inspection date filter keeps inspections whose start date lies
     * in its range (bounds inclusive, a null bound open); other criteria fail.
     */
    @Override
    public boolean IsFilterOk(FilterCriteria searchCriteria) {
        if (searchCriteria == null) {
            return true;
        }
        switch (searchCriteria.getType()) {
            case INSPECTION_DATE:
                // This assumes every INSPECTION_DATE criterion is a DateRangeFilter; any other
                // class throws ClassCastException.
                DateRangeFilter range = (DateRangeFilter) searchCriteria;
                // An inspection without a start date never passes a date range, even an open one.
                if (GetInspectionDateStart() == null) {
                    return false;
                }
                // The bounds are compared in milliseconds. A start equal to from passes, and with
                // from equal to until only that exact instant passes.
                if (range.getFrom() != null && GetInspectionDateStart().getTime() < range.getFrom().getTime()) {
                    return false;
                }
                return range.getUntil() == null || GetInspectionDateStart().getTime() <= range.getUntil().getTime();
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        // The item and contact counts read only what is loaded or linked in memory.
        return "Inspection - " + GetId() + " - " + GetCode() + " - " + GetName() + " - DbVersion: " + GetDbVersion()
                + " - InspectionItems: " + GetCountInspectionItems() + " - Contacts: " + GetContacts().size();
    }
}
