/*
 * Offers the stored text templates in a list dialog and reports a tap on a template to a listener.
 * getRows filters the templates by the language setting, sorts them by group and text, and inserts
 * a separator before each named group. show wraps those rows in a ListView, optionally under the
 * field's current text. Taps on separators are ignored, and the dialog closes only through cancel
 * or whatever the listener does.
 */
package app.checklist.main.dialog.template;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.checklist.core.R;
import app.checklist.core.adapter.ItemAdapter;
import app.export.dialog.SelectableItem;
import app.export.dialog.SelectionListener;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.data.dialoglistelements.TextSeparator;
import com.dravanex.checklist.helper.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The chooser of the field popup's "insert text template": the text templates of the app's
 * language (and those without a language), grouped by their group. A tap hands the template to
 * the listener, which inserts its text and closes the dialog.
 */
public class TextTemplateDialog {

    /**
     * @param originalText the field's current text (or hint), shown above the list with EXPAND;
     *                     null shows none
     */
    public static AlertDialog show(ChecklistActivity activity, int titleRes, final SelectionListener listener,
                                   String originalText, ExpandMode mode) {
        final ArrayList<SelectableItem> rows = getRows(activity);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        if (mode == ExpandMode.EXPAND && !StringUtils.isEmpty(originalText)) {
            TextView original = new TextView(activity);
            // Converts 16 dp to pixels. At density 2.0 the text gets 32 px on the sides and 16 px
            // above and below.
            int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
            original.setPadding(padding, padding / 2, padding, padding / 2);
            original.setTextColor(activity.getResources().getColor(R.color.gray2_solid));
            original.setText(originalText);
            content.addView(original);
        }

        final ItemAdapter adapter = new ItemAdapter(rows, false);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        content.addView(list);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleRes);
        builder.setView(content);
        builder.setNegativeButton(android.R.string.cancel, null);
        // When there are no templates, a message tells the user there are none.
        if (rows.isEmpty()) {
            builder.setMessage(R.string.keine_textvorlagen);
        }
        final AlertDialog dialog = builder.show();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SelectableItem item = adapter.getItem(position);
                // Separator rows are not TextTemplate objects, so tapping a group heading does
                // nothing.
                if (item instanceof TextTemplate) {
                    listener.onSelected(item);
                }
            }
        });
        return dialog;
    }

    /** The templates to offer, each group under a separator with the group's name. */
    public static ArrayList<SelectableItem> getRows(ChecklistActivity activity) {
        String language = null;
        // Without a stored language setting, language stays null and the filter below lets every
        // template through.
        Setting setting = activity.getSettingsDao().getSetting(Setting.SettingType.LANGUAGE);
        if (setting != null) {
            language = setting.GetValue();
        }
        List<TextTemplate> templates = new ArrayList<>();
        for (TextTemplate t : activity.getDatabaseHelper().getAllTextTemplates()) {
            // A template passes when no app language is set, when it has no language of its own,
            // or when the two match ignoring case, so "DE" and "de" count as the same language.
            if (StringUtils.isEmpty(language) || StringUtils.isEmpty(t.GetLanguage())
                    || language.equalsIgnoreCase(t.GetLanguage())) {
                templates.add(t);
            }
        }
        // Null groups and texts sort as empty strings, so ungrouped templates come first. Groups
        // differing only in case, such as "Roof" and "roof", end up next to each other.
        Collections.sort(templates, new Comparator<TextTemplate>() {
            @Override
            public int compare(TextTemplate a, TextTemplate b) {
                int c = group(a).compareToIgnoreCase(group(b));
                return c != 0 ? c : text(a).compareToIgnoreCase(text(b));
            }
        });

        ArrayList<SelectableItem> rows = new ArrayList<>();
        String currentGroup = null;
        for (TextTemplate t : templates) {
            // currentGroup starts as null, so the first template always opens a group. After that
            // a separator appears only when the group changes ignoring case, so "Roof" followed by
            // "roof" share one separator spelled like the first.
            if (currentGroup == null || !currentGroup.equalsIgnoreCase(group(t))) {
                currentGroup = group(t);
                // The ungrouped block gets no separator, and its templates sit directly at the top
                // of the list.
                if (!currentGroup.isEmpty()) {
                    rows.add(new TextSeparator(currentGroup, null, true));
                }
            }
            rows.add(t);
        }
        return rows;
    }

    private static String group(TextTemplate t) {
        return t.GetGroup() == null ? "" : t.GetGroup();
    }

    private static String text(TextTemplate t) {
        return t.GetText() == null ? "" : t.GetText();
    }
}
