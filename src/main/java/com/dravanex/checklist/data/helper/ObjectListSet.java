/*
 * Gathers every stored object that belongs to one inspection tree (the inspection, its items,
 * lists, sections and points) together with their label values, file attachments, contacts, time
 * logs and on-disk files into flat lists, so the whole tree can be saved or deleted in bulk.
 * FromInspection walks each item through FromInspectionItem, which walks each list through
 * FromInspectionList. Each level fills its own set, and the parent merges it with AddAll. A shared
 * ProgressListener gets messages and a progress value that is split evenly across children. Save
 * writes the lists with leaf types first. DeleteObjects removes them in a fixed order, checking
 * for cancellation between steps, and DeleteObjectsWithPhotos queues the collected files with a
 * DeferredFileDeleter only after that database deletion has succeeded.
 */
package com.dravanex.checklist.data.helper;

import android.content.Context;

import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Contact;
import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.KeyValuePair;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.data.TimeLog;
import com.dravanex.checklist.helper.CancelCheck;
import com.dravanex.checklist.helper.DebugLog;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.database.DeferredFileDeleter;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain container of public, mutable lists. The static From* methods fill it, AddAll merges it,
 * and Save, DeleteObjects and DeleteObjectsWithPhotos consume it. No list is deduplicated, so an
 * object reached twice appears twice.
 */
public class ObjectListSet {
    public List<Inspection> Inspections = new ArrayList();
    public List<InspectionItem> InspectionItems = new ArrayList();
    public List<InspectionList> InspectionLists = new ArrayList();
    public List<InspectionSection> InspectionSections = new ArrayList();
    public List<InspectionPoint> InspectionPoints = new ArrayList();
    public List<Contact> Contacts = new ArrayList();
    public List<LabelValue> LabelValues = new ArrayList();
    public List<TextTemplate> TextTemplates = new ArrayList();
    public List<KeyValuePair> KeyValuePairs = new ArrayList();
    public List<TimeLog> TimeLogs = new ArrayList();
    /**
     * Attachment records for the database, holding DB lookups and XML-created objects alike; Save
     * and DeleteObjects both pass the whole list to the helper in one call.
     */
    public List<FileAttachment> FileAttachment = new ArrayList();
    /**
     * Files found on disk for the tree; only DeleteObjectsWithPhotos reads this list, and Save
     * never touches it.
     */
    public List<File> Photos = new ArrayList();

    /**
     * Shared by all instances; Log() recreates it if it was ever cleared to null.
     */
    private static Logger _logger = new Logger(ObjectListSet.class);

    /**
     * Returns the shared logger, building a new one on first use after it has been nulled so that
     * callers never receive null.
     */
    public static Logger Log() {
        if (_logger == null)
            _logger = new Logger(ObjectListSet.class);
        return _logger;
    }

