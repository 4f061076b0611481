/*
 * Maps one inspection item to the "inspectionitems" table through ORMLite and carries its title,
 * code, comment, inspector, report date, two status flags and a sign or sign-photo id. It also
 * holds ordered id sets of label values ("static" and "extra" fields), attachment ids, and an
 * eagerly loaded collection of child InspectionLists. Get and Set reach the columns by name; the
 * XML property list and Equals_WithReason walk that same name list. Duplicate copies the item and
 * saves each new object at once through the app's database helper, while DuplicateRaw builds
 * unsaved copies and pending file copies into an ObjectListSet for the caller to store. The
 * filter, separator and sort methods derive keys per FieldKey id, and the last three first hand
 * the work to AppSettings when it reports a custom rule.
 */
package com.dravanex.checklist.data;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelUuid;

import app.resources.StringIds;
import app.shared.core.adapters.ViewTypes;
import app.shared.core.dao.InspectionItemDao;
import app.tour.InspectionItemFragment;
import app.tour.TabFragment;
import app.export.dialog.SelectableItem;
import app.checklist.core.settings.AppSettings;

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
import com.dravanex.checklist.data.helper.ITabbable;
import com.dravanex.checklist.data.helper.ObjectListSet;
import com.dravanex.checklist.helper.CancelCheck;
import com.dravanex.checklist.helper.DateFormatter;
import com.dravanex.checklist.helper.DateParser;
import com.dravanex.checklist.helper.IdentifierMatcher;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.ObjectComparer;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.filter.CompletionFilter;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.filter.FilterCriteria;
import com.dravanex.checklist.helper.filter.ReinspectionFilter;
import com.dravanex.checklist.helper.filter.ReportDateFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The table is read and written through InspectionItemDao. Every column name used below must match
 * what that DAO and the Get/Set switches expect.
 */
