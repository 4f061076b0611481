/*
 * Loads inspection list templates from the database through activity.runTask, sorts them, and
 * fills a RecyclerView with a user-template section and a system-template section, each under a
 * separator. The ListFilter fills a list shared with the TreeCallback, and onResult reads it to
 * build a new ExpansionTracker adapter. showUserTemplates chooses the query and, when null, also
 * makes the sort group by the user-template flag first. The constructor loads once, and
 * loadTemplates can be called again to rebuild the list.
 */
package com.dravanex.checklist.helper;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.StringIds;
import app.adapter.ExpansionTracker;
import app.items.Assignee;
import app.checklist.resources.items.inspection.InspectionListItem;
import app.export.dialog.SelectionListener;
import app.checklist.core.settings.AppSettings;
import com.dravanex.checklist.activities.InspectionListMapper;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.helper.StringListSeparator;
import com.dravanex.checklist.helper.tasks.TreeCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper class used to load inspection list templates into a RecyclerView
 * <br>Class: com.dravanex.checklist.helper.TemplateListLoader
 */
public class TemplateListLoader
{
    /**
     * Stays null until the first onResult, so the layout manager is set up only on the first load.
     */
    private ExpansionTracker adapter;
    private ChecklistActivity activity;
    private RecyclerView recyclerView;

    private SelectionListener selectionListener;
    /**
     * Three states: null and true call getTemplateLists with false and true respectively, and
     * false calls getUserTemplateLists.
     */
    private Boolean showUserTemplates;
    /**
     * Optional; shown while loading and hidden in onResult, with every use guarded against null.
     */
    private TextView loadingView;

    public TemplateListLoader(ChecklistActivity activity, Boolean showUserTemplates, RecyclerView recyclerView, SelectionListener listener, TextView loadingView)
    {
        this.activity=activity;
        this.recyclerView =recyclerView;
        this.selectionListener=listener;
        this.showUserTemplates=showUserTemplates;
        this.loadingView=loadingView;
        loadTemplates();
    }