    /**
     * Builds the set for one inspection by descending into each item, then adds the inspection's
     * own contacts, time logs, sign attachments and files. progressRange is split evenly among the
     * items; for example, start 10 and range 90 with 3 items gives each item 30, reported at 10,
     * 40 and 70. If the listener reports cancellation between items, the partial set is returned
     * without the inspection, contacts or time logs added at the end.
     */
    public static ObjectListSet FromInspection(Inspection inspection, AppDatabaseHelper db,
                                               ProgressListener listener, String customPrefixForListener,
                                               float progressValueStartNumber, float progressRange,
                                               boolean refreshInspectionBeforeSave) {
        // prefix is a copy of customPrefixForListener, so when that is null every item is passed a
        // null prefix and suppresses its own list messages too.
        String prefix = customPrefixForListener;
        float startProgress = progressValueStartNumber;

        ObjectListSet ret = new ObjectListSet();
        ArrayList<Contact> contacts = new ArrayList<>(); // collect here first
        ArrayList<File> photos = new ArrayList<>();
        ArrayList<FileAttachment> fileAttachments = new ArrayList<>();

        ArrayList<InspectionItem> inspectionItems = new ArrayList<>();

        // With refresh on, the children are reloaded from the DB before they are read, and the
        // sign attachments are fetched by id. Without refresh, only the in-memory items and the
        // XML-created sign attachments are used.
        if (refreshInspectionBeforeSave) {
            // reload the object and its children from the DB
            db.refreshInspection(inspection);

            // Read after refreshInspection so the item list reflects the reloaded state rather
            // than the stale in-memory one.
            inspectionItems.addAll(inspection.GetInspectionItems());

            // Each of the four sign references is looked up separately and only when non-null, so
            // a missing signature adds nothing.
            if (inspection.GetSign() != null)
                fileAttachments.add(db.getFileAttachment(inspection.GetSign()));
            if (inspection.GetSignPhoto() != null)
                fileAttachments.add(db.getFileAttachment(inspection.GetSignPhoto()));
            if (inspection.GetCustomerSign() != null)
                fileAttachments.add(db.getFileAttachment(inspection.GetCustomerSign()));
            if (inspection.GetCustomerSignPhoto() != null)
                fileAttachments.add(db.getFileAttachment(inspection.GetCustomerSignPhoto()));
        } else
            inspectionItems.addAll(inspection.GetInspectionItems());

        // XML-created sign attachments are added whether or not refresh is on, in addition to any
        // found through the DB lookups above.
        if(inspection.GetFromXmlCreatedFileAttachmentSign() != null)
            fileAttachments.add(inspection.GetFromXmlCreatedFileAttachmentSign());
        if(inspection.GetFromXmlCreatedFileAttachmentCustomerSign() != null)
            fileAttachments.add(inspection.GetFromXmlCreatedFileAttachmentCustomerSign());


        // Guards the division below; with no items, no progress is reported here and the method
        // goes straight to the inspection-level objects.
        if (inspectionItems.size() > 0) {
            // Float share per item, e.g. range 50 over 4 items gives 12.5, which the int cast at
            // each report truncates (start 0 reports 0, 12, 25, 37).
            float progressPerObject = progressRange / inspectionItems.size();

            int index = 0;
            for (InspectionItem iItem : inspectionItems) {

                String itemPrefix;
                // The progress message is built only when both a listener and a custom prefix
                // exist. It consists of the prefix, a newline, the item label and a 1-based
                // position such as 2/5 against the inspection's item count.
                if (listener != null && customPrefixForListener != null) {
                    itemPrefix = customPrefixForListener + "\n" + ChecklistActivity.getAppContext().getResources().getString(StringIds.pruefobjekt) + " " + (index + 1) + "/" + inspection.GetInspectionItems().size();
                    listener.setMessage(itemPrefix);
                } else
                    itemPrefix = prefix;

                // A range of 0 turns off progress updates here but still lets messages through.
                if (listener != null && progressRange > 0)
                    listener.setProgress((int) (startProgress + index * progressPerObject));

                // The item's start is this item's slice start and its range is one slice, so its
                // lists subdivide exactly the share given to this item.
                ObjectListSet fromInspItem = ObjectListSet.FromInspectionItem(iItem,db,listener,itemPrefix,startProgress + index * progressPerObject,progressPerObject,refreshInspectionBeforeSave);
                // Checked after the item is gathered but before merging, so the objects of the
                // item that was in progress at cancellation are discarded.
                if (CancelCheck.isCancelled(listener))
                    return ret;
                ret.AddAll(fromInspItem);

                index++;
            }
        }

        // Label values created from XML for the inspection itself; these are kept in addition to
        // any gathered from the items.
        ret.LabelValues.addAll(inspection.GetFromXmlCreatedLabelValues());

        // For each contact, its XML-created label values and attachments go directly into ret,
        // while the contact itself is held in the local list until the end.
        for (Contact contact : inspection.GetContacts()){
            ret.LabelValues.addAll(contact.GetFromXmlCreatedLabelValues());
            ret.FileAttachment.addAll(contact.GetFromXmlCreatedFileAttachments());
            contacts.add(contact);
        }

        // collect the existing files of the contacts
        for (Contact contact : inspection.GetContacts()){
            File f = AttachmentFiles.getLogoFile(contact, db);
            if (f != null && f.exists()) photos.add(f);
        }

        File f;

        // The four inspection-level sign files are checked one after another, each added only if
        // it exists on disk.
        f = FileStorage.getSignFile(inspection);
        if (f != null && f.exists())
            photos.add(f);

        f = FileStorage.getSignPhotoFile(inspection);
        if (f != null && f.exists()) photos.add(f);

        f = FileStorage.getCustomerSignFile(inspection);
        if (f != null && f.exists()) photos.add(f);

        f = FileStorage.getCustomerSignPhotoFile(inspection);
        if (f != null && f.exists()) photos.add(f);

        // The inspection and its directly owned objects are appended after all item contents, so
        // in the merged lists they follow their children.
        ret.Inspections.add(inspection);
        ret.Contacts.addAll(contacts);
        ret.Photos.addAll(photos);
        ret.FileAttachment.addAll(fileAttachments);
        ret.TimeLogs.addAll(inspection.GetTimeLogs());
        return ret;
    }