@DatabaseTable(tableName = "inspectionitems", daoClass = InspectionItemDao.class)
public class InspectionItem extends DbObject implements ISettable, IGenericListItem, IFileAttachmentable, ITabbable,
        IBundleEncoder, ISerializable, SelectableItem, ILabelValueHolder {

    public static final String COL_TITLE = "title";
    public static final String COL_COMMENT = "comment";
    public static final String COL_INSPECTOR = "inspector";
    public static final String COL_CODE = "code";
    public static final String COL_REPORT_DATE = "report_date";
    public static final String COL_INSPECTION_ID = "inspection_id";
    public static final String COL_REINSPECTION_NECESSARY = "reinspection_necessary";
    public static final String COL_MARK_AS_COMPLETE = "mark_as_complete";
    public static final String COL_SIGN = "sign";
    public static final String COL_SIGN_PHOTO = "sign_photo";
    public static final String COL_INSPECTIONLISTS = "inspectionlists";

    /**
     * Created on first use by Log(), so the class needs no logger until one is asked for.
     */
    private static Logger _logger;

    @DatabaseField(columnName = COL_TITLE)
    private String _title;

    /**
     * This column has no COL_ constant; the literal "icon_res_name" is repeated in Get, Set and
     * GetStaticXmlProperties and must be kept identical in all of them.
     */
    @DatabaseField(columnName = "icon_res_name")
    private String _iconResName;

    @DatabaseField(columnName = COL_COMMENT)
    private String _comment;

    @DatabaseField(columnName = COL_CODE)
    private String _code;

    @DatabaseField(columnName = COL_REPORT_DATE)
    private Date _reportDate;

    @DatabaseField(columnName = COL_REINSPECTION_NECESSARY)
    private boolean _reinspectionNecessary;

    @DatabaseField(columnName = COL_MARK_AS_COMPLETE)
    private boolean _markAsComplete;

    /**
     * Stored as one serialized ArrayList, so order is kept and the same id may appear twice.
     * Positional inserts through AddFileAttachment(int, UUID) rely on the list type. The field
     * stays null until GetFileAttachmentIds creates it.
     */
    @DatabaseField(columnName = "fileattachments", dataType = DataType.SERIALIZABLE)
    private ArrayList<UUID> _fileAttachmentIds;

    @DatabaseField(columnName = COL_INSPECTOR)
    private String _inspector;

    /**
     * A LinkedHashSet drops duplicate ids and keeps insertion order. That order decides which
     * value counts as "first" in GetFirstLabelValueValue, GetAllExceptFirstLabelValueValues and
     * sort case 57, because static ids come before extra ids there.
     */
    @DatabaseField(columnName = "staticfields", dataType = DataType.SERIALIZABLE)
    private LinkedHashSet<UUID> _staticFieldIds;

    /**
     * Same rules as the static set. Equals_WithReason compares these ids when ids are not ignored,
     * and Duplicate rebuilds these values through the LabelValue constructor rather than
     * LabelValue.Duplicate.
     */
    @DatabaseField(columnName = "extrafields", dataType = DataType.SERIALIZABLE)
    private LinkedHashSet<UUID> _extraFieldIds;

    /**
     * Eager with maxEagerLevel 1, so the child lists come along when the item is loaded, but their
     * own foreign collections are not loaded eagerly by this mapping.
     */
    @ForeignCollectionField(maxEagerLevel = 1, eager = true)
    private Collection<InspectionList> _inspectionLists;

    /**
     * Nullable, like _signPhoto. SetSign and SetSignPhoto keep at most one of the two non-null.
     */
    @DatabaseField(columnName = COL_SIGN, canBeNull = true)
    private UUID _sign;

    @DatabaseField(columnName = COL_SIGN_PHOTO, canBeNull = true)
    private UUID _signPhoto;


    private boolean _isHighlighted = false;

    // Raw ersatz für XML
    private ArrayList<FileAttachment> _tempFromXmlCreatedFileAttachments;
    /**
     * Like the attachment list above, these are in-memory only. DuplicateRaw fills them on the new
     * item so the caller can store the new label values and sign file together with it.
     */
    private ArrayList<LabelValue> _tempFromXmlCreatedLabelValues;
    private FileAttachment _tempFromXmlCreatedFileAttachmentSign;

    /**
     * Used both as the key written by EncodeInto and as the only key DecodeFrom looks for.
     */
    public static final String BUNDLE_KEY_ID = "inspectionitem_id"; //$NON-NLS-1$

    // Constructor is only for ORMLite
    InspectionItem() {
    }

    /**
     * The parent may be null here. GetParentId then logs and returns null, and
     * TryGetCorrespondingInspection falls back to a database lookup.
     */
    public InspectionItem(Inspection pruefung) {
        SetInspection(pruefung);
    }

    /**
     * Creates the logger at most once per class, on first call, and hands back the same instance
     * afterwards.
     */
    protected static Logger Log() {
        if (_logger == null) {
            _logger = new Logger(InspectionItem.class);
        }
        return _logger;
    }

    @Override
    public void AddFileAttachment(UUID id) {
        // Appends even when the id is already in the list, because the backing type is an
        // ArrayList.
        GetFileAttachmentIds().add(id);
    }

    @Override
    public void AddFileAttachment(int position, UUID fileAttachmentId) {
        // Inserts before the given index; per ArrayList rules an index below 0 or above the
        // current size throws IndexOutOfBoundsException.
        GetFileAttachmentIds().add(position, fileAttachmentId);
    }

    @Override
    public void RemoveFileAttachment(UUID id) {
        // Removes only the first occurrence of the id; does nothing when the id is absent.
        GetFileAttachmentIds().remove(id);
    }

    @Override
    public ArrayList<UUID> GetFileAttachmentIds() {
        // Creates and keeps the list, so every caller gets a live, non-null list whose changes are
        // stored on the next save.
        if (_fileAttachmentIds == null) {
            _fileAttachmentIds = new ArrayList<UUID>();
        }

        return _fileAttachmentIds;
    }

    @Override
    public TabFragment GetFragment() {
        // Returns a fresh fragment on every call; the item is not handed to it here.
        return new InspectionItemFragment();
    }

    public String GetTitle() {
        // A null title reads as "" but the field stays null. GetIcon and GetCode instead write ""
        // back into their fields.
        if (_title == null) {
            return ""; //$NON-NLS-1$
        }
        return _title;
    }

    public void SetBezeichnung(String newValue) {
        _title = newValue;
    }

    /**
     * Stores "" into the field, so a later save writes an empty string rather than null.
     */
    public String GetIcon() {
        if (_iconResName == null) {
            _iconResName = ""; //$NON-NLS-1$
        }
        return _iconResName;
    }

    public void SetIcon(String newValue) {
        _iconResName = newValue;
    }

    public String GetComment() {
        if (_comment == null) {
            return ""; //$NON-NLS-1$
        }
        return _comment;
    }

    public void SetComment(String newValue) {
        this._comment = newValue;
    }

    public void SetInspector(String inspector) {
        this._inspector = inspector;
    }

    public String GetInspector() {
        if (_inspector == null) {
            return ""; //$NON-NLS-1$
        }
        return _inspector;
    }

    /**
     * Like GetIcon, replaces a null code with a stored "". GetTitle(Context), the sort methods and
     * the separator can therefore call toUpperCase or toLowerCase without a null check.
     */
    public String GetCode() {
        if (_code == null) {
            _code = ""; //$NON-NLS-1$
        }
        return _code;
    }

    public void SetCode(String newValue) {
        _code = newValue;
    }

    public Date GetReportDate() {
        return _reportDate;
    }

    public void SetReportDate(Date reportDate) {
        this._reportDate = reportDate;
    }

    public boolean IsReinspectionNecessary() {
        return _reinspectionNecessary;
    }

    /**
     * Takes a boxed Boolean that is unboxed on assignment, so passing null throws
     * NullPointerException. Set converts null to false before calling here.
     */
    public void SetReinspectionNecessary(Boolean value) {
        _reinspectionNecessary = value;
    }

    public boolean IsCompleted() {
        return _markAsComplete;
    }

    /**
     * Same unboxing rule as SetReinspectionNecessary: a null argument throws NullPointerException.
     */
    public void SetCompleted(Boolean value) {
        _markAsComplete = value;
    }

    /**
     * Kann null sein!
     */
    public Inspection GetInspection() {
        // Because the foreign field has foreignAutoRefresh off, an item loaded by ORMLite gets an
        // Inspection object whose fields other than its id are not filled until it is refreshed.
        return _inspection;
    }

    /**
     * Counts a fresh copy of the set, so the count is taken from the set as it is at the time of
     * the call.
     */
    public int GetCountStaticFields() {
        return GetStaticFields().size();
    }

    public int GetCountExtraFields() {
        return GetExtraFields().size();
    }

    /**
     * Returns early if the item already has any static or extra field, so a second call never adds
     * the default fields again. Otherwise AppSettings decides which defaults to add, using the
     * app's database helper.
     */
    public void InitDefaultStaticFields() throws Exception {
        if (GetStaticAndExtraFields().size() > 0) {
            return;
        }

        AppSettings.getInstance().initDefaultStaticFields(this, ChecklistActivity.getAppContext().getDatabaseHelper());
    }

    @Override
    public void AddStaticField(UUID labelValueId) {
        if (_staticFieldIds == null) {
            _staticFieldIds = new LinkedHashSet<UUID>();
        }

        _staticFieldIds.add(labelValueId);
    }

    @Override
    public boolean DeleteStaticField(UUID labelValueId) {
        if (_staticFieldIds != null) {
            // Returns true only when the id was present; an item whose set was never created
            // answers false.
            return _staticFieldIds.remove(labelValueId);
        }
        return false;
    }

    @Override
    public Set<UUID> GetStaticFields() {
        // Returns a copy, so callers may iterate it while changing the item; changes must go
        // through AddStaticField and DeleteStaticField to reach the stored set.
        LinkedHashSet<UUID> result = new LinkedHashSet<UUID>();
        if (_staticFieldIds == null) {
            _staticFieldIds = new LinkedHashSet<UUID>();
        }

        result.addAll(_staticFieldIds);
        return result;
    }

    @Override
    public void AddExtraField(UUID labelValueId) {
        if (_extraFieldIds == null) {
            _extraFieldIds = new LinkedHashSet<UUID>();
        }

        _extraFieldIds.add(labelValueId);
    }

    @Override
    public boolean DeleteExtraField(UUID labelValueId) {
        if (_extraFieldIds != null) {
            return _extraFieldIds.remove(labelValueId);
        }
        return false;
    }

    @Override
    public Set<UUID> GetExtraFields() {
        // Like GetStaticFields, creates the stored set if needed and hands out a copy.
        LinkedHashSet<UUID> result = new LinkedHashSet<UUID>();
        if (_extraFieldIds == null) {
            _extraFieldIds = new LinkedHashSet<UUID>();
        }

        result.addAll(_extraFieldIds);
        return result;
    }

    public Set<UUID> GetStaticAndExtraFields() {
        // Static ids come first, then extra ids. An id present in both sets appears once, at its
        // static position.
        LinkedHashSet<UUID> result = new LinkedHashSet<UUID>();

        result.addAll(GetStaticFields());
        result.addAll(GetExtraFields());

        return result;
    }

    /**
     * Loads each field's LabelValue by id and joins the non-empty values with " / ". Date fields
     * whose value parses to a date use the formatted date text; other fields use their raw value.
     * Example: values "A", "" and "B" build "A / B / ", which the trailing trim below turns into
     * "A / B".
     */
    public String GetStaticAndExtraFieldValues() {
        String result = ""; //$NON-NLS-1$
        for (UUID currentId : GetStaticAndExtraFields()) {
            LabelValue currentLabelValue = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(currentId);

            if (StringUtils.isEmpty(currentLabelValue.GetValue())) {
                continue;
            }


            if (currentLabelValue.IsDate() && currentLabelValue.GetValue_AsDate() != null) {
                result = result + currentLabelValue.GetDateValue_AsString() + " / ";
            } else {
                result = result + currentLabelValue.GetValue() + " / ";
            }
        }

        // Drops only the last separator. With no non-empty values the result stays "".
        if (result.endsWith(" / ")) {
            result = result.substring(0, result.length() - " / ".length());
        }

        return result;
    }

    /**
     * Creates an ArrayList when the collection was never loaded or assigned, then appends the list
     * to it.
     */
    public void AddInspectionList(InspectionList list) {
        if (_inspectionLists == null) {
            _inspectionLists = new ArrayList<InspectionList>();
        }

        _inspectionLists.add(list);
    }

    /**
     * Returns a copy of the child lists, so removing from the result does not detach a list from
     * the item.
     */
    public List<InspectionList> GetInspectionLists() {
        ArrayList<InspectionList> result = new ArrayList<InspectionList>();
        if (_inspectionLists == null) {
            _inspectionLists = new ArrayList<InspectionList>();
        }

        result.addAll(_inspectionLists);
        return result;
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
        if (_tempFromXmlCreatedFileAttachments == null) {
            _tempFromXmlCreatedFileAttachments = new ArrayList<FileAttachment>();
        }

        _tempFromXmlCreatedFileAttachments.add(fileAttachment);
    }

    /**
     * Returns only the one sign attachment last given to AddFromXmlCreatedFileAttachmentSign, or
     * null.
     */
    public FileAttachment GetFromXmlCreatedFileAttachmentSign() {
        return _tempFromXmlCreatedFileAttachmentSign;
    }

    /**
     * Holds a single attachment: a later call replaces the earlier one rather than adding to it.
     */
    public void AddFromXmlCreatedFileAttachmentSign(FileAttachment fileAttachment) {
        this._tempFromXmlCreatedFileAttachmentSign = fileAttachment;
    }

    /**
     * Same lazy, in-memory pattern as the attachment list; DuplicateRaw adds each copied label
     * value here.
     */
    public ArrayList<LabelValue> GetFromXmlCreatedLabelValues() {
        if (_tempFromXmlCreatedLabelValues == null) {
            _tempFromXmlCreatedLabelValues = new ArrayList<LabelValue>();
        }

        return _tempFromXmlCreatedLabelValues;
    }

    public void AddFromXmlCreatedLabelValue(LabelValue labelValue) {
        if (_tempFromXmlCreatedLabelValues == null) {
            _tempFromXmlCreatedLabelValues = new ArrayList<LabelValue>();
        }

        _tempFromXmlCreatedLabelValues.add(labelValue);
    }

    /**
     * Sets the object that ORMLite writes into inspection_id on the next save.
     */
    public void SetInspection(Inspection inspection) {
        this._inspection = inspection;
    }

    /**
     * Foreign column holding the parent inspection's id. With foreignAutoRefresh off, loading the
     * item does not load the inspection's other fields.
     */
    @DatabaseField(columnName = COL_INSPECTION_ID, foreign = true, foreignAutoRefresh = false)
    private Inspection _inspection;

    @Override
    public Inspection TryGetCorrespondingInspection() {
        // When no parent is attached, reloads this item from the database by its id and takes the
        // parent from that copy. The item must already be stored under that id for the lookup to
        // yield an item.
        if (GetInspection() == null) {
            return ChecklistActivity.getAppContext().getDatabaseHelper().getInspectionItem(GetId()).GetInspection();
        }

        return _inspection;
    }

    /**
     * Passing null as the target inspection makes Duplicate place the copy under this item's own
     * inspection.
     */
    public InspectionItem Duplicate(String newItemTitle, ProgressListener progressChangeListener, int progressStart, int progressSpan,
                                    String progressChangeNamePrefix) throws Exception {
        return Duplicate(newItemTitle, null, progressChangeListener, progressStart, progressSpan, progressChangeNamePrefix);
    }

    /**
     * UnterstÃ¼tzt Abort return null
     */
    public ObjectListSet DuplicateRaw(String newListTitle, String code, boolean duplicateNeuePruefpunkte,
                                      Inspection newInspection,
                                      ProgressListener progressChangeListener, int progressStart, int progressSpan, String progressChangeNamePrefix) throws Exception {

        // Builds a full copy of the item and, on request, its lists, but saves nothing itself;
        // every new object and every pending file copy is gathered in the returned set. It returns
        // null as soon as the listener reports a cancel.
        ObjectListSet result = new ObjectListSet();

        // The copy gets a new random id, the given code and title, and this item's db version. The
        // comment, inspector, date, flags and icon are copied as they are.
        InspectionItem newInspectionItem = new InspectionItem(newInspection);
        newInspectionItem.SetId(UUID.randomUUID());
        newInspectionItem.SetCode(code);
        newInspectionItem.SetDbVersion(GetDbVersion());
        newInspectionItem.SetBezeichnung(newListTitle);

        newInspectionItem.SetComment(GetComment());
        newInspectionItem.SetInspector(GetInspector());
        newInspectionItem.SetReportDate(GetReportDate());
        newInspectionItem.SetCompleted(IsCompleted());
        newInspectionItem.SetReinspectionNecessary(IsReinspectionNecessary());
        newInspectionItem.SetIcon(GetIcon());

        // Each extra field is rebuilt from its label, label resource, value and field identifier
        // and given a new random id. It is registered on the new item by id and kept both in the
        // new item's temp list and in the result set.
        for (UUID xyzId : GetExtraFields()) {
            LabelValue xyz = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(xyzId);
            String value = xyz.GetValue();

            LabelValue newXyz = new LabelValue(xyz.GetLabel(), xyz.GetLabelRes(),
                    value, xyz.GetFieldIdentifier());

            newXyz.SetDbVersion(xyz.GetDbVersion());
            newXyz.SetId(UUID.randomUUID());

            newInspectionItem.AddExtraField(newXyz.GetId());
            newInspectionItem.AddFromXmlCreatedLabelValue(newXyz);
            result.LabelValues.add(newXyz);
        }

        // Static fields are copied with LabelValue.Duplicate instead, then given a new random id
        // and registered in the same three places.
        for (UUID xyzId : GetStaticFields()) {
            LabelValue newXyz = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(xyzId).Duplicate();
            newXyz.SetId(UUID.randomUUID());

            newInspectionItem.AddStaticField(newXyz.GetId());
            newInspectionItem.AddFromXmlCreatedLabelValue(newXyz);
            result.LabelValues.add(newXyz);
        }

        // Checked after the fields have been copied, so a cancel before any list work still yields
        // null rather than a partial set.
        if (CancelCheck.isCancelled(progressChangeListener)) {
            return null;
        }

        // Child lists are copied only when the flag is set and this item has at least one list.
        if (duplicateNeuePruefpunkte && GetInspectionLists().size() > 0) {
            int i = 0;
            int max = GetInspectionLists().size();
            // Progress share per list. Example: span 60 and 4 lists gives 15, and the loop below
            // reports start + 0, 15, 30 and 45 after the four lists.
            float onePercent = progressSpan / (float) max;

            for (InspectionList pruefliste : GetInspectionLists()) {
                if (progressChangeListener != null) {
                    if (progressChangeNamePrefix != null) {
                        progressChangeListener.setMessage(progressChangeNamePrefix + "\n" + ChecklistActivity.getAppContext().getResources().getString(StringIds.pruefliste) + " " + (i + 1) + "/" + max); //$NON-NLS-1$
                    } else {
                        progressChangeListener.setMessage(ChecklistActivity.getAppContext().getResources().getString(StringIds.pruefliste) + " " + (i + 1) + "/" + max); //$NON-NLS-1$
                    }

                    if (CancelCheck.isCancelled(progressChangeListener)) {
                        return null;
                    }
                }

                // Each child list is copied under the new item with its own title and code. The
                // zero start and span passed to the child keep the overall progress numbers here
                // in this method.
                ObjectListSet temp = pruefliste.DuplicateRaw(pruefliste.GetTitle(),
                        pruefliste.GetCode(), true,
                        newInspectionItem,
                        true, progressChangeListener, 0, 0);

                if (CancelCheck.isCancelled(progressChangeListener)) {
                    return null;
                }

                // Merges everything the child copy produced (lists, their contents and pending
                // files) into this method's result.
                result.AddAll(temp);

                if (CancelCheck.isCancelled(progressChangeListener)) {
                    return null;
                }

                if (progressChangeListener != null) {
                    // Progress is set only when a start or span was given; 0 and 0 mean the caller
                    // tracks progress itself.
                    if (progressStart > 0 || progressSpan > 0) {
                        progressChangeListener.setProgress(progressStart + (int) (i * onePercent));
                    }

                    if (CancelCheck.isCancelled(progressChangeListener)) {
                        return null;
                    }
                }


                i++;
            }
        }

        // Attachment copies for the new item are gathered in raw form into the same result as
        // well.
        result.AddAll(AttachmentFiles.duplicateRaw(this, newInspectionItem, progressChangeListener, newInspection));

        // SIGN file IF EXISTS CHECK
        File mSignFile = FileStorage.getSignFile(this);
        // The new sign id is assigned before the target path is asked for, so the path is
        // requested for an item that already carries its new id.
        if (mSignFile != null && mSignFile.exists()) {
            UUID uuid = UUID.randomUUID();
            newInspectionItem.SetSign(uuid);

            FileAttachment fileAttachment = FileAttachment.GetFrom(mSignFile, ChecklistActivity.getAppContext().getDatabaseHelper());
            fileAttachment.SetId(uuid);

            newInspectionItem.AddFromXmlCreatedFileAttachmentSign(fileAttachment);

            File targetFile = FileStorage.getSignFile(newInspectionItem);
            // The file is not copied here. The copy is queued as a KeyValuePair of type
            // COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED for whoever processes the set.
            result.KeyValuePairs.add(new KeyValuePair(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, progressChangeListener,
                    mSignFile, targetFile));

            result.FileAttachment.add(fileAttachment);
        }

        // IMAGE FOR SIGN file IF EXISTS CHECK
        File mSignPhotoFile = FileStorage.getSignPhotoFile(this);
        // SetSignPhoto clears the sign id, so when both source files exist the new item ends up
        // with only the sign-photo id, and this attachment replaces the sign attachment in the
        // single temp slot.
        if (mSignPhotoFile != null && mSignPhotoFile.exists()) {
            UUID uuid = UUID.randomUUID();
            newInspectionItem.SetSignPhoto(uuid);

            FileAttachment fileAttachment = FileAttachment.GetFrom(mSignPhotoFile, ChecklistActivity.getAppContext().getDatabaseHelper());
            fileAttachment.SetId(uuid);

            newInspectionItem.AddFromXmlCreatedFileAttachmentSign(fileAttachment);

            File targetFile = FileStorage.getSignPhotoFile(newInspectionItem);
            result.KeyValuePairs.add(new KeyValuePair(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, progressChangeListener,
                    mSignPhotoFile, targetFile));

            result.FileAttachment.add(fileAttachment);
        }

        // newInspection is dereferenced here, so DuplicateRaw needs a non-null target inspection.
        newInspection.AddInspectionItem(newInspectionItem);
        result.InspectionItems.add(newInspectionItem);

        return result;
    }

    /**
     * Sets null for aborted
     */
    public InspectionItem Duplicate(String newItemTitle, Inspection newItemInspection, ProgressListener progressChangeListener, int progressStart, int progressSpan,
                                    String progressChangeNamePrefix) throws Exception {

        // A null target inspection means the copy is placed under this item's own inspection, read
        // from GetInspection.
        Inspection inspection = newItemInspection;

        // Read before any work. On failure the exception is rethrown when not all operations
        // auto-commit, so the caller's transaction can fail as a whole; otherwise it is logged and
        // null is returned.
        boolean isAllAutoCommit = ChecklistActivity.getAppContext().getDatabaseHelper().isAllAutoCommit();
        try {
            if (newItemInspection == null) {
                inspection = this.GetInspection();
            }

            InspectionItem itemToReturn = new InspectionItem(inspection);

            itemToReturn.SetBezeichnung(newItemTitle);
            // Unlike DuplicateRaw, which takes the code as a parameter, this path keeps the
            // original code and takes only the title from the caller.
            itemToReturn.SetCode(GetCode());
            itemToReturn.SetDbVersion(GetDbVersion());

            itemToReturn.SetComment(GetComment());
            itemToReturn.SetInspector(GetInspector());
            itemToReturn.SetReportDate(GetReportDate());
            itemToReturn.SetCompleted(IsCompleted());
            itemToReturn.SetReinspectionNecessary(IsReinspectionNecessary());
            itemToReturn.SetIcon(GetIcon());

            // Each extra field is rebuilt and saved before its id is added, so the new item only
            // ever refers to label values that have been stored.
            for (UUID xyzId : GetExtraFields()) {
                LabelValue xyz = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(xyzId);

                String value = xyz.GetValue();

                LabelValue newXyz = new LabelValue(xyz.GetLabel(), xyz.GetLabelRes(),
                        value, xyz.GetFieldIdentifier());
                newXyz.SetDbVersion(xyz.GetDbVersion());

                ChecklistActivity.getAppContext().getDatabaseHelper().saveLabelValue(newXyz);

                itemToReturn.AddExtraField(newXyz.GetId());
            }

            // Saved once before the static fields and child lists are copied, so the item exists
            // in the database before lists that name it as their parent are created.
            ChecklistActivity.getAppContext().getDatabaseHelper().saveInspectionItem(itemToReturn);

            // Static fields are copied through LabelValue.Duplicate and saved one by one, like the
            // extra fields.
            for (UUID xyzId : GetStaticFields()) {
                LabelValue newXyz = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(xyzId).Duplicate();

                ChecklistActivity.getAppContext().getDatabaseHelper().saveLabelValue(newXyz);

                itemToReturn.AddStaticField(newXyz.GetId());
            }

            // The first quarter of the span covers the field copies. Example: start 0 and span 100
            // reports 25 here.
            if (progressChangeListener != null) {
                if (progressStart > 0 || progressSpan > 0) {
                    progressChangeListener.setProgress(progressStart + (progressSpan / 4));
                }

                if (CancelCheck.isCancelled(progressChangeListener)) {
                    return null;
                }
            }

            // The remaining three quarters are shared out across the lists. Example: span 10 gives
            // 10 / 4 = 2 by integer division, leaving 8 for the lists.
            int subListSpan = progressSpan - (progressSpan / 4);

            int i = 0;
            // With no lists, max is 0 and the loop body never runs, so the division by max below
            // is never reached.
            int max = GetInspectionLists().size();

            for (InspectionList pruefliste : GetInspectionLists()) {
                if (progressChangeListener != null) {
                    if (progressChangeNamePrefix != null) {
                        progressChangeListener.setMessage(progressChangeNamePrefix + "\n" + ChecklistActivity.getAppContext().getResources().getString(StringIds.pruefliste) + " " + (i + 1) + "/" + max); //$NON-NLS-1$
                    } else {
                        progressChangeListener.setMessage(ChecklistActivity.getAppContext().getResources().getString(StringIds.pruefliste) + " " + (i + 1) + "/" + max); //$NON-NLS-1$
                    }

                    if (CancelCheck.isCancelled(progressChangeListener)) {
                        return null;
                    }
                }

                // The child copy is made under the new item; zero start and span leave overall
                // progress in this method.
                InspectionList element = pruefliste.Duplicate(pruefliste.GetTitle(),
                        itemToReturn,
                        true, progressChangeListener, 0, 0);

                if (CancelCheck.isCancelled(progressChangeListener)) {
                    return null;
                }

                // The copied list is refreshed from the database before its cached summary values
                // are recomputed. The three summary columns are written only when
                // RefetchAllCachingFieldsTogether returns true.
                ChecklistActivity.getAppContext().getDatabaseHelper().refreshInspectionList(element, false);

                if (element.RefetchAllCachingFieldsTogether()) {
                    ChecklistActivity.getAppContext().getDatabaseHelper().saveColumn(element, "earliest_deadline");
                    ChecklistActivity.getAppContext().getDatabaseHelper().saveColumn(element, "count_dangerous_assessments");
                    ChecklistActivity.getAppContext().getDatabaseHelper().saveColumn(element, "most_dangerous_assessment");
                }

                if (progressChangeListener != null) {
                    if (progressStart > 0 || progressSpan > 0) {
                        // Example: start 0, span 100 and 3 lists give 25 + i * 75 / 3, that is 25,
                        // 50 and 75, before the final 100 below.
                        progressChangeListener.setProgress(progressStart + (progressSpan / 4) + i * subListSpan / max);
                    }

                    if (CancelCheck.isCancelled(progressChangeListener)) {
                        return null;
                    }
                }

                i++;
            }

            if (progressChangeListener != null) {
                if (progressStart > 0 || progressSpan > 0) {
                    progressChangeListener.setProgress(progressStart + progressSpan);
                }

                if (CancelCheck.isCancelled(progressChangeListener)) {
                    return null;
                }
            }

            // Saved again so the item is stored after its child lists have been copied, before the
            // attachment step runs.
            ChecklistActivity.getAppContext().getDatabaseHelper().saveInspectionItem(itemToReturn);

            // ATTACHMENT FILES CHECK
            AttachmentFiles.duplicate(this, itemToReturn, progressChangeListener, false, true);

            for (FileAttachment fileAttachment : itemToReturn.GetFromXmlCreatedFileAttachments()) {
                ChecklistActivity.getAppContext().getDatabaseHelper().saveFileAttachment(fileAttachment);
            }

            // SIGN file IF EXISTS CHECK
            File mSignFile = FileStorage.getSignFile(this);
            // Unlike DuplicateRaw, the sign file is copied at once to the path for the new sign
            // id, and the copy is announced as created and changed.
            if (mSignFile != null && mSignFile.exists()) {
                itemToReturn.SetSign(UUID.randomUUID());
                File targetFile = FileStorage.getSignFile(itemToReturn);
                FileStorage.copy(mSignFile, targetFile);

                AttachmentFiles.notifyFileCreated(ChecklistActivity.getAppContext(), targetFile.getPath());
                AttachmentFiles.notifyFileChanged(ChecklistActivity.getAppContext(), targetFile.getPath(), null);
            }

            // IMAGE FOR SIGN file IF EXISTS CHECK
            File mSignPhotoFile = FileStorage.getSignPhotoFile(this);
            // Same as the sign block. If both files exist, SetSignPhoto clears the sign id that
            // was just set, so only the sign-photo id remains on the new item.
            if (mSignPhotoFile != null && mSignPhotoFile.exists()) {
                itemToReturn.SetSignPhoto(UUID.randomUUID());
                File targetFile = FileStorage.getSignPhotoFile(itemToReturn);
                FileStorage.copy(mSignPhotoFile, targetFile);

                AttachmentFiles.notifyFileCreated(ChecklistActivity.getAppContext(), targetFile.getPath());
                AttachmentFiles.notifyFileChanged(ChecklistActivity.getAppContext(), targetFile.getPath(), null);
            }

            // The final save stores the sign or sign-photo id assigned above.
            ChecklistActivity.getAppContext().getDatabaseHelper().saveInspectionItem(itemToReturn);

            return itemToReturn;
        } catch (Exception ex) {
            if (!isAllAutoCommit) {
                throw ex;
            }

            Log().error("Duplicate InspectionItem", ex, this);
            return null;
        }
    }

    @Override
    public UUID GetParentId() {
        // Returns the parent's id, or logs the item's id and returns null when no parent is
        // attached.
        if (_inspection != null) {
            return _inspection.GetId();
        }

        Log().info("GetParentId() Pruefung is NULL! " + GetId()); //$NON-NLS-1$
        return null;
    }

    @Override
    public String GetTitle(Context context) {
        // Joins code and title with " - " for list display.
        return StringUtils.join(" - ", new String[]{GetCode(), GetTitle()});
    }

    @Override
    public int GetViewType() {
        return ViewTypes.INSPECTION_ITEM;
    }

    @Override
    public Object GetObject() {
        return this;
    }

    @Override
    public String GetSearchString() {
        // Extends the display text with every non-empty field value, so building it loads each of
        // the item's label values from the database.
        return StringUtils.join(" - ", new String[]{GetCode(), GetTitle(),
                GetStaticAndExtraFieldValues()});
    }

    /**
     * Skips the first id in the combined order even when it does not resolve, then joins the
     * remaining resolvable values with " / ". The result stays null when no id after the first
     * resolves.
     */
    public String GetAllExceptFirstLabelValueValues(AppDatabaseHelper helper) {
        String value = null;
        boolean first = true;
        for (UUID item : GetStaticAndExtraFields()) {
            LabelValue labelValue = helper.getLabelValue(item);

            if (first) {
                first = false;
                continue;
            }

            if (labelValue == null) {
                continue;
            }

            if (labelValue.IsDate()) {
                value = StringUtils.join(" / ", new String[]{value, labelValue.GetDateValue_AsString()});
            } else {
                value = StringUtils.join(" / ", new String[]{value, labelValue.GetValue()});
            }
        }

        return value;
    }

    /**
     * Looks only at the first id in the combined order and stops there. It returns null when the
     * item has no fields or that first id does not resolve.
     */
    public String GetFirstLabelValueValue(AppDatabaseHelper helper) {
        String value = null;

        for (UUID item : GetStaticAndExtraFields()) {
            LabelValue labelValue = helper.getLabelValue(item);

            if (labelValue != null) {
                if (labelValue.IsDate()) {
                    value = labelValue.GetDateValue_AsString();
                } else {
                    value = labelValue.GetValue();
                }
            }

            break;
        }

        return value;
    }

    @Override
    public String GetSubtitle(Context context) {
        return "";
    }

    @Override
    public boolean IsSelectable() {
        return true;
    }

    @Override
    public boolean CanBeSelected() {
        return true;
    }

    /**
     * The superclass handles its names first, then this method sets the matching field. Strings
     * are parsed for sign ids, the report date and both flags; an empty string leaves that field
     * unchanged, while null clears it or sets false. Text columns are cast directly, so a
     * non-String value throws ClassCastException.
     */
    @Override
    public void Set(String fieldName, Object value) {
        super.Set(fieldName, value);

        if (fieldName == null) {
            return;
        }

        if (fieldName.equals(COL_SIGN)) {
            if (value == null) {
                SetSign(null);
            } else if (value instanceof String) {
                String tempString = (String) value;

                if (!StringUtils.isEmpty(tempString)) {
                    SetSign(UuidUtils.parse(tempString));
                }
            } else {
                SetSign((UUID) value);
            }
        } else if (fieldName.equals(COL_SIGN_PHOTO)) {
            if (value == null) {
                SetSignPhoto(null);
            } else if (value instanceof String) {
                String tempString = (String) value;

                if (!StringUtils.isEmpty(tempString)) {
                    SetSignPhoto(UuidUtils.parse(tempString));
                }
            } else {
                SetSignPhoto((UUID) value);
            }
        } else if (fieldName.equals(COL_TITLE)) {
            SetBezeichnung((String) value);
        } else if (fieldName.equals(COL_CODE)) {
            SetCode((String) value);
        } else if (fieldName.equals("icon_res_name")) {
            SetIcon((String) value);
        } else if (fieldName.equals(COL_COMMENT)) {
            SetComment((String) value);
        } else if (fieldName.equals(COL_INSPECTOR)) {
            SetInspector((String) value);
        } else if (fieldName.equals(COL_INSPECTION_ID)) {
            // A string is parsed and the inspection is loaded by that id; any failure is printed
            // and the old parent stays. An Inspection is assigned directly, and any other value,
            // null included, is ignored.
            if (value instanceof String) {
                try {
                    UUID uuid = UuidUtils.parse((String) value);

                    SetInspection(ChecklistActivity.getAppContext().getDatabaseHelper().getInspection(uuid));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (value instanceof Inspection) {
                SetInspection((Inspection) value);
            }
        } else if (fieldName.equals(COL_REPORT_DATE)) {
            if (value != null) {
                if (value instanceof String) {
                    String tempValue = (String) value;

                    if (!StringUtils.isEmpty(tempValue)) {
                        SetReportDate(DateParser.parse(tempValue));
                    }
                } else {
                    SetReportDate((Date) value);
                }
            } else {
                SetReportDate(null);
            }
        } else if (fieldName.equals(COL_REINSPECTION_NECESSARY)) {
            if (value instanceof String) {
                String tempString = (String) value;

                if (!StringUtils.isEmpty(tempString)) {
                    SetReinspectionNecessary(Boolean.parseBoolean(tempString));
                }
            } else {
                // A non-string value is read as false when null and must otherwise be a Boolean.
                SetReinspectionNecessary(value != null && (Boolean) value);
            }
        } else if (fieldName.equals(COL_MARK_AS_COMPLETE)) {
            if (value instanceof String) {
                String tempString = (String) value;

                if (!StringUtils.isEmpty(tempString)) {
                    SetCompleted(Boolean.parseBoolean(tempString));
                }
            } else {
                // Same conversion as the reinspection flag: null becomes false, and any other
                // non-string value must be a Boolean.
                SetCompleted(value != null && (Boolean) value);
            }
        }
    }

    @Override
    public Object Get(String fieldName) {
        // A non-null answer from the superclass wins, so the names it serves never reach the
        // switch below. "id" and "db_version" from the XML list have no branch here, so their
        // values come only from super.Get.
        Object result = super.Get(fieldName);
        if (result != null) {
            return result;
        }

        if (fieldName == null) {
            return null;
        }

        if (fieldName.equals(COL_TITLE)) {
            return GetTitle();
        } else if (fieldName.equals(COL_COMMENT)) {
            return GetComment();
        } else if (fieldName.equals(COL_INSPECTOR)) {
            return GetInspector();
        } else if (fieldName.equals("icon_res_name")) {
            return GetIcon();
        } else if (fieldName.equals(COL_CODE)) {
            return GetCode();
        } else if (fieldName.equals(COL_REPORT_DATE)) {
            return GetReportDate();
        } else if (fieldName.equals(COL_INSPECTION_ID)) {
            return GetInspection();
        } else if (fieldName.equals(COL_REINSPECTION_NECESSARY)) {
            return IsReinspectionNecessary();
        } else if (fieldName.equals(COL_MARK_AS_COMPLETE)) {
            return IsCompleted();
        } else if (fieldName.equals(COL_SIGN)) {
            return GetSign();
        } else if (fieldName.equals(COL_SIGN_PHOTO)) {
            return GetSignPhoto();
        } else if (fieldName.equals("fileattachments")) {
            return GetFileAttachmentIds();
        } else if (fieldName.equals("extrafields")) {
            // These two branches return the stored sets themselves, which are null until first
            // used, whereas GetExtraFields and GetStaticFields create the set and return a copy.
            return _extraFieldIds;
        } else if (fieldName.equals("staticfields")) {
            return _staticFieldIds;
        }

        return null;
    }

    @Override
    public void ClearFileAttachments() {
        // Clears the stored list in place; the ids are gone from the database after the next save.
        GetFileAttachmentIds().clear();
    }

    @Override
    public void AddFileAttachment(ArrayList<UUID> fileAttachmentsToAdd) {
        // Appends all given ids in order, keeping any duplicates.
        GetFileAttachmentIds().addAll(fileAttachmentsToAdd);
    }

    @Override
    public ArrayList<String> GetXmlProperties() {
        return GetStaticXmlProperties();
    }

    /**
     * Kann null sein!
     *
     * @return sign
     */
    public UUID GetSign() {
        return _sign;
    }

    /**
     * Passing null clears only the sign id and leaves a present sign-photo id in place.
     */
    public void SetSign(UUID sign) {
        this._sign = sign;

        if (sign != null) {
            // wird sign gesetzt, dann muss signPhoto null sein
            this._signPhoto = null;
        }
    }

    /**
     * Kann null sein!
     *
     * @return signPhoto
     */
    public UUID GetSignPhoto() {
        return _signPhoto;
    }

    /**
     * Passing null clears only the sign-photo id and leaves a present sign id in place.
     */
    public void SetSignPhoto(UUID signPhoto) {
        this._signPhoto = signPhoto;

        if (signPhoto != null) {
            // wird signPhoto gesetzt, dann muss sign null sein
            this._sign = null;
        }
    }

    /**
     * Returns null when equal, otherwise a message naming the first difference found. It compares
     * each XML property through Get, skipping "id" when ids are ignored, then the extra-field
     * counts and, only when ids count, the extra-field ids. Static-field ids are not compared
     * here. Child lists are compared by count, then each must match some list of the other item.
     */
    public String Equals_WithReason(Object otherObj, boolean ignoreIds) {
        if (otherObj == null) {
            return "OtherObj is NULL"; //$NON-NLS-1$
        }

        if (!(otherObj instanceof InspectionItem)) {
            return "OtherObj is not a InspectionItem"; //$NON-NLS-1$
        }

        InspectionItem other = (InspectionItem) otherObj;
        for (String fieldName : GetXmlProperties()) {
            Object value = Get(fieldName);

            Object otherValue = other.Get(fieldName);

            if (ignoreIds && fieldName.equals("id")) {
                continue;
            }

            if (!ObjectComparer.areEqual(value, otherValue)) {
                return "Equals false for " + fieldName + " - " + value + " - " + otherValue; //$NON-NLS-1$
            }
        }

        if (GetExtraFields().size() != other.GetExtraFields().size()) {
            return "LabelValueFields.size() doesnt equal!"; //$NON-NLS-1$
        }

        if (!ignoreIds) {
            for (UUID labelValueField : GetExtraFields()) {

                boolean findFieldInOther = false;
                Iterator<UUID> otherLabelValues = other.GetExtraFields().iterator();
                while (otherLabelValues.hasNext()) {
                    UUID otherLabelValueField = otherLabelValues.next();

                    if (UuidUtils.areEqual(labelValueField, otherLabelValueField)) {
                        findFieldInOther = true;
                        break;
                    }
                }

                if (!findFieldInOther) {
                    return "Didnt found LabelValue in other obj " + labelValueField; //$NON-NLS-1$
                }
            }
        }

        if (GetInspectionLists().size() != other.GetInspectionLists().size()) {
            return "GetInspectionLists.size() doesnt equal!"; //$NON-NLS-1$
        }

        for (InspectionList list : GetInspectionLists()) {
            boolean findListInOther = false;
            Iterator<InspectionList> otherLists = other.GetInspectionLists().iterator();
            while (otherLists.hasNext()) {
                InspectionList otherList = otherLists.next();

                // A list matches when its own Equals_WithReason, called with the same ignoreIds
                // and false as third argument, returns null.
                String errorMsg = list.Equals_WithReason(otherList, ignoreIds, false);
                if (errorMsg == null) {
                    findListInOther = true;
                    break;
                }
            }

            if (!findListInOther) {
                return "Didnt found InspectionList in other obj " + list; //$NON-NLS-1$
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object otherObj) {
        // Equality here includes ids.
        return Equals_WithReason(otherObj, false) == null;
    }

    @Override
    public String toString() {
        // Calls GetParentId, so printing an item that has no parent also writes an info log entry.
        return "InspectionItem - " + GetId() + " - " + GetCode() + " - " + GetTitle() + " DbVersion: " + GetDbVersion()
                + " - StaticFields: " + GetStaticFields().size() + " - ExtraFields: " + GetExtraFields().size()
                + " - InspectionLists: " + GetInspectionLists().size() + " - ParentId: " + GetParentId()
                + " - SignPhoto: " + GetSignPhoto();
    }

    @Override
    public boolean IsFilterOk(FilterCriteria criteria) {
        // A null criteria accepts every item; criteria types not handled in the switch reject
        // every item.
        if (criteria == null) {
            return true;
        }

        switch (criteria.getType()) {
            case INSPECTIONITEM_COMPLETE:
                CompletionFilter compFilter = (CompletionFilter) criteria;

                // Any completion state other than the two named ones rejects the item.
                if (IsCompleted() && compFilter.getState() == CompletionFilter.State.ONLY_COMPLETED) {
                    return true;
                } else if (!IsCompleted() && compFilter.getState() == CompletionFilter.State.ONLY_OPEN) {
                    return true;
                }

                return false;
            case INSPECTIONITEM_REPORT_DATE:
                ReportDateFilter dateFilter = (ReportDateFilter) criteria;

                // Items without a report date never pass a date filter. Bounds are inclusive: an
                // item whose date equals the from or until value passes.
                if (GetReportDate() == null) {
                    return false;
                }

                if (dateFilter.getFrom() != null) {
                    if (GetReportDate().getTime() < dateFilter.getFrom().getTime()) {
                        return false;
                    }
                }

                if (dateFilter.getUntil() != null) {
                    if (GetReportDate().getTime() > dateFilter.getUntil().getTime()) {
                        return false;
                    }
                }

                return true;
            case INSPECTIONITEM_REINSPECTION:
                ReinspectionFilter reinspecFilter = (ReinspectionFilter) criteria;

                // As with completion, any other reinspection state rejects the item.
                if (IsReinspectionNecessary() && reinspecFilter.getState() == ReinspectionFilter.State.REINSPECTION_NECESSARY) {
                    return true;
                } else if (!IsReinspectionNecessary() && reinspecFilter.getState() == ReinspectionFilter.State.REINSPECTION_NOT_NECESSARY) {
                    return true;
                }

                return false;
        }

        return false;
    }

    @Override
    public String GetIdBundleKey() {
        // Both key getters return the same constant, so the "unique" key does not differ per item.
        return BUNDLE_KEY_ID;
    }

    @Override
    public String GetIdBundleKey_Unique() {
        return BUNDLE_KEY_ID;
    }

    @Override
    public void EncodeInto(Bundle bundle) {
        // Writes only the id; DecodeFrom loads the item again from the database by that id.
        bundle.putParcelable(GetIdBundleKey(), new ParcelUuid(GetId()));
    }

    public static InspectionItem DecodeFrom(Bundle bundle, AppDatabaseHelper helper) {
        // Returns null when the bundle lacks the key; a present key is read as a ParcelUuid and
        // looked up through the given helper.
        if (bundle.containsKey(BUNDLE_KEY_ID)) {
            InspectionItem result = helper.getInspectionItem(((ParcelUuid) bundle.getParcelable(BUNDLE_KEY_ID)).getUuid());
            return result;
        }

        return null;
    }

    public static ArrayList<String> GetStaticXmlProperties() {
        // This order decides which property Equals_WithReason reports first when several differ.
        ArrayList<String> result = new ArrayList<String>();

        result.add("id");
        result.add(COL_TITLE);
        result.add(COL_CODE);
        result.add(COL_COMMENT);
        result.add(COL_INSPECTOR);
        result.add(COL_REPORT_DATE);
        result.add("db_version");

        result.add("icon_res_name");

        result.add(COL_REINSPECTION_NECESSARY);
        result.add(COL_MARK_AS_COMPLETE);
        result.add(COL_SIGN);

        result.add(COL_SIGN_PHOTO);

        return result;
    }

    @Override
    public void SetHighlighted(boolean value) {
        _isHighlighted = value;
    }

    @Override
    public boolean IsHighlighted() {
        return _isHighlighted;
    }

    @Override
    public String GetSeparatorText(FieldKey by, final AppDatabaseHelper helper) {
        // A custom separator from AppSettings replaces all of the built-in cases below.
        if (AppSettings.getInstance().hasCustomSeparatorText()) {
            return AppSettings.getInstance().getSeparatorText(this, by, helper);
        }

        // Sortierart: 5 = Titel, 8 = Berichtsdatum, 57/58 = Code, sonst Feldkennung eines LabelValue
        switch (by.getId()) {
            case 5:
                // Titles are normalized and upper-cased, so titles differing only in case share
                // one separator.
                return StringUtils.normalize(GetTitle()).toUpperCase();
            case 8:
                if (GetReportDate() == null) {
                    return "";
                }

                return DateFormatter.format(GetReportDate());
            case 57:
                return GetCode().toUpperCase();
            case 58:
                return GetCode().toUpperCase();
            default: {
                // Only static fields are searched here, while the compare and sort keys also
                // search extra fields. The first field whose identifier matches the sort id gives
                // its raw value; without a match the separator is "".
                LabelValue temp = null;
                for (UUID currentLabelValue : GetStaticFields()) {
                    LabelValue xyz = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(currentLabelValue);

                    if (IdentifierMatcher.matches(xyz.GetFieldIdentifier(), by.getId())) {
                        temp = xyz;
                        break;
                    }
                }

                if (temp != null) {
                    return temp.GetValue();
                }

                return "";
            }
        }
    }

    @Override
    public Comparable GetCompareObj_BySortType(FieldKey by, final AppDatabaseHelper helper) {
        // A custom compare object from AppSettings replaces all of the built-in cases below.
        if (AppSettings.getInstance().hasCustomCompareObj()) {
            return AppSettings.getInstance().getCompareObj(this, by, helper);
        }

        // Sortierart: 5 = Titel, 8 = Berichtsdatum, 57/58 = Code, sonst Feldkennung eines LabelValue
        switch (by.getId()) {
            case 5:
                return StringUtils.normalize(GetTitle()).toLowerCase();
            case 8:
                if (GetReportDate() == null) {
                    // A missing date is formatted from twice the current epoch milliseconds, a
                    // moment later than any date up to now.
                    return DateFormatter.format(new Date(new Date().getTime() * 2));
                }
                return DateFormatter.format((GetReportDate()));
            case 57:
                if (StringUtils.isEmpty(GetCode())) {
                    // An empty code becomes "zzzzzzzzz", which compares after lowercase codes that
                    // start with a letter before z.
                    return "zzzzzzzzz";
                }
                return GetCode().toLowerCase();
            case 58:
                if (StringUtils.isEmpty(GetCode())) {
                    return "zzzzzzzzz";
                }
                return GetCode().toLowerCase();
            default: {
                LabelValue temp = null;
                // Searches static then extra fields for the first identifier match. An empty value
                // becomes "zzzzzzzzz", a present one is lower-cased, and no match gives "".
                for (UUID currentLabelValue : GetStaticAndExtraFields()) {
                    LabelValue xyz = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(currentLabelValue);

                    if (IdentifierMatcher.matches(xyz.GetFieldIdentifier(), by.getId())) {
                        temp = xyz;
                        break;
                    }
                }

                if (temp != null) {
                    if (StringUtils.isEmpty(temp.GetValue())) {
                        return "zzzzzzzzz";
                    }
                    return temp.GetValue().toLowerCase();
                }

                return ""; //$NON-NLS-1$
            }
        }
    }

    @Override
    public Comparable GetSortObj_BySortType(FieldKey by, final AppDatabaseHelper helper) {
        // A custom sort object from AppSettings replaces all of the built-in cases below.
        if (AppSettings.getInstance().hasCustomSortObj()) {
            return AppSettings.getInstance().getSortObj(this, by, helper);
        }

        // Sortierart: 5 = Titel, 8 = Berichtsdatum, 57 = Code und erstes Feld, 58 = Code, sonst Feldkennung eines LabelValue
        switch (by.getId()) {
            case 5:
                // Title first, then the code shortened to 8 characters, joined by " ZZ ", so equal
                // titles are ordered by code.
                return StringUtils.join(" ZZ ", new String[]{
                        GetTitle().toLowerCase(),
                        StringUtils.truncate(GetCode().toLowerCase(), 8)});

            case 8:
                if (GetReportDate() == null) {
                    // Returns a Date rather than a string here; a missing date gets twice the
                    // current epoch milliseconds, later than any date up to now.
                    return new Date(new Date().getTime() * 2);
                }

                return GetReportDate();

            case 57: {
                // Builds code, then the first field value in combined order, then title, joined by
                // " ZZ ". A missing code or empty first value becomes "zzzzzzzz"; unlike the code
                // and title, the field value is not lower-cased.
                String codeValue = !StringUtils.isEmpty(GetCode())
                        ? StringUtils.truncate(GetCode().toLowerCase(), 8) : "zzzzzzzz";

                String labelValue = "zzzzzzzz";

                Iterator<UUID> fieldIds = GetStaticAndExtraFields().iterator();
                if (fieldIds.hasNext()) {
                    LabelValue xyz = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(fieldIds.next());
                    if (xyz != null && !StringUtils.isEmpty(xyz.GetValue())) {
                        labelValue = StringUtils.truncate(xyz.GetValue(), 8);
                    }
                }

                return StringUtils.join(" ZZ ", new String[]{
                        codeValue,
                        labelValue,
                        GetTitle().toLowerCase()});
            }

            case 58:
                // An empty code becomes "zzzzzzzzz" ahead of the title.
                if (StringUtils.isEmpty(GetCode())) {
                    return StringUtils.join(" ZZ ", new String[]{"zzzzzzzzz", GetTitle().toLowerCase()});
                }

                return StringUtils.join(" ZZ ", new String[]{
                        GetCode().toLowerCase(), GetTitle().toLowerCase()});

            default: {
                LabelValue temp = null;
                // Same field search as the compare key; the matching value is lower-cased and
                // shortened to 8 characters, an empty value becomes "zzzzzzzzz", and no match
                // gives "".
                for (UUID currentLabelValue : GetStaticAndExtraFields()) {
                    LabelValue xyz = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(currentLabelValue);

                    if (IdentifierMatcher.matches(xyz.GetFieldIdentifier(), by.getId())) {
                        temp = xyz;
                        break;
                    }
                }

                if (temp != null) {
                    if (StringUtils.isEmpty(temp.GetValue())) {
                        return "zzzzzzzzz";
                    }
                    return StringUtils.truncate(temp.GetValue().toLowerCase(), 8);
                }

                return ""; //$NON-NLS-1$
            }
        }
    }
}
