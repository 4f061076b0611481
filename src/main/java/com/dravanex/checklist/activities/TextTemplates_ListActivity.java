/*
 * Sets up the generic list screen for text templates through overrides, and supplies its items and
 * its field keys. getListItems returns every template, or, when the setting to show only the
 * current language is on, those whose language matches the app's language or is blank. That same
 * setting removes the language key from the keys the list is given. No filter options are offered,
 * and the keys the screen reports as active always include group, text and creation date.
 */
package com.dravanex.checklist.activities;

import android.view.View;
import android.widget.TextView;

import app.checklist.core.R;
import app.checklist.core.settings.AppSettings;
import app.tour.TabViewProvider;

import com.dravanex.checklist.activities.base.BaseListActivity;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.filter.FilterCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * The text templates that the checklist screen's "insert text template" offers, listed by group
 * (GenericListHandler). The add button makes a new one and opens it (TextTemplate_Activity), a tap
 * opens one; the multi-select bar copies and deletes them.
 */
public class TextTemplates_ListActivity extends BaseListActivity implements TabViewProvider {

    /**
     * Field numbers passed to FieldKey for the list's sort and its active keys.
     */
    static final int KEY_TEXT = 5;
    static final int KEY_CREATION_DATE = 16;
    static final int KEY_LANGUAGE = 26;
    static final int KEY_GROUP = 30;

    @Override public int getLayoutId() { return R.layout.activity_vorlagen_liste; }
    @Override public boolean allowsBackNavigation() { return true; }
    @Override public boolean showsToolbar() { return true; }
    @Override public boolean usesDrawerMenu() { return true; }
    @Override public int getNavMenuId() { return R.id.drawer_text_templates; }
    @Override public boolean hasOverflowMenu() { return true; }
    @Override public boolean allowsAddButton() { return true; }
    @Override public boolean isDetailScreen() { return false; }
    @Override public String getPageTitleText() { return getResources().getString(R.string.textvorlagen); }
    @Override public Class getItemClass() { return TextTemplate.class; }
    @Override protected int getMenuResId() { return R.menu.menu_vorlagen; }
    @Override public Integer getPopupMenuResId() { return R.menu.popup_vorlagen; }
    @Override public View getHeaderView() { return asHeaderHost().getListHeader(); }
    @Override public TabViewProvider asHeaderHost() { return this; }
    @Override public View getListHeader() { return findViewById(R.id.list_header); }
    @Override public TextView getListHeaderText() { return (TextView) getListHeader().findViewById(R.id.list_header_text); }
    @Override public ArrayList<FilterCriteria.FilterType> getFilterOptions() { return new ArrayList<>(); }
    @Override public boolean hasFilterOptions() { return false; }
    /**
     * Always true, since getActiveFilters returns at least three keys.
     */
    @Override public boolean hasActiveFilters() { return getActiveFilters().size() > 0; }
    @Override public boolean isLicenseActive() { return AppSettings.getInstance().isLicenseActive(); }

    @Override
    public FieldKey getDefaultListSort() {
        // The list is sorted by the group key by default.
        return new FieldKey(KEY_GROUP, FieldKey.Kind.defaultKind(), false);
    }

    @Override
    public ArrayList<FieldKey> getActiveFilters() {
        ArrayList<FieldKey> keys = new ArrayList<>();
        keys.add(new FieldKey(KEY_GROUP, FieldKey.Kind.defaultKind(), false));
        keys.add(new FieldKey(KEY_TEXT, FieldKey.Kind.defaultKind(), false));
        // The language key is left out when only one language is listed.
        if (!onlyCurrentLanguage()) {
            keys.add(new FieldKey(KEY_LANGUAGE, FieldKey.Kind.defaultKind(), false));
        }
        // Unlike the other keys, creation date is passed true as its last argument.
        keys.add(new FieldKey(KEY_CREATION_DATE, FieldKey.Kind.defaultKind(), true));
        return keys;
    }

    boolean onlyCurrentLanguage() {
        Setting setting = getSettingsDao().getSetting(Setting.SettingType.SHOW_ONLY_CURRENT_LANGUAGE_OBJECTS);
        // A missing setting, or any value other than true, counts as off.
        return setting != null && Boolean.TRUE.equals(setting.GetValue_AsBoolean());
    }

    /**
     * All text templates; with only the app's language shown, those of that language and those
     * without one (as the checklist screen's insert offers them).
     */
    @Override
    public List<IGenericListItem> getListItems() {
        String language = null;
        if (onlyCurrentLanguage()) {
            Setting setting = getSettingsDao().getSetting(Setting.SettingType.LANGUAGE);
            // A missing language setting leaves the language null, so every template is listed.
            language = setting != null ? setting.GetValue() : null;
        }
        List<IGenericListItem> res = new ArrayList<>();
        for (TextTemplate template : getDatabaseHelper().getAllTextTemplates()) {
            // With language "de", a template marked "DE" is kept (case is ignored), one with a
            // blank language is kept, and one marked "en" is dropped.
            if (StringUtils.isBlank(language) || StringUtils.isBlank(template.GetLanguage())
                    || language.equalsIgnoreCase(template.GetLanguage())) {
                res.add(template);
            }
        }
        return res;
    }
}
