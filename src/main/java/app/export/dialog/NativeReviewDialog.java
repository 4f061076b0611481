/*
 * Asks the user how the app helps them and sends the answer either to an in-app store review or to
 * a feedback form. The first and third options log their choice and call requestReview, which asks
 * Play Core for review info. ReviewCompletionListener then hands the finished task to
 * onReviewInfoLoaded, which launches the review flow. The second option postpones the next prompt
 * and opens FeedbackDialog; cancelling postpones it for a shorter time. Each step sends an event
 * through LogSender tagged with the stored review counter.
 */
package app.export.dialog;

import app.checklist.core.R;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.checklist.core.settings.AppSettings;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.SettingsHelper;
import com.dravanex.checklist.helper.LogSender;

import java.util.Date;

public class NativeReviewDialog extends DialogFragment {

    private RadioButton option1Button, option2Button, option3Button;

    /**
     * Static and created lazily, so the static review callbacks can log without a dialog instance.
     */
    private static Logger logger;

    public static Logger getLogger() {
        if (logger == null) {
            logger = new Logger(NativeReviewDialog.class);
        }
        return logger;
    }

    public static NativeReviewDialog newInstance() {
        NativeReviewDialog f = new NativeReviewDialog();

        // Supply dependents as an argument.
        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Runs on a back press or an outside tap, not on the dismiss calls made by the option
     * handlers, so picking an option never sets this shorter delay.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        final ChecklistActivity activity = (ChecklistActivity) getActivity();

        int requestCode = SettingsHelper.getReviewCounter(activity);

        // 1814400000 ms is 21 days from now; test mode shortens it to one minute.
        Date d = new Date(new Date().getTime() + 1814400000L);

        if (AppSettings.getInstance().isTestMode()) {
            d = new Date(new Date().getTime() + (60 * 1000));
        }

        SettingsHelper.setNextReviewDate(activity, d);
        LogSender.sendReviewEvent(activity, "cancelled", requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        final ChecklistActivity activity = (ChecklistActivity) getActivity();

        Bundle args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setCancelable(true);

        final ChecklistActivity activity = (ChecklistActivity) getActivity();

        View view = inflater.inflate(R.layout.dialog_native_review_first_useful, container);

        option1Button = view.findViewById(R.id.option1);
        option2Button = view.findViewById(R.id.option2);
        option3Button = view.findViewById(R.id.option3);

        // Read once when the view is built and reused as the request code for every event this
        // dialog sends.
        final int reviewCounter = SettingsHelper.getReviewCounter(activity);


        option1Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a check reacts; the handler dismisses first and then asks for the review
                // with the same counter.
                if (isChecked) {
                    LogSender.sendReviewEvent(activity, "work_gets_easier", reviewCounter);
                    dismiss();
                    requestReview(activity, reviewCounter);
                }
            }
        });

        option2Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    LogSender.sendReviewEvent(activity, "i_dont_like_it", reviewCounter);

                    // 15724800000 ms is 182 days, far longer than the cancel delay; test mode uses
                    // three minutes.
                    Date d = new Date(new Date().getTime() + 15724800000L);

                    if (AppSettings.getInstance().isTestMode()) {
                        d = new Date(new Date().getTime() + (3 * 60 * 1000));
                    }

                    SettingsHelper.setNextReviewDate(activity, d);
                    dismiss();
                    // Uses the activity's fragment manager rather than this fragment's, which has
                    // just been dismissed.
                    showDialog(activity);
                }
            }
        });

        option3Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    LogSender.sendReviewEvent(activity, "i_save_time", reviewCounter);
                    dismiss();
                    requestReview(activity, reviewCounter);
                }
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private static void showDialog(ChecklistActivity activity) {
        FeedbackDialog newFragment = FeedbackDialog.newInstance();

        newFragment.show(activity.getSupportFragmentManager(), "native_review_feedback_dialog");
    }

    /**
     * Logs the request before calling Play Core, so the attempt is recorded even if the call
     * throws.
     */
    private static void requestReview(final ChecklistActivity activity, final int requestCode) {
        LogSender.sendReviewRequestEvent(activity, "request_review_inapp", requestCode);

        final ReviewManager reviewManager = ReviewManagerFactory.create(activity);

        try {
            if (AppSettings.getInstance().isTestMode()) {
                Toast.makeText(activity, ("Try open google playstore native review dialog"), Toast.LENGTH_LONG).show();
            }

            Task requestFlow = reviewManager.requestReviewFlow();
            reviewManager.requestReviewFlow();

            // The listener is attached to requestFlow, and its completion leads to
            // onReviewInfoLoaded.
            requestFlow.addOnCompleteListener(ReviewCompletionListener.create(reviewManager, activity, requestCode));

        } catch (Exception e) {
            // Failures while starting the request are logged with the exception1 suffix;
            // exception2 and exception3 mark the later stages.
            e.printStackTrace();
            LogSender.sendReviewRequestEvent(activity, "request_review_inapp_exception1_" + e.toString(), requestCode);
        }
    }

    // Called once the review info request finished; launches the in-app review flow on success.
    static void onReviewInfoLoaded(ReviewManager reviewManager, final ChecklistActivity activity,
                                   final int requestCode, Task tasks) {
        try {
            // On success, the task result is the ReviewInfo needed to launch the flow.
            if (tasks.isSuccessful()) {
                ReviewInfo reviewInfo = (ReviewInfo) tasks.getResult();
                getLogger().info("ReviewInfo: "
                        + reviewInfo.toString() + " - "
                        + reviewInfo.describeContents());
                // The flow's completion is only logged; nothing here depends on whether a review
                // was left.
                reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        try {
                            getLogger().info("Flow completed: " + task);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            LogSender.sendReviewRequestEvent(activity, ("request_review_inapp_exception3_" + exception.toString()), requestCode);
                        }
                    }
                });
            } else {
                // Reads the error code from a ReviewException; any other exception type, or none,
                // fails here and is reported by the outer catch instead.
                int reviewError = ((ReviewException) tasks.getException()).getErrorCode();
                getLogger().warn("ReviewError: " + reviewError);
                LogSender.sendReviewRequestEvent(activity, ("request_review_inapp_review_error_" + reviewError), requestCode);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            LogSender.sendReviewRequestEvent(activity, ("request_review_inapp_exception2_" + exception.toString()), requestCode);
        }
    }
}
