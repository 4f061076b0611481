/*
 * Binds one labelled text field to a column of an ISettable and saves every user edit straight to
 * the database. bindValues sets up the overflow button's menu helper, the length filter and the
 * counter, and detaches the previous watcher. It then loads the stored value, attaches a new
 * watcher and finally sets the field's tag to true. The EditText's Boolean tag is a gate shared by
 * bindValues and the watcher: it is false while text is set from code, so that text is not saved,
 * and true once binding is done. On each gated edit the watcher sanitizes the text, stores it,
 * saves it, then updates the counter or rolls back.
 */
package app.checklist.inspection.ui;

import app.checklist.core.R;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.StringIds;
import app.export.dialog.ListDialog;
import app.export.dialog.SelectableItem;
import app.export.dialog.SelectionListener;
import app.checklist.core.presentation.ItemPresenter;
import com.dravanex.checklist.activities.InspectionItem_Activity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.dialoglistelements.SelectionValue;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.view.ViewEffects;

public class EditableValueViewHolder extends RecyclerView.ViewHolder {

    private final TextView labelView;
    private final EditText valueEdit;
    private final ImageButton moreButton;
    private final TextView countView;


    /**
     * This logger is created on first use by getLogger.
     */
    private Logger logger;

    public Logger getLogger() {
        if (logger == null) {
            logger = new Logger(EditableValueViewHolder.class.getName());
        }
        return logger;
    }

    /**
     * The watcher is kept so the next bind on a recycled holder can remove it first. Otherwise the
     * old watcher would keep writing into the previous settable's column.
     */
    private TextWatcher textWatcher;

    public EditableValueViewHolder(View itemView) {
        super(itemView);
        labelView = (TextView) itemView.findViewById(R.id.label);
        valueEdit = (EditText) itemView.findViewById(R.id.value);
        moreButton = (ImageButton) itemView.findViewById(R.id.more);
        countView = (TextView) itemView.findViewById(R.id.count);

    }

