/*
 * Drives a list screen for several activity kinds. It loads the host's items, then applies the
 * search text, the host filters, sorting and optional group separators in a background task, and
 * hands the result to a GenericListAdapter. In edit mode it runs a bottom menu whose copy and
 * delete actions branch on the host activity type. Each of those actions does its database work
 * inside runTask with auto commit off, rolls back on cancellation or exception, and commits once
 * at the end. The add button creates a new object, selects its id through selectedIds and reloads,
 * so the reload highlights it and scrolls to it. initViews has to run first; the other public
 * entry points finish the host while the recycler view is missing.
 */
package com.dravanex.checklist.helper.inspectionactions;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.checklist.core.R;
import app.export.dialog.CopyDialogs;
import app.export.dialog.CopyListener;
import app.export.dialog.SelectableItem;
import app.checklist.core.dialog.SelectionDialog;
import app.export.dialog.SelectionListener;
import app.checklist.core.settings.AppSettings;
import app.checklist.core.ui.GenericListAdapter;
import app.checklist.core.ui.inspection.menu.RunnableMapProvider;

import com.dravanex.checklist.activities.InspectionItem_Activity;
import com.dravanex.checklist.activities.InspectionListTemplates_ListActivity;
import com.dravanex.checklist.activities.Inspection_Activity;
import com.dravanex.checklist.activities.Inspections_ListActivity;
import com.dravanex.checklist.activities.Inspections_PdfListActivity;
import com.dravanex.checklist.activities.TextTemplate_Activity;
import com.dravanex.checklist.activities.TextTemplates_ListActivity;
import com.dravanex.checklist.activities.base.BaseLeftNavActivity;
import com.dravanex.checklist.activities.base.BaseLeftNavSimpleActivity;
import com.dravanex.checklist.activities.base.BaseRightContentActivity;
import com.dravanex.checklist.activities.base.BaseSearchActivity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.FileMapping;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.KeyValuePair;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.data.helper.ObjectListSet;
import com.dravanex.checklist.data.helper.StringListSeparator;
import com.dravanex.checklist.helper.ActivityUtils;
import com.dravanex.checklist.helper.AnalyticsScreen;
import com.dravanex.checklist.helper.CancelCheck;
import com.dravanex.checklist.helper.MessageListener;
import com.dravanex.checklist.helper.DebugLog;
import com.dravanex.checklist.helper.IdentifierMatcher;
import com.dravanex.checklist.helper.InspectionNavigator;
import com.dravanex.checklist.helper.InspectionTreeHelper;
import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.NfcHelper;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.QrScannerLauncher;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.filter.FilterCriteria;
import com.dravanex.checklist.helper.tasks.DeviceFlags;
import com.dravanex.checklist.helper.tasks.TreeCallback;
import com.dravanex.checklist.helper.view.ViewEffects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Holds one list screen's state: the recycler view and adapter, the loaded items, the search
 * query, the selected ids and the counts shown in the header. Every action reaches its activity
 * through host, and many branches test host.getActivityContext() with instanceof to pick
 * activity-specific behaviour, so a new activity type has to be checked against each of those
 * chains.
 */
public class GenericListHandler {

    /**
     * Reads edit mode from the adapter, which the multiple-select menu item and the close button
     * toggle. Before initAdapter has run there is no adapter and the answer is false, so
     * updateBottomMenu and prepareOptionsMenu treat the screen as not editing.
     */
    public boolean isInEditMode() {
        if (adapter != null) {
            return adapter.isEditMode();
        }
        return false;
    }

    /**
     * Ids to highlight after the next load. selectOnly and replaceSelection fill it when something
     * is created or copied, and onResume empties it. refetchList marks the matching items
     * highlighted and scrolls to the first of them in display order.
     */
    private HashSet<UUID> selectedIds = new HashSet<>();

    /**
     * Set from the tab view provider in initViews. areReferencesOk tests only this field, so while
     * it is null every entry point that checks references finishes the host activity instead of
     * touching the views.
     */
    private RecyclerView recyclerView;
    /**
     * Shown in place of the list when nothing is displayed. updateBottomMenu follows the adapter's
     * count and refetchList follows the filtered size, so both keep it in step with what is shown.
     */
    private View emptyView;

    /**
     * Created once by initAdapter and never replaced. It owns edit mode, row selection and the
     * selected-object queries (getSelectedLists, getSelectedItems and so on) that every
     * bottom-menu action reads.
     */
    GenericListAdapter adapter;

    /**
     * The loaded list before search and filters. A refetch from the database replaces it with a
     * fresh copy of host.getList(); a search-only refresh reruns search and filters over this same
     * list. The delete callbacks remove deleted entries from it directly, so the total in the
     * header drops without a reload.
     */
    private ArrayList<IGenericListItem> items;

    /**
     * Kept so that refetchList can scroll to the first highlighted position once the adapter has
     * the new items.
     */
    private LinearLayoutManager layoutManager;

    /**
     * The template picker shown through SelectionDialog in the add flows. The task result that
     * creates the list dismisses it and sets the field back to null, so this field holds one
     * picker at a time.
     */
    private SelectionDialog progressDialog;

    /**
     * The search action item and its view, both set in setupSearchView. onBackPressed collapses
     * the item and scheduleSearch expands it, so those calls rely on setupSearchView having run.
     */
    private MenuItem searchMenuItem;
    private SearchView searchView;

    /**
     * The active search text, or null when no search applies. Submitting sets it, and clearing the
     * box or leaving it empty on a focus change resets it. refetchList filters by it only when it
     * holds a non-blank value.
     */
    private String searchQuery;

    /**
     * Time in milliseconds of the last accepted search submit, used to drop a second submit that
     * arrives within 100 ms. A value of 0 means no submit has been accepted yet.
     */
    private long lastSearchSubmit = 0L;

    /**
     * Number of items left after search and filters, group separators not included. The background
     * step of refetchList writes it and the delete callbacks lower it; the header shows it as the
     * left part of shown/total.
     */
    private int count = 0;

    /**
     * The screen this handler serves; every view, setting and database call goes through it.
     */
    public ListHost host;

    /**
     * Only stores the host; views and adapter are bound later by initViews.
     */
    public GenericListHandler(ListHost host) {
        this.host = host;
    }

