/*
 * Background half of the basic-template action: it builds an InspectionList in memory, marks it as
 * a user template, adds two attribute labels and two sections of two points each, then saves it in
 * one database transaction. Before the save it publishes the list through the createdIds list and
 * slot 0 of the shared array, which CreateTemplateResultCallback and ShowTemplateRunnable read
 * afterwards. Progress is reported at 10, 75 and 100 percent along the way.
 */
package com.dravanex.checklist.helper.inspectionactions;

import app.checklist.core.R;
import app.checklist.core.settings.AppSettings;

import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.ProgressListener;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Builds and stores a template list with two attributes and two sections of two inspection points each.
 */
class CreateTemplateListTask implements ListFilter {

    /**
     * Back reference used to reach the menu's activity for strings and the package name, and its
     * handler for the database, selection and logger.
     */
    final BasicTemplateAction action;
    /**
     * Shared with CreateTemplateResultCallback, which passes it to the tree helper. This task adds
     * exactly one id to it.
     */
    final ArrayList createdIds;
    /**
     * One-slot holder shared with the result callback. It stays null unless execute gets past
     * building the list.
     */
    final InspectionList[] lists;

    CreateTemplateListTask(BasicTemplateAction action, ArrayList createdIds, InspectionList[] lists) {
        this.action = action;
        this.createdIds = createdIds;
        this.lists = lists;
    }

    @Override
    public boolean execute(ProgressListener progress) {
        try {
            progress.setProgress(10);
            // Turns off auto-commit so that both saves below land together at commitAll. If
            // anything throws, rollbackAll in the catch block undoes them.
            action.menu.handler.host.getActivityContext().getDatabaseHelper().setAutoCommit(false);
            InspectionList newList = new InspectionList();
            // A fresh random id is used for every run, so repeated use of the menu entry creates
            // separate lists.
            newList.SetId(UUID.randomUUID());
            newList.SetPackage(action.menu.activity.getPackageName());
            newList.SetGroup(action.menu.activity.getResources().getString(R.string.regale));
            newList.SetTitle(action.menu.activity.getResources().getString(R.string.basis_vorlage));
            newList.SetIsTemplate(true);
            newList.SetIsUserTemplate(true);
            newList.SetTemplateId(null);
            newList.SetTitleLabelValues(action.menu.activity.getResources().getString(R.string.pruefobjekt_attribute));
            LabelValue attr1 = new LabelValue();
            attr1.SetId(UUID.randomUUID());
            // The label is the localized attribut string plus a space and the number, for example
            // the word for attribute followed by " 1".
            attr1.SetLabel(action.menu.activity.getResources().getString(R.string.attribut) + " 1");
            // Each attribute is registered twice: its id goes into the list's extra fields, and
            // the LabelValue object goes into GetFromXmlCreatedLabelValues.
            newList.AddExtraField(attr1.GetId());
            newList.GetFromXmlCreatedLabelValues().add(attr1);
            LabelValue attr2 = new LabelValue();
            attr2.SetId(UUID.randomUUID());
            attr2.SetLabel(action.menu.activity.getResources().getString(R.string.attribut) + " 2");
            newList.AddExtraField(attr2.GetId());
            newList.GetFromXmlCreatedLabelValues().add(attr2);
            // Sections get order ids 1 and 2. Points get order ids 1 and 2 within their section
            // and titles such as "1.2" for section 1, point 2.
            InspectionSection section = new InspectionSection(newList);
            section.SetOrderId(1);
            section.SetTitle(action.menu.activity.getResources().getString(R.string.sektion) + " 1");
            // All four points receive the same fixed UUID as their second constructor argument.
            // Only their section, order id and title differ.
            InspectionPoint point = new InspectionPoint(section, UUID.fromString("defa3ab9-b3f1-4f02-8a54-4a4defd8aa5b"));
            point.SetOrderId(1);
            point.SetTitle(action.menu.activity.getResources().getString(R.string.pruefpunkt) + " 1.1");
            section.AddInspectionPoint(point);
            point = new InspectionPoint(section, UUID.fromString("defa3ab9-b3f1-4f02-8a54-4a4defd8aa5b"));
            point.SetOrderId(2);
            point.SetTitle(action.menu.activity.getResources().getString(R.string.pruefpunkt) + " 1.2");
            section.AddInspectionPoint(point);
            InspectionSection section2 = new InspectionSection(newList);
            section2.SetOrderId(2);
            section2.SetTitle(action.menu.activity.getResources().getString(R.string.sektion) + " 2");
            point = new InspectionPoint(section2, UUID.fromString("defa3ab9-b3f1-4f02-8a54-4a4defd8aa5b"));
            point.SetOrderId(1);
            point.SetTitle(action.menu.activity.getResources().getString(R.string.pruefpunkt) + " 2.1");
            section2.AddInspectionPoint(point);
            point = new InspectionPoint(section2, UUID.fromString("defa3ab9-b3f1-4f02-8a54-4a4defd8aa5b"));
            point.SetOrderId(2);
            point.SetTitle(action.menu.activity.getResources().getString(R.string.pruefpunkt) + " 2.2");
            section2.AddInspectionPoint(point);

            // Sections are attached only after their points have been added.
            // RefetchAllCachingFieldsTogether is then called once on the finished list.
            newList.AddInspectionSection(section);
            newList.AddInspectionSection(section2);
            newList.RefetchAllCachingFieldsTogether();
            progress.setProgress(75);
            // The list is selected and published before saving. If a save below throws, createdIds
            // and lists[0] already hold the new list while the database is rolled back.
            action.menu.handler.selectOnly(newList.GetId());
            createdIds.add(newList.GetId());
            lists[0] = newList;
            action.menu.handler.host.getActivityContext().getDatabaseHelper().saveInspectionList(newList, false);
            // Both saves run inside the transaction opened above, so they only take effect at
            // commitAll.
            action.menu.handler.host.getActivityContext().getDatabaseHelper().saveSettable(newList, true);
            progress.setProgress(100);
            action.menu.handler.host.getActivityContext().getDatabaseHelper().commitAll();
            return true;

        } catch (Exception e) {
            // Any exception is logged and the transaction is rolled back. Returning false makes
            // the result callback show an error toast.
            action.menu.handler.getLogger().error("Create InspectionList from Vorlage", e);
            action.menu.handler.host.getActivityContext().getDatabaseHelper().rollbackAll();
            return false;
        }

    }

}
