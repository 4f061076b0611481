package app.checklist.core.views.fields.sign;

import java.io.File;

/**
 * Receives a photo taken with the camera or picked from the gallery through
 * ChecklistActivity.openCamera / pickPhoto.
 */
public interface PhotoCallback {

    /** path: the photo file, now in the target folder; title: its file name. */
    void onPhotoTaken(String path, String title);

    /** The folder the photo is written to (created when missing). */
    File getTargetFile();
}
