/*
 * Wraps the label, text field and more button of an inflated input layout. setup must run before
 * the view is used: it fills label and hint from a string resource, limits the field to one line
 * of at most MAX_LENGTH characters, and builds an InspectionMenuHelper whose popup the more button
 * opens. That helper exposes only the text field and allows text templates, while label, item,
 * description and section editing are all refused. getValue then reads the trimmed text.
 */
package app.checklist.core.adapter.holder;

import android.content.res.Resources;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.checklist.core.R;
import app.checklist.inspection.ui.InspectionMenuHelper;

import com.dravanex.checklist.activities.base.ChecklistActivity;

/**
 * The field of a one-field input dialog (ValueInputDialog), on the viewable_value layout: the
 * label and hint come from the string resource the dialog is given, the more button opens the
 * field popup (text template, QR or NFC code into the field).
 */
public class ValueInputView {

    /**
     * Enforced by the LengthFilter in setup, so typed or pasted text beyond 500 characters is cut
     * off.
     */
    public static final int MAX_LENGTH = 500;

    private final View content;
    private final TextView labelView;
    private final EditText valueEdit;
    private final ImageButton moreButton;

    public ValueInputView(View content) {
        this.content = content;
        this.labelView = (TextView) content.findViewById(R.id.label);
        this.valueEdit = (EditText) content.findViewById(R.id.value);
        this.moreButton = (ImageButton) content.findViewById(R.id.more);
    }

    /**
     * @param labelRes the string resource naming the value (label and hint); 0 or an unknown id
     *                 leaves both empty
     */
    public void setup(int labelRes, final ChecklistActivity activity) {
        String label = null;
        // Resource id 0 is never valid, so the lookup is skipped and label stays null, which
        // clears both the label and the hint.
        if (labelRes != 0) {
            try {
                label = activity.getResources().getString(labelRes);
            } catch (Resources.NotFoundException e) {
                // An id missing from the resources throws NotFoundException; it is treated like 0
                // instead of aborting setup.
                label = null;
            }
        }
        labelView.setText(label);
        valueEdit.setHint(label);
        valueEdit.setSingleLine();
        // setFilters replaces any filters the layout gave the field, so only this length limit
        // applies.
        valueEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});

        // getItemType returns String.class and getDescriptionView returns null, so the helper sees
        // a plain text field with no description; the edit actions do nothing and their
        // can-methods return false.
        final InspectionMenuHelper menu = new InspectionMenuHelper() {
            @Override
            public ChecklistActivity getActivity() {
                return activity;
            }

            @Override
            public Class getItemType() {
                return String.class;
            }

            @Override
            public EditText getEditText() {
                return valueEdit;
            }

            @Override
            public TextView getDescriptionView() {
                return null;
            }

            @Override
            public boolean isSection() {
                return false;
            }

            @Override
            public boolean canInsertTemplate() {
                return true;
            }

            @Override
            public boolean canEditFieldLabel() {
                return false;
            }

            @Override
            public boolean canEditItems() {
                return false;
            }

            @Override
            public boolean canEditDescription() {
                return false;
            }

            @Override
            public boolean canEditSections() {
                return false;
            }

            @Override
            public void editSections() {
            }

            @Override
            public void deleteField() {
            }

            @Override
            public void editItems() {
            }

            @Override
            public boolean hasSelectionLists() {
                return false;
            }
        };
        // The helper is also kept as the button's tag, so it can be reached from the view alone.
        moreButton.setTag(menu);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.showPopup(v);
            }
        });
    }

    public EditText getEditText() {
        return valueEdit;
    }

    public View getContent() {
        return content;
    }

    /** The text entered, trimmed. */
    public String getValue() {
        // Text made only of spaces gives an empty string.
        return valueEdit.getText().toString().trim();
    }
}
