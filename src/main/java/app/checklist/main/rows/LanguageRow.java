/*
 * Shows a stored language code as a label and value row and lets the user pick another from the
 * app's supported languages. Binding shows the code through displayName. A tap builds a
 * single-choice dialog whose names sit at the same indices as their codes, and the chosen code
 * goes through setLanguage. setLanguage writes the code to the object, saves that one column and
 * puts the old value back if the save fails. The optional onChange callback runs only after a
 * successful save.
 */
package app.checklist.main.rows;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.items.Assignee;
import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.StartUpChecks;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The language of a checklist template: shown by its name, chosen from the app's languages when
 * the row is tapped, and saved at once.
 */
public class LanguageRow implements Assignee {

    /**
     * The object holding the column; it is read on each bind and written by setLanguage.
     */
    private final ISettable settable;
    private final int labelRes;
    private final String column;
    /**
     * Run after each successful save; may be null.
     */
    private Runnable onChange;

    public LanguageRow(ISettable settable, int labelRes, String column, Runnable onChange) {
        this.settable = settable;
        this.labelRes = labelRes;
        this.column = column;
        this.onChange = onChange;
    }

    /** The code stored, e.g. "de". */
    public String getLanguage() {
        // A null column reads as the empty string, which displayName also shows as empty.
        Object value = settable.Get(column);
        return value == null ? "" : value.toString();
    }

    /** The language's name in its own language, e.g. "Deutsch"; the code when unknown. */
    public static String displayName(String code) {
        if (code == null || code.isEmpty()) {
            return "";
        }
        // The locale names its language in that same language, e.g. "fr" gives "français", which
        // the capitalising step below turns into "Français".
        Locale locale = new Locale(code);
        String name = locale.getDisplayLanguage(locale);
        // Java returns the code itself for a language it cannot name, so a result equal to the
        // code (ignoring case) falls back to the raw code.
        if (name == null || name.isEmpty() || name.equalsIgnoreCase(code)) {
            return code;
        }
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /** Stores the language code; false when the save failed. */
    public boolean setLanguage(String code, ChecklistActivity activity) {
        Object old = settable.Get(column);
        // The new code is put on the object first because saveColumn is given only the object and
        // the column name, not the value.
        settable.Set(column, code);
        boolean saved;
        try {
            saved = activity.getDatabaseHelper().saveColumn(settable, column);
        } catch (Exception e) {
            saved = false;
        }
        if (!saved) {
            // Any exception counts as a failed save too; putting the old value back keeps the
            // object matching the database, so a refused code does not show on the next bind.
            settable.Set(column, old);
            return false;
        }
        if (onChange != null) {
            onChange.run();
        }
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.viewable_text;
    }

    @Override
    public int getViewType() {
        // Same layout as ValueRow, but another holder binding; a negative id meets no layout id.
        return -R.layout.viewable_text;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new RecyclerView.ViewHolder(itemView) {
        };
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        final ChecklistActivity activity = adapter.getActivity();
        ((TextView) holder.itemView.findViewById(R.id.label)).setText(labelRes);
        final TextView valueView = (TextView) holder.itemView.findViewById(R.id.value);
        valueView.setText(displayName(getLanguage()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes and names share their indices, so the index of the tapped item leads
                // straight back into codes.
                final ArrayList<String> codes = new ArrayList<>(StartUpChecks.getSupportedLanguages());
                String[] names = new String[codes.size()];
                for (int i = 0; i < codes.size(); i++) {
                    names[i] = displayName(codes.get(i));
                }
                // indexOf gives -1 for a stored code that is not supported, which leaves no item
                // checked.
                new AlertDialog.Builder(activity)
                        .setTitle(labelRes)
                        .setSingleChoiceItems(names, codes.indexOf(getLanguage()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (setLanguage(codes.get(which), activity)) {
                                    // Only this row's text is refreshed; the dialog closes whether
                                    // the save succeeded or not.
                                    valueView.setText(displayName(getLanguage()));
                                } else {
                                    Toast.makeText(activity, StringIds.failed_setting_string_column, Toast.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }
}