    public void loadTemplates()
    {
        // A fresh list on each call keeps repeated loads from piling up entries. It is final so
        // both anonymous classes can use it: execute fills it and onResult reads it.
        final ArrayList<InspectionList> inspectionLists = new ArrayList<>();
        if(loadingView!=null)
            loadingView.setVisibility(View.VISIBLE);

        //#### filter InspectionLists
        activity.runTask(StringIds.lade, new ListFilter() {
            @Override
            public boolean execute(ProgressListener progress) {
                // Null is tested first because the next comparison unboxes the Boolean and would
                // throw on null.
                if (showUserTemplates==null)
                {
                    inspectionLists.addAll(InspectionListMapper.toInspectionLists(activity, activity.getDatabaseHelper().getTemplateLists(false)));
                } else
                if (showUserTemplates==true)
                {
                    inspectionLists.addAll(InspectionListMapper.toInspectionLists(activity, activity.getDatabaseHelper().getTemplateLists(true)));
                } else
                {
                    inspectionLists.addAll(InspectionListMapper.toInspectionLists(activity, activity.getDatabaseHelper().getUserTemplateLists()));
                }

                Collections.sort(inspectionLists, new Comparator<InspectionList>() {
                    @Override
                    public int compare(InspectionList l1, InspectionList l2)
                    {
                        Integer rc;
                        if (showUserTemplates==null)
                            if (l1.IsUserTemplate() != l2.IsUserTemplate())
                            {
                                // Boolean.compare orders false before true, so lists that are not
                                // user templates sort ahead of user templates.
                                rc = Boolean.compare(l1.IsUserTemplate(), l2.IsUserTemplate());
                                return rc;
                            }

                        // A non-null result from the settings decides the order outright; null
                        // falls through to the language and title comparison.
                        rc = AppSettings.getInstance().compareLists(l1, l2);
                        if (rc != null) return rc;

                        // A missing language counts as "", which sorts before any named language.
                        String desc11 = l1.GetLanguage(); if (desc11==null) desc11="";
                        String desc21 = l2.GetLanguage(); if (desc21==null) desc21="";
                        if (StringUtils.areEqual(desc11.toLowerCase(), desc21.toLowerCase()))
                        {
                            // groups are not compared, so equal languages fall back to the title
                            String desc1 ="";
                            String desc2 ="";

                            // Titles are compared case-sensitively, so "Zoo" sorts before "audit"
                            // because uppercase letters come first.
                            if (StringUtils.areEqual(desc1.toLowerCase(), desc2.toLowerCase()))
                                rc = l1.GetTitle().compareTo(l2.GetTitle());
                            else {
                                rc = desc1.toLowerCase().compareTo(desc2.toLowerCase());
                            }
                        } else
                            rc = desc11.toLowerCase().compareTo(desc21.toLowerCase());
                        return rc;
                    }});
                return false;
            }
        }, new TreeCallback()
        {
            @Override
            public void onResult(Object result)
            {
                //#### load main tree

                if (adapter==null) {
                    // Fixed size and the layout manager are applied only while no adapter exists,
                    // so later reloads reuse the existing manager.
                    recyclerView.setHasFixedSize(true);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
                    linearLayoutManager.setAutoMeasureEnabled(true);
                    recyclerView.setLayoutManager(linearLayoutManager);
                }

                //#### create ui categories
                ArrayList<Assignee> items=new ArrayList<>();
                Map<String,Object> categories = new LinkedHashMap<>();

                //#### divide in user templates and system templates
                boolean useSortSetting = ChecklistActivity.getAppContext().getSettingsDao().getSetting(Setting.SettingType.SHOW_ONLY_CURRENT_LANGUAGE_OBJECTS).GetValue_AsBoolean();
                ArrayList<InspectionList> subItems1 = new ArrayList<>();
                ArrayList<InspectionList> subItems2 = new ArrayList<>();
                // The split keeps the sorted order inside each group, and user templates are
                // always listed before system templates, whatever order the comparator chose.
                for (InspectionList list : inspectionLists)
                    if (list.IsUserTemplate()) subItems1.add(list); else
                        subItems2.add(list);

                //#### ui branch User Templates
                if (subItems1.size()>0)
                {
                    String title = activity.getResources().getString(StringIds.benutzer_vorlagen);
                    // A separator is added only when its section has entries, so an empty section
                    // shows no heading.
                    items.add(new StringListSeparator(title));
                    for (InspectionList list : subItems1)
                    {
                        String key=(list.GetLanguage()!=null? list.GetLanguage().toLowerCase() + " - ":"");
                        String groupid = useSortSetting? list.GetGroup().toLowerCase():key + list.GetGroup().toLowerCase();
                        InspectionListItem item = new InspectionListItem(list);
                        item.setSelectionListener(selectionListener);
                        items.add(item);
                    }
                }

                //#### ui branch System Templates
                if (subItems2.size()>0)
                {
                    categories=new LinkedHashMap<>();
                    String title = activity.getResources().getString(StringIds.system_vorlagen);
                    items.add(new StringListSeparator(title));
                    for (InspectionList list : subItems2)
                    {
                        if (list.IsUserTemplate()!=false) continue;
                        String key=(list.GetLanguage()!=null? list.GetLanguage().toLowerCase() + " - ":"");
                        String groupid = useSortSetting? list.GetGroup().toLowerCase():key + list.GetGroup().toLowerCase();
                        InspectionListItem item = new InspectionListItem(list);
                        item.setSelectionListener(selectionListener);
                        items.add(item);
                    }
                }

                // Each load builds a new adapter from the full item list and replaces the previous
                // one instead of updating it.
                adapter = new ExpansionTracker(activity, items, recyclerView);
                recyclerView.setAdapter(adapter);
                // The loading view is hidden only here, so it stays visible until a result
                // arrives.
                if(loadingView!=null)
                    loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onProgress(ProgressListener progressListener) {

            }
        }, false, false, true,null);
    }

}
