/*
 * Shows a titled alert with a ValueInputView set up for the given value type and hands the entered
 * value to a TextInputListener on OK. The short overload uses no preset value, shows the help row
 * and skips the email check. The OK handler is installed after the dialog is shown. This replaces
 * the builder's auto-dismiss, so an invalid email keeps the dialog open with an error on the
 * field.
 */
package app.export.dialog;

import app.checklist.core.R;
import android.text.InputType;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import app.resources.StringIds;
import app.checklist.core.adapter.holder.ValueInputView;
import app.checklist.main.dialog.TextInputListener;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.helper.StringUtils;

public class ValueInputDialog {

    public static void show(int titleId, Integer questionId, final int valueType, final TextInputListener listener, final ChecklistActivity activity) {
        show(titleId, questionId, valueType, null, listener, true, false, activity);
    }

    public static void show(int titleId, Integer questionId, final int valueType, String value, final TextInputListener listener, boolean showHelp, final boolean isEmail, final ChecklistActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleId);
        // The message line is added only when a question id is given.
        if (questionId != null) {
            builder.setMessage(questionId);
        }
        LinearLayout lila = new LinearLayout(activity);
        lila.setPadding(10, 0, 10, 0);

        final View content = View.inflate(activity, R.layout.viewable_value, null);

        final ValueInputView cont = new ValueInputView(content);
        cont.setup(valueType, activity);
        // hide help if not requested
        if(!showHelp){
            // Hides the help row when it is not wanted; the short overload always shows it.
            content.findViewById(R.id.more).setVisibility(View.GONE);
        }else{
            content.findViewById(R.id.more).setVisibility(View.VISIBLE);
        }

        final EditText valueText = (EditText) content.findViewById(R.id.value);
        if(isEmail){
            valueText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            // In email mode any touch clears the field's error; returning false lets the touch
            // continue to the EditText as usual.
            valueText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    valueText.setError(null);
                    return false;
                }
            });
        }

        // Prefills only a non-empty value; otherwise the field keeps whatever setup left in it.
        if(!StringUtils.isEmpty(value)) {
            valueText.setText(value);
        }

        lila.addView(content);

        builder.setView(lila);

        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);


        final AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEmail) {
                    // Without email mode there is no validation, and the value comes from
                    // ValueInputView rather than from the raw field.
                    listener.onTextEntered(cont.getValue());
                    dialog.dismiss();
                } else {
                    String value = valueText.getText().toString();
                    boolean isOkay = true;
                    // Empty input gets the fill-in error before the format is checked, and only a
                    // value matching Patterns.EMAIL_ADDRESS reaches the listener.
                    if (StringUtils.isEmpty(value)) {
                        isOkay = false;
                        valueText.setError(activity.getResources().getString(StringIds.please_fill));
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                        isOkay = false;
                        valueText.setError(activity.getResources().getString(StringIds.wrong_email_format));
                    }

                    if (isOkay) {
                        listener.onTextEntered(cont.getValue());
                        dialog.dismiss();
                    }
                }
            }
        });
    }
}
