package com.dravanex.checklist.activities;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.checklist.core.R;
import app.checklist.core.settings.AppSettings;
import app.checklist.core.ui.inspection.menu.RunnableMapProvider;
import app.tour.TabViewProvider;

import com.dravanex.checklist.activities.base.BaseListActivity;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.filter.FilterCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * The checklist templates: the bundled system templates and the user's own, listed by language
 * and group (GenericListHandler). A tap opens a template in the checklist screen; the add button
 * offers a new template from the basic template, from a system template or from a user template
 * (popup_add_vorlage, TemplateMenuActions), each opened once it is made. User templates can be
 * copied and deleted through the multi-select bar; system templates are never deleted.
 */
public class InspectionListTemplates_ListActivity extends BaseListActivity implements TabViewProvider {

    /** Sort keys of this screen (FieldKey ids). */
    static final int KEY_TITLE = 5;
    static final int KEY_CREATION_DATE = 16;
    static final int KEY_TEMPLATE_TYPE = 17;
    static final int KEY_LANGUAGE = 26;
    static final int KEY_LANGUAGE_GROUP = 29;
    static final int KEY_GROUP = 30;

    @Override public int getLayoutId() { return R.layout.activity_vorlagen_liste; }
    @Override public boolean allowsBackNavigation() { return true; }
    @Override public boolean showsToolbar() { return true; }
    @Override public boolean usesDrawerMenu() { return true; }
    @Override public int getNavMenuId() { return R.id.drawer_templates; }
    @Override public boolean hasOverflowMenu() { return true; }
    @Override public boolean allowsAddButton() { return true; }
    @Override public boolean isDetailScreen() { return false; }
    @Override public String getPageTitleText() { return getResources().getString(R.string.pruefliste_vorlagen); }
    @Override public Class getItemClass() { return InspectionList.class; }
    @Override protected int getMenuResId() { return R.menu.menu_vorlagen; }
    @Override public Integer getPopupMenuResId() { return R.menu.popup_vorlagen; }
    @Override public View getHeaderView() { return asHeaderHost().getListHeader(); }
    @Override public TabViewProvider asHeaderHost() { return this; }
    @Override public View getListHeader() { return findViewById(R.id.list_header); }
    @Override public TextView getListHeaderText() { return (TextView) getListHeader().findViewById(R.id.list_header_text); }
    // The drawer's filter types are those of checklists of an object (dates, attributes), which
    // templates do not have: this screen offers sorting only.
    @Override public ArrayList<FilterCriteria.FilterType> getFilterOptions() { return new ArrayList<>(); }
    @Override public boolean hasFilterOptions() { return false; }
    @Override public boolean hasActiveFilters() { return getActiveFilters().size() > 0; }
    @Override public boolean isLicenseActive() { return AppSettings.getInstance().isLicenseActive(); }

    /**
     * By language and group; with only the app's language shown, by group alone.
     */
    @Override
    public FieldKey getDefaultListSort() {
        return new FieldKey(onlyCurrentLanguage() ? KEY_GROUP : KEY_LANGUAGE_GROUP, FieldKey.Kind.defaultKind(), false);
    }

    @Override
    public ArrayList<FieldKey> getActiveFilters() {
        ArrayList<FieldKey> keys = new ArrayList<>();
        keys.add(new FieldKey(onlyCurrentLanguage() ? KEY_GROUP : KEY_LANGUAGE_GROUP, FieldKey.Kind.defaultKind(), false));
        if (!onlyCurrentLanguage()) {
            keys.add(new FieldKey(KEY_LANGUAGE, FieldKey.Kind.defaultKind(), false));
        }
        keys.add(new FieldKey(KEY_TITLE, FieldKey.Kind.defaultKind(), false));
        keys.add(new FieldKey(KEY_TEMPLATE_TYPE, FieldKey.Kind.defaultKind(), false));
        keys.add(new FieldKey(KEY_CREATION_DATE, FieldKey.Kind.defaultKind(), true));
        return keys;
    }

    boolean onlyCurrentLanguage() {
        Setting setting = getSettingsDao().getSetting(Setting.SettingType.SHOW_ONLY_CURRENT_LANGUAGE_OBJECTS);
        return setting != null && Boolean.TRUE.equals(setting.GetValue_AsBoolean());
    }

    /** System and user templates (of the app's language, when only that one is shown). */
    @Override
    public List<IGenericListItem> getListItems() {
        List<IGenericListItem> res = new ArrayList<>();
        res.addAll(InspectionListMapper.toInspectionLists(this, getDatabaseHelper().getTemplateLists(false)));
        return res;
    }

    /**
     * The add button's popup (popup_add_vorlage): the chosen entry runs its action.
     */
    public PopupMenu showCreateOptions(final RunnableMapProvider actions, View anchor) {
        final PopupMenu popup = new PopupMenu(this, anchor != null ? anchor : findViewById(R.id.toolbar));
        popup.getMenuInflater().inflate(R.menu.popup_add_vorlage, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Runnable action = actions.getActions().get(item.getItemId());
                if (action != null) {
                    action.run();
                }
                return true;
            }
        });
        popup.show();
        return popup;
    }
}
