/*
 * Contract for exporting reports: a filter on labels, running work in the background over a batch
 * of inspections, rendering one inspection into a PDF file, and laying out pages inside a scroll
 * view. writePdf takes the inspection, the destination file, a long run of include switches, a
 * progress listener and a list of UUIDs, and it may throw any exception.
 */
package app.callbacks;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.helper.ProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public interface ReportExporter {
    boolean checkLabel(LabelValue label);
    void runInBackground(Runnable runnable, ArrayList<Inspection> inspections, ChecklistActivity activity);
    /**
     * Every switch here is a boolean, so two arguments swapped by position still compile and
     * quietly change which content is included.
     */
    void writePdf(Inspection inspection, File destFile, ChecklistActivity activity, boolean includeComments, boolean includePhotos, boolean includeVideos, boolean includeAudio, boolean includeDrawings, boolean includeItemList, boolean includeResponsible, boolean includeAttachments, boolean includeLabels, boolean isSummary, boolean includePerformedTime, boolean includeLocation, boolean isStandard, boolean includeVerification, boolean includeMaterials, ProgressListener progressListener, ArrayList<UUID> uuids) throws Exception;
    void layoutPages(ScrollView scrollView, LinearLayout paperLayout, LinearLayout pageLayout, ChecklistActivity activity);
}