    /**
     * Builds the set for one item. It takes the item's attachment files, its sign files, its label
     * values and its file attachments, then descends into each of its lists through
     * FromInspectionList. progressRange is this item's slice, divided evenly across its lists. On
     * cancellation it returns what the lists produced so far, without the item itself, its label
     * values, files or attachments.
     */
    public static ObjectListSet FromInspectionItem(InspectionItem iItem, AppDatabaseHelper db,
                                                   ProgressListener listener,String prefix,
                                                   float startProgress,float progressRange,
                                                   boolean refreshInspectionBeforeSave) {
        ObjectListSet ret = new ObjectListSet();
        ArrayList<InspectionItem> inspectionItems = new ArrayList<>(); // collect here first
        ArrayList<LabelValue> labelValues = new ArrayList<>(); // collect here first
        ArrayList<File> photos = new ArrayList<>();
        ArrayList<FileAttachment> fileAttics = new ArrayList<>();

        // The item itself is held back and copied into ret only at the end, after all of its
        // lists.
        inspectionItems.add(iItem);

        // collect the existing files of the item
        photos.addAll(AttachmentFiles.getAttachmentFiles(iItem));
        File f;
        // Two sign files of the item, each kept only when the path is non-null and the file
        // exists.
        f = FileStorage.getSignFile(iItem);
        if (f != null && f.exists()) photos.add(f);
        f = FileStorage.getSignPhotoFile(iItem);
        if (f != null && f.exists()) photos.add(f);


        // XML-created label values take precedence: if there is at least one, no DB lookups are
        // made; otherwise each id from GetStaticAndExtraFields is resolved with db.getLabelValue.
        if(iItem.GetFromXmlCreatedLabelValues().size()>0)
            for (LabelValue lv : iItem.GetFromXmlCreatedLabelValues())
                labelValues.add(lv);
        else
            for (java.util.UUID lv : iItem.GetStaticAndExtraFields())
                labelValues.add(db.getLabelValue(lv));

        // Same precedence for attachments: XML-created ones are used when present, otherwise each
        // id from GetFileAttachmentIds is loaded from the DB.
        if(iItem.GetFromXmlCreatedFileAttachments().size()>0)
            for (FileAttachment fa : iItem.GetFromXmlCreatedFileAttachments())
                fileAttics.add(fa);
        else
            for (java.util.UUID fa : iItem.GetFileAttachmentIds())
                fileAttics.add(db.getFileAttachment(fa));
        ArrayList<InspectionList> inspectionlists = new ArrayList<>();

        // refreshInspectionItem runs after the label values and attachments above were already
        // gathered, so only the list collection and sign lookups see the reloaded data.
        if (refreshInspectionBeforeSave) {
            // reload the object and its children from the DB
            db.refreshInspectionItem(iItem, false);

            // The lists are copied into a local collection so the loop below iterates a snapshot
            // taken right after the refresh.
            inspectionlists.addAll(iItem.GetInspectionLists());

            if (iItem.GetSign() != null)
                fileAttics.add(db.getFileAttachment(iItem.GetSign()));
            if (iItem.GetSignPhoto() != null)
                fileAttics.add(db.getFileAttachment(iItem.GetSignPhoto()));
        } else
            inspectionlists.addAll(iItem.GetInspectionLists());

        // The XML-created sign attachment is added regardless of the refresh flag.
        if (iItem.GetFromXmlCreatedFileAttachmentSign() != null) {
            fileAttics.add(iItem.GetFromXmlCreatedFileAttachmentSign());
        }

        // Skipped entirely when the item has no lists, so an item with no lists yields only its
        // own objects.
        if (inspectionlists.size() > 0) {
            // For example, a slice of 30 over 2 lists gives 15 each, so with start 40 the reports
            // are 40 and 55.
            float progressPerObject = progressRange / inspectionlists.size();
            int j = 0;
            for (InspectionList list : inspectionlists) {
                // Checked before each list as well as after, so a cancellation raised elsewhere
                // stops the walk before any more DB work is done.
                if (CancelCheck.isCancelled(listener))
                    return ret;
                // The message includes the 1-based list position against the item's current list
                // count.
                if (listener != null && prefix != null) {
                    listener.setMessage(prefix + "\n" + ChecklistActivity.getAppContext().getResources().getString(StringIds.pruefliste) + " " + (j + 1) + "/" + iItem.GetInspectionLists().size());
                }
                if (listener != null && progressRange > 0)
                    listener.setProgress((int) (startProgress + j * progressPerObject));

                // FromInspectionList takes no listener, so a single list is gathered without
                // progress updates or cancellation checks.
                ObjectListSet fromInspItem =
                        ObjectListSet.FromInspectionList(list, db, refreshInspectionBeforeSave);
                // Objects of the list just gathered are dropped when cancellation is seen here.
                if (CancelCheck.isCancelled(listener))
                    return ret;
                ret.AddAll(fromInspItem);

                j++;
            }
        }

        // The item's own objects are appended after those of its lists, mirroring the order used
        // for inspections.
        ret.InspectionItems.addAll(inspectionItems);
        ret.LabelValues.addAll(labelValues);
        ret.Photos.addAll(photos);
        ret.FileAttachment.addAll(fileAttics);

        return ret;
    }
    /**
     * Builds the set for one list: the list itself, its label values and attachments, each
     * section, and for every point in those sections the point's sign photo, preview, attachment
     * files and attachment records. It reports no progress and never checks for cancellation.
     */
    public static ObjectListSet FromInspectionList(InspectionList list, AppDatabaseHelper db, boolean refreshInspectionBeforeSave){
        ObjectListSet ret = new ObjectListSet();
        ArrayList<InspectionPoint> inspectionpoints = new ArrayList<>(); // collect here first
        ArrayList<InspectionSection> inspectionsections = new ArrayList<>(); // collect here first
        ArrayList<InspectionList> inspectionlists = new ArrayList<>(); // collect here first
        ArrayList<LabelValue> labelValues = new ArrayList<>(); // collect here first

        ArrayList<FileAttachment> fileAttics = new ArrayList<>();
        ArrayList<File> photos = new ArrayList<>();

        new ArrayList<>();
        new ArrayList<>();
        // The list itself is held back and copied into ret only at the end.
        inspectionlists.add(list);

        // XML-created label values are preferred; only when there are none is each static or extra
        // field id resolved from the DB.
        if(list.GetFromXmlCreatedLabelValues().size()>0)
            for (LabelValue lv : list.GetFromXmlCreatedLabelValues())
                labelValues.add(lv);
        else
            for (java.util.UUID lv : list.GetStaticAndExtraFields())
                labelValues.add(db.getLabelValue(lv));

        // Attachments follow the same rule: XML-created ones are used if present, otherwise they
        // are loaded by id.
        if(list.GetFromXmlCreatedFileAttachments().size()>0)
            for (FileAttachment fa : list.GetFromXmlCreatedFileAttachments())
                fileAttics.add(fa);
        else
            for (java.util.UUID fa : list.GetFileAttachmentIds())
                fileAttics.add(db.getFileAttachment(fa));



        ArrayList<InspectionSection> inspectionSections = new ArrayList<>();

        // With refresh on, the list's sections are reloaded before they are read; either branch
        // fills inspectionSections from list.GetInspectionSections().
        if (refreshInspectionBeforeSave) {
            // reload the object and its children from the DB
            db.refreshInspectionList(list, false);
            inspectionSections.addAll(list.GetInspectionSections());
        } else
            inspectionSections.addAll(list.GetInspectionSections());

        // Each section is recorded and optionally refreshed from the DB before its points are
        // walked.
        for (InspectionSection section : inspectionSections) {
            inspectionsections.add(section);
            ArrayList<InspectionPoint> inspectionPoints = new ArrayList<>();
            // Refreshing here reloads the section's points before the inner loop reads them.
            if (refreshInspectionBeforeSave) {
                // reload the object and its children from the DB
                db.refreshInspectionSection(section);

                inspectionPoints.addAll(section.GetInspectionPoints());
            } else
                inspectionPoints.addAll(section.GetInspectionPoints());

            for (InspectionPoint point : section.GetInspectionPoints()) {
                inspectionpoints.add(point);

                File f;

                // The sign photo and preview are kept only if they exist on disk; attachment files
                // are added as returned.
                f = FileStorage.getSignPhotoFile(point);
                if (f != null && f.exists()) photos.add(f);
                f = FileStorage.getPhotoPreviewFile(point);
                if (f != null && f.exists()) photos.add(f);

                photos.addAll(AttachmentFiles.getAttachmentFiles(point));

                // Per point, XML-created attachments win; otherwise each id from
                // GetFileAttachmentIds is loaded from the DB.
                if(point.GetFromXmlCreatedFileAttachments().size()>0)
                    for (FileAttachment fa : point.GetFromXmlCreatedFileAttachments())
                        fileAttics.add(fa);
                else
                    for (java.util.UUID fa : point.GetFileAttachmentIds())
                        fileAttics.add(db.getFileAttachment(fa));
            }
        }
        // Lists, sections and points are appended in that order, with each list above its sections
        // and points.
        ret.InspectionLists.addAll(inspectionlists);
        ret.InspectionSections.addAll(inspectionsections);
        ret.InspectionPoints.addAll(inspectionpoints);

        ret.LabelValues.addAll(labelValues);
        ret.FileAttachment.addAll(fileAttics);
        ret.Photos.addAll(photos);

        return ret;
    }
    /**
     * Appends every list of add onto this set in order. add is left unchanged and nothing is
     * deduplicated, so merging the same set twice doubles its entries.
     */
    public void AddAll(ObjectListSet add){
        Inspections.addAll(add.Inspections);
        TimeLogs.addAll(add.TimeLogs);
        InspectionItems.addAll(add.InspectionItems);
        InspectionLists.addAll(add.InspectionLists);
        InspectionSections.addAll(add.InspectionSections);
        InspectionPoints.addAll(add.InspectionPoints);
        Contacts.addAll(add.Contacts);
        LabelValues.addAll(add.LabelValues);
        TextTemplates.addAll(add.TextTemplates);
        KeyValuePairs.addAll(add.KeyValuePairs);
        FileAttachment.addAll(add.FileAttachment);
        Photos.addAll(add.Photos);
    }
    /**
     * Deletes the collected objects type by type: contacts, label values, file attachments, time
     * logs, points, sections, lists, items, inspections, then text templates. It returns false as
     * soon as cancellation is seen between steps, leaving the earlier types already deleted.
     * Progress advances through startProgress + progressRange/9, /8 and so on down to /1; for
     * example, start 0 and range 72 gives 8, 9, 10, 12, 14, 18, 24, 36, 72.
     */
    public boolean DeleteObjects(AppDatabaseHelper db, ProgressListener listener, int startProgress, int progressRange,
                                 boolean updateWorkingTextMessage) throws Exception {
        DebugLog.log("Delete ObjectListSet now");
        // Counts are logged before and after the deletion so the two log entries can be compared.
        db.logInspectionCounts();

        // The title is only replaced when the caller asks for it, which lets a caller that is also
        // saving keep its own title.
        if (listener != null && updateWorkingTextMessage)
            listener.setTitle(ChecklistActivity.getAppContext().getResources().getString(StringIds.loeschen));

        Log().info("Delete Contacts " + Contacts.size());
        if (listener != null){
            if(Contacts.size()>0)
                listener.setMessage(ChecklistActivity.getAppContext().getResources().getString(StringIds.kontakt) + " " + Contacts.size());
            // Progress is set even when the list is empty, so the bar keeps moving through every
            // step.
            listener.setProgress(startProgress + progressRange / 9);
        }
        // Checked before each delete, so cancellation stops the next type from being removed; the
        // return value does not say how far deletion got.
        if (CancelCheck.isCancelled(listener))
            return false; // cancelled
        // Each DB call is made only for a non-empty list, so an empty set issues no deletes.
        if (Contacts.size()>0)
            db.deleteContacts(Contacts);
        DebugLog.log("Deleted Contacts");

        if (CancelCheck.isCancelled(listener))
            return false; // cancelled

        Log().info("Delete LabelValues " + LabelValues.size());
        if (listener != null){
            if(LabelValues.size()>0)
                listener.setMessage(ChecklistActivity.getAppContext().getResources().getString(StringIds.label_values) + " " + LabelValues.size());
            listener.setProgress(startProgress + progressRange / 8);
        }
        if(LabelValues.size()>0)
            db.deleteLabelValues(LabelValues);
        DebugLog.log("Deleted LabelValues");

        if (CancelCheck.isCancelled(listener))
            return false; // cancelled

        Log().info("Delete FileAttachment " + FileAttachment.size());
        if (listener != null){

            if(FileAttachment.size()>0)
                listener.setMessage(ChecklistActivity.getAppContext().getResources().getString(StringIds.dateianhang) + " " + FileAttachment.size());
            listener.setProgress(startProgress + progressRange / 7);
        }
        if(FileAttachment.size()>0)
            db.deleteFileAttachments(FileAttachment);
        DebugLog.log("Deleted DateiAnhaenge");

        if (CancelCheck.isCancelled(listener))
            return false; // cancelled

        Log().info("Delete TimeLogs " + TimeLogs.size());
        if (listener != null){

            if(TimeLogs.size()>0)
                listener.setMessage(ChecklistActivity.getAppContext().getResources().getString(StringIds.timelog_title) + " " + TimeLogs.size());
            listener.setProgress(startProgress + progressRange / 6);
        }
        if(TimeLogs.size()>0)
            db.deleteTimeLogs(TimeLogs);
        DebugLog.log("Deleted TimeLogs");

        if (CancelCheck.isCancelled(listener))
            return false; // cancelled

        Log().info("Delete InspectionPoints " + InspectionPoints.size());
        if(listener!=null) {
            if (InspectionPoints.size() > 0)
                listener.setMessage(ChecklistActivity.getAppContext().getResources().getString(StringIds.pruefpunkt) + " " + InspectionPoints.size());
            listener.setProgress(startProgress + progressRange / 5);
        }
        if(InspectionPoints.size()>0)
            db.deleteInspectionPoints(InspectionPoints);
        DebugLog.log("Deleted InspectionPoints");

        if (CancelCheck.isCancelled(listener))
            return false; // cancelled

        Log().info("Delete InspectionSections " + InspectionSections.size());
        if (listener !=null) {

            if(InspectionSections.size()>0)
                listener.setMessage(ChecklistActivity.getAppContext().getResources().getString(StringIds.sektion) + " " + InspectionSections.size());
            listener.setProgress(startProgress + progressRange / 4);
        }
        if(InspectionSections.size()>0)
            db.deleteInspectionSections(InspectionSections);
        DebugLog.log("Deleted InspectionSections");

        if (CancelCheck.isCancelled(listener))
            return false; // cancelled

        Log().info("Delete InspectionLists " + InspectionLists.size());
        if (listener !=null) {

            if(InspectionLists.size()>0)
                listener.setMessage(ChecklistActivity.getAppContext().getResources().getString(StringIds.pruefliste) + " " + InspectionLists.size());
            listener.setProgress(startProgress + progressRange / 3);
        }
        if(InspectionLists.size()>0)
            db.deleteInspectionLists(InspectionLists);
        DebugLog.log("Deleted InspectionLists");

        if (CancelCheck.isCancelled(listener))
            return false; // cancelled

        Log().info("Delete InspectionItems " + InspectionItems.size());
        if (listener != null) {

            if(InspectionItems.size()>0)
                listener.setMessage(ChecklistActivity.getAppContext().getResources().getString(StringIds.pruefobjekt) + " " + InspectionItems.size());
            listener.setProgress(startProgress + progressRange / 2);
        }
        if(InspectionItems.size()>0)
            db.deleteInspectionItems(InspectionItems);
        DebugLog.log("Deleted InspectionItems");

        if (CancelCheck.isCancelled(listener))
            return false; // cancelled

        Log().info("Delete Pruefungen " + Inspections.size());
        if (listener != null) {
            if(Inspections.size()>0)
                listener.setMessage(ChecklistActivity.getAppContext().getResources().getString(StringIds.pruefung) + " " + Inspections.size());
            // The inspections step reports the full startProgress + progressRange, the end of the
            // range handed in.
            listener.setProgress(startProgress + progressRange / 1);
        }
            if(Inspections.size()>0)
                db.deleteInspections(Inspections);

        DebugLog.log("Deleted Pruefungen");

        if (CancelCheck.isCancelled(listener))
            return false; // cancelled

        // Text templates are deleted last without a progress or message update, after the final
        // cancellation check.
        Log().info("Delete TextTemplates " + TextTemplates.size());
        if(TextTemplates.size()>0)
            db.deleteTextTemplates(TextTemplates);
        DebugLog.log("Deleted TextTemplates");

        // Logged after all deletes, to compare with the counts logged at the start.
        db.logInspectionCounts();

        // True only when every step ran without cancellation; failures from the DB helper
        // propagate as exceptions instead.
        return true;
    }

