package com.dravanex.checklist.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.items.Assignee;

import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.StartUpChecks;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.database.DbTestActivity;
import com.dravanex.checklist.helper.database.SampleInspection;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Test support of the object, checklist and point screens: saved sample data, intents that open
 * the screens, waiting for their background tasks, and the rows of their lists.
 */
final class ChecklistScreens {

    private ChecklistScreens() {
    }

    /** Saves SampleInspection (through a screen without layout, as the app reaches the database). */
    static SampleInspection savedSample() throws Exception {
        ActivityController<DbTestActivity> db = Robolectric.buildActivity(DbTestActivity.class).create();
        SampleInspection sample = new SampleInspection(db.get().getDatabaseHelper(), db.get());
        sample.save(db.get().getDatabaseHelper());
        // The settings the start-up checks store, and the language the app runs in.
        StartUpChecks.initDefaultSettings(db.get());
        db.get().getSettingsDao().saveSetting(new Setting(Setting.SettingType.LANGUAGE, "de"));
        // Releases its hold on the database helper (a singleton counting its users), so the
        // helper is closed with the test's last screen and the next test gets its own database.
        db.destroy();
        return sample;
    }

    /** Attaches a small text file to the saved list, stored where the list's files are kept. */
    static void attachTextFile(AppDatabaseHelper db, InspectionList list) throws Exception {
        FileAttachment file = FileAttachment.GetFrom(new File(UUID.randomUUID() + ".txt"), "text/plain");
        list.AddFileAttachment(file.GetId());
        db.saveFileAttachment(file);
        db.saveInspectionList(list, false);
        FileStorage.copyToFile(new ByteArrayInputStream(new byte[]{'a'}), new File(FileStorage.getAttachmentDir(list), file.GetId() + ".txt"));
    }

    static Intent listIntent(InspectionList list) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), InspectionList_Activity.class);
        Bundle bundle = new Bundle();
        list.EncodeInto(bundle);
        intent.putExtras(bundle);
        return intent;
    }

    static Intent itemIntent(InspectionItem item) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), InspectionItem_Activity.class);
        Bundle bundle = new Bundle();
        item.EncodeInto(bundle);
        intent.putExtras(bundle);
        return intent;
    }

    /** Idles the main looper (where background tasks post their end) until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not met in time");
    }

    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The first row of this class, or null. */
    static <T extends Assignee> T row(ExpansionTracker adapter, Class<T> type) {
        for (Assignee row : adapter.getItems()) {
            if (type.isInstance(row)) {
                return type.cast(row);
            }
        }
        return null;
    }

    /** The view that shows the row at this adapter position (the list is laid out first). */
    static View viewOf(RecyclerView list, int position) {
        laidOut(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }
}