    public boolean bindValues(final ISettable settable, int labelResId, final String columnName, final Integer maxLength, final boolean singleLine, final ChecklistActivity activity) {
        // The gate is closed before anything else. When the method returns false on null input,
        // the gate stays closed, so the still-attached old watcher ignores later changes.
        valueEdit.setTag(false);

        if (settable == null || columnName == null) {
            getLogger().error("Object or ColumnName is NULL " + settable + " - " + columnName);
            return false;
        }

        ViewEffects.applyEffect(moreButton);
        // The more button's tag holds a helper that describes this field as a non-section String
        // value. Of its capability flags, only template insertion is true, and its edit and delete
        // callbacks do nothing.
        moreButton.setTag(new InspectionMenuHelper() {
            @Override
            public ChecklistActivity getActivity() {
                return activity;
            }

            @Override
            public void editItems() {

            }

            @Override
            public void editSections() {

            }

            @Override
            public EditText getEditText() {
                return valueEdit;
            }

            @Override
            public EditText getDescriptionView() {
                return null;
            }

            @Override
            public void deleteField() {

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
            public boolean canEditSections() {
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

            // After the superclass handles the click, three menu ids each choose a title string
            // and a ListDialog kind. The dialog opens only if one of them matched and the activity
            // is an InspectionItem_Activity. The chosen SelectionValue is written into the
            // EditText. Because the gate is open after binding, this fires the watcher and saves
            // the value like a typed edit.
            @Override
            public void onMenuItemClicked(MenuItem menuItem) {
                super.onMenuItemClicked(menuItem);

                int titleRes = 0;
                ListDialog.DialogKind dialogKind = null;

                if (menuItem.getItemId() == R.id.hersteller_waehlen) {
                    titleRes = StringIds.hersteller_waehlen;
                    dialogKind = ListDialog.DialogKind.SELECTION_VALUES_REGAL_HERSTELLER;
                }

                if (menuItem.getItemId() == R.id.regalart_waehlen) {
                    titleRes = StringIds.regalart_waehlen;
                    dialogKind = ListDialog.DialogKind.SELECTION_VALUES_REGAL_REGALART;
                }

                if (menuItem.getItemId() == R.id.regalbedienung_waehlen) {
                    titleRes = StringIds.regalbedienung_waehlen;
                    dialogKind = ListDialog.DialogKind.SELECTION_VALUES_REGAL_REGALBEDIENUNG;
                }

                if (dialogKind != null && getActivity() instanceof InspectionItem_Activity) {
                    ((InspectionItem_Activity) getActivity()).showListDialog(titleRes, dialogKind, new SelectionListener() {
                        @Override
                        public void onSelected(SelectableItem item) {
                            SelectionValue selectionValue = (SelectionValue) item;
                            getEditText().setText(selectionValue.GetValue());
                        }
                    }, false);
                }
            }

            @Override
            public Class getItemType() {
                return String.class;
            }
        });

        labelView.setText(labelResId);
        labelView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});

        if (maxLength != null) {
            countView.setVisibility(View.VISIBLE);
            // The counter shows the characters left. For example, maxLength 40 and a stored value
            // of 6 characters give "34/40", and a null stored value counts as 0, giving "40/40".
            // The stored value is cast to String.
            countView.setText((maxLength - (settable.Get(columnName) != null ? ((String) settable.Get(columnName)).length() : 0)) + "/" + maxLength);
            valueEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        } else {
            // Without maxLength the field is still capped at 500 characters, and the counter is
            // hidden.
            valueEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
            countView.setVisibility(View.GONE);
        }

        valueEdit.setHintTextColor(activity.getResources().getColor(R.color.gray2));

        // The old watcher is removed before the text is reloaded, so loading a new value cannot
        // trigger a save through it.
        if (this.textWatcher != null) {
            valueEdit.removeTextChangedListener(textWatcher);
        }

        if (singleLine) {
            valueEdit.setSingleLine();
        }

        this.textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // only react to user edits, not to the initial setText while binding
                if (valueEdit.getTag() == null || !(valueEdit.getTag() instanceof Boolean) || !(Boolean) valueEdit.getTag()) {
                    return;
                }

                // The old value is captured before Set overwrites it, so a failed save can restore
                // it.
                Object currentFieldValueObject = settable.Get(columnName);

                String oldFieldValue = null;
                if (currentFieldValueObject != null) {
                    oldFieldValue = (String) currentFieldValueObject;
                }

                String newFieldValue = valueEdit.getText().toString();

                // Only non-empty text is sanitized. sanitize returns the cleaned text and whether
                // the input was acceptable. If it was not, a toast is shown and the cleaned text
                // is written back; this pass returns without saving. That setText fires this
                // watcher again with the gate still open, so the cleaned text is saved on that
                // second pass if it now passes.
                if (s.length() > 0) {
                    Pair<String, Boolean> cleared = StringUtils.sanitize(newFieldValue, false);
                    newFieldValue = cleared.first;
                    boolean alright = cleared.second;

                    if (!alright) {
                        try {
                            Toast.makeText(activity, StringIds.invalid_char_in_pasted_code, Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                        }

                        valueEdit.setText(newFieldValue);
                        return;
                    }
                }

                // The value is put on the settable before saving, because saveColumn receives only
                // the settable and the column name.
                settable.Set(columnName, newFieldValue);


                // saveColumn returns true on success. A false result or an exception restores the
                // old value in both the settable and the field. The watcher is gated off while the
                // old text is set back.
                boolean editError = false;
                String errorMessage = null;
                try {
                    // On success, ItemPresenter is told that the settable was saved.
                    editError = activity.getDatabaseHelper().saveColumn(settable, columnName);
                    if (!editError) {
                        errorMessage = activity.getResources().getString(StringIds.failed_setting_string_column);
                    } else {
                        ItemPresenter.getInstance().onSettableSaved((ISettable) settable, true);
                    }
                } catch (Exception ex) {
                    // An exception leaves editError false, so the rollback below runs and shows
                    // the exception text as its toast message.
                    errorMessage = ex.toString();
                    getLogger().error("EditableValueWithSelectionList SaveSettableColumn " + columnName, ex, settable);
                }

                if (!editError) {
                    try {
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    }

                    settable.Set(columnName, oldFieldValue);
                    valueEdit.setTag(false);
                    valueEdit.setText(oldFieldValue);
                    valueEdit.setTag(true);
                    return;
                } else {
                    if (maxLength != null) {
                        // The counter is refreshed only after a successful save. For example,
                        // maxLength 40 and a new value of 7 characters give "33/40".
                        countView.setText((maxLength - newFieldValue.length()) + "/" + String.valueOf(maxLength));
                    }
                }
            }
        };

        // A null stored value clears the field.
        Object currentFieldValueObject = settable.Get(columnName);
        if (currentFieldValueObject != null) {
            valueEdit.setText((String) currentFieldValueObject);
        } else {
            valueEdit.setText("");
        }

        // The watcher is attached after the initial setText and the gate is opened last, so
        // loading the stored value never triggers a save.
        valueEdit.addTextChangedListener(textWatcher);
        valueEdit.setTag(true);

        // The method returns true when binding completed.
        return true;
    }
}
