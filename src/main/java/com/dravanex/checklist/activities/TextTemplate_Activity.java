/*
 * Loads one text template by the UUID in the intent extras and shows its text, group and language
 * in three fields. The group field suggests the groups already used by all templates. onPause
 * writes the fields back, but only when one of them differs from the stored template. Delete
 * removes the template and sets the field to null, so the save that runs when the closing screen
 * pauses does nothing.
 */
package com.dravanex.checklist.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.checklist.core.R;
import app.export.dialog.SelectableItem;

import com.dravanex.checklist.activities.base.BaseActionbarUpNavigationActivity;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.helper.AnalyticsScreen;
import com.dravanex.checklist.helper.InspectionTreeHelper;
import com.dravanex.checklist.helper.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Edits one text template (extra TextTemplate.BUNDLE_KEY_ID, a ParcelUuid): its text, its group
 * (offering the groups in use) and its language. Changes are saved when the screen is left; the
 * menu deletes the template.
 */
public class TextTemplate_Activity extends BaseActionbarUpNavigationActivity implements AnalyticsScreen {

    /**
     * Null when loading failed or after delete. save then does nothing.
     */
    private TextTemplate template;
    private EditText textView;
    private AutoCompleteTextView groupView;
    private EditText languageView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_textvorlage;
    }

    @Override
    public String getPageTitleText() {
        return getResources().getString(R.string.textvorlage);
    }

    @Override
    public boolean isArrowLogo() {
        return true;
    }

    @Override
    public int getNavMenuId() {
        return R.id.drawer_text_templates;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_textvorlage;
    }

    @Override
    public SelectableItem getItemModel() {
        return template;
    }

    @Override
    public InspectionTreeHelper getTreeHelper() {
        return null;
    }

    public TextTemplate getTemplate() {
        return template;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Missing extras or a missing id give a null template, and the screen closes.
        ParcelUuid id = extras != null ? (ParcelUuid) extras.getParcelable(TextTemplate.BUNDLE_KEY_ID) : null;
        super.onCreate(savedInstanceState);
        template = id != null ? getDatabaseHelper().getTextTemplate(id.getUuid()) : null;
        // The template may be gone (deleted on another screen): nothing to edit.
        if (template == null) {
            getLogger().warn("TextTemplate_Activity", "no text template " + id);
            finish();
            return;
        }
        textView = (EditText) findViewById(R.id.textvorlage_text);
        groupView = (AutoCompleteTextView) findViewById(R.id.textvorlage_gruppe);
        languageView = (EditText) findViewById(R.id.textvorlage_sprache);
        textView.setText(template.GetText());
        groupView.setText(template.GetGroup());
        languageView.setText(template.GetLanguage());
        groupView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, getGroups()));
        // Suggestions appear after one typed character.
        groupView.setThreshold(1);
    }

    /** The groups of all text templates, each once, sorted. */
    List<String> getGroups() {
        // Compared ignoring case, so "Safety" and "safety" count once (the first one met is kept)
        // and sort together. Blank groups are left out.
        TreeSet<String> groups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (TextTemplate t : getDatabaseHelper().getAllTextTemplates()) {
            if (!StringUtils.isBlank(t.GetGroup())) {
                groups.add(t.GetGroup());
            }
        }
        return new ArrayList<>(groups);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, including when the screen is left through finish.
        save();
    }

    /**
     * Writes the fields into the template and stores it, if any of them changed. Returns whether
     * it was stored.
     */
    public boolean save() {
        // textView is null when onCreate closed the screen before finding the views.
        if (template == null || textView == null) {
            return false;
        }
        // The text is kept as typed, but group and language are trimmed. So only spaces added to
        // the text count as a change.
        String text = textView.getText().toString();
        String group = groupView.getText().toString().trim();
        String language = languageView.getText().toString().trim();
        if (StringUtils.areEqual(text, template.GetText()) && StringUtils.areEqual(group, template.GetGroup())
                && StringUtils.areEqual(language, template.GetLanguage())) {
            // Nothing differs, so nothing is written and false is returned.
            return false;
        }
        template.SetText(text);
        template.SetGroup(group);
        template.SetLanguage(language);
        try {
            // The returned value is whatever saveTextTemplate reports.
            return getDatabaseHelper().saveTextTemplate(template);
        } catch (Exception e) {
            getLogger().error("Save TextTemplate", e, template);
            // The toast shows the exception's own text after the platform message.
            Toast.makeText(this, getResources().getString(R.string.android_meldet) + " " + e, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    @Override
    protected void handleMenuItem(MenuItem item) {
        super.handleMenuItem(item);
        if (item.getItemId() == R.id.menu_delete) {
            confirmDelete();
        }
    }

    /** Asks, then deletes the template and closes the screen. */
    public AlertDialog confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.bottommenu_delete_dialog_title);
        builder.setMessage(R.string.bottommenu_delete_dialog_message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete();
            }
        });
        // No listener: No just closes the dialog.
        builder.setNegativeButton(android.R.string.no, null);
        return builder.show();
    }

    void delete() {
        try {
            // A failed delete is only logged. The screen still closes without saving the edits.
            getDatabaseHelper().deleteTextTemplate(template);
        } catch (Exception e) {
            getLogger().error("Delete TextTemplate", e, template);
        }
        // nothing is left to save on leaving
        template = null;
        finish();
    }
}
