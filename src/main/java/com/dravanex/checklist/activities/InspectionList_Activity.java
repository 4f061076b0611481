/*
 * Shows one inspection list, either a template or an instance, as a RecyclerView of typed rows and
 * lets the user edit it in place. onCreate decodes the list from the intent extras and finishes if
 * it is missing from the database. It then calls buildContent, which collects info rows,
 * label-value rows, date rows and, through addSections, a section row, point rows and an add row
 * per section, and hands them all to an ExpansionTracker adapter. Later edits (new points or
 * sections, reordering, points changed on the point screen, chosen assessments) re-read the list
 * with refreshInspectionList and then patch adapter rows rather than rebuilding everything. The
 * inspectionList field is the state every callback reads, and pendingAnswerView carries a tapped
 * answer cell from showAntwortDialog to the next onSelected.
 */
package com.dravanex.checklist.activities;

import app.checklist.core.R;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.StringIds;
import app.adapter.ExpansionTracker;
import app.adapter.holder.state.EnabledCheck;
import app.export.dialog.AssessmentListDialog;
import app.export.dialog.CopyDialogs;
import app.export.dialog.CopyListener;
import app.checklist.main.dialog.DataListener;
import app.export.dialog.ListDialog;
import app.checklist.main.dialog.OrderDialogs;
import app.checklist.core.dialogs.SessionScope;
import app.checklist.core.dialogs.SessionStack;
import app.export.dialog.SelectableItem;
import app.export.dialog.SelectionListener;
import app.checklist.main.dialog.TextInputListener;
import app.export.dialog.ValueInputDialog;
import app.checklist.main.rows.AddItemRow;
import app.checklist.main.rows.AddRow;
import app.items.Assignee;
import app.checklist.main.rows.FieldRow;
import app.checklist.main.rows.HeaderRow;
import app.checklist.main.rows.IconRow;
import app.checklist.main.rows.LabelRow;
import app.checklist.main.rows.LabelValueRow;
import app.checklist.main.rows.LanguageRow;
import app.checklist.main.rows.PointRow;
import app.checklist.main.rows.SectionRow;
import app.checklist.main.rows.SeparatorRow;
import app.checklist.main.rows.SwitchRow;
import app.checklist.main.rows.ValueRow;
import app.checklist.core.settings.AppSettings;

import com.dravanex.checklist.activities.base.BaseActionbarUpNavigationActivity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.AssessmentList;
import com.dravanex.checklist.data.DbObject;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.KeyValuePair;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.data.helper.ObjectListSet;
import com.dravanex.checklist.data.helper.TypeHelper;
import com.dravanex.checklist.helper.ActivityUtils;
import com.dravanex.checklist.helper.AnalyticsScreen;
import com.dravanex.checklist.helper.CancelCheck;
import com.dravanex.checklist.helper.ColorUtils;
import com.dravanex.checklist.helper.DebugLog;
import com.dravanex.checklist.helper.HelpListener;
import com.dravanex.checklist.helper.InspectionTreeHelper;
import com.dravanex.checklist.helper.NavigationHelper;
import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.StartUpChecks;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.tasks.DeviceFlags;
import com.dravanex.checklist.helper.tasks.TreeCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/**
 * Alle Daten zu dieser Seite sind in inspectionList gespeichert
 */
