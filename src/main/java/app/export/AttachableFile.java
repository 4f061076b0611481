/*
 * A File that can also carry an attachment object. setAttachment returns this, so it can be
 * chained straight after construction, and getAttachment returns null until it is set.
 */
package app.export;

import com.dravanex.checklist.data.helper.IFileAttachmentable;

import java.io.File;

public class AttachableFile extends File{
    private IFileAttachmentable attachment;

    public AttachableFile(File file, String name) {
        super(file, name);
    }

    public AttachableFile(String pathname){
        super(pathname);
    }

    public AttachableFile setAttachment(IFileAttachmentable attachmentable){
        this.attachment = attachmentable;
        return this;
    }

    public IFileAttachmentable getAttachment(){
        return this.attachment;
    }
}