    /**
     * Deletes the objects through DeleteObjects, then queues the collected files for later removal
     * by the deferred deleter. Only files that exist when this method starts are queued. The flag
     * picks between the plain after-commit delete type and the KEEPINDRIVE variant. It returns
     * false on cancellation, when DeleteObjects returns false, or on any exception, which is
     * printed rather than rethrown.
     */
    public boolean DeleteObjectsWithPhotos(AppDatabaseHelper db,DeferredFileDeleter deleter,
                                           ProgressListener listener, int startProgress, int progressRange,
                                           boolean updateWorkingTextMessage, boolean delete_all_files_only_one_exists) {
        List<File> ph = Photos;

        // Each file becomes a KeyValuePair entry carrying its delete type, the listener and the
        // file, and these are handed over together after the DB delete.
        ArrayList<KeyValuePair> deleterFiles = new ArrayList<>();

        if (CancelCheck.isCancelled(listener))
            return false; // cancelled
        // Files that no longer exist are skipped, so nothing is queued for a missing file.
        for (File photo : ph)
            if (photo.exists())
                if (delete_all_files_only_one_exists) // wenn umschalten True ist, koennen wir alle Fotos loeschen
                    deleterFiles.add(new KeyValuePair(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT,listener, photo));
                else
                    deleterFiles.add(new KeyValuePair(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT_KEEPINDRIVE,listener, photo));

        if (CancelCheck.isCancelled(listener))
            return false; // cancelled
        // DeleteObjects gets half the range, e.g. range 100 means its steps end at startProgress +
        // 50.
        try {
            // files are only scheduled for deletion once the objects are gone from the DB
            if (!DeleteObjects(db, listener, startProgress, progressRange / 2, updateWorkingTextMessage))
                return false;

        // Reached only after DeleteObjects returned true, so a cancelled or failed DB delete never
        // queues any files.
        deleter.saveKeyValuePairs(deleterFiles);

        } catch (Exception e) {
            // Every exception, whether from the DB delete or from queueing, ends up here and is
            // reported only as a false return.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes every non-empty list through the matching save call on the helper, leaf types first
     * and inspections last. There are no cancellation checks, and exceptions from the helper
     * propagate. Progress goes through startProgress + progressRange/12, /11, /10, /9, /6, /5, /4,
     * /3, /2, /1; for example, start 0 and range 120 gives 10, 10, 12, 13, 20, 24, 30, 40, 60,
     * 120. The Photos list is not saved.
     */
    public void Save(AppDatabaseHelper db,
                     DeferredFileDeleter deleter,
                     ProgressListener listener, final int startProgress,
                     final int progressRange,
                     Context c, final boolean closeDialog, String backup_prefix_optional) throws Exception {
        // The title is set only when closeDialog is true; the same flag decides below whether
        // messages get the save label in front.
        if (listener != null && closeDialog)
            listener.setTitle(c.getResources().getString(StringIds.save));

        // Empty lists are skipped entirely, with no message and no DB call, though progress still
        // advances after each block.
        if (FileAttachment.size() > 0) {
            if(listener!=null){
                String prefix = c.getResources().getString(StringIds.dateianhang) + " " + FileAttachment.size();
                // When not closing the dialog, the message becomes the save label, a colon and
                // then the type label with its count. A non-empty backup prefix is then placed on
                // its own first line.
                if(!closeDialog)
                    prefix = c.getResources().getString(StringIds.save) + ": " + prefix;
                // StringUtils.isEmpty decides whether the optional prefix is used, so an empty
                // prefix does not add a blank first line.
                if(!StringUtils.isEmpty(backup_prefix_optional))
                    prefix = backup_prefix_optional + "\n" + prefix;
                listener.setMessage(prefix);
            }
            db.saveFileAttachments(FileAttachment);
        }

        // The /12 step comes right after attachments; a range of 0 turns off every progress update
        // in this method.
        if (listener != null && progressRange > 0)
            listener.setProgress(startProgress + progressRange / 12);
        if (LabelValues.size() > 0) {
            if(listener!=null){
                String prefix = c.getResources().getString(StringIds.label_values) + " " + LabelValues.size();
                if(!closeDialog)
                    prefix = c.getResources().getString(StringIds.save) + ": " + prefix;
                if(!StringUtils.isEmpty(backup_prefix_optional))
                    prefix = backup_prefix_optional +"\n" + prefix;
                listener.setMessage(prefix);
            }
            db.saveLabelValues(LabelValues);
        }

        if (listener != null && progressRange > 0)
            listener.setProgress(startProgress + progressRange / 11);
        if (Contacts.size() > 0) {
            if(listener!=null){
                String prefix = c.getResources().getString(StringIds.kontakt) + " " + Contacts.size();
                if(!closeDialog)
                    prefix = c.getResources().getString(StringIds.save) + ": " + prefix;
                if(!StringUtils.isEmpty(backup_prefix_optional))
                    prefix = backup_prefix_optional + "\n" + prefix;
                listener.setMessage(prefix);
            }
            db.saveContacts(Contacts);
        }

        if (listener != null && progressRange > 0)
            listener.setProgress(startProgress + progressRange / 10);
        if (TimeLogs.size() > 0) {
            if(listener!=null){
                String prefix = c.getResources().getString(StringIds.timelog_title) + " " + TimeLogs.size();
                if(!closeDialog)
                    prefix = c.getResources().getString(StringIds.save) + ": " + prefix;
                if(!StringUtils.isEmpty(backup_prefix_optional))
                    prefix = backup_prefix_optional + "\n" + prefix;
                listener.setMessage(prefix);
            }
            db.saveTimeLogs(TimeLogs);
        }

        if (listener != null && progressRange > 0)
            listener.setProgress(startProgress + progressRange / 9);
        if (InspectionPoints.size() > 0) {
            if(listener!=null){
                String prefix = c.getResources().getString(StringIds.pruefpunkte) + " " + InspectionPoints.size();
                if(!closeDialog)
                    prefix = c.getResources().getString(StringIds.save) + ": " + prefix;
                if(!StringUtils.isEmpty(backup_prefix_optional))
                    prefix = backup_prefix_optional + "\n" + prefix ;
                listener.setMessage(prefix);
            }
            db.saveInspectionPoints(InspectionPoints);
        }

        if (listener != null && progressRange > 0)
            listener.setProgress(startProgress + progressRange / 6);
        if (InspectionSections.size() > 0) {
            if(listener!=null){
                String prefix = c.getResources().getString(StringIds.sektion) + " " + InspectionSections.size();
                if(!closeDialog)
                    prefix = c.getResources().getString(StringIds.save) + ": " + prefix;
                if(!StringUtils.isEmpty(backup_prefix_optional))
                    prefix = backup_prefix_optional + "\n" + prefix;
                listener.setMessage(prefix);
            }
            db.saveInspectionSections(InspectionSections);
        }

        if (listener != null && progressRange > 0)
            listener.setProgress(startProgress + progressRange / 5);
        if (InspectionLists.size() > 0) {
            if(listener!=null){
                String prefix = c.getResources().getString(StringIds.prueflisten) + " " + InspectionLists.size();
                if(!closeDialog)
                    prefix = c.getResources().getString(StringIds.save) + ": " + prefix;
                if(!StringUtils.isEmpty(backup_prefix_optional))
                    prefix = backup_prefix_optional + "\n" + prefix;
                listener.setMessage(prefix);
            }
            db.saveInspectionLists(InspectionLists);
        }

        if (listener != null && progressRange > 0)
            listener.setProgress(startProgress + progressRange / 4);
        if (InspectionItems.size() > 0) {
            if(listener!=null){
                String prefix = c.getResources().getString(StringIds.pruefobjekt) + " " + InspectionItems.size();
                if(!closeDialog)
                    prefix = c.getResources().getString(StringIds.save) + ": " + prefix;
                if(!StringUtils.isEmpty(backup_prefix_optional))
                    prefix = backup_prefix_optional + "\n" + prefix;
                listener.setMessage(prefix);
            }
            db.saveInspectionItems(InspectionItems);
        }

        if (listener != null && progressRange > 0)
            listener.setProgress(startProgress + progressRange / 3);
        if (TextTemplates.size() > 0) {
            if(listener!=null){
                String prefix = c.getResources().getString(StringIds.textvorlagen) + " " + TextTemplates.size();
                if(!closeDialog)
                    prefix = c.getResources().getString(StringIds.save) + ": " + prefix;
                if(!StringUtils.isEmpty(backup_prefix_optional))
                    prefix = backup_prefix_optional + "\n" + prefix;
                listener.setMessage(prefix);
            }
            db.saveTextTemplates(TextTemplates);
        }

        if (listener != null && progressRange > 0)
            listener.setProgress(startProgress + progressRange / 2);
        // Inspections are written last, after every type collected below them.
        if (Inspections.size() > 0) {
            if(listener!=null){
                String prefix = c.getResources().getString(StringIds.pruefungen) + " " + Inspections.size();
                if(!closeDialog)
                    prefix = c.getResources().getString(StringIds.save) + ": " + prefix;
                if(!StringUtils.isEmpty(backup_prefix_optional))
                    prefix = backup_prefix_optional + "\n" + prefix;
                listener.setMessage(prefix);
            }
            db.saveInspections(Inspections);
        }

        // The final report is the full startProgress + progressRange, marking the end of the range
        // handed in.
        if (listener != null && progressRange > 0)
            listener.setProgress(startProgress + progressRange / 1);
    }
    /**
     * Reports counts for the five tree levels only; contacts, label values, attachments, time
     * logs, templates and files are not included.
     */
    @Override
    public String toString() {
        return "ObjectListSet: "
                + "Inspections: " + Inspections.size()
                + " InspectionItems: " + InspectionItems.size()
                + " InspectionLists: " + InspectionLists.size()
                + " InspectionSections: " + InspectionSections.size()
                + " InspectionPoints: " + InspectionPoints.size()
                + " ";
    }

}
