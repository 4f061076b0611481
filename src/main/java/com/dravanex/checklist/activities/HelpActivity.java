/*
 * Shows the help screen with checkboxes that read and write two boolean settings, activity
 * transitions and overscreen help, through the settings DAO. onCreate calls loadHelpSettings once.
 * It restores each box from its stored value and then attaches a listener that saves every change
 * at once.
 */
package com.dravanex.checklist.activities;

import app.checklist.core.R;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.resources.StringIds;
import app.checklist.core.settings.AppSettings;

import com.dravanex.checklist.activities.base.BaseLeftNavActivity;
import com.dravanex.checklist.data.Setting;

public class HelpActivity extends BaseLeftNavActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_hilfe;
    }

    @Override
    public String getPageTitleText() {
        return this.getResources().getString(StringIds.menu_einfuehrung_hilfe);
    }

    public void loadHelpSettings() {
        refreshTitles();
        CheckBox activityTransitionsCheckbox = (CheckBox) this.findViewById(R.id.activity_transitions);
        CheckBox overscreenHelpCheckbox = (CheckBox) this.findViewById(R.id.overscreen_help);

        // load values from settings
        Setting activityTransitionsSetting = getSettingsDao().getSetting(Setting.SettingType.ACTIVITY_TRANSITIONS);
        // A box is checked only when its setting exists and is true; a missing setting leaves the
        // layout's default state. The listener is attached after this step, so restoring the value
        // does not save it back.
        if (activityTransitionsSetting != null)
            if (activityTransitionsSetting.GetValue_AsBoolean())
                activityTransitionsCheckbox.setChecked(true);
        activityTransitionsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSettingsDao().saveSetting(new Setting(Setting.SettingType.ACTIVITY_TRANSITIONS, isChecked));
            }
        });
        // This box stays hidden whatever its stored value, though its listener is still attached.
        activityTransitionsCheckbox.setVisibility(View.GONE);

        // Overscreen help uses the same restore-then-listen order. The value saved here is the
        // OVERSCREEN_HELP setting that ExportActivity reads in showOverscreenHelpIfNeeded.
        Setting overscreenHelpSetting = getSettingsDao().getSetting(Setting.SettingType.OVERSCREEN_HELP);
        if (overscreenHelpSetting != null)
            if (overscreenHelpSetting.GetValue_AsBoolean())
                overscreenHelpCheckbox.setChecked(true);
        overscreenHelpCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSettingsDao().saveSetting(new Setting(Setting.SettingType.OVERSCREEN_HELP, isChecked));
            }
        });

        // hide overscreen help-checkbox when overscreen is not allowed
        if (!AppSettings.getInstance().isOverscreenAllowed()) {
            overscreenHelpCheckbox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadHelpSettings();
    }

    @Override
    public int getNavMenuId() {
        return 0;
    }

    @Override
    public boolean isArrowLogo() {
        return false;
    }
}