    /**
     * Returns items.size(), the total of loaded items before search and filters, which the header
     * prints after the slash.
     */
    private int countItems() {
        try {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                IGenericListItem item = items.get(i);
                item.getClass().isAssignableFrom(host.getItemClass());
            }
        } catch (Exception ignored) {
        }
        return items.size();
    }

    /**
     * Returns the count field, the number the header prints before the slash.
     */
    private int getCount() {
        return count;
    }

    /**
     * Used by the adapter's edit-mode callback to keep the floating add button out of the way
     * while rows are being selected, and on the PDF list where nothing is added.
     */
    private void hideAddButton() {
        if (addButton != null) {
            addButton.setVisibility(View.GONE);
        }
    }

    /**
     * The round floating add button, looked up in setupAddButton. It stays null below API level 21
     * or when the layout has no add_button, and every method that touches it checks for null
     * first.
     */
    private View addButton;

    /**
     * Wires the floating add button: hides it where adding is not allowed, clips it to a circle
     * and routes clicks to onAddClicked. initViews calls it only on SDK 21 and later, because
     * setOutlineProvider and setClipToOutline need that level.
     */
    @TargetApi(21)
    private void setupAddButton() {
        addButton = host.getActivityContext().findViewById(R.id.add_button);

        if (addButton != null) {
            // On the PDF list the button is hidden but setup continues, so it still gets its
            // outline and click listener. The two settings checks below instead return before any
            // listener is attached.
            if (host.getActivityContext() instanceof Inspections_PdfListActivity) {
                addButton.setVisibility(View.GONE);
            }

            if (host.getActivityContext() instanceof Inspections_ListActivity) {
                // With list editing switched off in AppSettings, the inspections list returns here
                // before the outline and the click listener are installed.
                if (!AppSettings.getInstance().allowsListEditing()) {
                    addButton.setVisibility(View.GONE);
                    return;
                }
            }

            if (host.getActivityContext() instanceof Inspection_Activity) {
                // The same early return for inspection screens, keyed on the item-editing setting.
                if (!AppSettings.getInstance().allowsItemEditing()) {
                    addButton.setVisibility(View.GONE);
                    return;
                }
            }

            // Clips the button to a circle. The oval spans 0,0 to diameter,diameter, so a button
            // larger than R.dimen.round_button_diameter is clipped to a circle in its top-left
            // corner.
            ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                @TargetApi(21)
                @Override
                public void getOutline(View view, Outline outline) {
                    // The diameter is read from resources each time the outline is requested, not
                    // cached.
                    int diameter = host.getActivityContext().getResources().getDimensionPixelSize(R.dimen.round_button_diameter);
                    outline.setOval(0, 0, diameter, diameter);
                }
            };
            addButton.setOutlineProvider(viewOutlineProvider);

            // setClipToOutline makes the outline cut the drawn content as well as shape the
            // shadow.
            addButton.setClipToOutline(true);

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is passed on as the view argument of the option menus and the
                    // custom add action opened by onAddClicked.
                    onAddClicked(addButton);
                }
            });
        }
    }

    private Logger logger;

    /**
     * Creates the instance logger on first use and reuses it afterwards; the anonymous task
     * classes in this file log through it.
     */
    final Logger getLogger() {
        if (logger == null) {
            logger = new Logger(GenericListHandler.class);
        }
        return logger;
    }

    private static Logger staticLogger;

    /**
     * Static counterpart for sortItems, which has no instance; both loggers are tagged with
     * GenericListHandler.class.
     */
    private static Logger getStaticLogger() {
        if (staticLogger == null) {
            staticLogger = new Logger(GenericListHandler.class);
        }
        return staticLogger;
    }

    /**
     * Syncs the bottom menu with the adapter: shows it only in edit mode, hides actions the host
     * does not support, re-attaches the share, more, select-all, close and delete handlers, then
     * writes the selected count. The adapter's callback, the close button and prepareOptionsMenu
     * all call it, and each call replaces the previous listeners rather than adding more.
     */
    private void updateBottomMenu() {
        // Needs both the empty view and an adapter. Before initAdapter the empty view keeps
        // whatever visibility the layout gave it.
        if (emptyView != null) {
            if (adapter != null) {
                if (adapter.getCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }

        final ListHost listHost = host;

        // The bottom menu is the edit-mode toolbar: visible while rows are being selected, hidden
        // otherwise.
        if (isInEditMode()) {
            listHost.getTabViewProvider().getBottomMenu().setVisibility(View.VISIBLE);
        } else {
            listHost.getTabViewProvider().getBottomMenu().setVisibility(View.GONE);

            // The menu was hidden just above, so this test passes whenever edit mode is off and
            // the select-all box is cleared. The listener attached by an earlier call is still on
            // the box, so clearing a checked box also calls adapter.selectAll(false).
            if (listHost.getTabViewProvider().getBottomMenu().getVisibility() != View.VISIBLE) {
                CheckBox cb = (CheckBox) listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_select_btn);
                cb.setChecked(false);
            }
        }

        // These calls only hide buttons. Nothing in this method makes them visible again, so once
        // hidden a button stays hidden for this menu view.
        if (!listHost.supportsShare()) {
            listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_share_btn).setVisibility(View.GONE);
        }
        if (!listHost.supportsMore()) {
            listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_more_btn).setVisibility(View.GONE);
        }
        if (!listHost.supportsDelete()) {
            listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_delete_btn).setVisibility(View.GONE);
        }

        ViewEffects.applyEffect(listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn));
        ViewEffects.applyEffect(listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_delete_btn));
        ViewEffects.applyEffect(listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_share_btn));
        ViewEffects.applyEffect(listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_more_btn));

        // Share is handled by BottomShareListener, which receives this handler and the host.
        listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_share_btn).setOnClickListener(new BottomShareListener(this, listHost));

        // The copy handler is stored as the more button's tag, not as its click listener. The more
        // button's click, set further down, passes that same view to showBottomMenuMorePopup.
        listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_more_btn).setTag(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the kopieren item is handled; any other id falls through to return false.
                // Copy splits by host: list templates are duplicated one by one with
                // DuplicateAsVorlage, text templates are rebuilt as new objects and saved as one
                // set, and every other host first asks CopyDialogs whether images are copied too.
                if (item.getItemId() == R.id.kopieren) {

                    // Handle Copy
                    if (listHost.getActivityContext() instanceof InspectionListTemplates_ListActivity) {
                        // List-template branch: only selected lists are considered, and of those
                        // only templates are copied.
                        getLogger().debug("Items selected: " + adapter.getSelectedCount());

                        // Returning true after the toast marks the click consumed. The branches
                        // that start a copy task end at the final return false instead.
                        if (!adapter.hasSelectedLists()) {
                            Toast.makeText(host.getActivityContext(), R.string.kein_element_ausgewaehlt, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        // Ids of the new copies. The background step fills it and onResult reads
                        // it to select, announce and show the copies.
                        final HashSet<UUID> duplicatedIds = new HashSet<>();

                        // The R.string.kopie text, appended with ' - ' to each copy's title and
                        // description; read once before the task starts.
                        final String tempStr = "" + listHost.getActivityContext().getResources().getString(R.string.kopie);

                        host.getActivityContext().runTask(R.string.kopieren, new ListFilter() {
                            @Override
                            public boolean execute(ProgressListener progress) {
                                try {
                                    // A snapshot of the selection, so the loop does not depend on
                                    // the adapter's selection while it runs.
                                    ArrayList<InspectionList> tempLists = new ArrayList<>(adapter.getSelectedLists());
                                    int totalCount = tempLists.size();

                                    // Disable auto commit
                                    listHost.getActivityContext().getDatabaseHelper().setAutoCommit(false);
                                    // Counts copied templates only. Skipped non-templates do not
                                    // advance it, while the slices below still divide by the full
                                    // selection size.
                                    int count = 0;
                                    for (InspectionList list : tempLists) {
                                        if (!list.IsTemplate()) continue;

                                        // Check cancellation state
                                        if (progress.isCancelled()) {
                                            // Every cancellation check rolls back the whole task:
                                            // auto commit is off and nothing has been committed
                                            // yet.
                                            listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                            return false;
                                        }

                                        listHost.getActivityContext().getDatabaseHelper().refreshInspectionList(list, false);

                                        // Check cancellation state
                                        if (progress.isCancelled()) {
                                            listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                            return false;
                                        }

                                        // The copy's title is the source title and the kopie text
                                        // joined by ' - '.
                                        String tempTitle = StringUtils.join(" - ", new String[]{list.GetTitle(), tempStr});
                                        // Progress slice for this template on a 0..100 scale: it
                                        // starts at 100*count/total and is as wide as the gap to
                                        // the next start. With 3 templates the slices are 0+33,
                                        // 33+33 and 66+34, so the rounding leftover goes to the
                                        // last slice and the widths sum to 100.
                                        InspectionList newVorlage = list.DuplicateAsVorlage(tempTitle, progress, 100 * count / totalCount, 100 * (count + 1) / totalCount - 100 * count / totalCount);
                                        count++;

                                        // The description gets the same suffix and is written back
                                        // through saveColumn with the column name description.
                                        newVorlage.SetDescription(StringUtils.join(" - ", new String[]{newVorlage.GetDescription(), tempStr}));
                                        listHost.getActivityContext().getDatabaseHelper().saveColumn(newVorlage, "description");

                                        // Check cancellation state
                                        if (progress.isCancelled()) {
                                            listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                            return false;
                                        }

                                        listHost.getActivityContext().getDatabaseHelper().refreshInspectionList(newVorlage, false);

                                        // Only ids of completed copies are collected; a
                                        // cancellation returns before the id is added.
                                        duplicatedIds.add(newVorlage.GetId());
                                    }

                                    // One commit covers every template copied in this run.
                                    listHost.getActivityContext().getDatabaseHelper().commitAll();

                                    // DO BEFORE and AFTER
                                    CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, listHost.getActivityContext(), progress, null, 0, 100, true);

                                    return true;
                                } catch (Exception exc) {
                                    // Any exception rolls back all uncommitted work and reports
                                    // failure through the false result.
                                    getLogger().error("Copy Prüflisten", exc);
                                    listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                    return false;
                                }
                            }
                        }, new TreeCallback() {
                            @Override
                            public void onResult(Object o) {
                                // The task result is the Boolean returned by execute. False shows
                                // a generic error toast built from the android_meldet and error
                                // strings of the current activity.
                                if (o != null && o instanceof Boolean) {
                                    final boolean success = (Boolean) o;
                                    if (!success) {
                                        Toast.makeText(host.getActivityContext(), ChecklistActivity.getCurrentActivity().getResources().getString(R.string.android_meldet) + " " + ChecklistActivity.getCurrentActivity().getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // Selection, tree and list updates happen only when at least one
                                // copy id was collected; otherwise the run is only logged.
                                if (duplicatedIds.size() > 0) {
                                    getLogger().debug("Duplicated " + duplicatedIds.size() + " Items!");
                                    // Replacing the selection before refreshList makes the reload
                                    // highlight the new copies and scroll to the first of them.
                                    replaceSelection(duplicatedIds);

                                    // A host that is an AnalyticsScreen also has its tree helper
                                    // told about the added ids.
                                    if (host.getActivityContext() instanceof AnalyticsScreen) {
                                        InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                                        if (treeHelper != null) {
                                            ArrayList<UUID> ids = new ArrayList<>();
                                            ids.addAll(duplicatedIds);
                                            treeHelper.onItemAdded(ids);
                                        }
                                    }

                                    refreshList(null);
                                    // Clicking the close button leaves edit mode, invalidates the
                                    // options menu and redraws the bottom menu through its
                                    // listener.
                                    listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                                } else {
                                    getLogger().debug("No items selected to duplicate!");
                                }
                            }

                            @Override
                            public void onProgress(final ProgressListener progress) {
                                // Starts a second task labelled aenderungen_rueckgaengig_machen.
                                // It runs CancelCheck for the copy key type with the first task's
                                // progress, then reloads the list, asks the tree helper to show
                                // 'Duplicated' and leaves edit mode.
                                host.getActivityContext().runTask(R.string.aenderungen_rueckgaengig_machen, new ListFilter() {
                                    @Override
                                    public boolean execute(ProgressListener undoProgress) {
                                        CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, listHost.getActivityContext(), progress, true);
                                        return true;
                                    }
                                }, new TreeCallback() {
                                    @Override
                                    public void onResult(Object o) {
                                        refreshList(null);

                                        if (host.getActivityContext() instanceof AnalyticsScreen) {
                                            InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                                            if (treeHelper != null) {
                                                treeHelper.show("Duplicated");
                                            }
                                        }

                                        listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                                    }

                                    @Override
                                    public void onProgress(ProgressListener undoProgress) {
                                    }
                                }, false, false, DeviceFlags.TaskType.COPY);
                            }
                        }, true, false, DeviceFlags.TaskType.COPY);
                    } else if (listHost.getActivityContext() instanceof TextTemplates_ListActivity) {

                        // Text-template branch: at least one selected template is needed,
                        // otherwise a toast appears and the click is consumed.
                        if (!adapter.hasSelectedTemplates()) {
                            Toast.makeText(host.getActivityContext(), R.string.kein_element_ausgewaehlt, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        final HashSet<UUID> duplicatedIds = new HashSet<>();

                        listHost.getActivityContext().getResources().getString(R.string.kopie);

                        host.getActivityContext().runTask(R.string.kopieren, new ListFilter() {
                            @Override
                            public boolean execute(ProgressListener progress) {
                                try {
                                    // Collects the new templates so they are saved together by one
                                    // Save call after the loop.
                                    final ObjectListSet listSet = new ObjectListSet();

                                    ArrayList<TextTemplate> tempTemplatesList = new ArrayList<>(adapter.getSelectedTemplates());
                                    if (tempTemplatesList.size() > 0) {
                                        int totalCount = tempTemplatesList.size();

                                        int count = 0;
                                        for (TextTemplate template : tempTemplatesList) {
                                            // Message of the form '<textvorlage text> 2/5'. It is
                                            // built at the top of the iteration and set on
                                            // progress only after this template has been queued.
                                            String progressMsg = listHost.getActivityContext().getResources().getString(R.string.textvorlage) + " " + (count + 1) + "/" + totalCount;

                                            // Handle Orig
                                            listHost.getActivityContext().getDatabaseHelper().refreshTextTemplate(template);

                                            // Check cancellation state
                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            // The copy is built as a new object rather than
                                            // through a duplicate call. It gets a fresh random id
                                            // and the current creation date, takes over group,
                                            // language and db version, has its text suffixed with
                                            // ' - ' and the kopie text, and is marked highlighted.
                                            TextTemplate newTextVorlage = new TextTemplate();
                                            newTextVorlage.SetCreationDate(new Date());
                                            newTextVorlage.SetId(UUID.randomUUID());
                                            newTextVorlage.SetGroup(template.GetGroup());
                                            newTextVorlage.SetLanguage(template.GetLanguage());
                                            newTextVorlage.SetDbVersion(template.GetDbVersion());
                                            newTextVorlage.SetHighlighted(true);
                                            newTextVorlage.SetText(template.GetText() + " - " + listHost.getActivityContext().getResources().getString(R.string.kopie));

                                            // Check cancellation state
                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            // Queued in the set only; nothing for this template is
                                            // written until listSet.Save below.
                                            listSet.TextTemplates.add(newTextVorlage);

                                            duplicatedIds.add(newTextVorlage.GetId());

                                            // Check cancellation state
                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            // Update progress
                                            progress.setMessage(progressMsg);
                                            // Progress climbs to 60 over the loop as (count+1) *
                                            // (60 / total) in float. With 4 templates it reads 15,
                                            // 30, 45 and 60 before truncation to int.
                                            progress.setProgress(Integer.valueOf((int) (((float) (count + 1)) * (60 / ((float) totalCount)))));

                                            count++;
                                        }
                                    }

                                    // Check cancellation state
                                    if (progress.isCancelled()) {
                                        listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                        return false;
                                    }

                                    // A random value from 15 to 19 inclusive, passed to Save right
                                    // after the start value 60.
                                    int updateTime = 15 + new Random().nextInt(5);
                                    // Saves the queued set through the database helper and the
                                    // settings DAO, continuing progress from 60.
                                    listSet.Save(listHost.getActivityContext().getDatabaseHelper(), listHost.getActivityContext().getSettingsDao(), progress, 60, updateTime, listHost.getActivityContext(), true, null);

                                    // Update progress
                                    progress.setProgress(Integer.valueOf(80));

                                    // save all keyvaluepairs
                                    listHost.getActivityContext().getSettingsDao().saveKeyValuePairs(listSet.KeyValuePairs);

                                    // DO BEFORE and AFTER

                                    getLogger().debug("Start DoBeforeCommit");
                                    // Called before the commit with the current cancel flag and
                                    // the range 80 plus 10. The call after the commit below uses
                                    // 90 plus 10 without the flag; both pass the COPY key type.
                                    CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, listHost.getActivityContext(), progress.isCancelled(), progress, null, 80, 10, true);
                                    getLogger().debug("Finished DoBeforeCommit");

                                    // Check cancellation state
                                    if (progress.isCancelled()) {
                                        listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                        return false;
                                    }

                                    // The only commit for the whole text-template copy.
                                    listHost.getActivityContext().getDatabaseHelper().commitAll();

                                    getLogger().debug("Start DoAfterCommit");
                                    CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, listHost.getActivityContext(), progress, null, 90, 10, true);
                                    getLogger().debug("Finished DoAfterCommit");

                                    return true;
                                } catch (Exception exc) {
                                    getLogger().error("Copy TVs", exc);
                                    listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                    return false;
                                }
                            }
                        }, new TreeCallback() {
                            @Override
                            public void onResult(Object result) {
                                if (result != null && result instanceof Boolean) {
                                    final boolean success = (Boolean) result;
                                    if (!success) {
                                        Toast.makeText(host.getActivityContext(), ChecklistActivity.getCurrentActivity().getResources().getString(R.string.android_meldet) + " " + ChecklistActivity.getCurrentActivity().getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                if (duplicatedIds.size() > 0) {
                                    getLogger().debug("Duplicated " + duplicatedIds.size() + " Items!");
                                    replaceSelection(duplicatedIds);

                                    if (host.getActivityContext() instanceof AnalyticsScreen) {
                                        InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                                        if (treeHelper != null) {
                                            ArrayList<UUID> ids = new ArrayList<>();
                                            ids.addAll(duplicatedIds);
                                            treeHelper.onItemAdded(ids);
                                        }
                                    }

                                    refreshList(null);
                                    listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                                } else {
                                    getLogger().debug("No items selected to duplicate!");
                                }
                            }

                            @Override
                            public void onProgress(final ProgressListener progress) {
                                host.getActivityContext().runTask(R.string.aenderungen_rueckgaengig_machen, new ListFilter() {
                                    @Override
                                    public boolean execute(ProgressListener undoProgress) {
                                        CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, listHost.getActivityContext(), progress, true);
                                        return true;
                                    }
                                }, new TreeCallback() {
                                    @Override
                                    public void onResult(Object o) {
                                        refreshList(null);

                                        if (host.getActivityContext() instanceof AnalyticsScreen) {
                                            InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                                            if (treeHelper != null) {
                                                treeHelper.show("Duplicated");
                                            }
                                        }

                                        listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                                    }

                                    @Override
                                    public void onProgress(ProgressListener undoProgress) {
                                    }
                                }, false, false, DeviceFlags.TaskType.COPY);
                            }
                        }, true, false, DeviceFlags.TaskType.COPY);
                    } else {

                        // Every other host: at least one selected object of any kind is needed
                        // before the copy dialog opens.
                        if (adapter.getSelectedCount() <= 0) {
                            // Nothing selected
                            Toast.makeText(host.getActivityContext(), R.string.kein_element_ausgewaehlt, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        // Handle Copy
                        CopyListener listener = new CopyListener() {
                            // Called by CopyDialogs with the user's choice; alsoCopyImages is
                            // passed to every DuplicateRaw call below. Selected lists, then items,
                            // then inspections are duplicated into one ObjectListSet, which is
                            // saved and committed as a whole.
                            @Override
                            public void onConfirm(final boolean alsoCopyImages) {
                                getLogger().debug("Items selected: " + adapter.getSelectedCount());

                                final HashSet<UUID> duplicatedIds = new HashSet<>();

                                final String tempStr = "" + listHost.getActivityContext().getResources().getString(R.string.kopie);

                                host.getActivityContext().runTask(R.string.kopieren, new ListFilter() {
                                    @Override
                                    public boolean execute(ProgressListener progress) {
                                        DebugLog.log("Start Copy");
                                        try {
                                            // Snapshot of the selected lists. It is empty when
                                            // only items or inspections are selected, and then the
                                            // list phase is skipped.
                                            ArrayList<InspectionList> tempLists = new ArrayList<>(adapter.getSelectedLists());
                                            int totalCount = tempLists.size();

                                            // Disable auto commit
                                            listHost.getActivityContext().getDatabaseHelper().setAutoCommit(false);
                                            // Auto commit is switched off so all three phases land
                                            // in one transaction. The object cache is disabled
                                            // here, and refetchList enables it again at the start
                                            // of each load.
                                            listHost.getActivityContext().getDatabaseHelper().disableObjectCache();

                                            // Accumulates the duplicated objects of all three
                                            // phases, so Save and the recalculation below see
                                            // lists, items and inspections together.
                                            ObjectListSet newLists = new ObjectListSet();
                                            if (tempLists.size() > 0) {
                                                int count = 0;
                                                Inspection correspondingInspection = null;
                                                for (InspectionList list : tempLists) {
                                                    // Check cancellation state
                                                    if (progress.isCancelled()) {
                                                        listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                        return false;
                                                    }

                                                    // update progress
                                                    progress.setMessage(listHost.getActivityContext().getResources().getString(R.string.pruefliste) + " " + (count + 1) + "/" + totalCount);

                                                    listHost.getActivityContext().getDatabaseHelper().refreshInspectionList(list, false);

                                                    // The first list that yields an inspection supplies
                                                    // it. After the loop that single inspection is
                                                    // written with saveSettable.
                                                    if (correspondingInspection == null) correspondingInspection = list.TryGetCorrespondingInspection();

                                                    ObjectListSet copiedList;
                                                    // Templates go through DuplicateAsVorlageRaw with
                                                    // only a new title. Other lists go through
                                                    // DuplicateRaw, which also takes their code, the
                                                    // image choice and the list's own parent.
                                                    if (list.IsTemplate()) {
                                                        String tempTitle = StringUtils.join(" - ", new String[]{list.GetTitle(), tempStr});
                                                        // Progress slices on a 0..60 scale: each starts at
                                                        // count*60/total and is as wide as the gap to the
                                                        // next start. With 3 lists they are 0+20, 20+20 and
                                                        // 40+20.
                                                        copiedList = list.DuplicateAsVorlageRaw(tempTitle, progress, count * 60 / totalCount, (count + 1) * 60 / totalCount - count * 60 / totalCount);
                                                    } else {
                                                        copiedList = list.DuplicateRaw(StringUtils.join(" - ", new String[]{list.GetTitle(), tempStr}), list.GetCode(), alsoCopyImages, list.GetParent(), false, progress, count * 60 / totalCount, (count + 1) * 60 / totalCount - count * 60 / totalCount);
                                                    }

                                                    if (progress.isCancelled()) {
                                                        listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                        return false;
                                                    }

                                                    // Every list in the returned set is recorded, not
                                                    // only the first.
                                                    for (InspectionList newList : copiedList.InspectionLists) {
                                                        duplicatedIds.add(newList.GetId());
                                                    }

                                                    if (progress.isCancelled()) {
                                                        listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                        return false;
                                                    }

                                                    // Merged into the shared set; nothing from this
                                                    // phase is saved before newLists.Save.
                                                    newLists.AddAll(copiedList);
                                                    ++count;
                                                }

                                                // always refresh list!
                                                if (correspondingInspection != null) {
                                                    // saveSettable with true runs once on the inspection
                                                    // found in the loop, after all lists are duplicated.
                                                    ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(correspondingInspection, true);
                                                }
                                            }

                                            // Check cancellation state
                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            // Copy Inspection Items

                                            final ArrayList<InspectionItem> duplicatedItems = new ArrayList<>(adapter.getSelectedItems());

                                            // Item phase: the same pattern as for lists. Its 0..60
                                            // slices start again from 0, so the bar restarts when
                                            // both lists and items are selected.
                                            if (duplicatedItems.size() > 0) {
                                                int itemCount = duplicatedItems.size();

                                                int count = 0;
                                                // A fresh variable for this phase. The inspection of
                                                // the first item that yields one is written with
                                                // saveSettable after the loop.
                                                Inspection correspondingInspection = null;
                                                for (InspectionItem item : duplicatedItems) {

                                                    // update progress
                                                    String progressMsg = listHost.getActivityContext().getResources().getString(R.string.pruefobjekt) + " " + (count + 1) + "/" + itemCount;

                                                    listHost.getActivityContext().getDatabaseHelper().refreshInspectionItem(item, false);

                                                    // GetInspection supplies the inspection saved after
                                                    // the loop, while DuplicateRaw below receives
                                                    // TryGetCorrespondingInspection as its target
                                                    // inspection.
                                                    if (correspondingInspection == null) correspondingInspection = item.GetInspection();

                                                    if (progress.isCancelled()) {
                                                        listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                        return false;
                                                    }

                                                    // DuplicateRaw gets the suffixed title, the source
                                                    // code, the image choice, the target inspection, the
                                                    // progress slice and this iteration's message.
                                                    ObjectListSet newItem = item.DuplicateRaw(StringUtils.join(" - ", new String[]{item.GetTitle(), tempStr}), item.GetCode(), alsoCopyImages, item.TryGetCorrespondingInspection(), progress, count * 60 / itemCount, (count + 1) * 60 / itemCount - count * 60 / itemCount, progressMsg);

                                                    if (progress.isCancelled()) {
                                                        listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                        return false;
                                                    }
                                                    newLists.AddAll(newItem);

                                                    for (InspectionItem item1 : newItem.InspectionItems) {
                                                        duplicatedIds.add(item1.GetId());
                                                    }

                                                    if (progress.isCancelled()) {
                                                        listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                        return false;
                                                    }

                                                    ++count;
                                                }

                                                // always refresh list!
                                                if (correspondingInspection != null) {
                                                    ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(correspondingInspection, true);
                                                }
                                            }

                                            // Check cancellation state
                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            // Ids of new inspections only, kept apart from
                                            // duplicatedIds for the tree cache update after the
                                            // commit.
                                            final ArrayList<UUID> copiedInspectionIds = new ArrayList<>();

                                            // Inspection phase: each selected inspection is saved
                                            // first, then duplicated with DuplicateRaw.
                                            final ArrayList<Inspection> copiedInspections = new ArrayList<>(adapter.getSelectedInspections());

                                            if (copiedInspections.size() > 0) {
                                                int inspectionCount = copiedInspections.size();
                                                // Integer share of 60 per inspection. With 7
                                                // inspections it is 8, so the slices start at 0, 8,
                                                // ..., 48 and the phase ends at 56; with more than
                                                // 60 inspections the share is 0.
                                                int perItemCount = 60 / inspectionCount;

                                                int count = 0;
                                                for (Inspection inspection : copiedInspections) {
                                                    // update progress
                                                    String progressMsg = listHost.getActivityContext().getResources().getString(R.string.pruefung) + " " + (count + 1) + "/" + inspectionCount;

                                                    progress.setMessage(progressMsg);

                                                    // The source inspection is written with
                                                    // saveInspection before it is duplicated.
                                                    listHost.getActivityContext().getDatabaseHelper().saveInspection(inspection);

                                                    // Check cancellation state
                                                    if (progress.isCancelled()) {
                                                        listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                        return false;
                                                    }

                                                    getLogger().debug("DuplicateRaw: " + count + " / " + inspectionCount + " - " + perItemCount);
                                                    // Besides the suffixed name and the image choice,
                                                    // DuplicateRaw gets the database helper, two true
                                                    // flags, the slice and the R.string.pruefung n/total
                                                    // message.
                                                    ObjectListSet newList = inspection.DuplicateRaw(StringUtils.join(" - ", new String[]{inspection.GetName(), tempStr}), alsoCopyImages, listHost.getActivityContext().getDatabaseHelper(), true, true, progress, count * perItemCount, perItemCount, progressMsg);

                                                    // Check cancellation state
                                                    if (progress.isCancelled()) {
                                                        listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                        return false;
                                                    }

                                                    newLists.AddAll(newList);
                                                    getLogger().debug("Copied: " + newList);

                                                    // New inspection ids go to both collections:
                                                    // copiedInspectionIds feeds
                                                    // InspectionTreeHelper.updateCache after the commit,
                                                    // and duplicatedIds drives selection and the tree
                                                    // helper in onResult.
                                                    for (Inspection inspection1 : newList.Inspections) {
                                                        copiedInspectionIds.add(inspection1.GetId());
                                                        duplicatedIds.add(inspection1.GetId());
                                                    }

                                                    ++count;
                                                }
                                            }

                                            // Check cancellation state
                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            DebugLog.log("Middle Copy");

                                            // A random value from 15 to 19, passed to Save after
                                            // the start value 60, as in the text-template copy.
                                            int updateTime = 15 + new Random().nextInt(5);
                                            // Saving the set and recomputing deadlines happen only
                                            // when AppDatabaseHelper.useObjectCache is set;
                                            // otherwise the code goes straight to the key-value
                                            // pairs and the commit.
                                            if (AppDatabaseHelper.useObjectCache) {
                                                newLists.Save(listHost.getActivityContext().getDatabaseHelper(), listHost.getActivityContext().getSettingsDao(), progress, 60, updateTime, listHost.getActivityContext(), true, null);

                                                // Recalc all
                                                HashMap<UUID, Inspection> processedInspectionDeadlines = new HashMap<>();
                                                // Populate inspections for calculation of overall deadline
                                                if (duplicatedItems.size() > 0) {
                                                    // Each copied item's parent id is looked up as an
                                                    // inspection. The map is keyed by inspection id, so
                                                    // it holds one entry per inspection even when
                                                    // several items share it.
                                                    for (InspectionItem item : duplicatedItems) {
                                                        Inspection inspection = listHost.getActivityContext().getDatabaseHelper().getInspection(item.GetParentId());
                                                        if (inspection != null && !processedInspectionDeadlines.containsKey(inspection.GetId())) {
                                                            processedInspectionDeadlines.put(inspection.GetId(), inspection);
                                                        }
                                                    }
                                                }
                                                // Populate inspections for calculation of overall deadline
                                                for (Inspection copied : newLists.Inspections) {
                                                    // Copied inspections are fetched again by id through
                                                    // the database helper, so the recalculation works on
                                                    // the objects that helper returns.
                                                    Inspection inspection = listHost.getActivityContext().getDatabaseHelper().getInspection(copied.GetId());

                                                    if (!processedInspectionDeadlines.containsKey(inspection.GetId())) {
                                                        processedInspectionDeadlines.put(inspection.GetId(), inspection);
                                                    }
                                                }
                                                // Now calculate the deadlines
                                                for (Inspection inspection : processedInspectionDeadlines.values()) {
                                                    // RefetchEarliestDeadlines runs once per distinct
                                                    // inspection with nulls and zeros, then only the
                                                    // inspectionpoints_deadlines column is written back.
                                                    inspection.RefetchEarliestDeadlines(null, null, 0, 0);

                                                    listHost.getActivityContext().getDatabaseHelper().saveColumn(inspection, "inspectionpoints_deadlines");
                                                }

                                                // The three cached list columns are written only
                                                // when RefetchAllCachingFieldsTogether returns true.
                                                for (InspectionList list : newLists.InspectionLists) {
                                                    if (list.RefetchAllCachingFieldsTogether()) {
                                                        listHost.getActivityContext().getDatabaseHelper().saveColumn(list, "earliest_deadline");
                                                        listHost.getActivityContext().getDatabaseHelper().saveColumn(list, "count_dangerous_assessments");
                                                        listHost.getActivityContext().getDatabaseHelper().saveColumn(list, "most_dangerous_assessment");
                                                    }
                                                }
                                            }

                                            // Update progress
                                            progress.setProgress(Integer.valueOf(80));

                                            // save all keyvaluepairs
                                            listHost.getActivityContext().getSettingsDao().saveKeyValuePairs(newLists.KeyValuePairs);

                                            // DO BEFORE and AFTER
                                            CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, listHost.getActivityContext(), progress.isCancelled(), progress, null, 80, 10, true);

                                            // Check cancellation state
                                            if (progress.isCancelled()) {
                                                // A cancellation noticed after the before-commit
                                                // CancelCheck still rolls back everything.
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            // A single commit covers all copied lists, items and
                                            // inspections.
                                            listHost.getActivityContext().getDatabaseHelper().commitAll();

                                            // The after-commit CancelCheck call on the 90 plus 10
                                            // range.
                                            CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, listHost.getActivityContext(), progress, null, 90, 10, true);

                                            // The tree cache learns about new inspections only
                                            // after the commit. True is the flag passed for
                                            // additions, and the delete path passes false for
                                            // removals.
                                            if (copiedInspectionIds.size() > 0) {
                                                InspectionTreeHelper.updateCache(copiedInspectionIds, Boolean.valueOf(true), host.getActivityContext());
                                            }

                                            DebugLog.log("Finish Copy");

                                            return true;
                                        } catch (Exception exc) {
                                            // Any failure in the three phases rolls everything
                                            // back, so no part of the copy is committed.
                                            getLogger().error("Copy", exc);
                                            listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                            exc.printStackTrace();
                                            return false;
                                        }
                                    }
                                }, new TreeCallback() {
                                    @Override
                                    public void onResult(Object result) {
                                        getLogger().debug("onPostExecute! GenericListHandler!");

                                        if (result != null && result instanceof Boolean) {
                                            final boolean success = (Boolean) result;
                                            if (!success) {
                                                Toast.makeText(host.getActivityContext(), ChecklistActivity.getCurrentActivity().getResources().getString(R.string.android_meldet) + " " + ChecklistActivity.getCurrentActivity().getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        // Same follow-up as the template branches: select the
                                        // copies, reload, tell the tree helper and leave edit
                                        // mode.
                                        if (duplicatedIds.size() > 0) {
                                            getLogger().debug("Duplicated " + duplicatedIds.size() + " Items!");
                                            replaceSelection(duplicatedIds);

                                            // always refresh list!
                                            refreshList(null);

                                            if (host.getActivityContext() instanceof AnalyticsScreen) {
                                                InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                                                if (treeHelper != null) {
                                                    ArrayList<UUID> ids = new ArrayList<>();
                                                    ids.addAll(duplicatedIds);
                                                    treeHelper.onItemAdded(ids);
                                                }
                                            }

                                            listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                                        } else {
                                            getLogger().debug("No items selected to duplicate!");
                                            // With nothing collected this branch also shows the
                                            // kein_element_ausgewaehlt toast; the two template
                                            // branches only log.
                                            Toast.makeText(host.getActivityContext(), R.string.kein_element_ausgewaehlt, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onProgress(final ProgressListener progress) {
                                        getLogger().debug("DoOnCanceled! RefreshEntryListFromDb!");

                                        // This onProgress hands CancelCheck to the runTask
                                        // overload that takes a Runnable, then reloads the list,
                                        // shows 'Duplicated' in the tree helper and leaves edit
                                        // mode.
                                        host.getActivityContext().runTask(R.string.aenderungen_rueckgaengig_machen, new Runnable() {
                                            @Override
                                            public void run() {
                                                CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, listHost.getActivityContext(), progress, true);
                                            }
                                        }, new TreeCallback() {
                                            @Override
                                            public void onResult(Object o) {
                                                refreshList(null);

                                                if (host.getActivityContext() instanceof AnalyticsScreen) {
                                                    InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                                                    if (treeHelper != null) {
                                                        treeHelper.show("Duplicated");
                                                    }
                                                }

                                                listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                                            }

                                            @Override
                                            public void onProgress(ProgressListener undoProgress) {
                                            }
                                        }, false, false, DeviceFlags.TaskType.COPY);
                                    }
                                }, true, false, DeviceFlags.TaskType.COPY);
                            }
                        };

                        // The copy task is started only from the listener's onConfirm.
                        CopyDialogs.show(listener, host.getActivityContext());
                    }
                }

                // Reached by every copy path that started work and by any other item id; only the
                // empty-selection toasts return true.
                return false;
            }
        });

        // Opens the popup for the more button. The popup receives the button view, which carries
        // the copy handler as its tag.
        listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_more_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLogger().debug("onClick BottomMenu more");
                listHost.getActivityContext().showBottomMenuMorePopup(listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_more_btn));
            }
        });

        // Add selection listener
        CheckBox cbSelectAll = (CheckBox) listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_select_btn);

        // Checking or unchecking the box selects or deselects every row through the adapter.
        cbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adapter.selectAll(isChecked);
            }
        });

        // Add close listener
        listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).setOnClickListener(new View.OnClickListener() {
            // Closing leaves edit mode, rebuilds the options menu so the multiple-select item can
            // come back, and reruns this method so the bottom menu is hidden. The action tasks
            // click this button from code when they finish.
            @Override
            public void onClick(View v) {
                adapter.setEditMode(false);
                host.getActivityContext().invalidateOptionsMenu();
                updateBottomMenu();
            }
        });

        // Add delete listener
        listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_delete_btn).setOnClickListener(new View.OnClickListener() {
            // Delete branches by host and by what is selected: inspections on the inspections
            // list, items on an inspection screen, lists on an item screen or on the list-template
            // list, and text templates on the text-template list. Each branch shows a yes/no
            // dialog and runs the deletion as one task that commits once.
            @Override
            public void onClick(View v) {
                // Handle Delete
                if (host.getActivityContext() instanceof Inspections_ListActivity && adapter.hasSelectedInspectionLists()) {
                    // Inspections on the inspections list, taken only when the adapter reports
                    // selected inspection lists.
                    final AlertDialog.Builder alert = new AlertDialog.Builder(host.getActivityContext());
                    alert.setTitle(R.string.bottommenu_delete_dialog_title);
                    alert.setMessage(R.string.bottommenu_delete_dialog_message);
                    alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Maps each deleted object to its id, keeping deletion order. onResult
                            // uses it to drop the rows from items, clear their selection and tell
                            // the tree helper.
                            final LinkedHashMap<IGenericListItem, UUID> removedDuplicatedIds = new LinkedHashMap<>();

                            host.getActivityContext().runTask(R.string.bottommenu_delete_dialog_title, new ListFilter() {
                                @Override
                                public boolean execute(ProgressListener progress) {
                                    try {
                                        List<Inspection> tempLists = adapter.getSelectedInspections();
                                        int totalCount = tempLists.size();

                                        // Disable auto commit
                                        host.getActivityContext().getDatabaseHelper().setAutoCommit(false);

                                        // Check cancellation state
                                        if (progress.isCancelled()) {
                                            listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                            return false;
                                        }

                                        ObjectListSet oldObjects = new ObjectListSet();

                                        // Loading the objects to delete takes 0..70 of the bar.
                                        // With 3 inspections the float step is 23.33, so
                                        // iterations start at 0, 23 and 46, and each
                                        // FromInspection call gets the truncated width 23.
                                        float spaceForLoading = 70.0F;
                                        float step = spaceForLoading / totalCount;
                                        int count = 0;

                                        for (Inspection inspection : tempLists) {
                                            // update progress
                                            String progressMsg = host.getActivityContext().getResources().getString(R.string.pruefung) + " " + (count + 1) + "/" + tempLists.size();
                                            progress.setMessage(progressMsg);

                                            int prog = (int) (count * step);
                                            getLogger().debug("Prog: " + prog);
                                            progress.setProgress(Integer.valueOf(prog));

                                            // FromInspection gathers the inspection and the
                                            // objects under it into a set, reporting progress from
                                            // prog over the step width with this iteration's
                                            // message.
                                            ObjectListSet objectsToBeDeleted = ObjectListSet.FromInspection(inspection, host.getActivityContext().getDatabaseHelper(), progress, progressMsg, prog, (int) step, true);

                                            // Check cancellation state
                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            // When the inspection has a file mapping, its
                                            // is_deleted flag is set and only that column saved,
                                            // in the same transaction as the rest.
                                            FileMapping mapping = host.getActivityContext().getDatabaseHelper().getFileMapping(inspection.GetId());

                                            if (mapping != null) {
                                                mapping.SetIsDeleted(true);
                                                listHost.getActivityContext().getDatabaseHelper().saveColumn(mapping, "is_deleted");
                                            }

                                            // Nothing is deleted yet; all objects are merged and
                                            // deleted by one DeleteObjectsWithPhotos call after
                                            // the loop.
                                            oldObjects.AddAll(objectsToBeDeleted);

                                            // Check cancellation state
                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            ++count;
                                        }

                                        // The deletion call and the ids for the UI run only when
                                        // useObjectCache is set. Without it the task still commits
                                        // and reports success, removedDuplicatedIds stays empty,
                                        // and onResult has no rows to remove.
                                        if (AppDatabaseHelper.useObjectCache) {
                                            // Deletion continues progress from 70 with a random
                                            // value from 10 to 14; a false result rolls back and
                                            // fails the task.
                                            if (!oldObjects.DeleteObjectsWithPhotos(host.getActivityContext().getDatabaseHelper(), host.getActivityContext().getSettingsDao(), progress, 70, new Random().nextInt(5) + 10, true, true)) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            // Add deleted ids to result for removal from ui
                                            for (Inspection inspection : oldObjects.Inspections) {
                                                // Only the inspections of the deleted set are
                                                // recorded for UI removal; nested objects are not.
                                                removedDuplicatedIds.put(inspection, inspection.GetId());
                                            }
                                        }

                                        // Commit all changes
                                        host.getActivityContext().getDatabaseHelper().commitAll();

                                        // DO AFTER
                                        CancelCheck.checkCancel(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT, listHost.getActivityContext(), progress, null, 85, 7, true);
                                        // After the commit CancelCheck runs twice, once per delete
                                        // key type, and the two calls share the last stretch of
                                        // the bar: 85 plus 7, then 92 plus 8.
                                        CancelCheck.checkCancel(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT_KEEPINDRIVE, listHost.getActivityContext(), progress, null, 92, 8, true);

                                        return true;
                                    } catch (Exception exc) {
                                        getLogger().error("Delete Prüfungen", exc);
                                        listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                        return false;
                                    }
                                }
                            }, new TreeCallback() {
                                @Override
                                public void onResult(Object result) {
                                    if (result != null && result instanceof Boolean) {
                                        final boolean success = (Boolean) result;
                                        if (!success) {
                                            Toast.makeText(host.getActivityContext(), ChecklistActivity.getCurrentActivity().getResources().getString(R.string.android_meldet) + " " + ChecklistActivity.getCurrentActivity().getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    // For each deleted object: clear its selection in the adapter,
                                    // then remove the first entry in items with the same id and
                                    // lower the filtered count by one.
                                    for (IGenericListItem item : removedDuplicatedIds.keySet()) {
                                        adapter.removeSelection(item, removedDuplicatedIds.get(item));

                                        // remove deleted item from list
                                        int pos = 0;
                                        // The break right after remove leaves the enhanced for
                                        // loop before it advances; advancing after a removal would
                                        // throw ConcurrentModificationException on the ArrayList.
                                        for (IGenericListItem item2 : items) {
                                            if (UuidUtils.areEqual(item2.GetId(), removedDuplicatedIds.get(item))) {
                                                try {
                                                    items.remove(pos);
                                                    GenericListHandler.this.count--;
                                                    break;
                                                } catch (Exception exc) {
                                                    exc.printStackTrace();
                                                    break;
                                                }
                                            }
                                            pos++;
                                        }
                                    }

                                    // Handle deletion in graph view
                                    ArrayList<UUID> deletedIds = new ArrayList<>(removedDuplicatedIds.values());
                                    // Deleted inspection ids go to the tree cache with false, the
                                    // counterpart of the true used when inspections are added.
                                    InspectionTreeHelper.updateCache(deletedIds, Boolean.valueOf(false), host.getActivityContext());

                                    if (host.getActivityContext() instanceof AnalyticsScreen) {
                                        InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                                        if (treeHelper != null) {
                                            treeHelper.onItemDeleted(deletedIds);
                                        }
                                    }

                                    // No reload follows: items and count were adjusted above, so
                                    // updateHeader prints the adjusted shown/total and the close
                                    // click leaves edit mode.
                                    updateHeader();
                                    listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                                }

                                @Override
                                public void onProgress(final ProgressListener progress) {
                                    // if cancelled, always refresh list!
                                    host.getActivityContext().runTask(R.string.aenderungen_rueckgaengig_machen, new Runnable() {
                                        @Override
                                        public void run() {
                                            // Both delete key types are passed to CancelCheck with
                                            // the first task's progress, before the list is
                                            // reloaded and the tree helper shows 'Deleted'.
                                            CancelCheck.checkCancel(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT, listHost.getActivityContext(), progress, true);
                                            CancelCheck.checkCancel(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT_KEEPINDRIVE, listHost.getActivityContext(), progress, true);
                                        }
                                    }, new TreeCallback() {
                                        @Override
                                        public void onResult(Object o) {
                                            refreshList(null);

                                            if (host.getActivityContext() instanceof AnalyticsScreen) {
                                                InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                                                if (treeHelper != null) {
                                                    treeHelper.show("Deleted");
                                                }
                                            }

                                            listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                                        }

                                        @Override
                                        public void onProgress(ProgressListener undoProgress) {
                                        }
                                    }, false, false, DeviceFlags.TaskType.DELETE);
                                }
                            }, true, false, DeviceFlags.TaskType.DELETE);
                        }
                    });
                    alert.setNegativeButton(android.R.string.no, null);
                    alert.show();
                } else if (host.getActivityContext() instanceof Inspection_Activity && adapter.hasSelectedItems()) {

                    // Inspection items on an inspection screen, when the adapter has selected
                    // items.
                    final AlertDialog.Builder alert = new AlertDialog.Builder(host.getActivityContext());
                    alert.setTitle(R.string.bottommenu_delete_dialog_title);
                    alert.setMessage(R.string.bottommenu_delete_dialog_message);
                    alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Handle Delete

                            final LinkedHashMap<IGenericListItem, UUID> removedDuplicatedIds = new LinkedHashMap<>();

                            host.getActivityContext().runTask(R.string.bottommenu_delete_dialog_title, new ListFilter() {
                                @Override
                                public boolean execute(ProgressListener progress) {
                                    try {
                                        // Disable auto commit
                                        host.getActivityContext().getDatabaseHelper().setAutoCommit(false);

                                        // Each selected item is refreshed and expanded into the
                                        // set of objects to delete; all of them are deleted
                                        // together after the loop.
                                        List<InspectionItem> tempLists = adapter.getSelectedItems();
                                        int totalCount = tempLists.size();

                                        ObjectListSet itemsForDeletion = new ObjectListSet();

                                        // Ids of the deleted points that are passed to
                                        // HandleRemovedDeadline on the parent inspection once
                                        // deletion is done.
                                        ArrayList<UUID> pointIdsForRecalculation = new ArrayList<>();

                                        int count = 0;
                                        Inspection correspondingInspection = null;
                                        for (InspectionItem parent : tempLists) {
                                            // update progress
                                            String progressMsg = host.getActivityContext().getResources().getString(R.string.pruefobjekt) + " " + (count + 1) + "/" + totalCount;
                                            progress.setMessage(progressMsg);

                                            // Check cancellation state
                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            parent.GetId();

                                            host.getActivityContext().getDatabaseHelper().refreshInspectionItem(parent, false);

                                            // update progress
                                            float totalProgress = count * 70 / totalCount;
                                            // Both values use integer division before conversion
                                            // to float. With 3 items the starts are 0, 23 and 46
                                            // and the width is 23; with more than 70 items the
                                            // width becomes 0.
                                            float progressFactor = 70 / totalCount;

                                            // Check cancellation state
                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            // The first item that yields an inspection supplies
                                            // the one whose deadlines are updated after deletion.
                                            if (correspondingInspection == null) correspondingInspection = parent.TryGetCorrespondingInspection();

                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            // FromInspectionItem collects the item and the objects
                                            // below it, with progress from totalProgress over
                                            // progressFactor.
                                            ObjectListSet itemToDelete = ObjectListSet.FromInspectionItem(parent, host.getActivityContext().getDatabaseHelper(), progress, progressMsg, totalProgress, progressFactor, true);

                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            for (InspectionPoint point : itemToDelete.InspectionPoints) {
                                                // A point joins the recalculation list when it has
                                                // no type or its type does not pass the
                                                // IdentifierMatcher test.
                                                if (point.GetType() == null || !IdentifierMatcher.matches(point.GetType(), Integer.valueOf(403))) {
                                                    pointIdsForRecalculation.add(point.GetId());
                                                }
                                            }

                                            // Merged for the single deletion call after the loop.
                                            itemsForDeletion.AddAll(itemToDelete);

                                            // Check cancellation state
                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            ++count;
                                        }

                                        // DO AFTER
                                        if (!itemsForDeletion.DeleteObjectsWithPhotos(host.getActivityContext().getDatabaseHelper(), host.getActivityContext().getSettingsDao(), progress, 70, new Random().nextInt(5) + 10, true, true)) {
                                            // As in the inspection delete, a false result from
                                            // DeleteObjectsWithPhotos rolls back and fails the
                                            // task; here the call does not depend on
                                            // useObjectCache.
                                            listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                            return false;
                                        }

                                        // Add deleted ids to result for removal from ui
                                        for (InspectionItem parent : itemsForDeletion.InspectionItems) {
                                            // Only InspectionItem entries of the deleted set are
                                            // recorded for UI removal.
                                            removedDuplicatedIds.put(parent, parent.GetId());
                                        }

                                        // Deadline upkeep on the parent inspection inside the same
                                        // transaction: drop the removed points, save that column,
                                        // fetch the inspection again by id, recompute earliest
                                        // deadlines, save the column again and finish with
                                        // saveSettable.
                                        if (correspondingInspection != null) {
                                            correspondingInspection.HandleRemovedDeadline(pointIdsForRecalculation);
                                            listHost.getActivityContext().getDatabaseHelper().saveColumn(correspondingInspection, "inspectionpoints_deadlines");
                                            Inspection newInspection = listHost.getActivityContext().getDatabaseHelper().getInspection(correspondingInspection.GetId());
                                            newInspection.RefetchEarliestDeadlines(null, null, 0, 0);
                                            listHost.getActivityContext().getDatabaseHelper().saveColumn(newInspection, "inspectionpoints_deadlines");
                                            ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(newInspection, true);
                                        }

                                        // Check cancellation state
                                        if (progress.isCancelled()) {
                                            listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                            return false;
                                        }

                                        // Commit all changes
                                        host.getActivityContext().getDatabaseHelper().commitAll();

                                        // DO AFTER
                                        CancelCheck.checkCancel(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT, listHost.getActivityContext(), progress, null, 85, 7, true);
                                        CancelCheck.checkCancel(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT_KEEPINDRIVE, listHost.getActivityContext(), progress, null, 92, 8, true);

                                        return true;
                                    } catch (Exception exc) {
                                        getLogger().error("Delete Prüfobjekte", exc);
                                        listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                        return false;
                                    }
                                }
                            }, new TreeCallback() {
                                @Override
                                public void onResult(Object result) {
                                    if (result != null && result instanceof Boolean) {
                                        final boolean success = (Boolean) result;
                                        if (!success) {
                                            Toast.makeText(host.getActivityContext(), ChecklistActivity.getCurrentActivity().getResources().getString(R.string.android_meldet) + " " + ChecklistActivity.getCurrentActivity().getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    // Same removal as for inspections: selection cleared, first
                                    // matching entry removed from items with an immediate break,
                                    // count lowered.
                                    for (IGenericListItem item : removedDuplicatedIds.keySet()) {
                                        adapter.removeSelection(item, removedDuplicatedIds.get(item));

                                        // remove deleted item from list
                                        int pos = 0;
                                        for (IGenericListItem item2 : items) {
                                            if (UuidUtils.areEqual(item2.GetId(), removedDuplicatedIds.get(item))) {
                                                try {
                                                    items.remove(pos);
                                                    GenericListHandler.this.count--;
                                                    break;
                                                } catch (Exception exc) {
                                                    exc.printStackTrace();
                                                    break;
                                                }
                                            }
                                            pos++;
                                        }
                                    }

                                    if (host.getActivityContext() instanceof AnalyticsScreen) {
                                        InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                                        if (treeHelper != null) {
                                            // This branch has no updateCache call; only the tree
                                            // helper of an AnalyticsScreen host hears of the
                                            // removed ids.
                                            treeHelper.onItemDeleted(new ArrayList<UUID>(removedDuplicatedIds.values()));
                                        }
                                    }

                                    // Header counts reflect the entries removed above.
                                    updateHeader();
                                    listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                                }

                                @Override
                                public void onProgress(final ProgressListener progress) {
                                    // if cancelled, always refresh list!
                                    host.getActivityContext().runTask(R.string.aenderungen_rueckgaengig_machen, new Runnable() {
                                        @Override
                                        public void run() {
                                            CancelCheck.checkCancel(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT, listHost.getActivityContext(), progress, true);
                                            CancelCheck.checkCancel(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT_KEEPINDRIVE, listHost.getActivityContext(), progress, true);
                                        }
                                    }, new TreeCallback() {
                                        @Override
                                        public void onResult(Object o) {
                                            refreshList(null);

                                            if (host.getActivityContext() instanceof AnalyticsScreen) {
                                                InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                                                if (treeHelper != null) {
                                                    treeHelper.show("Deleted");
                                                }
                                            }

                                            listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                                        }

                                        @Override
                                        public void onProgress(ProgressListener undoProgress) {
                                        }
                                    }, false, false, DeviceFlags.TaskType.DELETE);
                                }
                            }, true, false, DeviceFlags.TaskType.DELETE);
                        }
                    });
                    alert.setNegativeButton(android.R.string.no, null);
                    alert.show();
                } else {
                    // Remaining hosts: lists on an item screen or on the list-template list, then
                    // text templates; anything else ends in a toast.
                    boolean isItemActivity = host.getActivityContext() instanceof InspectionItem_Activity;
                    boolean hasVorlagenToDelete = false;
                    // hasVorlagenToDelete becomes true when any selected list is a template that
                    // is not a user template; it puts a warning dialog before the usual
                    // confirmation.
                    if ((isItemActivity || host.getActivityContext() instanceof InspectionListTemplates_ListActivity) && adapter.hasSelectedLists()) {

                        List<InspectionList> listsForDeletion = adapter.getSelectedLists();
                        for (InspectionList list : listsForDeletion) {
                            if (list.IsTemplate() && !list.IsUserTemplate()) {
                                hasVorlagenToDelete = true;
                                break;
                            }
                        }

                        final AlertDialog.Builder alert = new AlertDialog.Builder(host.getActivityContext());
                        alert.setTitle(R.string.bottommenu_delete_dialog_title);
                        alert.setMessage(R.string.bottommenu_delete_dialog_message);
                        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // perform delete task

                                final LinkedHashMap<IGenericListItem, UUID> removedDuplicatedIds = new LinkedHashMap<>();

                                host.getActivityContext().runTask(R.string.bottommenu_delete_dialog_title, new ListFilter() {
                                    @Override
                                    public boolean execute(ProgressListener progress) {
                                        try {
                                            // Disable auto commit
                                            host.getActivityContext().getDatabaseHelper().setAutoCommit(false);

                                            // The selection is read again inside the task, so it
                                            // is whatever the adapter holds when the task runs.
                                            List<InspectionList> tempLists = adapter.getSelectedLists();
                                            int totalCount = tempLists.size();
                                            int step = 70 / totalCount;

                                            ObjectListSet objectsForDeletion = new ObjectListSet();

                                            // Ids of removed points for HandleRemovedDeadline on
                                            // the parent inspection; as in the item delete, points
                                            // that pass the IdentifierMatcher test are left out.
                                            ArrayList<UUID> invKeepListIds = new ArrayList<>();

                                            int count = 0;
                                            // The inspection of the first list that yields one;
                                            // deadline upkeep after deletion uses only this
                                            // inspection.
                                            Inspection parent = null;

                                            for (InspectionList list : tempLists) {
                                                // update progress
                                                progress.setMessage(listHost.getActivityContext().getResources().getString(R.string.pruefliste) + " " + (count + 1) + "/" + totalCount);

                                                // Check cancellation state
                                                if (progress.isCancelled()) {
                                                    listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                    return false;
                                                }

                                                // On the list-template list, non-user templates in
                                                // the selection are skipped and stay, even after the
                                                // warning dialog; on an item screen they are deleted
                                                // like any other list.
                                                if (host.getActivityContext() instanceof InspectionListTemplates_ListActivity) {
                                                    if (list.IsTemplate() && !list.IsUserTemplate()) {
                                                        continue;
                                                    }
                                                }

                                                list.GetId();

                                                host.getActivityContext().getDatabaseHelper().refreshInspectionList(list, false);

                                                if (progress.isCancelled()) {
                                                    listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                    return false;
                                                }

                                                if (parent == null) parent = list.TryGetCorrespondingInspection();

                                                if (progress.isCancelled()) {
                                                    listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                    return false;
                                                }

                                                // FromInspectionList is called without progress, so
                                                // the bar moves only through setProgress at the end
                                                // of each iteration.
                                                ObjectListSet currentObjectsForDeletion = ObjectListSet.FromInspectionList(list, host.getActivityContext().getDatabaseHelper(), true);

                                                // Check cancellation state
                                                if (progress.isCancelled()) {
                                                    listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                    return false;
                                                }

                                                // Collects the point ids for the deadline upkeep
                                                // after deletion.
                                                for (InspectionPoint point : currentObjectsForDeletion.InspectionPoints) {
                                                    if (point.GetType() == null || !IdentifierMatcher.matches(point.GetType(), Integer.valueOf(403))) {
                                                        invKeepListIds.add(point.GetId());
                                                    }
                                                }

                                                objectsForDeletion.AddAll(currentObjectsForDeletion);

                                                // Check cancellation state
                                                if (progress.isCancelled()) {
                                                    listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                    return false;
                                                }

                                                // Progress after each list is (count+1)*70/total, so
                                                // 3 lists give 23, 46 and 70. A skipped template
                                                // does not reach this line.
                                                progress.setProgress(Integer.valueOf((count + 1) * 70 / totalCount));

                                                ++count;
                                            }

                                            // One deletion call for all gathered objects,
                                            // continuing from 70 with a random value from 10 to
                                            // 14.
                                            if (!objectsForDeletion.DeleteObjectsWithPhotos(host.getActivityContext().getDatabaseHelper(), host.getActivityContext().getSettingsDao(), progress, 70, new Random().nextInt(5) + 10, true, true)) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            // Add deleted ids to result for removal from ui
                                            for (InspectionList deletedObject : objectsForDeletion.InspectionLists) {
                                                // Only lists of the deleted set are recorded for UI
                                                // removal.
                                                removedDuplicatedIds.put(deletedObject, deletedObject.GetId());
                                            }

                                            // Check cancellation state
                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            // Recalculate deadlines of the parent inspection
                                            if (parent != null) {
                                                // Same deadline upkeep as the item delete: drop the
                                                // removed points, save, fetch again by id,
                                                // recompute, save again and saveSettable.
                                                parent.HandleRemovedDeadline(invKeepListIds);

                                                listHost.getActivityContext().getDatabaseHelper().saveColumn(parent, "inspectionpoints_deadlines");

                                                Inspection newInspection = listHost.getActivityContext().getDatabaseHelper().getInspection(parent.GetId());
                                                newInspection.RefetchEarliestDeadlines(null, null, 0, 0);

                                                listHost.getActivityContext().getDatabaseHelper().saveColumn(newInspection, "inspectionpoints_deadlines");

                                                ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(newInspection, true);
                                            }

                                            // Check cancellation state
                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            // Commit all changes
                                            host.getActivityContext().getDatabaseHelper().commitAll();

                                            // DO AFTER
                                            CancelCheck.checkCancel(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT, listHost.getActivityContext(), progress, null, 85, 7, true);
                                            CancelCheck.checkCancel(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT_KEEPINDRIVE, listHost.getActivityContext(), progress, null, 92, 8, true);

                                            return true;
                                        } catch (Exception exc) {
                                            getLogger().error("Delete Prüflisten", exc);
                                            exc.printStackTrace();
                                            host.getActivityContext().getDatabaseHelper().rollbackAll();
                                            return false;
                                        }
                                    }
                                }, new TreeCallback() {
                                    @Override
                                    public void onResult(Object result) {
                                        if (result != null && result instanceof Boolean) {
                                            final boolean success = (Boolean) result;
                                            if (!success) {
                                                Toast.makeText(host.getActivityContext(), ChecklistActivity.getCurrentActivity().getResources().getString(R.string.android_meldet) + " " + ChecklistActivity.getCurrentActivity().getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        // Same row removal as in the other delete branches.
                                        for (IGenericListItem item : removedDuplicatedIds.keySet()) {
                                            adapter.removeSelection(item, removedDuplicatedIds.get(item));

                                            // remove deleted item from list
                                            int pos = 0;
                                            for (IGenericListItem item2 : items) {
                                                if (UuidUtils.areEqual(item2.GetId(), removedDuplicatedIds.get(item))) {
                                                    try {
                                                        items.remove(pos);
                                                        GenericListHandler.this.count--;
                                                        break;
                                                    } catch (Exception exc) {
                                                        exc.printStackTrace();
                                                        break;
                                                    }
                                                }
                                                pos++;
                                            }
                                        }

                                        if (host.getActivityContext() instanceof AnalyticsScreen) {
                                            InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                                            if (treeHelper != null) {
                                                treeHelper.onItemDeleted(new ArrayList<UUID>(removedDuplicatedIds.values()));
                                            }
                                        }

                                        updateHeader();
                                        listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                                    }

                                    // Here the cancel handling runs CancelCheck directly in the
                                    // callback instead of in a second task, then reloads, shows
                                    // 'Deleted' and leaves edit mode.
                                    @Override
                                    public void onProgress(ProgressListener progress) {
                                        // if cancelled, always refresh list!
                                        CancelCheck.checkCancel(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT, listHost.getActivityContext(), progress, true);
                                        CancelCheck.checkCancel(KeyValuePair.Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT_KEEPINDRIVE, listHost.getActivityContext(), progress, true);

                                        refreshList(null);

                                        if (host.getActivityContext() instanceof AnalyticsScreen) {
                                            InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                                            if (treeHelper != null) {
                                                treeHelper.show("Deleted");
                                            }
                                        }

                                        listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                                    }
                                }, true, false, DeviceFlags.TaskType.DELETE);
                            }
                        });
                        alert.setNegativeButton(android.R.string.no, null);

                        // With system templates in the selection, a first dialog with the
                        // pruefliste_vorlagen_loeschen texts appears and its OK button opens the
                        // normal confirmation. Both paths return, so the text-template check below
                        // is not reached.
                        if (hasVorlagenToDelete) {
                            final AlertDialog.Builder alert2 = new AlertDialog.Builder(host.getActivityContext());
                            alert2.setTitle(R.string.pruefliste_vorlagen_loeschen);
                            alert2.setMessage(R.string.pruefliste_vorlagen_loeschen_text);
                            alert2.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    alert.show();
                                }
                            });
                            alert2.show();
                            return;
                        }

                        alert.show();
                        return;
                    }

                    // Text templates are deleted one by one with deleteTextTemplate inside one
                    // transaction; no CancelCheck runs for this kind.
                    if (host.getActivityContext() instanceof TextTemplates_ListActivity && adapter.hasSelectedTemplates()) {

                        final AlertDialog.Builder alert = new AlertDialog.Builder(host.getActivityContext());
                        alert.setTitle(R.string.bottommenu_delete_dialog_title);
                        alert.setMessage(R.string.bottommenu_delete_dialog_message);
                        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                final LinkedHashMap<IGenericListItem, UUID> removedDuplicatedIds = new LinkedHashMap<>();

                                host.getActivityContext().runTask(R.string.bottommenu_delete_dialog_title, new ListFilter() {
                                    @Override
                                    public boolean execute(ProgressListener progress) {
                                        try {
                                            // Disable auto commit
                                            host.getActivityContext().getDatabaseHelper().setAutoCommit(false);

                                            List<TextTemplate> tempLists = adapter.getSelectedTemplates();
                                            int totalCount = tempLists.size();

                                            int count = 0;
                                            for (TextTemplate template : tempLists) {
                                                // Check cancellation state
                                                if (progress.isCancelled()) {
                                                    listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                    return false;
                                                }

                                                UUID id = template.GetId();

                                                // Only templates whose deleteTextTemplate call
                                                // returns true are recorded for removal; the id is
                                                // read before the call.
                                                if (host.getActivityContext().getDatabaseHelper().deleteTextTemplate(template)) {
                                                    // Check cancellation state
                                                    if (progress.isCancelled()) {
                                                        listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                        return false;
                                                    }

                                                    // Add deleted ids to result for removal from ui
                                                    removedDuplicatedIds.put(template, id);
                                                }

                                                // Progress is set before count is incremented, so 4
                                                // templates give 0, 25, 50 and 75.
                                                progress.setProgress(Integer.valueOf((int) ((((float) (100 * count)) / ((float) totalCount)))));

                                                ++count;
                                            }

                                            // Check cancellation state
                                            if (progress.isCancelled()) {
                                                listHost.getActivityContext().getDatabaseHelper().rollbackAll();
                                                return false;
                                            }

                                            // Commit all changes
                                            host.getActivityContext().getDatabaseHelper().commitAll();

                                            return true;
                                        } catch (Exception exc) {
                                            getLogger().error("Delete TextTemplates", exc);
                                            host.getActivityContext().getDatabaseHelper().rollbackAll();
                                            return false;
                                        }
                                    }
                                }, new TreeCallback() {
                                    @Override
                                    public void onResult(Object result) {
                                        if (result != null && result instanceof Boolean) {
                                            final boolean success = (Boolean) result;
                                            if (!success) {
                                                Toast.makeText(host.getActivityContext(), ChecklistActivity.getCurrentActivity().getResources().getString(R.string.android_meldet) + " " + ChecklistActivity.getCurrentActivity().getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        for (IGenericListItem item : removedDuplicatedIds.keySet()) {
                                            adapter.removeSelection(item, removedDuplicatedIds.get(item));

                                            // remove deleted item from list
                                            int pos = 0;
                                            for (IGenericListItem item2 : items) {
                                                if (UuidUtils.areEqual(item2.GetId(), removedDuplicatedIds.get(item))) {
                                                    try {
                                                        items.remove(pos);
                                                        GenericListHandler.this.count--;
                                                        break;
                                                    } catch (Exception exc) {
                                                        exc.printStackTrace();
                                                        break;
                                                    }
                                                }
                                                pos++;
                                            }
                                        }

                                        updateHeader();
                                        listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                                    }

                                    @Override
                                    public void onProgress(ProgressListener progress) {
                                        // With no file cleanup for this kind, the callback only
                                        // reloads the list and leaves edit mode.
                                        refreshList(null);
                                        listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
                                    }
                                }, true, false, DeviceFlags.TaskType.DELETE);
                            }
                        });
                        alert.setNegativeButton(android.R.string.no, null);
                        alert.show();
                    } else {
                        // Reached when host and selection match no branch, including a supported
                        // host with nothing of the right kind selected.
                        getLogger().debug("Unknown activity! " + host.getActivityContext());
                        Toast.makeText(host.getActivityContext(), R.string.kein_element_ausgewaehlt, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The counter text uses the bottommenu_items plural with the selected count as both
        // quantity and format argument; before the adapter exists the text is left as it was.
        if (adapter != null) {
            ((TextView) listHost.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_text)).setText(host.getActivityContext().getResources().getQuantityString(R.plurals.bottommenu_items, adapter.getSelectedCount(), Integer.valueOf(adapter.getSelectedCount())));
        }
    }

    /**
     * Counterpart of hideAddButton for the adapter's edit-mode callback: visible on every host
     * except the PDF list.
     */
    private void updateAddButtonVisibility() {
        if (addButton != null) {
            if (host.getActivityContext() instanceof Inspections_PdfListActivity) {
                addButton.setVisibility(View.GONE);
            } else {
                addButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Consumes one level of back navigation per press and returns true when it did something.
     * Missing views finish the host first; after that come an active filter or search reset
     * through initContent, an open drawer, a non-blank search query and edit mode, in that order.
     * Only when none applies does it return false, leaving back to the activity.
     */
    public boolean onBackPressed() {
        getLogger().debug("OnBackPressed!");

        // With missing views the host is finished and false is returned, so the caller also sees
        // the press as not consumed.
        if (!areReferencesOk()) {
            host.getActivityContext().finish();
            getLogger().debug("OnBackPressed! ReferencesAreOk FALSE");
            return false;
        }

        getLogger().debug("OnBackPressed! " + host.getActivityContext());

        // An inspection or item screen with an active filter is reset by initContent instead of
        // being left.
        if (host.getActivityContext() instanceof Inspection_Activity) {
            Inspection_Activity activity = (Inspection_Activity) host.getActivityContext();
            if (activity.isFilterActive()) {
                getLogger().debug("OnBackPressed - isShowingSubFilterMenu TRUE");
                activity.initContent();
                return true;
            }
        }

        if (host.getActivityContext() instanceof InspectionItem_Activity) {
            InspectionItem_Activity activity = (InspectionItem_Activity) host.getActivityContext();
            if (activity.isFilterActive()) {
                activity.initContent();
                return true;
            }
        }

        if (host.getActivityContext() instanceof BaseSearchActivity) {
            BaseSearchActivity activity = (BaseSearchActivity) host.getActivityContext();
            if (activity.isSearchOpen()) {
                activity.initContent();
                return true;
            }
        }

        // Right-drawer checks come before the left drawer, so with both open the right one closes
        // first.
        if (host.getActivityContext() instanceof BaseRightContentActivity) {
            BaseRightContentActivity activity = (BaseRightContentActivity) host.getActivityContext();
            if (activity.getDrawerLayout().isDrawerOpen(Gravity.RIGHT)) {
                activity.getDrawerLayout().closeDrawer(Gravity.RIGHT);
                getLogger().debug("OnBackPressed - BaseRightNavigationActivity isDrawerOpen(RIGHT) TRUE");
                return true;
            }
        }

        // On this activity type both drawers are checked, right before left.
        if (host.getActivityContext() instanceof BaseLeftNavSimpleActivity) {
            BaseLeftNavSimpleActivity activity = (BaseLeftNavSimpleActivity) host.getActivityContext();
            if (activity.getDrawerLayout().isDrawerOpen(Gravity.RIGHT)) {
                getLogger().debug("OnBackPressed - BaseLeftAndRightNavigationActivity isDrawerOpen(RIGHT) TRUE");
                activity.getDrawerLayout().closeDrawer(Gravity.RIGHT);
                return true;
            }

            if (activity.getDrawerLayout().isDrawerOpen(Gravity.LEFT)) {
                getLogger().debug("OnBackPressed - BaseLeftAndRightNavigationActivity isDrawerOpen(LEFT) TRUE");
                activity.getDrawerLayout().closeDrawer(Gravity.LEFT);
                return true;
            }
        }

        if (host.getActivityContext() instanceof BaseLeftNavActivity) {
            BaseLeftNavActivity activity = (BaseLeftNavActivity) host.getActivityContext();
            if (activity.getDrawerLayout().isDrawerOpen(Gravity.LEFT)) {
                getLogger().debug("OnBackPressed - BaseLeftNavigationActivity isDrawerOpen(LEFT) TRUE");
                activity.getDrawerLayout().closeDrawer(Gravity.LEFT);
                return true;
            }
        }

        // close search view
        if (searchView != null && searchMenuItem != null) {
            // Only a query with visible characters counts. Setting the empty text reaches
            // onQueryTextChange, which clears searchQuery and refilters; then focus is dropped and
            // the action view collapsed.
            if (searchView.getQuery() != null && !StringUtils.isBlank(searchView.getQuery().toString())) {
                getLogger().debug("OnBackPressed - Search was set");

                // Clear Search
                searchView.setQuery("", true);
                searchView.clearFocus();

                searchMenuItem.collapseActionView();

                return true;
            }
        }

        // Edit mode is the last thing back undoes. It is switched off on the adapter directly
        // rather than through the close button.
        if (isInEditMode()) {
            getLogger().debug("OnBackPressed - IsInEditMode");

            adapter.setEditMode(false);
            return true;
        }

        getLogger().debug("OnBackPressed - false");
        return false;
    }

    /**
     * The recycler view is the only reference checked; callers treat false as a reason to finish
     * the host.
     */
    public boolean areReferencesOk() {
        boolean referencesOk = recyclerView != null;

        if (!referencesOk) {
            getLogger().debug("References are NOT OK for GenericListHandler!");
        }

        return referencesOk;
    }

    /**
     * Writes the count view as shown/total. When the host has filters it also shows the filter
     * banner with the active criteria, and clicking the banner opens the right-hand drawer.
     */
    public void updateHeader() {
        if (!areReferencesOk()) {
            host.getActivityContext().finish();
            return;
        }

        final TextView countView = host.getCountView();
        // For example 7/20 when 7 of 20 loaded items pass search and filters.
        if (countView != null) countView.setText(getCount() + "/" + countItems());

        final TextView headerTextView = host.getListHeaderText();
        final View listContainer = host.getListContainer();
        if (headerTextView != null) {
            // The banner container is shown or hidden only when a header text view exists; both
            // views come from the host.
            if (host.getFilters().size() > 0) {
                listContainer.setVisibility(View.VISIBLE);

                String newString = "";

                for (FilterCriteria crit : host.getFilters()) {
                    newString += crit.getLabel() + "; ";
                }

                // Labels are joined with '; ' and the trailing separator is cut, so the labels
                // Open and Mine become 'Open; Mine'.
                if (newString.endsWith("; ")) {
                    newString = newString.substring(0, newString.length() - 2);
                }

                // Final text: the filter_aktiv string, the counts, a colon and the labels, for
                // example '<filter_aktiv> 7/20: Open; Mine'.
                final String finalNewString = host.getActivityContext().getResources().getString(R.string.filter_aktiv) + " " + getCount() + "/" + countItems() + ": " + newString;

                headerTextView.setText(finalNewString);

                ViewEffects.applyEffect(listContainer);
                // The banner click opens the right-hand drawer on hosts that have one; other hosts
                // only log an error.
                listContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (host.getActivityContext() instanceof BaseRightContentActivity) {
                            ((BaseRightContentActivity) host.getActivityContext()).getDrawerLayout().openDrawer(Gravity.RIGHT);
                        } else if (host.getActivityContext() instanceof BaseRightContentActivity) {
                            ((BaseRightContentActivity) host.getActivityContext()).getDrawerLayout().openDrawer(Gravity.RIGHT);
                        } else if (host.getActivityContext() instanceof BaseLeftNavSimpleActivity) {
                            ((BaseLeftNavSimpleActivity) host.getActivityContext()).getDrawerLayout().openDrawer(Gravity.RIGHT);
                        } else {
                            getLogger().error("FilterAktiv clicked", host.getActivityContext());
                        }
                    }
                });
            } else {
                listContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the views and has to run before refreshList, setupSearchView and the menu methods. It
     * takes the recycler and empty views from the tab view provider, finishes the host if the
     * recycler view is missing, installs a LinearLayoutManager, creates the adapter and, on SDK 21
     * and later, sets up the add button.
     */
    public void initViews() {
        recyclerView = host.getTabViewProvider().getRecyclerView();
        emptyView = host.getTabViewProvider().getNoItemsView();

        if (!areReferencesOk()) {
            host.getActivityContext().finish();
            return;
        }

        // setHasFixedSize tells RecyclerView that adapter content changes do not change its own
        // size, so it can skip requesting a new layout for them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(host.getActivityContext());
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is attached to recyclerView, which was set just above.
        initAdapter();

        // The add button uses API 21 features, so it is left unset on older systems and addButton
        // stays null.
        if (Build.VERSION.SDK_INT >= 21) setupAddButton();
    }

    /**
     * Each resume drops the remembered selection and reloads from the host, so highlights set
     * before leaving the screen are not carried over.
     */
    public void onResume() {
        if (!areReferencesOk()) {
            host.getActivityContext().finish();
            return;
        }
        selectedIds.clear();
        getLogger().debug("onResume");
        refreshList(null);
    }

    public void finishHost() {
        host.getActivityContext().finish();
    }

    /**
     * Finds the search item, sets the hint and installs two listeners. A submit sets searchQuery
     * and refilters the loaded items; a focus change refilters from the box's current text unless
     * a submit came just before it. Has to run before scheduleSearch or onBackPressed use the
     * search view.
     */
    public void setupSearchView(Menu menu) {
        if (!areReferencesOk()) {
            finishHost();
            return;
        }

        searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchMenuItem);

        searchView.setQueryHint(host.getActivityContext().getResources().getString(R.string.actionbarmenu_search));

        // One-element array so the anonymous listeners can share a mutable flag. A submit sets it,
        // the next focus change then skips its own refilter, and that focus change resets it.
        final boolean[] oldSearch = {false};

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Only clearing the box acts here, and only when a query was active; typing
                // without submitting does not filter. Spaces count as blank, so '   ' clears as
                // well.
                if (newText == null || newText.replace(" ", "").equals("")) {
                    if (searchQuery != null) {
                        searchQuery = null;
                        refreshListFrom("onQueryTextChange " + newText, null);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                long curTime = new Date().getTime();
                // Drops a submit that arrives within 100 ms of the last accepted one: after a
                // submit at 1000 ms, one at 1080 ms is ignored (1100 >= 1080) and one at 1101 ms
                // runs.
                if (lastSearchSubmit != 0L && (lastSearchSubmit + 100L) >= curTime) {
                    getLogger().debug("onQueryTextSubmit TOO FAST, do nothing" + newText);
                    return true;
                }

                searchQuery = newText;
                // refreshListFrom reruns search and filters on the loaded items without reloading
                // from the host.
                refreshListFrom("onQueryTextSubmit " + newText, null);
                oldSearch[0] = true;

                lastSearchSubmit = curTime;
                return true;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // A focus change right after a submit leaves the refilter to the submit. Otherwise
                // gaining focus with text in the box filters by that text, and any other case
                // clears the query.
                if (!oldSearch[0]) {
                    if (hasFocus && searchView.getQuery() != null && searchView.getQuery().length() > 0) {
                        searchQuery = "" + searchView.getQuery();

                        refreshListFrom("SEARCHview onFocusChange " + hasFocus + " - " + searchQuery, null);
                    } else {
                        // remove and set all items again
                        searchQuery = null;

                        refreshListFrom("SEARCHview onFocusChange " + hasFocus + " - " + searchQuery, null);
                    }
                }

                // handle up navigation
                if (host.getActivityContext() instanceof BaseLeftNavActivity) {
                    // While the search box has focus the action bar logo is removed. On losing
                    // focus it comes back as the back arrow or the menu icon, depending on the
                    // activity's isArrowLogo.
                    if (hasFocus) {
                        host.getActivityContext().getSupportActionBar().setLogo((Drawable) null);
                    } else {
                        if (((BaseLeftNavActivity) host.getActivityContext()).isArrowLogo()) {
                            host.getActivityContext().getSupportActionBar().setLogo(R.drawable.ic_arrow_back);
                        } else {
                            host.getActivityContext().getSupportActionBar().setLogo(R.drawable.ic_menu);
                        }
                    }
                }
                oldSearch[0] = false;
            }
        });
    }

    /**
     * Makes id the only id to highlight on the next load; the add flows use it right after
     * creating an object.
     */
    public void selectOnly(UUID id) {
        selectedIds.clear();
        selectedIds.add(id);
    }

    /**
     * Replaces the highlight set with the ids of freshly copied objects.
     */
    private void replaceSelection(HashSet<UUID> set) {
        selectedIds.clear();
        selectedIds.addAll(set);
    }

    /**
     * Full reload: re-reads host.getList() before search, filters and sort; runAfterFilter runs
     * after the adapter has the new items.
     */
    public void refreshList(Runnable runAfterFilter) {
        if (!areReferencesOk()) {
            host.getActivityContext().finish();
            return;
        }
        refetchList("RefreshEntryListFromDb", true, runAfterFilter);
    }

    /**
     * Refilter only: search, filters and sort run again over the loaded items. The from text is
     * used only in the log line, and the return value is whatever refetchList returns.
     */
    public int refreshListFrom(String from, Runnable runAfterFilter) {
        return refetchList(from, false, runAfterFilter);
    }

    /**
     * Creates the adapter once, over a fresh empty items list, with two callbacks. The first posts
     * updateBottomMenu to the UI thread each time the adapter runs it; the second shows or hides
     * the add button by edit mode. Later calls leave the existing adapter in place.
     */
    public void initAdapter() {
        if (adapter == null) {
            items = new ArrayList<>();

            adapter = new GenericListAdapter(host.getActivityContext(), items, new Runnable() {
                @Override
                public void run() {
                    host.getActivityContext().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateBottomMenu();
                        }
                    });
                }
            }, host.getSortOrder(), new Runnable() {
                @Override
                public void run() {
                    // The add button is hidden in edit mode and on the PDF list, and made visible
                    // otherwise.
                    if (isInEditMode() || (host.getActivityContext() instanceof Inspections_PdfListActivity)) {
                        hideAddButton();
                    } else {
                        updateAddButtonVisibility();
                    }
                }
            });

            // Attaches to recyclerView, which initViews sets before calling this.
            recyclerView.setAdapter(adapter);

            updateBottomMenu();
        }
    }

    /**
     * Loads the host's list, or reuses the last loaded items, then applies search, host filters,
     * sort and grouping in the background task. The result goes to the adapter only in onResult.
     * Progress runs 10 after loading, 20 after search, 20 to 60 for filters, 60 to 75 for sorting
     * and 75 to 100 for grouping. Missing views finish the host and return 0.
     */
    public int refetchList(String from, final boolean reFetchFromDb, final Runnable callback) {
        if (!areReferencesOk()) {
            host.getActivityContext().finish();
            return 0;
        }

        getLogger().info("FilterList with RefetchListFromDb FROM " + from);
        // Filled by the background step and read by onResult; it is the list finally handed to the
        // adapter, separators included.
        final ArrayList<IGenericListItem> filteredItems = new ArrayList<>();

        host.getActivityContext().runTask(host.getActivityContext().getResources().getString(R.string.lade), new ListFilter() {
            @Override
            public boolean execute(ProgressListener progress) {
                // The object cache is switched off and on again before every load.
                host.getActivityContext().getDatabaseHelper().disableObjectCache();
                host.getActivityContext().getDatabaseHelper().enableObjectCache();

                // Recreated if missing, so the highlight check below never sees null.
                if (selectedIds == null) {
                    selectedIds = new HashSet<>();
                }

                // Locked on the class, so loads from all handlers take turns over the reload and
                // search steps; filtering, sorting and grouping run outside the lock.
                synchronized (GenericListHandler.class) {
                    if (reFetchFromDb) {
                        items = new ArrayList<>();

                        // Copy of the host's list. Null entries are skipped, and each item's
                        // highlight follows selectedIds before the item joins items.
                        ArrayList<IGenericListItem> currentlyDisplayedItems = new ArrayList<>(host.getList());

                        int size = currentlyDisplayedItems.size();
                        for (int pos = 0; pos < size; pos++) {
                            IGenericListItem currItem = currentlyDisplayedItems.get(pos);
                            if (currItem == null) {
                                getLogger().debug("RefreshEntryListFromDb - Got NULL Item from GetList!");
                                continue;
                            }

                            if (selectedIds.contains(currItem.GetId())) {
                                currItem.SetHighlighted(true);
                            } else {
                                currItem.SetHighlighted(false);
                            }
                            items.add(currItem);
                        }

                        getLogger().debug("GotList " + items.size());

                        // 10 marks the end of loading; a search-only refresh skips straight to the
                        // search step.
                        progress.setProgress(Integer.valueOf(10));
                    }

                    // Search keeps an item only when its search string contains every
                    // space-separated term, ignoring case. Search results skip the IsSelectable
                    // check that the no-search branch applies.
                    if (searchQuery != null && !searchQuery.replace(" ", "").equals("")) {
                        // remove and filter all items again
                        for (IGenericListItem item : items) {
                            ArrayList<String> currentSearchParts = new ArrayList<String>();

                            // tokenize searchstring
                            String tempSearchStr = "";
                            if (searchQuery != null) {
                                tempSearchStr = searchQuery;
                            }
                            // Splitting on single spaces leaves empty parts for repeated spaces,
                            // and the blank check drops them: 'pump  valve' gives the terms pump
                            // and valve.
                            String[] searchParts = tempSearchStr.split(" ");
                            for (String part : searchParts) {
                                if (!StringUtils.isBlank(part)) {
                                    currentSearchParts.add(part);
                                }
                            }

                            // Check if all search terms are present
                            boolean invalidItem = false;
                            for (String searchPart : currentSearchParts) {
                                // Terms are combined with AND: one missing term rejects the item.
                                // 'Pump Valve' matches an item whose search string contains 'valve
                                // 3, pump room'.
                                if (!item.GetSearchString().toLowerCase().contains(searchPart.toLowerCase())) {
                                    invalidItem = true;
                                    break;
                                }
                            }

                            if (!invalidItem) {
                                filteredItems.add(item);
                            }
                        }
                    } else {
                        // set all items again
                        for (IGenericListItem item : items) {
                            // Without a search, items that are not selectable are left out
                            // entirely.
                            if (item.IsSelectable()) {
                                filteredItems.add(item);
                            }
                        }
                    }
                }

                // eventually shrink the list because of display-filters
                int count = filteredItems.size();

                progress.setProgress(Integer.valueOf(20));

                // Filters combine in two levels. Within one FilterType the criteria are
                // alternatives: the item passes that type if any criterion of it accepts. Across
                // types every type has to pass, and an item failing any one type is marked for
                // removal.
                if (host.hasFilters()) {
                    ArrayList<IGenericListItem> removeList = new ArrayList<>();

                    if (host.getFilters().size() > 0) {
                        int totalItemCount = filteredItems.size();
                        int currentItem = 0;
                        // Array so that only the first IsFilterOk exception of this load shows a
                        // toast; later ones are only logged.
                        boolean[] firstErrorDisplayed = {false};

                        for (int i = 0; i < totalItemCount; i++) {
                            IGenericListItem item = filteredItems.get(i);

                            // Filter progress spans 20 to 60: with 10 items it reads 20, 24, 28
                            // and so on up to 56.
                            progress.setProgress(Integer.valueOf(currentItem * 40 / totalItemCount + 20));
                            currentItem++;

                            if (host.getFilters().size() > 0) {
                                // Each type is evaluated on its own; a type with no criteria
                                // leaves both flags false and never removes the item.
                                for (FilterCriteria.FilterType mode : FilterCriteria.FilterType.values()) {
                                    boolean invalidatedCriteria = false;
                                    boolean validatedCriteria = false;
                                    for (FilterCriteria curr : host.getFilters()) {
                                        if (curr.getType() != mode) continue;
                                        try {
                                            // A rejecting criterion sets invalidatedCriteria and
                                            // moves on to the next criterion of the same type, so
                                            // the break below is reached only by an accepting or a
                                            // throwing one.
                                            if (!item.IsFilterOk(curr)) {
                                                invalidatedCriteria = true;
                                                continue;
                                            }
                                            validatedCriteria = true;
                                        } catch (Exception exc) {
                                            // A criterion that throws counts as accepting, so an
                                            // error in filter code never hides an item.
                                            getLogger().info("IsFilterOk Mode: " + curr, item);
                                            exc.printStackTrace();
                                            if (!firstErrorDisplayed[0]) {
                                                progress.showToast(host.getActivityContext().getResources().getString(R.string.android_meldet) + " " + host.getActivityContext().getResources().getString(R.string.error));
                                            }

                                            firstErrorDisplayed[0] = true;
                                            // Set item to be valid
                                            validatedCriteria = true;
                                        }
                                        // the first criterion of this mode that accepts the item decides
                                        break;
                                    }

                                    // An item rejected by two types is added to removeList twice.
                                    if (invalidatedCriteria && !validatedCriteria) { // only remove if not validated!
                                        removeList.add(item);
                                    }
                                }
                            }
                        }
                    }

                    // Removal matches by id and takes the first filtered entry with that id; a
                    // second entry for the same item then removes the next entry with that id, if
                    // there is one.
                    if (removeList.size() > 0) {
                        for (IGenericListItem item : removeList) {
                            int size = filteredItems.size();
                            for (int i = 0; i < size; i++) {
                                if (UuidUtils.areEqual(filteredItems.get(i).GetId(), item.GetId())) {
                                    filteredItems.remove(i);
                                    break;
                                }
                            }
                        }
                    }

                    count = filteredItems.size();
                }

                // The shown count is taken before grouping, so the separators added below are not
                // counted.
                GenericListHandler.this.count = count;

                progress.setProgress(Integer.valueOf(60));

                // Sorting runs only when the host allows it and names a sort order, and grouping
                // only happens on a sorted list.
                if (host.allowsSort() && host.getSortOrder() != null) {

                    // static sorting method
                    sortItems(filteredItems, host.getSortOrder(), host.getActivityContext().getDatabaseHelper());

                    progress.setProgress(Integer.valueOf(75));

                    // Grouping inserts a StringListSeparator before each run of items whose
                    // compare object differs from the previous one: sorted keys A, A, B give
                    // separator A, item, item, separator B, item.
                    if (host.isGrouped()) {
                        ArrayList<IGenericListItem> sortedItems = new ArrayList<>();

                        Comparable lastCompareObj = null;
                        int size = filteredItems.size();
                        for (int i = 0; i < size; i++) {
                            IGenericListItem currentItem = filteredItems.get(i);

                            // Grouping progress spans 75 to 100 as i*25/size+75.
                            progress.setProgress(Integer.valueOf(i * 25 / size + 75));

                            // equals is called on the previous key with the new one. A null key
                            // sets lastCompareObj back to null, so the next item always opens a
                            // new group.
                            if (lastCompareObj == null || !lastCompareObj.equals(currentItem.GetCompareObj_BySortType(host.getSortOrder(), host.getActivityContext().getDatabaseHelper()))) {
                                lastCompareObj = currentItem.GetCompareObj_BySortType(host.getSortOrder(), host.getActivityContext().getDatabaseHelper());

                                // If new list item type, add sticky header ListEntry
                                sortedItems.add(new StringListSeparator(currentItem.GetSeparatorText(host.getSortOrder(), host.getActivityContext().getDatabaseHelper())));
                            }

                            sortedItems.add(currentItem);
                        }

                        filteredItems.clear();
                        filteredItems.addAll(sortedItems);
                    }
                }

                progress.setProgress(Integer.valueOf(100));

                return true;
            }
        }, new TreeCallback() {
            @Override
            public void onResult(final Object result) {
                // Runs after the background step: re-applies highlights from selectedIds, pushes
                // the list to the adapter, scrolls to the first highlighted position, updates the
                // header and the empty view, then runs the caller's callback.
                int totalCount = filteredItems.size();

                Integer currentSelectedPos = null;

                // update selected items
                for (int j = 0; j < totalCount; j++) {
                    IGenericListItem item = filteredItems.get(j);
                    if (selectedIds.contains(item.GetId())) {
                        item.SetHighlighted(true);
                        // Index j counts separators as well, matching the positions of
                        // filteredItems as handed to the adapter.
                        if (currentSelectedPos == null) {
                            currentSelectedPos = j;
                        }
                    } else {
                        item.SetHighlighted(false);
                    }
                }

                // Push items to adapter
                adapter.setItems(filteredItems, host.getSortOrder());

                // scroll to first selected item
                if (currentSelectedPos != null) {
                    // Scrolling comes after setItems, once the adapter holds the list the position
                    // refers to.
                    layoutManager.scrollToPosition(currentSelectedPos.intValue());
                }

                // Update header text
                updateHeader();

                // The empty view follows the filtered size including separators.
                if (emptyView != null) {
                    if (filteredItems.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

                // The callback runs last, so the add flows that open the new object do so after
                // the list shows it.
                if (callback != null)
                    callback.run();
            }

            @Override
            public void onProgress(ProgressListener progress) {
                // The callback also runs from onProgress, without the adapter update.
                if (callback != null)
                    callback.run();
            }
        }, false, false, DeviceFlags.TaskType.LOADLIST);

        // Returns the count field as it stands when runTask returns; the background step
        // overwrites it when it finishes filtering.
        return count;
    }

    /**
     * Sorts in place with Collections.sort, which is stable, by each item's GetSortObj_BySortType
     * key for sortType. A null sortType only logs a warning and leaves the order unchanged.
     */
    public static void sortItems(ArrayList<IGenericListItem> items, final FieldKey sortType, final AppDatabaseHelper database) {
        if (sortType == null) {
            getStaticLogger().warn("Cannot Sort() because of NULL sort mode! " + items + " - " + sortType);
        } else {
            Collections.sort(items, new Comparator<IGenericListItem>() {
                @Override
                public int compare(IGenericListItem item1, IGenericListItem item2) {
                    // Sort keys are fetched on every comparison, so their cost is paid for each of
                    // the roughly n log n comparisons.
                    Comparable first1 = item1.GetSortObj_BySortType(sortType, database);
                    Comparable first2 = item2.GetSortObj_BySortType(sortType, database);

                    // When isAscending is true the pair is compared as first1 against first2,
                    // otherwise as first2 against first1. Equal keys fall back to FALLBACK,
                    // compared item1 against item2 in both branches, so ties are ordered the same
                    // way whichever direction is chosen.
                    if (sortType.isAscending()) {
                        try {
                            if (first1.equals(first2)) {
                                return item1.GetSortObj_BySortType(FieldKey.FALLBACK, database).compareTo(item2.GetSortObj_BySortType(FieldKey.FALLBACK, database));
                            }

                            return first1.compareTo(first2);
                        } catch (Exception exc) {
                            // A comparison that throws, for example on a null key, is logged and
                            // the pair treated as equal.
                            getStaticLogger().info("Sort List Compare " + String.valueOf(sortType), item1 + ", " + item2 + " - " + exc.toString());
                            exc.printStackTrace();
                        }
                    } else {
                        try {
                            if (first2.equals(first1)) {
                                return item1.GetSortObj_BySortType(FieldKey.FALLBACK, database).compareTo(item2.GetSortObj_BySortType(FieldKey.FALLBACK, database));
                            }

                            return first2.compareTo(first1);
                        } catch (Exception exc) {
                            getStaticLogger().info("Sort List Compare " + String.valueOf(sortType), item1 + ", " + item2 + " - " + exc.toString());
                            exc.printStackTrace();
                        }
                    }

                    // Reached only after a caught exception in either branch.
                    return 0;
                }
            });
        }
    }

    /**
     * Expands the search item and submits searchQuery after 1200 ms, on a Handler bound to the
     * calling thread's looper. setupSearchView has to have run, since both search fields are used
     * without null checks; the submit goes through onQueryTextSubmit and its 100 ms guard.
     */
    public void scheduleSearch(final String searchQuery) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getLogger().debug("Do search now " + searchQuery);
                searchMenuItem.expandActionView();
                searchView.setQuery(searchQuery, true);
            }
        }, 1200L);
    }

    /**
     * Creates a new object for the host's screen, unless AppSettings supplies a custom add action
     * for it. Inspection screens get a menu of four ways to add an item, item screens create a
     * list from a template, the inspections list creates an inspection, the text-template list
     * creates a text template, and the list-template list offers TemplateMenuActions.
     */
    private void onAddClicked(View view) {
        if (AppSettings.getInstance().hasCustomAddAction(host.getActivityContext())) {
            AppSettings.getInstance().runCustomAddAction(host.getActivityContext(), this, view);
            return;
        }

        if (host.getActivityContext() instanceof Inspection_Activity) {
            final Inspection_Activity activity = (Inspection_Activity) host.getActivityContext();
            try {
                // The current inspection is saved before any add option runs; a failure is logged
                // and the menu still opens.
                host.getActivityContext().getDatabaseHelper().saveInspection(activity.getInspection());
            } catch (Exception exc) {
                getLogger().error("Save Inspection before add", exc);
            }

            // Menu id to action, handed to showAddOptions through a RunnableMapProvider.
            final HashMap<Integer, Runnable> actions = new HashMap<>();

            // Opens a created or found item; a null item is ignored.
            final InspectionItemCallback openCallback = new InspectionItemCallback() {
                @Override
                public void onItem(InspectionItem item) {
                    if (item == null) {
                        return;
                    }
                    InspectionNavigator.openInspectionItem(host.getActivityContext(), item, true);
                }
            };

            // Duplicates an existing item into the current inspection for text search and for QR
            // and NFC scanning. Duplication fills 0..50 of the bar and Save 50..100; after the
            // commit the search panel reloads and opens the first created item.
            final InspectionItemCopier copier = new InspectionItemCopier() {
                @Override
                public void copy(final InspectionItem item, final boolean alsoCopyImages, final InspectionItemCallback callback) {
                    getLogger().debug("===== Create Pruefliste from Vorlage! " + item);
                    final ArrayList<UUID> createdIds = new ArrayList<>();
                    // One-element arrays let the background step hand the error message and the
                    // created item to onResult.
                    final String[] errorMessage = {null};
                    final InspectionItem[] createdItem = {null};

                    activity.runTask(R.string.lade, new ListFilter() {
                        @Override
                        public boolean execute(ProgressListener progress) {
                            InspectionItem source = item;
                            Inspection sourceInspection = source.TryGetCorrespondingInspection();
                            try {
                                activity.getDatabaseHelper().setAutoCommit(false);
                                // DuplicateRaw keeps the source's title and code and targets
                                // activity.getInspection(), so the copy lands in the inspection on
                                // screen rather than the source's.
                                ObjectListSet set = source.DuplicateRaw(source.GetTitle(), source.GetCode(), alsoCopyImages, activity.getInspection(), progress, 0, 50, null);
                                for (InspectionItem newItem : set.InspectionItems) {
                                    createdIds.add(newItem.GetId());
                                }
                                for (InspectionList list : set.InspectionLists) {
                                    list.RefetchAllCachingFieldsTogether();
                                }
                                // Caching fields of copied lists are refetched before Save and
                                // again after it, and the three columns are saved only when the
                                // second refetch returns true.
                                set.Save(activity.getDatabaseHelper(), activity.getSettingsDao(), progress, 50, 50, activity, true, null);

                                // Deadlines are recomputed on the source item's inspection,
                                // fetched again by id, and only that column is saved.
                                Inspection inspection = host.getActivityContext().getDatabaseHelper().getInspection(sourceInspection.GetId());
                                inspection.RefetchEarliestDeadlines(null, null, 0, 0);
                                host.getActivityContext().getDatabaseHelper().saveColumn(inspection, "inspectionpoints_deadlines");

                                for (InspectionList list : set.InspectionLists) {
                                    if (list.RefetchAllCachingFieldsTogether()) {
                                        host.getActivityContext().getDatabaseHelper().saveColumn(list, "earliest_deadline");
                                        host.getActivityContext().getDatabaseHelper().saveColumn(list, "count_dangerous_assessments");
                                        host.getActivityContext().getDatabaseHelper().saveColumn(list, "most_dangerous_assessment");
                                    }
                                }

                                host.getActivityContext().getSettingsDao().saveKeyValuePairs(set.KeyValuePairs);

                                // Copy CancelCheck runs before the commit on 80 plus 10 and after
                                // it on 90 plus 10, as in the bottom-menu copy.
                                CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, host.getActivityContext(), progress.isCancelled(), progress, null, 80, 10, true);

                                if (progress.isCancelled()) {
                                    host.getActivityContext().getDatabaseHelper().rollbackAll();
                                    return false;
                                }

                                host.getActivityContext().getDatabaseHelper().commitAll();

                                CancelCheck.checkCancel(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED, host.getActivityContext(), progress, null, 90, 10, true);

                                // saveSettable on the current inspection follows the first commit,
                                // and a second commitAll covers it.
                                ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(activity.getInspection(), true);
                                progress.setProgress(Integer.valueOf(100));
                                activity.getDatabaseHelper().commitAll();
                                return true;
                            } catch (Exception exc) {
                                getLogger().error("Create Pruefliste from Vorlage 2", exc, source);
                                // The exception message is kept for the failure toast, which
                                // appends it after the generic error text.
                                errorMessage[0] = exc.getMessage();
                                activity.getDatabaseHelper().rollbackAll();
                                return false;
                            }
                        }
                    }, new TreeCallback() {
                        @Override
                        public void onResult(Object result) {
                            // Only an explicit false shows the toast; a null or non-Boolean result
                            // is treated as success.
                            if (result != null && result instanceof Boolean && !(Boolean) result) {
                                Toast.makeText(activity, ChecklistActivity.getCurrentActivity().getResources().getString(R.string.android_meldet) + " " + ChecklistActivity.getCurrentActivity().getResources().getString(R.string.error) + (errorMessage[0] != null ? " " + errorMessage[0] : ""), Toast.LENGTH_SHORT).show();
                            }

                            AnalyticsScreen screen = activity;
                            if (screen instanceof AnalyticsScreen) {
                                InspectionTreeHelper treeHelper = screen.getTreeHelper();
                                if (treeHelper != null) {
                                    treeHelper.onItemAdded(createdIds);
                                }
                            }

                            // Opens the first created item; with no created ids it does nothing.
                            Runnable openFirst = new Runnable() {
                                @Override
                                public void run() {
                                    if (createdIds.isEmpty()) {
                                        return;
                                    }
                                    ChecklistActivity current = activity;
                                    InspectionNavigator.openInspectionItem(current, current.getDatabaseHelper().getInspectionItem(createdIds.get(0)), true);
                                }
                            };
                            // Refreshes the activity's search panel with openFirst as its
                            // callback.
                            activity.getSearchPanel().refreshList(openFirst);

                            if (callback != null) {
                                callback.onItem(createdItem[0]);
                            }
                        }

                        @Override
                        public void onProgress(ProgressListener progress) {
                        }
                    }, false, true, DeviceFlags.TaskType.CREATE_PL);
                }
            };

            // Creates a blank item in the current inspection: random id, db version 23, title from
            // AppSettings.newItemTitle and default static fields, then saves the item and the
            // inspection and commits. On success the item is selected, the tree helper told and
            // the item opened; any exception rolls back.
            Runnable addEmptyItem = new Runnable() {
                @Override
                public void run() {
                    InspectionItem item = new InspectionItem(activity.getInspection());
                    item.SetId(UUID.randomUUID());
                    item.SetDbVersion(23);
                    try {
                        item.SetBezeichnung(AppSettings.getInstance().newItemTitle(activity.getInspection()));
                        host.getActivityContext().getDatabaseHelper().setAutoCommit(false);
                        item.InitDefaultStaticFields();
                        host.getActivityContext().getDatabaseHelper().saveInspectionItem(item);
                        ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(activity.getInspection(), true);
                        host.getActivityContext().getDatabaseHelper().commitAll();
                        selectOnly(item.GetId());

                        if (host.getActivityContext() instanceof AnalyticsScreen) {
                            InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                            if (treeHelper != null) {
                                ArrayList<UUID> ids = new ArrayList<>();
                                ids.add(item.GetId());
                                treeHelper.onItemAdded(ids);
                            }
                        }

                        if (openCallback != null) {
                            openCallback.onItem(item);
                        }
                    } catch (Exception exc) {
                        getLogger().error("Add InspectionItem", exc, item);
                        host.getActivityContext().getDatabaseHelper().rollbackAll();
                    }
                }
            };
            actions.put(R.id.leeres_objekt, addEmptyItem);

            // Text search and the scan listener both receive the copier and the open callback.
            InspectionObjectSearch searchByText = new InspectionObjectSearch(this, copier, openCallback);
            actions.put(R.id.suche_aus_text, searchByText);

            // One listener serves both the QR scan and the NFC scan, so both code sources end in
            // the same handling.
            final MessageListener scanListener = new ScannedCodeListener(this, copier, openCallback);

            Runnable scanQrCode = new Runnable() {
                @Override
                public void run() {
                    QrScannerLauncher.startQrScan(host.getActivityContext(), scanListener);
                }
            };
            actions.put(R.id.suche_ueber_code_scannen, scanQrCode);

            Runnable scanNfcTag = new Runnable() {
                @Override
                public void run() {
                    NfcHelper.startScan(host.getActivityContext(), scanListener);
                }
            };
            actions.put(R.id.suche_ueber_nfc_scannen, scanNfcTag);

            // The map is built afresh on each add click and handed over through the provider.
            activity.showAddOptions(new RunnableMapProvider() {
                @Override
                public HashMap<Integer, Runnable> getActions() {
                    return actions;
                }
            }, view);
        } else if (host.getActivityContext() instanceof InspectionItem_Activity) {
            final InspectionItem_Activity activity = (InspectionItem_Activity) host.getActivityContext();

            // The template used last is read from LATEST_INSPECTIONLIST_TEMPLATE_ID. An id whose
            // list is no longer in the database is dropped, and then the picker opens directly.
            UUID lastTemplateId;
            if (activity.getSettingsDao().hasSetting(Setting.SettingType.LATEST_INSPECTIONLIST_TEMPLATE_ID)) {
                lastTemplateId = activity.getSettingsDao().getSetting(Setting.SettingType.LATEST_INSPECTIONLIST_TEMPLATE_ID).GetValue_AsUUID();
            } else {
                lastTemplateId = null;
            }

            if (lastTemplateId != null && activity.getDatabaseHelper().getInspectionList(lastTemplateId) == null) {
                getLogger().warn("Last Vorlage ID is not in DB! " + null);
                lastTemplateId = null;
            }

            // Cleared before a new picker can be shown.
            progressDialog = null;

            final Runnable chooseTemplate = new Runnable() {
                @Override
                public void run() {
                    // Opens the template picker with a null filter argument; the chosen template
                    // is duplicated into the current item as a normal list.
                    progressDialog = new SelectionDialog().show(R.string.pruefliste_vorlagen, null, new SelectionListener() {
                        @Override
                        public void onSelected(final SelectableItem selected) {
                            getLogger().debug("===== Create InspectionList from Vorlage! " + selected);
                            final ArrayList<UUID> createdIds = new ArrayList<>();
                            final InspectionList[] createdList = {null};

                            activity.runTask(R.string.lade, new ListFilter() {
                                @Override
                                public boolean execute(ProgressListener progress) {
                                    InspectionList template = (InspectionList) selected;
                                    try {
                                        // The item is refreshed with true before auto commit is
                                        // switched off.
                                        host.getActivityContext().getDatabaseHelper().refreshInspectionItem(activity.getInspectionItem(), true);
                                        host.getActivityContext().getDatabaseHelper().setAutoCommit(false);

                                        // Title and code of the new list come from
                                        // AppSettings.newListTitle and newListCode for the current
                                        // item, and images are not copied. Duplication fills
                                        // 0..50.
                                        ObjectListSet set = template.DuplicateRaw(AppSettings.getInstance().newListTitle(activity.getInspectionItem(), template), AppSettings.getInstance().newListCode(activity.getInspectionItem()), false, activity.getInspectionItem(), false, progress, 0, 50);
                                        for (InspectionList list : set.InspectionLists) {
                                            // Each new list becomes a normal list, has its caching
                                            // fields refetched and is selected and remembered for
                                            // opening; with several lists the last one wins.
                                            list.SetIsTemplate(false);
                                            list.RefetchAllCachingFieldsTogether();
                                            selectOnly(list.GetId());
                                            createdIds.add(list.GetId());
                                            createdList[0] = list;
                                        }

                                        // Save covers 50 plus 30, then progress is set to 80 and
                                        // 100 around remembering the template.
                                        set.Save(host.getActivityContext().getDatabaseHelper(), host.getActivityContext().getSettingsDao(), progress, 50, 30, host.getActivityContext(), true, null);
                                        ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(activity.getInspectionItem(), true);
                                        progress.setProgress(Integer.valueOf(80));

                                        // The chosen template becomes the one offered as last used
                                        // next time, stored before the commit.
                                        activity.getSettingsDao().saveSetting(new Setting(Setting.SettingType.LATEST_INSPECTIONLIST_TEMPLATE_ID, template.GetId()));
                                        progress.setProgress(Integer.valueOf(100));

                                        host.getActivityContext().getDatabaseHelper().commitAll();
                                        return true;
                                    } catch (Exception exc) {
                                        getLogger().error("Create InspectionList from Vorlage 2", exc, template);
                                        host.getActivityContext().getDatabaseHelper().rollbackAll();
                                        createdList[0] = null;
                                        return false;
                                    }
                                }
                            }, new TreeCallback() {
                                @Override
                                public void onResult(Object result) {
                                    // The picker is dismissed when the task ends, whatever its
                                    // outcome.
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }

                                    if (result != null && result instanceof Boolean && !(Boolean) result) {
                                        Toast.makeText(host.getActivityContext(), ChecklistActivity.getCurrentActivity().getResources().getString(R.string.android_meldet) + " " + ChecklistActivity.getCurrentActivity().getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }

                                    if (host.getActivityContext() instanceof AnalyticsScreen) {
                                        InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                                        if (treeHelper != null) {
                                            treeHelper.onItemAdded(createdIds);
                                        }
                                    }

                                    Runnable openCreated = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (createdList[0] == null) {
                                                return;
                                            }
                                            InspectionNavigator.openInspectionList(host.getActivityContext(), createdList[0], true);
                                        }
                                    };
                                    // The list is reloaded with the new list selected, then the
                                    // new list is opened unless creation failed, in which case
                                    // createdList[0] is null.
                                    refreshList(openCreated);
                                }

                                @Override
                                public void onProgress(ProgressListener progress) {
                                }
                            }, false, true, DeviceFlags.TaskType.CREATE_PL);
                        }
                    }, host.getActivityContext());
                }
            };

            // With a known last template the user chooses between picking anew and reusing it. The
            // reuse path repeats the creation with the stored id and fixed progress steps of 10,
            // 75 and 100.
            if (lastTemplateId != null) {
                final UUID templateId = lastTemplateId;
                activity.showTemplateOptions(new RunnableMapProvider() {
                    @Override
                    public HashMap<Integer, Runnable> getActions() {
                        HashMap<Integer, Runnable> map = new HashMap<>();
                        map.put(R.id.neue_vorlage_auswaehlen, chooseTemplate);
                        map.put(R.id.zuletzt_genutzte_vorlage_auswaehlen, new Runnable() {
                            @Override
                            public void run() {
                                final ArrayList<UUID> createdIds = new ArrayList<>();
                                final InspectionList[] createdList = {null};

                                activity.runTask(R.string.lade, new ListFilter() {
                                    @Override
                                    public boolean execute(ProgressListener progress) {
                                        try {
                                            host.getActivityContext().getDatabaseHelper().refreshInspectionItem(activity.getInspectionItem(), true);
                                            // The template is loaded by the stored id inside the
                                            // task.
                                            InspectionList template = activity.getDatabaseHelper().getInspectionList(templateId);
                                            progress.setProgress(Integer.valueOf(10));
                                            host.getActivityContext().getDatabaseHelper().setAutoCommit(false);

                                            ObjectListSet set = template.DuplicateRaw(AppSettings.getInstance().newListTitle(activity.getInspectionItem(), template), AppSettings.getInstance().newListCode(activity.getInspectionItem()), false, activity.getInspectionItem(), false, progress, 0, 50);
                                            for (InspectionList list : set.InspectionLists) {
                                                list.SetIsTemplate(false);
                                                list.RefetchAllCachingFieldsTogether();
                                                progress.setProgress(Integer.valueOf(75));
                                                selectOnly(list.GetId());
                                                createdIds.add(list.GetId());
                                                createdList[0] = list;
                                            }

                                            // Save covers 75 plus 25; the stored template id is
                                            // not rewritten on this path.
                                            set.Save(host.getActivityContext().getDatabaseHelper(), host.getActivityContext().getSettingsDao(), progress, 75, 25, host.getActivityContext(), true, null);
                                            ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(activity.getInspectionItem(), true);
                                            progress.setProgress(Integer.valueOf(100));

                                            host.getActivityContext().getDatabaseHelper().commitAll();
                                            return true;
                                        } catch (Exception exc) {
                                            getLogger().error("Create InspectionList from Vorlage", exc);
                                            host.getActivityContext().getDatabaseHelper().rollbackAll();
                                            createdList[0] = null;
                                            return false;
                                        }
                                    }
                                }, new TreeCallback() {
                                    @Override
                                    public void onResult(Object result) {
                                        if (result != null && result instanceof Boolean && !(Boolean) result) {
                                            Toast.makeText(host.getActivityContext(), ChecklistActivity.getCurrentActivity().getResources().getString(R.string.android_meldet) + " " + ChecklistActivity.getCurrentActivity().getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                        }

                                        if (host.getActivityContext() instanceof AnalyticsScreen) {
                                            InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                                            if (treeHelper != null) {
                                                treeHelper.onItemAdded(createdIds);
                                            }
                                        }

                                        Runnable openCreated = new Runnable() {
                                            @Override
                                            public void run() {
                                                InspectionNavigator.openInspectionList(host.getActivityContext(), createdList[0], true);
                                            }
                                        };
                                        // Opens the created list after the reload.
                                        refreshList(openCreated);
                                    }

                                    @Override
                                    public void onProgress(ProgressListener progress) {
                                    }
                                }, false, true, DeviceFlags.TaskType.CREATE_PL);
                            }
                        });
                        return map;
                    }
                }, view);
            } else {
                // Without a usable last template the picker opens directly.
                chooseTemplate.run();
            }
        } else if (host.getActivityContext() instanceof Inspections_ListActivity) {
            // A new inspection starts with db version 23, default content, name and code from
            // AppSettings and the current date as start.
            final Inspection inspection = new Inspection();
            inspection.SetDbVersion(23);
            inspection.InitializeDefaultContent(host.getActivityContext());
            inspection.SetName(AppSettings.getInstance().newInspectionName());
            inspection.SetCode(AppSettings.getInstance().newInspectionCode());
            inspection.SetInspectionDateStart(new Date());
            // saveInspection runs once before and once after the commit, and the new inspection's
            // customer and contractor are remembered in AppSettings in between.
            try {
                host.getActivityContext().getDatabaseHelper().setAutoCommit(false);
                host.getActivityContext().getDatabaseHelper().saveInspection(inspection);
                AppSettings.getInstance().rememberContact(inspection.GetCustomer());
                AppSettings.getInstance().rememberContact(inspection.GetContractor());
                host.getActivityContext().getDatabaseHelper().commitAll();
                host.getActivityContext().getDatabaseHelper().saveInspection(inspection);
                // Selected and added to the tree cache, so the reload highlights it; the reload's
                // callback then opens it.
                selectOnly(inspection.GetId());
                ArrayList<UUID> ids = new ArrayList<>();
                ids.add(inspection.GetId());
                InspectionTreeHelper.updateCache(ids, Boolean.valueOf(true), host.getActivityContext());
            } catch (Exception exc) {
                getLogger().error("Add Prüfung", exc, inspection);
                host.getActivityContext().getDatabaseHelper().rollbackAll();
                // On failure the flow stops after the toast, without reloading or opening
                // anything.
                Toast.makeText(host.getActivityContext(), host.getActivityContext().getResources().getString(R.string.android_meldet) + " " + host.getActivityContext().getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }
            refreshList(new Runnable() {
                @Override
                public void run() {
                    InspectionNavigator.openInspection(host.getActivityContext(), inspection);
                }
            });
        } else if (host.getActivityContext() instanceof TextTemplates_ListActivity) {
            Setting setting = host.getActivityContext().getSettingsDao().getSetting(Setting.SettingType.LANGUAGE);
            // The new template takes the neue_textvorlage and neu strings, the LANGUAGE setting's
            // value and the number 23.
            final TextTemplate template = new TextTemplate(host.getActivityContext().getResources().getString(R.string.neue_textvorlage), host.getActivityContext().getResources().getString(R.string.neu), setting.GetValue(), Integer.valueOf(23));
            try {
                host.getActivityContext().getDatabaseHelper().setAutoCommit(false);
                host.getActivityContext().getDatabaseHelper().saveTextTemplate(template);
                host.getActivityContext().getDatabaseHelper().commitAll();
                selectOnly(template.GetId());
            } catch (Exception exc) {
                getLogger().error("Add TextTemplate", exc, template);
                host.getActivityContext().getDatabaseHelper().rollbackAll();
                Toast.makeText(host.getActivityContext(), host.getActivityContext().getResources().getString(R.string.android_meldet) + " " + host.getActivityContext().getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                return;
            }
            // The template is opened only after the reload has selected it.
            refreshList(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(host.getActivityContext(), TextTemplate_Activity.class);
                    Bundle bundle = new Bundle();
                    // The template reaches TextTemplate_Activity encoded into the intent's extras
                    // bundle.
                    template.EncodeInto(bundle);
                    intent.putExtras(bundle);
                    host.getActivityContext().startActivity(intent);
                    ActivityUtils.applyTransition(ChecklistActivity.getCurrentActivity());
                }
            });
        } else if (host.getActivityContext() instanceof InspectionListTemplates_ListActivity) {
            // List-template list: TemplateMenuActions gets this handler, the activity, the flag
            // array and the picker runnable, and showCreateOptions presents them.
            final InspectionListTemplates_ListActivity activity = (InspectionListTemplates_ListActivity) host.getActivityContext();
            // A one-element array lets TemplateMenuActions set the system-template flag; the
            // selection dialog is asked for user templates when it is off.
            final boolean[] templateFilter = {false};

            Runnable chooseTemplate = new Runnable() {
                @Override
                public void run() {
                    progressDialog = new SelectionDialog().show(R.string.pruefliste_vorlagen, Boolean.valueOf(!templateFilter[0]), new SelectionListener() {
                        @Override
                        public void onSelected(final SelectableItem selected) {
                            getLogger().debug("===== Create InspectionList from Vorlage! " + selected);
                            final ArrayList<UUID> createdIds = new ArrayList<>();
                            final InspectionList[] createdList = {null};

                            activity.runTask(R.string.lade, new ListFilter() {
                                @Override
                                public boolean execute(ProgressListener progress) {
                                    InspectionList template = (InspectionList) selected;
                                    try {
                                        host.getActivityContext().getDatabaseHelper().setAutoCommit(false);

                                        // The picked template is copied under its own title with
                                        // no code, no images and no parent; duplication fills
                                        // 0..50 and Save the rest.
                                        ObjectListSet set = template.DuplicateRaw(template.GetTitle(), null, false, null, false, progress, 0, 50);
                                        getLogger().debug("Created: " + set.toString());
                                        for (InspectionList list : set.InspectionLists) {
                                            // Every copied list is marked as template and as user
                                            // template, so the delete branch of this list does not
                                            // skip it.
                                            list.SetIsTemplate(true);
                                            list.SetIsUserTemplate(true);
                                            list.RefetchAllCachingFieldsTogether();
                                            selectOnly(list.GetId());
                                            createdIds.add(list.GetId());
                                            createdList[0] = list;
                                            getLogger().debug("Created: " + String.valueOf(createdList[0]));
                                        }

                                        set.Save(host.getActivityContext().getDatabaseHelper(), host.getActivityContext().getSettingsDao(), progress, 50, 50, host.getActivityContext(), true, null);
                                        progress.setProgress(Integer.valueOf(100));

                                        host.getActivityContext().getDatabaseHelper().commitAll();
                                        return true;
                                    } catch (Exception exc) {
                                        getLogger().error("Create InspectionList from Vorlage 2", exc, template);
                                        host.getActivityContext().getDatabaseHelper().rollbackAll();
                                        createdList[0] = null;
                                        return false;
                                    }
                                }
                            }, new TreeCallback() {
                                @Override
                                public void onResult(Object result) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }

                                    if (result != null && result instanceof Boolean && !(Boolean) result) {
                                        Toast.makeText(host.getActivityContext(), ChecklistActivity.getCurrentActivity().getResources().getString(R.string.android_meldet) + " " + ChecklistActivity.getCurrentActivity().getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    }

                                    if (host.getActivityContext() instanceof AnalyticsScreen) {
                                        InspectionTreeHelper treeHelper = ((AnalyticsScreen) host.getActivityContext()).getTreeHelper();
                                        if (treeHelper != null) {
                                            treeHelper.onItemAdded(createdIds);
                                        }
                                    }

                                    Runnable openCreated = new Runnable() {
                                        @Override
                                        public void run() {
                                            InspectionNavigator.openInspectionList(host.getActivityContext(), createdList[0], true);
                                        }
                                    };
                                    refreshList(openCreated);
                                }

                                @Override
                                public void onProgress(ProgressListener progress) {
                                }
                            }, false, true, DeviceFlags.TaskType.CREATE_PL);
                        }
                    }, host.getActivityContext());
                }
            };

            activity.showCreateOptions(new TemplateMenuActions(this, activity, templateFilter, chooseTemplate), view);
        } else {
            // Hosts without an add behaviour only log.
            getLogger().error("AddAction", host.getActivityContext());
        }
    }

    /**
     * Reacts to the sort/filter item by toggling the right drawer and to the multiple-select item
     * by flipping edit mode; other items are ignored.
     */
    public void handleMenuItem(MenuItem item) {
        if (!areReferencesOk()) {
            host.getActivityContext().finish();
            return;
        }

        // Handle item selection
        int itemId = item.getItemId();
        // Both supported activity types toggle the right drawer; any other host only logs.
        if (item.getItemId() == R.id.menu_sort_filter) {
            if (host.getActivityContext() instanceof BaseLeftNavSimpleActivity) {
                BaseLeftNavSimpleActivity activity = (BaseLeftNavSimpleActivity) host.getActivityContext();
                if (activity.getDrawerLayout().isDrawerOpen(Gravity.RIGHT)) {
                    activity.getDrawerLayout().closeDrawer(Gravity.RIGHT);
                } else {
                    activity.getDrawerLayout().openDrawer(Gravity.RIGHT);
                }
            } else if (host.getActivityContext() instanceof BaseRightContentActivity) {
                BaseRightContentActivity activity = (BaseRightContentActivity) host.getActivityContext();
                if (activity.getDrawerLayout().isDrawerOpen(Gravity.RIGHT)) {
                    activity.getDrawerLayout().closeDrawer(Gravity.RIGHT);
                } else {
                    activity.getDrawerLayout().openDrawer(Gravity.RIGHT);
                }
            } else {
                getLogger().error("HandleActionBar_MenuItem_Clicked menu_sort_filter", host.getActivityContext());
            }
        }

        if (itemId == R.id.menu_multipleselect) {
            adapter.setEditMode(!adapter.isEditMode());
        }
    }

    /**
     * Sets each menu item's visibility from the host type and AppSettings, tracks in hasOverflow
     * whether anything ends up in the overflow menu, and finally refreshes the bottom menu.
     */
    public void prepareOptionsMenu(Menu menu) {
        if (!areReferencesOk()) {
            host.getActivityContext().finish();
            return;
        }

        MenuItem selectItem = menu.findItem(R.id.menu_multipleselect);
        MenuItem sortFilterItem = menu.findItem(R.id.menu_sort_filter);
        MenuItem searchItem = menu.findItem(R.id.menu_search);

        // Search shows exactly when the host reports search support.
        if (searchItem != null) {
            if (!host.hasSearch()) {
                searchItem.setVisible(false).setEnabled(false);
            } else {
                searchItem.setVisible(true).setEnabled(true);
            }
        }

        // The overflow is needed when the host's sort setting is on: list sort on the inspections
        // list, inspection sort on an inspection screen, item sort on an item screen.
        boolean hasOverflow = (host.getActivityContext() instanceof Inspections_ListActivity && AppSettings.getInstance().allowsListSort()) || (host.getActivityContext() instanceof Inspection_Activity && AppSettings.getInstance().allowsInspectionSort()) || (host.getActivityContext() instanceof InspectionItem_Activity && AppSettings.getInstance().allowsItemSort());

        // Enabled help, or editing rights on the inspections list or an inspection screen, also
        // put something in the overflow.
        if (AppSettings.getInstance().isHelpEnabled()) hasOverflow = true;

        if ((host.getActivityContext() instanceof Inspections_ListActivity && AppSettings.getInstance().allowsListEditing()) || (host.getActivityContext() instanceof Inspection_Activity && AppSettings.getInstance().allowsItemEditing())) {
            hasOverflow = true;
        }

        // The two template lists show sort/filter whenever they have filters or allow sorting,
        // whatever AppSettings says.
        boolean hasListOptions = false;
        if (host.getActivityContext() instanceof InspectionListTemplates_ListActivity) {
            InspectionListTemplates_ListActivity activity = (InspectionListTemplates_ListActivity) host.getActivityContext();
            boolean hasFilters = activity.hasFilters();
            boolean allowsSort = activity.allowsSort();

            if (hasFilters || allowsSort) {
                hasListOptions = true;
                hasOverflow = true;
            }

        } else if (host.getActivityContext() instanceof TextTemplates_ListActivity) {
            TextTemplates_ListActivity activity = (TextTemplates_ListActivity) host.getActivityContext();
            boolean hasFilters = activity.hasFilters();
            boolean allowsSort = activity.allowsSort();

            if (hasFilters || allowsSort) {
                hasListOptions = true;
                hasOverflow = true;
            }
        }

        if (sortFilterItem != null) {
            // Sort/filter stays hidden unless the host has list options or its sort setting is on;
            // when shown, its title is sortieren_filtern with filters and sortieren without.
            if (!hasListOptions && !(host.getActivityContext() instanceof Inspections_ListActivity && AppSettings.getInstance().allowsListSort()) && !(host.getActivityContext() instanceof Inspection_Activity && AppSettings.getInstance().allowsInspectionSort()) && !(host.getActivityContext() instanceof InspectionItem_Activity && AppSettings.getInstance().allowsItemSort())) {
                sortFilterItem.setEnabled(false).setVisible(false);
            } else {
                if (host.hasFilters()) {
                    sortFilterItem.setTitle(host.getActivityContext().getResources().getString(R.string.sortieren_filtern));
                } else {
                    sortFilterItem.setTitle(host.getActivityContext().getResources().getString(R.string.sortieren));
                }
                sortFilterItem.setEnabled(true).setVisible(true);
            }
        }

        // Help is hidden when AppSettings has it switched off.
        if (menu.findItem(R.id.menu_help) != null && !AppSettings.getInstance().isHelpEnabled()) {
            menu.findItem(R.id.menu_help).setEnabled(false).setVisible(false);
        }

        // On the inspections list, multiple-select follows list editing only, even in edit mode.
        // Everywhere else it hides in edit mode and otherwise shows for the hosts listed below.
        if (host.getActivityContext() instanceof Inspections_ListActivity) {
            if (selectItem != null) {
                if (!AppSettings.getInstance().allowsListEditing()) {
                    selectItem.setEnabled(false).setVisible(false);
                } else {
                    selectItem.setEnabled(true).setVisible(true);
                }
            }
        } else {
            if (isInEditMode()) {
                // Hide MultipleSelect-Button
                if (selectItem != null)
                    selectItem.setEnabled(false).setVisible(false);
            } else {
                if (selectItem != null) {
                    // Hosts allowed to select several rows: both template lists, item screens, and
                    // inspection screens when item editing is allowed.
                    if (host.getActivityContext() instanceof TextTemplates_ListActivity || host.getActivityContext() instanceof InspectionListTemplates_ListActivity || (host.getActivityContext() instanceof Inspections_ListActivity && AppSettings.getInstance().allowsListEditing()) || (host.getActivityContext() instanceof Inspection_Activity && AppSettings.getInstance().allowsItemEditing()) || host.getActivityContext() instanceof InspectionItem_Activity) {
                        selectItem.setEnabled(true).setVisible(true);
                        hasOverflow = true;
                    } else {
                        selectItem.setEnabled(false).setVisible(false);
                    }
                }
            }
        }

        // The overflow item is shown only if one of the checks above set hasOverflow.
        MenuItem overflow = menu.findItem(R.id.overflow);
        if (overflow != null) {
            if (hasOverflow) {
                overflow.setVisible(true).setEnabled(true);
            } else {
                overflow.setVisible(false).setEnabled(false);
            }
        }

        // The bottom menu is synced again so its visibility matches the edit mode this menu was
        // built for.
        updateBottomMenu();
    }
}
