package app.export.dialog;

import app.checklist.core.R;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.resources.StringIds;

import com.dravanex.checklist.helper.LogSender;
import com.dravanex.checklist.helper.SettingsHelper;

/**
 * Opened by NativeReviewDialog after "I don't like it": asks what the user does not like (any of
 * five reasons and/or a free text). The answer is a review event of LogSender, so it stays in the
 * app's log on this device. OK with neither a reason nor a text asks for one and keeps the dialog
 * open.
 */
public class FeedbackDialog extends DialogFragment {

    /** The reasons' check boxes, in the order of their event names option1..option5. */
    static final int[] OPTION_IDS = {
            R.id.feedback_option1, R.id.feedback_option2, R.id.feedback_option3,
            R.id.feedback_option4, R.id.feedback_option5};

    public static FeedbackDialog newInstance() {
        FeedbackDialog f = new FeedbackDialog();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = View.inflate(getActivity(), R.layout.dialog_native_review_feedback, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.feedbackdialog_title)
                .setView(view)
                .setPositiveButton(StringIds.feedbackdialog_button_ok, null)
                .setNegativeButton(StringIds.feedbackdialog_button_cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Set here rather than on the builder, so that an empty answer can keep it open.
                Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (submit(view)) {
                            dismiss();
                        }
                    }
                });
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getActivity() != null) {
            LogSender.sendReviewEvent(getActivity(), "feedback_cancelled", SettingsHelper.getReviewCounter(getActivity()));
        }
    }

    /** Logs the chosen reasons and the text; false (and a hint) when there is neither. */
    boolean submit(View view) {
        StringBuilder event = new StringBuilder("feedback");
        for (int i = 0; i < OPTION_IDS.length; i++) {
            if (((CheckBox) view.findViewById(OPTION_IDS[i])).isChecked()) {
                event.append("_option").append(i + 1);
            }
        }
        String text = ((EditText) view.findViewById(R.id.feedback_message)).getText().toString().trim();
        boolean anyReason = event.length() > "feedback".length();
        if (!anyReason && text.isEmpty()) {
            Toast.makeText(getActivity(), StringIds.feedbackdialog_message_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!text.isEmpty()) {
            event.append(": ").append(text);
        }
        LogSender.sendReviewEvent(getActivity(), event.toString(), SettingsHelper.getReviewCounter(getActivity()));
        Toast.makeText(getActivity(), StringIds.nativereview_feedback_thanks, Toast.LENGTH_LONG).show();
        return true;
    }
}
