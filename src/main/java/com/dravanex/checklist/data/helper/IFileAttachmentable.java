package com.dravanex.checklist.data.helper;

import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.data.Inspection;

import java.util.ArrayList;
import java.util.UUID;

/**
 * An object that owns file attachments. Only the attachment ids are stored with it (column
 * "fileattachments"); the FileAttachment rows live in their own table.
 */
public interface IFileAttachmentable {
    UUID GetId();

    /**
     * The live list of attachment ids, never null.
     */
    ArrayList<UUID> GetFileAttachmentIds();

    void AddFileAttachment(UUID fileAttachmentId);

    void AddFileAttachment(int position, UUID fileAttachmentId);

    void AddFileAttachment(ArrayList<UUID> fileAttachmentIds);

    void RemoveFileAttachment(UUID fileAttachmentId);

    void ClearFileAttachments();

    /**
     * Attachments built in memory (XML import, raw duplicates) that are saved with the owner.
     */
    ArrayList<FileAttachment> GetFromXmlCreatedFileAttachments();

    void AddFromXmlCreatedFileAttachment(FileAttachment fileAttachment);

    /**
     * The inspection whose folder holds the files; null for templates.
     */
    Inspection TryGetCorrespondingInspection();
}