public class InspectionList_Activity extends BaseActionbarUpNavigationActivity implements PopupMenu.OnMenuItemClickListener, TextInputListener, SelectionListener, AnalyticsScreen, HelpListener, DataListener, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * The list on screen, set by loadInspectionList and never reassigned afterwards. Every row,
     * menu rule and callback reads it, and refreshInspectionList is called on it before rows are
     * rebuilt from it. When it is null, buildContent returns without building anything.
     */
    private InspectionList inspectionList;
    /**
     * Created once, inside the addSections callback of buildContent. After that, rows are patched
     * through insertRow, removeItem, insertRows and removeItems. It is null until buildContent has
     * run, and onActivityResult falls back to a full buildContent in that case.
     */
    private ExpansionTracker adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Captured in onPause and at the start of buildContent, and restored right after a new adapter
     * is set, so a full rebuild keeps the user's scroll position.
     */
    private Parcelable scrollState;
    /**
     * The answer cell the user tapped, set by showAntwortDialog. onSelected reads it to paint the
     * chosen assessment and then clears it. When it is null, a selection is treated as a point
     * update or as a reason for a full rebuild.
     */
    private View pendingAnswerView;
    /**
     * Only created for instance lists. Templates hide the tree view, so every use is guarded by an
     * IsTemplate check or a null check.
     */
    private NavigationHelper treeHelper;
    /**
     * Makes showOverscreenHelpIfNeeded open the overlay at most once for each activity instance,
     * whatever the settings say.
     */
    private boolean helpShown = false;

    @Override
    public InspectionTreeHelper getTreeHelper() {
        // Templates never get a NavigationHelper, so for them this returns null.
        if (treeHelper != null) {
            return treeHelper.getTreeHelper();
        }
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_pruefliste;
    }

    @Override
    public String getPageSubtitle() {
        // When AppSettings supplies its own subtitle builder, the fallback below is skipped
        // entirely.
        if (AppSettings.getInstance().hasCustomSubtitle()) {
            return AppSettings.getInstance().buildSubtitle(inspectionList, this);
        } else {
            // The subtitle mirrors getPageTitleText. When code and title give a non-empty title,
            // the subtitle names the template kind or "../" plus the parent's type name. When they
            // do not, the title already shows that text, so this returns null to avoid showing it
            // twice.
            if (inspectionList != null && !StringUtils.isEmpty(StringUtils.join(" - ", new String[]{inspectionList.GetCode(), inspectionList.GetTitle()}))) {
                if (inspectionList.IsTemplate()) {
                    return getResources().getString(StringIds.pruefliste_vorlage);
                } else {
                    return "../" + getResources().getString(TypeHelper.GetName(inspectionList.GetParent()));
                }
            } else {
                return null;
            }
        }
    }

    @Override
    public String getPageTitleText() {
        // The fallback title is code and title joined with " - ". If that join is empty, a
        // template shows the template label and an instance shows "../" plus its parent's type
        // name. getPageSubtitle returns null in exactly that case, so the same text does not
        // appear twice.
        if (AppSettings.getInstance().hasCustomTitle()) {
            return AppSettings.getInstance().buildTitle(inspectionList, this);
        } else {
            if (inspectionList != null) {
                String s = StringUtils.join(" - ", new String[]{inspectionList.GetCode(), inspectionList.GetTitle()});

                if (StringUtils.isEmpty(s)) {
                    if (inspectionList.IsTemplate()) {
                        return getResources().getString(StringIds.pruefliste_vorlage);
                    } else {
                        s = "../" + getResources().getString(TypeHelper.GetName(inspectionList.GetParent()));
                    }
                }
                return s;
            } else {
                return null;
            }
        }
    }

    @Override
    public int getMenuResId() {
        return R.menu.menu_pruefliste;
    }

    @Override
    public int getNavMenuId() {
        return R.id.drawer_inspections_list;
    }

    @Override
    public SelectableItem getItemModel() {
        return this.inspectionList;
    }

    public void loadInspectionList() {
        // The object cache is switched off before the list is decoded from the extras.
        // AttachmentFiles.prepare then runs on the decoded list, and onCreate checks afterwards
        // whether decoding produced a list at all.
        Bundle extras = getIntent().getExtras();
        getDatabaseHelper().disableObjectCache();
        inspectionList = InspectionList.DecodeFrom(extras, getDatabaseHelper());
        AttachmentFiles.prepare(inspectionList);
    }

    public InspectionList getCurrentInspectionList() {
        return inspectionList;
    }

    /**
     * Re-reads the list and builds every row again, which replaces the adapter. Unlike the
     * targeted updates elsewhere, this also resets expansion and focus held by the old adapter.
     */
    public void refreshAdapter() {
        getDatabaseHelper().refreshInspectionList(inspectionList, false);
        buildContent(true);
    }

    public void restoreScrollPosition() {
        // Looks up the first visible adapter position and scrolls the layout manager back to it.
        Integer pos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        if (pos != null) {
            recyclerView.getLayoutManager().scrollToPosition(pos);
        }
    }

    /**
     * The order dialog opens after a refresh that passes fakeRemoveSections. When the dialog calls
     * reOrderListener, every section, point and add row is removed from the adapter, and the index
     * of the first section header is remembered. The list is then re-read and all sections are
     * added again at that index, after which the view scrolls back to the row that was at the top.
     */
    public void reorderSections() {
        final Runnable reOrderListener = new Runnable() {
            @Override
            public void run() {
                ArrayList<Assignee> content = new ArrayList<>();
                ArrayList<Integer> sectionPointPositions = new ArrayList<>();
                // Captured before any rows are removed, because removal shifts the positions that
                // the final scroll must return to.
                final Integer topPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                Integer minSectionHeaderIndex = null;
                int index = 0;
                // Only section-related rows are collected, so the header, field and label rows
                // above the sections keep their places. For example, with rows [Header, Field,
                // Section A, Point a1, AddRow, Section B, AddRow], indexes 2 to 6 are removed,
                // minSectionHeaderIndex becomes 2, and the sections are rebuilt from index 2.
                for (Assignee row : adapter.getItems()) {
                    if (row instanceof PointRow) {
                        content.add(row);
                        sectionPointPositions.add(index);
                    } else if (row instanceof SectionRow) {
                        if (minSectionHeaderIndex == null) {
                            minSectionHeaderIndex = index;
                        }
                        content.add(row);
                        sectionPointPositions.add(index);
                    } else if (row instanceof AddItemRow) {
                        AddItemRow addRow = (AddItemRow) row;
                        // The extra-field button is also an AddItemRow but uses a different text
                        // id, so it stays in place. Only the enabled add-point kind is removed.
                        if (addRow.isEnabled() && addRow.getTextId() == StringIds.pruefpunk_hinzufuegen) {
                            content.add(row);
                            sectionPointPositions.add(index);
                        }
                    } else if (row instanceof AddRow) {
                        AddRow sectionAddRow = (AddRow) row;
                        content.add(row);
                        sectionPointPositions.add(index);
                    }
                    index++;
                }
                // When no section-related row is on screen, the adapter is left as it is.
                if (content.size() > 0) {
                    adapter.removeItems(sectionPointPositions, content);

                    getDatabaseHelper().refreshInspectionList(inspectionList, false);

                    // Because a null list is passed, addSections inserts directly into the adapter
                    // at the old header index and then runs this scroll callback.
                    addSections(null, minSectionHeaderIndex, new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.getLayoutManager().scrollToPosition(topPosition);
                        }
                    });
                }
            }
        };

        final boolean fakeRemoveSections = true;

        // The refresh before the dialog passes fakeRemoveSections as its second argument. The
        // refreshes inside reOrderListener pass false.
        getDatabaseHelper().refreshInspectionList(inspectionList, fakeRemoveSections);
        // The dialog gets the list and its orderable items, and it calls reOrderListener to apply
        // the new order on screen.
        OrderDialogs.show(inspectionList, inspectionList.GetOrdables(), this, reOrderListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 123 is the request code used when this screen opens InspectionPoint_Activity. The result
        // carries the point id plus flags, and only one branch runs, checked in the order added,
        // deleted, changed.
        if (requestCode == 123) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                final UUID id = (UUID) data.getSerializableExtra("id");
                final boolean deleted = data.getBooleanExtra("deleted", false);
                final boolean added = data.getBooleanExtra("added", false);
                final boolean inspectionpointChanged = data.getBooleanExtra("inspectionpoint_changed", false);

                // A point was added on the point screen. The point is read by id in a background
                // task and joined to its on-screen section, and its row is inserted directly below
                // the point whose id came as below_inspectionpoint_id. For example, if that point
                // is at position 7, the new row goes to 8.
                if (added) {
                    final UUID belowId = (UUID) data.getSerializableExtra("below_inspectionpoint_id");
                    // A one-element array lets the anonymous task and callback share the loaded
                    // point, since captured locals must be effectively final.
                    final InspectionPoint[] newPoint = {null};

                    runTask(StringIds.lade, new ListFilter() {
                        @Override
                        public boolean execute(ProgressListener progressDialog) {
                            newPoint[0] = getDatabaseHelper().getInspectionPoint(id);
                            // The point read alone knows only its section's id: it joins the section on screen.
                            for (InspectionSection s : inspectionList.GetInspectionSections()) if (newPoint[0] != null && UuidUtils.areEqual(s.GetId(), newPoint[0].GetParentId())) newPoint[0].SetParent(s);

                            return false;
                        }
                    }, new TreeCallback() {
                        @Override
                        public void onResult(Object o) {
                            if (adapter != null) {
                                final int anchor = adapter.getPositionOfId(belowId) + 1;
                                getLogger().debug("Pos of " + belowId + ": " + anchor);

                                PointRow p = new PointRow(newPoint[0], null);
                                adapter.insertRow(p, anchor, true);
                            }

                            // 500 ms after the row is inserted, the point screen is opened again
                            // for the new point, with request code 123 so that its result returns
                            // to this method.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent sendInspectionPointData = new Intent(ChecklistActivity.getCurrentActivity(), InspectionPoint_Activity.class);
                                    Bundle b = new Bundle();
                                    newPoint[0].EncodeInto(b);
                                    sendInspectionPointData.putExtras(b);
                                    startActivityForResult(sendInspectionPointData, 123);

                                    ActivityUtils.applyTransition(ChecklistActivity.getCurrentActivity());
                                }
                            }, 500);
                        }

                        @Override
                        public void onProgress(ProgressListener progressDialog) {
                        }
                    }, false, false);
                } else if (deleted) {
                    // Only the row with the deleted id is removed. A full build happens only when
                    // no adapter exists yet.
                    if (adapter != null) {
                        adapter.removeItem(id);
                    } else {
                        buildContent(false);
                    }
                } else if (inspectionpointChanged) {
                    final InspectionPoint[] changedPoint = {null};

                    runTask(StringIds.lade, new ListFilter() {
                        @Override
                        public boolean execute(ProgressListener progressDialog) {
                            if (inspectionList == null) {
                                return false;
                            }
                            for (InspectionSection inspectionSection : inspectionList.GetInspectionSections()) {
                                for (InspectionPoint inspectionPoint : inspectionSection.GetInspectionPoints()) {
                                    if (UuidUtils.areEqual(inspectionPoint.GetId(), id)) {
                                        changedPoint[0] = inspectionPoint;
                                        getLogger().debug("InspPoint found " + changedPoint[0]);
                                        break;
                                    }
                                }
                                if (changedPoint[0] != null) {
                                    break;
                                }
                            }

                            if (changedPoint[0] != null) {
                                getDatabaseHelper().refreshInspectionPoint(changedPoint[0], false);
                            }

                            return false;
                        }
                    }, new TreeCallback() {
                        @Override
                        public void onResult(Object o) {
                            if (changedPoint[0] != null) {
                                if (adapter != null) {
                                    // The position is read before the row is removed, so the new
                                    // PointRow lands exactly where the old one was.
                                    final int anchor = adapter.getPositionOfId(id);
                                    adapter.removeItem(id);

                                    PointRow p = new PointRow(changedPoint[0], null);
                                    adapter.insertRow(p, anchor, false);
                                } else {
                                    buildContent(false);
                                }
                            }
                        }

                        @Override
                        public void onProgress(ProgressListener progressDialog) {

                        }
                    }, false, false);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);

        // Only instance lists have a tree helper, so templates skip passing the new configuration.
        // The helper receives it inside DeviceFlags.runTask.
        if (!inspectionList.IsTemplate()) {
            DeviceFlags.runTask(new Runnable() {
                @Override
                public void run() {
                    treeHelper.onConfigurationChanged(config);
                }
            }, "InspectionList_Activity onConfigurationChanged InspectionTreeLayoutHelper", true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three inspection caches are switched off before the first read, so the list,
        // sections and points shown come from database reads. onResume switches them off again.
        getDatabaseHelper().setInspectionListCache(false);
        getDatabaseHelper().setInspectionSectionCache(false);
        getDatabaseHelper().setInspectionPointCache(false);

        // SessionStack.entries is shared static state, and each onCreate adds one INSPECTIONLIST
        // entry.
        SessionStack.entries.add(SessionScope.Kind.INSPECTIONLIST);

        // recyclerView and layoutManager must be set before buildContent, which reads both to save
        // and restore scroll state and to attach the adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_pruefliste);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        loadInspectionList();

        // The second check catches an intent that still names a list which can no longer be read
        // from the database. The activity then finishes before any rows are built.
        if (inspectionList == null || getDatabaseHelper().getInspectionList(inspectionList.GetId()) == null) {
            finish();
            return;
        }

        buildContent(false);

        // The tree helper is created after buildContent. The refreshTree runnable built there only
        // reaches getTreeHelper later, when a field changes.
        if (!inspectionList.IsTemplate()) {
            treeHelper = new NavigationHelper(ChecklistActivity.getCurrentActivity());
        } else {
            findViewById(R.id.tree).setVisibility(View.GONE);
        }

        invalidateOptionsMenu();

        showOverscreenHelpIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved here so the next buildContent can restore the position after the adapter is
        // replaced.
        if (layoutManager != null)
            scrollState = layoutManager.onSaveInstanceState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Inside DeviceFlags.runTask, the caches are switched off again, the list is re-read, and
        // the activity finishes if the list can no longer be found. Otherwise attachments are
        // prepared and the menu is recomputed. Rows are not rebuilt here.
        DeviceFlags.runTask(new Runnable() {
            @Override
            public void run() {
                getDatabaseHelper().setInspectionListCache(false);
                getDatabaseHelper().setInspectionSectionCache(false);
                getDatabaseHelper().setInspectionPointCache(false);

                getDatabaseHelper().refreshInspectionList(inspectionList, false);
                if (inspectionList == null || getDatabaseHelper().getInspectionList(inspectionList.GetId()) == null) {
                    finish();
                    return;
                }
                AttachmentFiles.prepare(inspectionList);

                invalidateOptionsMenu();
            }
        }, "InspectionList_Activity onResume Refresh and InitContent", true);
    }

    @Override
    public void showHelpOverlay() {
        // The overlay is a centered text inflated into the help layer. The text, its container and
        // the layer each call hideHelp, so a tap anywhere closes it.
        showHelp();

        RelativeLayout helpLayer = getHelpLayer();
        View v = View.inflate(this, R.layout.centered_text, null);
        helpLayer.addView(v);
        TextView tv = (TextView) v.findViewById(R.id.centered_text);
        tv.setText(getResources().getString(StringIds.help_inspectionlist));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelp();
            }
        });

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelp();
            }
        });
        helpLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelp();
            }
        });
    }

    @Override
    public void refreshOnIconChange() {
        // The list is re-read so the icon row binds the new icon. Only the position of the first
        // IconRow is redrawn, and the tree is told to redraw so it shows the same icon.
        getDatabaseHelper().refreshInspectionList(inspectionList, false);
        int pos = adapter.getPositionOfType(IconRow.class);

        adapter.notifyItemChanged(pos);

        if (treeHelper != null && treeHelper.getTreeHelper() != null) {
            treeHelper.getTreeHelper().show("onIconSelected");
        }
    }

    public void showAntwortDialog(View baseLayout) {
        // The tapped view is remembered so onSelected can paint the chosen assessment onto
        // it. Its tag must be an InspectionPoint. For templates no dialog opens, so the reference
        // is dropped again.
        pendingAnswerView = baseLayout;

        // The tag must be an InspectionPoint, otherwise this cast throws.
        InspectionPoint pruefpunkt = (InspectionPoint) baseLayout.getTag();
        getLogger().debug("Show antwort dialog from: " + pruefpunkt);

        // The assessment list is read here only for the debug log. The dialog itself is built from
        // the point.
        AssessmentList list = getDatabaseHelper().getAssessmentList(pruefpunkt.GetAssessmentListId());
        getLogger().debug(list);

        // The template check goes through the point's section to its list, not through the
        // inspectionList field.
        if (!pruefpunkt.GetInspectionSection().GetInspectionList().IsTemplate()) {
            AssessmentListDialog.newInstance(pruefpunkt).show(getSupportFragmentManager(), "dialog_antwort");
        } else {
            pendingAnswerView = null;
        }
    }

    @Override
    public void showOverscreenHelpIfNeeded() {
        // Once the overlay has been shown in this activity, it never opens again, whatever the
        // settings say.
        if (helpShown)
            return;

        // Two parts are joined by AND. The first part holds when the global OVERSCREEN_HELP
        // setting is on or when either one-time flag is missing. The second part holds when the
        // global setting is on or when the one-time flag for this list's kind is missing
        // (_PRUEFLISTE for instances, _VORLAGE for templates). For example, with the global
        // setting off, the instance flag saved and the template flag missing, an instance list
        // shows no help while a template list does.
        if ((!helpShown && getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP)
                && getSettingsDao().getSetting(Setting.SettingType.OVERSCREEN_HELP).GetValue_AsBoolean()
                || !getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP_ONCE_PRUEFLISTE)
                || !getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP_ONCE_PRUEFLISTE_VORLAGE))
                && (getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP)
                && getSettingsDao().getSetting(Setting.SettingType.OVERSCREEN_HELP).GetValue_AsBoolean()
                || !helpShown && (inspectionList.IsTemplate() || !getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP_ONCE_PRUEFLISTE))
                && !helpShown && (!inspectionList.IsTemplate() || !getSettingsDao().hasSetting(Setting.SettingType.OVERSCREEN_HELP_ONCE_PRUEFLISTE_VORLAGE)))) {

            // Mark one-time help for the appropriate InspectionList type as "seen":
            if (!this.inspectionList.IsTemplate()) {
                // The flag is saved before the overlay opens, so the next visit to the same kind
                // of list skips the help unless the global setting is on.
                getSettingsDao().saveSetting(new Setting(Setting.SettingType.OVERSCREEN_HELP_ONCE_PRUEFLISTE, true));
            } else {
                getSettingsDao().saveSetting(new Setting(Setting.SettingType.OVERSCREEN_HELP_ONCE_PRUEFLISTE_VORLAGE, true));
            }

            helpShown = true;

            showHelpOverlay();
        }
    }

    /**
     * Builds a fresh row list in a fixed order: info group, template properties, label-value
     * fields, the add-extra-field button, date rows, then sections. Scroll state is captured first
     * so the new adapter can restore it. The list is handed to addSections, whose callback creates
     * the adapter and attaches it on the UI thread.
     */
    public void buildContent(boolean fileListUpToDate) {
        if (inspectionList == null) {
            return;
        }

        if (layoutManager != null) {
            scrollState = layoutManager.onSaveInstanceState();
        }

        Button b2 = (Button) findViewById(R.id.pruefliste_hinzu);
        // The pruefliste_hinzu button is given a label and an empty click handler, but it is
        // hidden every time content is built.
        b2.setVisibility(View.GONE);
        b2.setText(TypeHelper.GetStringInspectionListAdd(inspectionList));
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Runs when the code, title or label fields change. It returns early for templates because
        // they have no tree helper, and getTreeHelper would return null.
        final Runnable refreshTree = new Runnable() {
            @Override
            public void run() {
                if (inspectionList.IsTemplate()) {
                    return;
                }

                refreshTitles();

                getTreeHelper().onItemChanged(inspectionList);
            }
        };

        // Rows are appended in display order. Once addSections has added the sections, the whole
        // list goes to the ExpansionTracker constructor.
        final List<Assignee> list = new ArrayList<>();

        //region Infos-Gruppe:
        if (inspectionList.IsTemplate()) {
            list.add(new HeaderRow(getResources().getString(StringIds.inspectionlisttemplate_infos), 2, false, R.color.secondary1));

            FieldRow titleRow = new FieldRow(inspectionList, StringIds.bezeichnung_pruefliste, "title", true, null, null, false).setOnChange(refreshTree);
            list.add(titleRow);

            if (inspectionList.IsUserTemplate()) {
                list.add(new IconRow(inspectionList, getResources().getString(StringIds.icon)));
            }
        } else {
            if (!inspectionList.ShouldHideCodeTitle()) {
                if (AppSettings.getInstance().showCode()) {
                    FieldRow codeRow = new FieldRow(inspectionList, StringIds.code, "code", true, null, null, false).setOnChange(refreshTree);
                    list.add(codeRow);
                }

                if (AppSettings.getInstance().showTitle()) {
                    FieldRow titleRow = new FieldRow(inspectionList, StringIds.bezeichnung_pruefliste, "title", true, null, null, false).setOnChange(refreshTree);

                    list.add(titleRow);
                }
            }

            if (AppSettings.getInstance().showIcon()) {
                list.add(new IconRow(inspectionList, getResources().getString(StringIds.icon)));
            }
        }

        // The creation date row depends only on the AppSettings flag and appears for templates and
        // instances alike.
        if (AppSettings.getInstance().showCreationDate()) {
            list.add(new ValueRow(inspectionList, StringIds.datum, "creationdate", null));
        }

        // Description and group fields exist only for templates.
        if (inspectionList.IsTemplate()) {
            list.add(new FieldRow(inspectionList, StringIds.beschreibung, "description", false, null, null, false));
            list.add(new FieldRow(inspectionList, StringIds.gruppe, "group", true, null, null, false));
        }
        //endregion

        if (inspectionList.IsTemplate()) {
            list.add(new HeaderRow(getResources().getString(StringIds.inspectionlisttemplate_properties), 2, false, R.color.secondary1));

            // The language row appears only when more than one language is supported. A null or
            // single-entry result hides it.
            if (StartUpChecks.getSupportedLanguages() != null && StartUpChecks.getSupportedLanguages().size() > 1) {
                list.add(new LanguageRow(inspectionList, StringIds.sprache, "language", null));
            }

            list.add(new SwitchRow(inspectionList, StringIds.instances_are_editable, "instances_not_editable", null));

            //Add a header for Inspection content:
            list.add(new HeaderRow(getResources().getString(StringIds.inspectionlisttemplate_content), 2, false, R.color.secondary1));
        }

        //Infos and static/extra fields, split into text and date fields:
        final LinkedHashSet<UUID> staticAndExtraFields = new LinkedHashSet<>(inspectionList.GetStaticAndExtraFields());
        final ArrayList<LabelValue> textRows = new ArrayList<>();
        final ArrayList<LabelValue> dateRows = new ArrayList<>();

        for (UUID labelId : staticAndExtraFields) {
            final LabelValue labelValue = getDatabaseHelper().getLabelValue(labelId);

            if (StringUtils.areEqual(labelValue.GetValueType(), "text")) {
                textRows.add(labelValue);
            } else if (StringUtils.areEqual(labelValue.GetValueType(), "date")) {
                dateRows.add(labelValue);
            } else {
                textRows.add(labelValue);
            }
        }

        // The heading row for the attribute block. It is added even when the list has no text
        // fields.
        LabelRow lr3 = new LabelRow(inspectionList, "title_labelvalues", getResources().getString(StringIds.pruefliste_attribute));
        list.add(lr3);

        for (LabelValue labelValue : textRows) {
            LabelValueRow labelValueRow = new LabelValueRow(inspectionList, labelValue, null);

            labelValueRow.setOnChange(refreshTree);

            list.add(labelValueRow);
        }

        // Add Extra field - Button:
        if ((inspectionList.IsTemplate() && inspectionList.IsUserTemplate()) || (!inspectionList.IsTemplate() && !inspectionList.InstancesAreLocked())) {
            // Evaluated whenever the row asks for it. It re-reads the list and disables the button
            // at 150 static plus extra fields; for example, 148 static and 2 extra fields give
            // 150, so the button is disabled.
            EnabledCheck enabledCheck = new EnabledCheck() {
                @Override
                public boolean isDisabled() {
                    if (!inspectionList.IsTemplate() && inspectionList.InstancesAreLocked()) {
                        return true;
                    }
                    getDatabaseHelper().refreshInspectionList(inspectionList, false);
                    return inspectionList.GetCountStaticFields() + inspectionList.GetCountExtraFields() >= 150;
                }
            };

            AddItemRow button = new AddItemRow(null,
                    enabledCheck,
                    StringIds.extrafeld_hinzufuegen, null, true, null);
            button.setOnClick(new Runnable() {
                @Override
                public void run() {
                    // The limit is checked again at click time, because the count may have changed
                    // since the row was bound.
                    if (inspectionList.GetCountStaticFields()
                            + inspectionList.GetCountExtraFields() >= 150) {
                        getLogger().warn("Can only add 150");
                        return;
                    }

                    LabelValue labelValue = new LabelValue();
                    labelValue.SetDbVersion(23);

                    // The new LabelValue, the list's extrafields column and the list itself are
                    // saved with auto-commit off, so a failure in any step rolls all of them back
                    // together.
                    try {
                        getDatabaseHelper().setAutoCommit(false);

                        getDatabaseHelper().saveLabelValue(labelValue);

                        inspectionList.AddExtraField(labelValue.GetId());
                        getDatabaseHelper().saveColumn(inspectionList, "extrafields");

                        ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(inspectionList, true);

                        getDatabaseHelper().commitAll();

                        // The list is re-read after the commit, so the enabled check and later
                        // rows see the new field count.
                        getDatabaseHelper().refreshInspectionList(inspectionList, false);

                        LabelValueRow labelValueRow = new LabelValueRow(inspectionList, labelValue, null, null).setOnChange(refreshTree);

                        // The button is the only AddItemRow built in buildContent. Inserting at
                        // its position puts the new field directly above the button and pushes the
                        // button down by one.
                        final int buttonPosition = adapter.getPositionOfType(AddItemRow.class);
                        insertRow(labelValueRow, buttonPosition, false);
                    } catch (Exception e) {
                        // On failure the transaction is rolled back and the list is re-read, and
                        // no row is inserted.
                        getLogger().error("InspectionList Add LabelValue", e, labelValue);
                        getDatabaseHelper().rollbackAll();
                        getDatabaseHelper().refreshInspectionList(inspectionList, false);
                    }
                }
            });

            list.add(button);
        }

        //region all dates recyclerView
        if (dateRows.size() > 0) {
            if (inspectionList.IsTemplate()) {
                list.add(new SeparatorRow(getResources().getString(StringIds.termine), 0, false, R.color.ui_separator_color));
            } else {
                list.add(new SeparatorRow(getResources().getString(StringIds.termine), 1, false, R.color.ui_separator_color));
            }
        }

        for (LabelValue labelValue : dateRows) {
            // Each date row shows the value formatted by StringUtils.formatValue and is bound to
            // the LabelValue itself rather than to the list.
            final String value = StringUtils.formatValue(labelValue, ChecklistActivity.getCurrentActivity());
            final ValueRow vr = new ValueRow(labelValue, value, "value", null);

            list.add(vr);
        }
        //endregion

        //region Sections and InspectionPoints:
        addSections(list, list.size(), new Runnable() {
            @Override
            public void run() {
                recyclerView.setNestedScrollingEnabled(false);
                adapter = new ExpansionTracker(ChecklistActivity.getCurrentActivity(), list, recyclerView);

                // The adapter is attached on the UI thread, and the saved scroll state is restored
                // only after setAdapter, so the restored position refers to the new rows.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.log("setAdapter start");

                        recyclerView.setAdapter(adapter);

                        DebugLog.log("setAdapter finished");

                        if (scrollState != null && layoutManager != null) {
                            layoutManager.onRestoreInstanceState(scrollState);
                        }

                        DebugLog.log("onRestoreInstanceState");
                    }
                });
            }
        });
        //endregion
    }

    /**
     * For each section, in the list's order, this adds a SectionRow, its PointRows, and an AddRow
     * when points may be edited. When list is null the rows go straight into the adapter at
     * insertIndex; otherwise they are appended to list. r runs at the end in both cases.
     */
    public void addSections(final List<Assignee> list, final int insertIndex, final Runnable r) {
        final ArrayList<Assignee> content = new ArrayList<>();

        for (final InspectionSection abschnitt : inspectionList.GetInspectionSections()) {
            // Handed to the section row. It removes this section's point rows from the adapter,
            // re-reads the section, and re-inserts its points directly after the section header.
            // For example, a header at 10 with three points removes positions 11 to 13 and inserts
            // the fresh rows from 11. A section with no point rows on screen is left as it is.
            final Runnable refreshSection = new Runnable() {
                @Override
                public void run() {
                    ArrayList<Assignee> content = new ArrayList<>();
                    ArrayList<Integer> sectionPointPositions = new ArrayList<>();
                    int index = 0;

                    for (Assignee row : adapter.getItems()) {
                        if (row instanceof PointRow && UuidUtils.areEqual(((InspectionPoint) ((PointRow) row).GetSettableObject()).GetInspectionSection().GetId(), abschnitt.GetId())) {
                            content.add(row);
                            sectionPointPositions.add(index);
                        }

                        index++;
                    }

                    if (content.size() > 0) {
                        adapter.removeItems(sectionPointPositions, content);

                        getDatabaseHelper().refreshInspectionSection(abschnitt);

                        ArrayList<Assignee> sectionRows = new ArrayList<>();

                        for (InspectionPoint p : abschnitt.GetInspectionPoints()) {
                            sectionRows.add(new PointRow(p, null));
                        }

                        final int y = adapter.getPositionOfId(abschnitt.GetId());
                        adapter.insertRows(sectionRows, y + 1);
                    }
                }
            };

            SectionRow t = new SectionRow(abschnitt, "title", refreshSection);
            content.add(t);
            // Tracks the last row added for this section, which is the header when the section has
            // no points. The add button is anchored to it.
            Assignee i = t;

            for (InspectionPoint p : abschnitt.GetInspectionPoints()) {
                i = new PointRow(p, null);
                content.add(i);
            }

            // Points are editable unless the list is a stock template, meaning a template that is
            // not a user template.
            boolean inspectionPointsEditable = abschnitt.GetInspectionList().IsTemplate() && !abschnitt.GetInspectionList().IsUserTemplate() ? false : true;

            // For locked instances the section's own flag decides, and an unset flag counts as not
            // editable.
            if (!abschnitt.GetInspectionList().IsTemplate() && abschnitt.GetInspectionList().InstancesAreLocked()) {
                if (abschnitt.IsInspectionPointEditingEnabled() != null) {
                    inspectionPointsEditable = abschnitt.IsInspectionPointEditingEnabled();
                } else {
                    inspectionPointsEditable = false;
                }
            }

            if (inspectionPointsEditable) {
                content.add(createAddButton(i, abschnitt));
            }
        }

        // An empty list that can be edited gets one add button with no anchor and no section, so
        // the user can create the first section.
        if (inspectionList.GetInspectionSections().size() <= 0 && ((inspectionList.IsTemplate()
                && inspectionList.IsUserTemplate()) || (!inspectionList.IsTemplate() && !inspectionList.InstancesAreLocked()))) {
            //Button zur Sektion hinzufügen, wenn die Liste leer ist:
            content.add(createAddButton((Assignee) null, null));
        }

        if (list == null) {
            // Rows inserted into the live adapter are followed by a scroll to the current first
            // visible position.
            adapter.insertRows(content, insertIndex);

            final int topPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            recyclerView.getLayoutManager().scrollToPosition(topPosition);
        } else {
            list.addAll(content);
        }

        if (r != null) {
            r.run();
        }
    }

    /**
     * Builds the add row under a section. It has two enabled checks, one for adding points to the
     * section and one for adding sections. The anchor decides which section new points go into and
     * where a new section is placed.
     */
    public AddRow createAddButton(final Assignee anchor, final InspectionSection section) {
        // Always disabled without a section. With a section, adding points is allowed for
        // instances and user templates but not for locked instances, and a non-null section flag
        // overrides both. For example, a locked instance whose section flag is true gets an
        // enabled add-point button.
        EnabledCheck enabledCheck = new EnabledCheck() {
            @Override
            public boolean isDisabled() {
                boolean sectionAddVisible = false;

                if (section != null) {
                    sectionAddVisible = !section.GetInspectionList().IsTemplate() || section.GetInspectionList().IsUserTemplate();
                    sectionAddVisible &= !(!section.GetInspectionList().IsTemplate() && section.GetInspectionList().InstancesAreLocked());

                    if (section.IsInspectionPointEditingEnabled() != null) {
                        sectionAddVisible = section.IsInspectionPointEditingEnabled();
                    }
                }

                return !sectionAddVisible;
            }
        };

        // Although the local is named as if it meant visibility, the returned value means
        // disabled. Adding sections is disabled for stock templates and locked instances, and
        // enabled for user templates and unlocked instances.
        EnabledCheck enabledCheck2 = new EnabledCheck() {
            @Override
            public boolean isDisabled() {
                boolean sectionAddVisible = false;

                if (inspectionList.IsTemplate()) {
                    sectionAddVisible = !inspectionList.IsUserTemplate();
                } else if (inspectionList.InstancesAreLocked()) {
                    sectionAddVisible = true;
                }

                return sectionAddVisible;
            }
        };

        final AddRow ar = new AddRow(enabledCheck, enabledCheck2, StringIds.pruefpunk_hinzufuegen, StringIds.sektion_hinzufuegen, null);

        // The row's section comes from the anchor: the header's section, the point's section, or
        // null for the empty-list button.
        if (anchor instanceof SectionRow) {
            ar.setSection(((SectionRow) anchor).getSection());
        } else if (anchor instanceof PointRow) {
            ar.setSection(((InspectionPoint) ((PointRow) anchor).GetSettableObject()).GetInspectionSection());
        } else {
            ar.setSection((InspectionSection) null);
        }

        // Adds a point to the anchor's section, which is null without an anchor. A custom
        // AppSettings creator takes over when present. Otherwise the count of assessment lists
        // decides: none only logs a warning, one creates the point directly with that list, and
        // several open a list dialog. The new row goes to the add row's current position, so the
        // point appears last in its section, just above the button.
        ar.setOnAddPoint(new Runnable() {
            @Override
            public void run() {
                InspectionSection s = null;

                if (anchor instanceof SectionRow) {
                    s = ((SectionRow) anchor).getSection();
                } else if (anchor instanceof PointRow) {
                    s = ((InspectionPoint) ((PointRow) anchor).GetSettableObject()).GetInspectionSection();
                }

                if (AppSettings.getInstance().hasCustomInspectionPointCreation(inspectionList)) {
                    AppSettings.getInstance().createInspectionPoint(InspectionList_Activity.this, inspectionList, s, adapter, ar);
                } else {
                    final long pruefliste_antwortmaxanzahl = getDatabaseHelper().countAssessmentLists();
                    if (pruefliste_antwortmaxanzahl < 1) {
                        getLogger().warn("pruefliste.GetAntwortmoeglichkeitenIds().size < 1", inspectionList);
                    } else if (pruefliste_antwortmaxanzahl == 1) {
                        final ArrayList<AssessmentList> answerTypes = new ArrayList<>(getDatabaseHelper().getAllAssessmentLists());

                        final InspectionPoint p = new InspectionPoint(s, answerTypes.get(0).GetId());
                        p.SetDbVersion(23);

                        try {
                            // The new point and the list are saved in one transaction and then
                            // committed. On any exception everything is rolled back and no row is
                            // inserted.
                            getDatabaseHelper().setAutoCommit(false);

                            getDatabaseHelper().saveInspectionPoint(p, true);

                            ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(inspectionList, true);

                            getDatabaseHelper().commitAll();

                            getDatabaseHelper().refreshInspectionList(inspectionList, false);

                            adapter.insertRow(new PointRow(p, null), adapter.getPositionOf(ar), false);
                        } catch (Exception e) {
                            getLogger().error("InspectionList Add Pr\u00fcfpunkt", e, p);
                            getDatabaseHelper().rollbackAll();
                        }
                    } else {
                        //There are several AssessmentLists - let the user choose which one the new InspectionPoint uses:
                        final InspectionSection finalBlock = s;

                        showListDialog(StringIds.antworttyp_auswaehlen, ListDialog.DialogKind.ANTWORTMOEGLICHKEITEN, new SelectionListener() {

                            @Override
                            public void onSelected(final SelectableItem answerType) {
                                // The dialog's choice is cast to AssessmentList. The new point
                                // uses its id and the section captured when the button was
                                // pressed.
                                final DbObject selectedList = (AssessmentList) answerType;
                                final InspectionPoint p = new InspectionPoint(finalBlock, selectedList.GetId());
                                p.SetDbVersion(23);

                                try {
                                    getDatabaseHelper().setAutoCommit(false);

                                    getDatabaseHelper().saveInspectionPoint(p, true);

                                    ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(inspectionList, true);

                                    getDatabaseHelper().commitAll();

                                    getDatabaseHelper().refreshInspectionList(inspectionList, false);

                                    adapter.insertRow(new PointRow(p, null), adapter.getPositionOf(ar), false);
                                } catch (Exception e) {
                                    getLogger().error("InspectionList Add Pr\u00fcfpunkt 2", e, p);
                                    getDatabaseHelper().rollbackAll();
                                }
                            }
                        }, false);
                    }
                }
            }
        });
        // Adds a section after the anchor's section. With an anchor, each later section's order id
        // is raised by one and saved, which frees the next slot. For example, with sections 1, 2
        // and 3 anchored at 2, section 3 becomes 4 and the new section gets 3. Without an anchor
        // no order id is set.
        ar.setOnAddSection(new Runnable() {
            @Override
            public void run() {
                InspectionSection currentSection = null;

                if (anchor instanceof SectionRow) {
                    currentSection = ((SectionRow) anchor).getSection();
                } else if (anchor instanceof PointRow) {
                    currentSection = ((InspectionPoint) ((PointRow) anchor).GetSettableObject()).GetInspectionSection();
                }

                Integer orderId = null;

                try {
                    if (currentSection != null) {
                        getDatabaseHelper().refreshInspectionSection(currentSection);

                        getDatabaseHelper().refreshInspectionList(inspectionList, false);

                        orderId = currentSection.GetOrderId();
                        for (InspectionSection section : inspectionList.GetInspectionSections()) {
                            if (section.GetOrderId() > currentSection.GetOrderId()) {
                                final int oldOrderId = section.GetOrderId();
                                section.SetOrderId(oldOrderId + 1);

                                getDatabaseHelper().saveColumn(section, "order_id");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while shifting order ids ends the handler before the new
                    // section is created.
                    e.printStackTrace();
                    return;
                }

                // The new section starts with a prompt text as its description.
                final InspectionSection s = new InspectionSection(inspectionList);
                s.SetDescription(getResources().getString(StringIds.beschreibung_eingeben));
                if (orderId != null) {
                    s.SetOrderId(orderId + 1);
                }

                s.SetDbVersion(23);

                // The section and the list are saved in one transaction. On failure everything is
                // rolled back and no rows are added.
                try {
                    getDatabaseHelper().setAutoCommit(false);

                    getDatabaseHelper().saveInspectionSection(s, false);

                    ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(inspectionList, true);

                    getDatabaseHelper().commitAll();

                    getDatabaseHelper().refreshInspectionList(inspectionList, false);
                } catch (Exception e) {
                    getLogger().error("InspectionList Add InspectionSection", e, s);
                    getDatabaseHelper().rollbackAll();
                    return;
                }

                // Does the same job as refreshSection in addSections, but for the new section: it
                // swaps that section's point rows for freshly read ones directly after its header.
                final Runnable refreshNew = new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Assignee> content = new ArrayList<>();
                        ArrayList<Integer> sectionPointPositions = new ArrayList<>();
                        int index = 0;

                        for (Assignee row : adapter.getItems()) {
                            if (row instanceof PointRow && UuidUtils.areEqual(((InspectionPoint) ((PointRow) row).GetSettableObject()).GetInspectionSection().GetId(), s.GetId())) {
                                content.add(row);
                                sectionPointPositions.add(index);
                            }

                            index++;
                        }

                        if (content.size() > 0) {
                            adapter.removeItems(sectionPointPositions, content);

                            getDatabaseHelper().refreshInspectionSection(s);

                            ArrayList<Assignee> sectionRows = new ArrayList<>();

                            for (InspectionPoint p : s.GetInspectionPoints()) {
                                sectionRows.add(new PointRow(p, null));
                            }

                            final int y = adapter.getPositionOfId(s.GetId());
                            adapter.insertRows(sectionRows, y + 1);
                        }
                    }
                };

                // Without an anchor the new section is appended at the end, otherwise it follows this add row:
                if (anchor == null) {
                    // Without an anchor, this row is the empty-list button, which is removed and
                    // replaced by the new section's own add row.
                    adapter.removeRow(ar);
                }

                final SectionRow t = new SectionRow(s, "title", refreshNew);

                final ArrayList<Assignee> content = new ArrayList<>();
                content.add(t);
                content.add(createAddButton(t, s));

                // Without an anchor the new rows are appended at the end; otherwise they go
                // directly after this add row. focusPosition targets insertPosition + 1, which is
                // the new section's add row.
                int insertPosition;
                if (anchor == null) {
                    insertPosition = adapter.getItems().size();
                } else {
                    insertPosition = adapter.getPositionOf(ar) + 1;
                }
                adapter.insertRows(content, insertPosition);
                adapter.focusPosition(insertPosition + 1);
            }
        });

        return ar;
    }

    /**
     * Delegates to the adapter. The extra-field button uses it to place its new row.
     */
    public void insertRow(Assignee newRowContent, int position, boolean animate) {
        adapter.insertRow(newRowContent, position, animate);
    }

    @Override
    public void prepareMenu(Menu menu) {
        // Decides whether the overflow entry is shown. It is shown when the extended menu is
        // enabled, when the list is editable and has sections, when an instance has points and
        // set-all-answers is enabled, or when an instance may be saved as a template. The
        // individual items are switched on or off only where the menu contains them.
        super.prepareMenu(menu);

        MenuItem alleAntwortensetzenItem = menu.findItem(R.id.alle_antworten_setzen);
        MenuItem sektionenBearbeitenItem = menu.findItem(R.id.sektionen_bearbeiten);
        final MenuItem saveAsVorlageItem = menu.findItem(R.id.pruefliste_als_vorlage_speichern);
        final MenuItem sitemapItem = menu.findItem(R.id.menu_sitemap);

        MenuItem helpItem = menu.findItem(R.id.menu_help);
        if (helpItem != null) {
            if (!AppSettings.getInstance().isExtendedMenuEnabled()) {
                menu.findItem(R.id.menu_help).setEnabled(false).setVisible(false);
            }
        }

        boolean inspectionListControlsAreVisible = AppSettings.getInstance().isExtendedMenuEnabled();

        if ((!inspectionList.IsTemplate() || (inspectionList.IsTemplate() && inspectionList.IsUserTemplate()))
                && inspectionList.GetInspectionSections().size() > 0 && !(!inspectionList.IsTemplate() && inspectionList.InstancesAreLocked()))
            inspectionListControlsAreVisible = true;

        // Check whether any section has inspection points:
        boolean hasInspectionPoints = false;
        // Sections are scanned for points only when the set-all-answers item is present. The scan
        // stops at the first section that has any point.
        if (alleAntwortensetzenItem != null) {
            for (InspectionSection sektion : inspectionList.GetInspectionSections()) {
                if (sektion.GetInspectionPoints().size() > 0) {
                    hasInspectionPoints = true;
                    break;
                }
            }
        }

        if (hasInspectionPoints && !inspectionList.IsTemplate() && AppSettings.getInstance().isSetAllAnswersEnabled())
            inspectionListControlsAreVisible = true;

        if (alleAntwortensetzenItem != null) {
            if (hasInspectionPoints && !inspectionList.IsTemplate()) {
                if (AppSettings.getInstance().isSetAllAnswersEnabled()) {
                    alleAntwortensetzenItem.setVisible(true).setEnabled(true);
                } else {
                    alleAntwortensetzenItem.setVisible(false).setEnabled(false);
                }
            } else {
                alleAntwortensetzenItem.setVisible(false).setEnabled(false);
            }
        }

        if (sektionenBearbeitenItem != null) {
            // The edit-sections item is always hidden and disabled by this method.
            sektionenBearbeitenItem.setVisible(false).setEnabled(false);
        }

        if (!inspectionList.IsTemplate() && AppSettings.getInstance().isSaveAsTemplateEnabled()) {
            inspectionListControlsAreVisible = true;
        }

        if (inspectionList.IsTemplate()) {
            //Make sure Vorlage has no Vorlage menu items:
            if (saveAsVorlageItem != null) {
                saveAsVorlageItem.setVisible(false).setEnabled(false);
            }

            if (sitemapItem != null) {
                sitemapItem.setVisible(false).setEnabled(false);
            }
        } else {
            // For instances the save-as-template item follows isSaveAsTemplateEnabled, whether or
            // not the list is locked.
            if (saveAsVorlageItem != null) {
                if (!inspectionList.InstancesAreLocked()) {
                    if (AppSettings.getInstance().isSaveAsTemplateEnabled()) {
                        saveAsVorlageItem.setVisible(true).setEnabled(true);
                    } else {
                        saveAsVorlageItem.setVisible(false).setEnabled(false);
                    }
                } else {
                    if (AppSettings.getInstance().isSaveAsTemplateEnabled()) {
                        saveAsVorlageItem.setVisible(true).setEnabled(true);
                    } else {
                        saveAsVorlageItem.setVisible(false).setEnabled(false);
                    }
                }
            }

            if (sitemapItem != null) {
                // The sitemap item is hidden in landscape and shown in portrait. Its enabled state
                // is not changed here.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    sitemapItem.setVisible(false);
                } else {
                    sitemapItem.setVisible(true);
                }
            }
        }

        MenuItem overflowItem = menu.findItem(R.id.overflow);
        if (overflowItem != null) {
            if (inspectionListControlsAreVisible) {
                overflowItem.setVisible(true).setEnabled(true);
            } else {
                overflowItem.setVisible(false).setEnabled(false);
            }
        }
    }

    @Override
    public void handleMenuItem(MenuItem item) {
        // Navigation and edit-sections are independent checks. The remaining ids form one else-if
        // chain.
        super.handleMenuItem(item);

        if (item.getItemId() == R.id.menu_navigation) {
            Intent sendInspectionsData = new Intent(ChecklistActivity.getCurrentActivity(), Inspections_ListActivity.class);
            startActivity(sendInspectionsData);
        }

        if (item.getItemId() == R.id.sektionen_bearbeiten) {
            reorderSections();
        }

        if (item.getItemId() == R.id.pruefliste_loeschen) {
            // Deleting is not handled here
        } else if (item.getItemId() == R.id.pruefliste_als_vorlage_speichern) {
            // Asks for a name and then, in a background task, re-reads the list and duplicates it
            // as a template with progress from 10 to 80. The template is tagged with the LANGUAGE
            // setting, saved and committed. Any exception rolls back and makes the task return
            // false; the toast is shown from the result callback.
            showSaveDialog(new TextInputListener() {
                @Override
                public void onTextEntered(final String value_) {
                    runTask(StringIds.pruefliste_als_vorlage_speichern,
                            new ListFilter() {
                                @Override
                                public boolean execute(ProgressListener progressDialog) {
                                    getDatabaseHelper().refreshInspectionList(inspectionList, false);

                                    progressDialog.setProgress(10);

                                    try {
                                        getDatabaseHelper().setAutoCommit(false);

                                        final InspectionList pruefliste_vorlage = inspectionList.DuplicateAsVorlage(value_, progressDialog, 10, 80);

                                        //Speichert in welcher Sprache die neue Vorlage erstellt wurde:
                                        pruefliste_vorlage.SetLanguage(getSettingsDao().getSetting(Setting.SettingType.LANGUAGE).GetValue());

                                        progressDialog.setProgress(90);
                                        getDatabaseHelper().saveSettable((ISettable) pruefliste_vorlage, false);
                                        getDatabaseHelper().commitAll();
                                    } catch (Exception e) {
                                        getLogger().error("Save InspectionList as Vorlage", e, inspectionList);
                                        getDatabaseHelper().rollbackAll();
                                        return false;
                                    }

                                    progressDialog.setProgress(100);

                                    return true;
                                }
                            },
                            new TreeCallback() {
                                @Override
                                public void onResult(Object data) {
                                    Toast.makeText(InspectionList_Activity.this, getResources().getString(StringIds.pruefliste_als_vorlage_gespeichert), Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onProgress(ProgressListener progressDialog) {

                                }
                            }, false, true);
                }
            }, StringIds.pruefliste_als_vorlage_speichern, StringIds.bezeichnung_pruefliste);
        } else if (item.getItemId() == R.id.kopieren) {
            // Templates get a yes/no confirmation, while instances go through CopyDialogs. Either
            // way the copy is titled as the original title and the copy label joined with " - ",
            // for example "Kitchen - Copy". It is saved with progress from 60 to 80, and then this
            // screen finishes and reopens on the copy.
            if (inspectionList.IsTemplate()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(StringIds.kopieren);
                builder.setMessage(StringIds.copy_inspectionlist_template_confirmation);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final InspectionList[] copiedList = {null};

                        runTask(StringIds.kopieren,
                                new ListFilter() {
                                    @Override
                                    public boolean execute(ProgressListener progressDialog) {
                                        try {
                                            getDatabaseHelper().setAutoCommit(false);
                                            getDatabaseHelper().disableObjectCache();

                                            final InspectionList pruefliste = inspectionList;
                                            final String vorlageTitel = getResources().getString(StringIds.kopie);
                                            getDatabaseHelper().refreshInspectionList(pruefliste, false);

                                            final ObjectListSet list = pruefliste.DuplicateAsVorlageRaw(StringUtils.join(" - ",
                                                    new String[]{pruefliste.GetTitle(), vorlageTitel}), progressDialog, 0, 60);

                                            list.Save(getDatabaseHelper(), getSettingsDao(), progressDialog, 60, 20, getActivity(), true, null);
                                            // The loop keeps the last InspectionList in the saved
                                            // set, and that list is the one opened afterwards.
                                            for (final InspectionList peek : list.InspectionLists) {
                                                copiedList[0] = peek;
                                            }
                                            progressDialog.setProgress(80);

                                            getSettingsDao().saveKeyValuePairs(list.KeyValuePairs);

                                            CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, ChecklistActivity.getCurrentActivity(), progressDialog.isCancelled(),
                                                    progressDialog, null, 80, 10, true);

                                            //Return if aborted
                                            if (progressDialog.isCancelled()) {
                                                getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            getDatabaseHelper().commitAll();
                                            CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, ChecklistActivity.getCurrentActivity(), progressDialog, null, 90, 10, true);
                                        } catch (Exception e) {
                                            getLogger().error("Copy", e);
                                            getDatabaseHelper().rollbackAll();
                                            e.printStackTrace();
                                            return false;
                                        }
                                        return true;
                                    }
                                },
                                new TreeCallback() {
                                    @Override
                                    public void onResult(Object data) {
                                        getLogger().debug("End duplicate");

                                        if (copiedList[0] != null) {
                                            finish();

                                            Intent main = new Intent(InspectionList_Activity.this, InspectionList_Activity.class);
                                            Bundle b = new Bundle();
                                            copiedList[0].EncodeInto(b);
                                            main.putExtras(b);
                                            startActivity(main);
                                        }
                                    }

                                    @Override
                                    public void onProgress(ProgressListener progressDialog) {

                                    }
                                },
                                false, false, true, DeviceFlags.TaskType.COPY);
                    }
                });
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
            } else {
                // The listener says whether inspections should be copied too. The copy keeps the
                // code and parent of the original. If a corresponding inspection exists, it is
                // saved before the set. For each copied list, the three cached columns are saved
                // when RefetchAllCachingFieldsTogether returns true.
                CopyDialogs.show(new CopyListener() {
                    @Override
                    public void onConfirm(final boolean alsoCopyInspections) {
                        final InspectionList[] copiedList = {null};

                        runTask(StringIds.kopieren,
                                new ListFilter() {
                                    @Override
                                    public boolean execute(ProgressListener progressDialog) {
                                        try {
                                            getDatabaseHelper().setAutoCommit(false);
                                            getDatabaseHelper().disableObjectCache();

                                            final InspectionList pruefliste = inspectionList;
                                            final String vorlageTitel = getResources().getString(StringIds.kopie);
                                            getDatabaseHelper().refreshInspectionList(pruefliste, false);

                                            final Inspection inspection = pruefliste.TryGetCorrespondingInspection();
                                            final ObjectListSet list = pruefliste.DuplicateRaw(StringUtils.join(" - ",
                                                    new String[]{pruefliste.GetTitle(), vorlageTitel}), pruefliste.GetCode(), alsoCopyInspections,
                                                    pruefliste.GetParent(), false, progressDialog, 0, 60);

                                            if (inspection != null) {
                                                ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(inspection, true);
                                            }

                                            list.Save(getDatabaseHelper(), getSettingsDao(), progressDialog, 60, 20, getActivity(), true, null);
                                            for (final InspectionList peek : list.InspectionLists) {
                                                copiedList[0] = peek;

                                                if (peek.RefetchAllCachingFieldsTogether()) {
                                                    getDatabaseHelper().saveColumn(peek, "earliest_deadline");
                                                    getDatabaseHelper().saveColumn(peek, "count_dangerous_assessments");
                                                    getDatabaseHelper().saveColumn(peek, "most_dangerous_assessment");
                                                }
                                            }
                                            progressDialog.setProgress(80);

                                            getSettingsDao().saveKeyValuePairs(list.KeyValuePairs);

                                            CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, ChecklistActivity.getCurrentActivity(), progressDialog.isCancelled(),
                                                    progressDialog, null, 80, 10, true);

                                            //Return if aborted
                                            if (progressDialog.isCancelled()) {
                                                getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            getDatabaseHelper().commitAll();
                                            CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, ChecklistActivity.getCurrentActivity(), progressDialog, null, 90, 10, true);
                                        } catch (Exception e) {
                                            getLogger().error("Copy", e);
                                            getDatabaseHelper().rollbackAll();
                                            e.printStackTrace();
                                            return false;
                                        }
                                        return true;
                                    }
                                },
                                new TreeCallback() {
                                    @Override
                                    public void onResult(Object data) {
                                        getLogger().debug("End duplicate");

                                        if (copiedList[0] != null) {
                                            finish();

                                            Intent main = new Intent(InspectionList_Activity.this, InspectionList_Activity.class);
                                            Bundle b = new Bundle();
                                            copiedList[0].EncodeInto(b);
                                            main.putExtras(b);
                                            startActivity(main);
                                        }
                                    }

                                    @Override
                                    public void onProgress(ProgressListener progressDialog) {

                                    }
                                },
                                false, false, true, DeviceFlags.TaskType.COPY);
                    }
                }, this);
            }
        } else if (item.getItemId() == R.id.alle_antworten_setzen) {
            //region Liste aller Angezeigten Antworten:
            this.pendingAnswerView = null;
            final SelectionListener showAssessmentDialogLanguageListener = new SelectionListener() {
                @Override
                public void onSelected(final SelectableItem assessmentList) {
                    final ArrayList<InspectionPoint> matchingPoints = new ArrayList<>();

                    runTask(StringIds.lade, new ListFilter() {
                                @Override
                                public boolean execute(ProgressListener progressDialog) {
                                    if (assessmentList instanceof AssessmentList) {
                                        final AssessmentList answerType = (AssessmentList) assessmentList;

                                        int i = 0;

                                        if (inspectionList.GetInspectionSections().size() > 0) {
                                            final int size = inspectionList.GetInspectionSections().size();

                                            for (final InspectionSection block : inspectionList.GetInspectionSections()) {
                                                if (CancelCheck.isCancelled(progressDialog)) {
                                                    return false;
                                                }

                                                for (InspectionPoint p : block.GetInspectionPoints()) {
                                                    if (CancelCheck.isCancelled(progressDialog)) {
                                                        return false;
                                                    }

                                                    if (UuidUtils.areEqual(p.GetAssessmentListId(), answerType.GetId())) {
                                                        matchingPoints.add(p);
                                                    }
                                                }

                                                if (progressDialog != null) {
                                                    // The division is integer and happens first. For
                                                    // example, with 3 sections the progress steps are 0,
                                                    // 33 and 66; with more than 100 sections, 100 / size
                                                    // is 0, so progress stays at 0.
                                                    progressDialog.setProgress(100 / size * i);
                                                }
                                                i++;
                                            }
                                        }
                                    } else {
                                        getLogger().debug("onElementSelected", "Unknown Type, should be AssessmentList! " + assessmentList);
                                    }

                                    return true;
                                }
                            },
                            new TreeCallback() {
                                @Override
                                public void onResult(Object data) {
                                    AssessmentListDialog.newInstance(matchingPoints).show(getSupportFragmentManager(), "dialog_alle_antworten_setzen");
                                }

                                @Override
                                public void onProgress(ProgressListener progressDialog) {

                                }
                            }, true, true);
                }
            };

            final ArrayList<SelectableItem> selectablesData = new ArrayList<>();

            runTask(StringIds.alle_antworten_setzen,
                    new Runnable() {
                        @Override
                        public void run() {
                            selectablesData.addAll(getSelectableItems(ListDialog.DialogKind.ALL_AVAILABLE_ANTWORTMOEGLICHKEITEN));
                        }
                    },
                    new TreeCallback() {
                        @Override
                        public void onResult(Object data) {
                            // Counting stops at two, because only the difference between at most
                            // one and more than one matters.
                            int assessmentCount = 0;
                            for (SelectableItem data2 : selectablesData) {
                                if (data2 instanceof AssessmentList) {
                                    assessmentCount++;
                                    if (assessmentCount > 1)
                                        break;
                                }
                            }

                            if (assessmentCount <= 1) {
                                AssessmentList list = null;

                                for (InspectionSection sektion : inspectionList.GetInspectionSections()) {
                                    for (InspectionPoint p : sektion.GetInspectionPoints()) {
                                        AssessmentList pointList = getDatabaseHelper().getAssessmentList(p.GetAssessmentListId());

                                        if (pointList.GetAssessments().size() > 0) {
                                            list = pointList;
                                            break;
                                        }
                                    }

                                    if (list != null) {
                                        break;
                                    }
                                }

                                //show the assessments
                                showAssessmentDialogLanguageListener.onSelected(list);
                            } else {
                                //ask for the AssessmentList to use:
                                showListDialog(StringIds.antworttyp_auswaehlen,
                                        ListDialog.DialogKind.ALL_AVAILABLE_ANTWORTMOEGLICHKEITEN, showAssessmentDialogLanguageListener, false);
                            }
                        }

                        @Override
                        public void onProgress(ProgressListener progressDialog) {

                        }
                    }, false, true);
            //endregion
        } else if (item.getItemId() == R.id.overflow) {
            // A popup anchored on the overflow view. Its clicks are forwarded to
            // onOptionsItemSelected, and onPrepareOptionsMenu runs on the popup's menu after show,
            // so the same visibility rules apply to its items.
            PopupMenu popup = new PopupMenu(this, InspectionList_Activity.this.findViewById(R.id.overflow));

            popup.setOnMenuItemClickListener(
                    new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            onOptionsItemSelected(item);
                            return false;
                        }
                    });

            popup.getMenuInflater().inflate(R.menu.popup_pruefliste, popup.getMenu());
            popup.show();

            onPrepareOptionsMenu(popup.getMenu());
        }
    }

    public void showSaveDialog(TextInputListener saveLayoutListener, int dialogTitle, int hintId) {
        // The dialog has no preset value. The caller's listener receives the entered text.
        ValueInputDialog.show(dialogTitle, null, hintId, saveLayoutListener, this);
    }

    @Override
    public void onSelected(SelectableItem assessment) {
        super.onSelected(assessment);
        // The dialog stored the answers and the list's danger count: the list is read again, so
        // rows that save it (the icon row saves it when bound) do not write back the old count.
        getDatabaseHelper().refreshInspectionList(inspectionList, false);
        //requested some result from a dialog; current value could be "updated" with the return value

        if (assessment != null && assessment instanceof InspectionPoint) {
            // A point result replaces that point's row at its old position, which drops the row
            // bound to the old object.
            final InspectionPoint newPoint = (InspectionPoint) assessment;
            final int oldPos = adapter.getPositionOfId(newPoint.GetId());
            adapter.removeItem(newPoint.GetId());
            adapter.insertRow(new PointRow(newPoint, null), oldPos, false);
        } else if (pendingAnswerView != null) {
            TextView answerText = (TextView) pendingAnswerView.findViewById(R.id.answer_text);

            // A null assessment clears the cell: the plus sign is shown again, the background
            // turns gray, and the text is emptied.
            if (assessment == null) {
                final View plus = pendingAnswerView.findViewById(R.id.answer_plus);
                plus.setVisibility(View.VISIBLE);
                pendingAnswerView.setBackgroundColor(getResources().getColor(R.color.gray3));

                answerText.setText("");
            } else if (assessment instanceof Assessment) {
                final View plus = pendingAnswerView.findViewById(R.id.answer_plus);
                plus.setVisibility(View.GONE);

                final Assessment a = (Assessment) assessment;

                if (pendingAnswerView.getTag() != null && pendingAnswerView.getTag() instanceof InspectionPoint) {
                    final InspectionPoint p = (InspectionPoint) pendingAnswerView.getTag();

                    // Matrix lists show the x/y position and a second line of text. Other lists
                    // show the localized title when it is non-empty. The text is black, or white
                    // when the assessment color is not light.
                    if (getDatabaseHelper().getAssessmentList(p.GetAssessmentListId()).IsMatrix()) {
                        answerText.setText(a.GetXPos() + " / " + a.GetYPos() + "\n" + getResources().getString(StringIds.nach_nohl));
                    } else if (!StringUtils.isEmpty(a.GetTitle()))
                        answerText.setText(StringUtils.localize(a.GetTitle(), this));

                    answerText.setTextColor(getResources().getColor(R.color.black));

                    final boolean isLight = ColorUtils.isLight(a.GetColor());

                    if (!isLight) {
                        answerText.setTextColor(getResources().getColor(R.color.white));
                    }
                } else if (!StringUtils.isEmpty(a.GetTitle()))
                    answerText.setText(StringUtils.localize(a.GetTitle(), this));


                // Colors are accepted with or without a leading '#'. For example, "FF0000" becomes
                // "#FF0000" before parsing.
                if (a.GetColor().startsWith("#")) {
                    pendingAnswerView.setBackgroundColor(Color.parseColor(a.GetColor()));
                } else {
                    pendingAnswerView.setBackgroundColor(Color.parseColor("#" + a.GetColor()));
                }
            } else {
                getLogger().debug("onElementSelected", assessment);
            }

            // Cleared so that a later selection does not repaint the same cell.
            pendingAnswerView = null;
        } else {
            // Neither a point nor a pending cell: the current adapter is notified, then all
            // content is rebuilt from a fresh read.
            recyclerView.getAdapter().notifyDataSetChanged();
            refreshAdapter();
        }
    }

    public Activity getActivity() {
        // Passed as the activity to ObjectListSet.Save in the copy tasks.
        return this;
    }

    @Override
    public void onTextEntered(String s) {

    }

    @Override
    public boolean isArrowLogo() {
        return true;
    }
}
