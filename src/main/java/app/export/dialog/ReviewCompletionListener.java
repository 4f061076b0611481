/*
 * Adapts the completion of a Play review-info task to NativeReviewDialog.onReviewInfoLoaded. It
 * carries the manager, activity and request code captured when requestReview started.
 */
package app.export.dialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewManager;
import com.dravanex.checklist.activities.base.ChecklistActivity;

final class ReviewCompletionListener implements OnCompleteListener {
    private final ReviewManager reviewManager;
    private final ChecklistActivity activity;
    private final int requestCode;

    private ReviewCompletionListener(
            ReviewManager reviewManager, ChecklistActivity activity, int requestCode) {
        this.reviewManager = reviewManager;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /**
     * Returns the raw OnCompleteListener type so it can be attached to the untyped Task in
     * requestReview.
     */
    public static OnCompleteListener create(
            ReviewManager reviewManager, ChecklistActivity activity, int requestCode) {
        return new ReviewCompletionListener(reviewManager, activity, requestCode);
    }

    @Override
    public void onComplete(Task tasks) {
        NativeReviewDialog.onReviewInfoLoaded(reviewManager, activity, requestCode, tasks);
    }
}
