/*
 * Exercises the shared jobs of the base checklist activity through HelpActivity under Robolectric:
 * background tasks with a progress dialog, the list dialog, QR scan and camera results, and
 * opening a file in a viewer. setUp empties FileProvider's static root cache and then starts the
 * screen. Each test calls one job, answers the way the system would (a dialog button,
 * receiveResult or idling the main looper) and checks what reached the callback. waitFor polls a
 * ProgressTask because its work runs on a real thread while the end is posted to the main looper,
 * which Robolectric only runs when it is idled.
 */
package com.dravanex.checklist.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.checklist.core.R;
import app.checklist.core.views.fields.sign.PhotoCallback;
import app.export.dialog.ListDialog;
import app.export.dialog.SelectableItem;
import app.export.dialog.SelectionListener;

import com.dravanex.checklist.activities.HelpActivity;
import com.dravanex.checklist.data.dialoglistelements.HelpValue;
import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.MessageListener;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.QrScannerLauncher;
import com.dravanex.checklist.helper.tasks.ProgressTask;
import com.dravanex.checklist.helper.tasks.TreeCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The base activity's jobs, run on the first screen of the chain (HelpActivity). */
@RunWith(RobolectricTestRunner.class)
public class ChecklistActivityTest {

    private ActivityController<HelpActivity> controller;
    private HelpActivity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots of the first files dir it saw in a static cache, while
        // Robolectric gives every test a new files dir.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        controller = Robolectric.buildActivity(HelpActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Idles the main looper until the task has ended (its worker posts the end there). */
    private static void waitFor(ProgressTask task) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds; if the task has not ended by then it
        // returns quietly and the callers' asserts fail instead.
        for (int i = 0; i < 500 && !task.isEnded(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void runTaskWorksInTheBackgroundAndHandsTheResultToTheMainThread() throws Exception {
        final List<Object> results = new ArrayList<>();
        final Thread[] workThread = {null};
        // The last two arguments are false here; the cancel test passes true as the first of them
        // and cancels through the dialog's negative button.
        ProgressTask task = activity.runTask(R.string.lade, new ListFilter() {
            @Override
            public boolean execute(ProgressListener progress) {
                // The worker records its thread, so the test can show that the work did not run on
                // the main thread.
                workThread[0] = Thread.currentThread();
                progress.setProgress(50);
                return true;
            }
        }, new TreeCallback() {
            @Override
            public void onResult(Object result) {
                // The result has to arrive on the main looper.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                results.add(result);
            }

            @Override
            public void onProgress(ProgressListener progress) {
                // This is the path a cancelled task takes; it is not expected here, so results
                // must end up holding only the result.
                results.add("cancelled");
            }
        }, false, false);
        // The dialog is already showing when runTask returns, before the work has ended.
        ProgressDialog dialog = task.getDialog();
        assertTrue(dialog.isShowing());

        waitFor(task);
        assertEquals(1, results.size());
        // The work's return value, true, reaches onResult as Boolean.TRUE.
        assertEquals(Boolean.TRUE, results.get(0));
        assertFalse(workThread[0] == Looper.getMainLooper().getThread());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelFromTheDialogStopsTheWorkAndSkipsTheResult() throws Exception {
        // The latch ensures the work is already running when cancel is pressed, so cancelling
        // stops work in progress rather than a task that has not begun.
        final CountDownLatch started = new CountDownLatch(1);
        final List<Object> results = new ArrayList<>();
        ProgressTask task = activity.runTask(R.string.kopieren, new ListFilter() {
            @Override
            public boolean execute(ProgressListener progress) {
                started.countDown();
                // Spins until cancel is seen, yielding to other threads; the false it then returns
                // must not reach onResult.
                while (!progress.isCancelled()) {
                    Thread.yield();
                }
                return false;
            }
        }, new TreeCallback() {
            @Override
            public void onResult(Object result) {
                results.add(result);
            }

            @Override
            public void onProgress(ProgressListener progress) {
                assertTrue(progress.isCancelled());
                results.add("cancelled");
            }
        }, true, false);
        // Fails the test if the worker has not started within 5 seconds.
        assertTrue(started.await(5, TimeUnit.SECONDS));

        task.getDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(task);
        assertEquals(1, results.size());
        // Only onProgress ran, with the listener reporting the cancel.
        assertEquals("cancelled", results.get(0));
        assertFalse(task.getDialog().isShowing());
    }

    @Test
    public void listDialogShowsTheKindsEntriesAndHandsBackTheTappedOne() {
        final SelectableItem[] chosen = {null};
        activity.showListDialog(R.string.hilfe, ListDialog.DialogKind.HILFE, new SelectionListener() {
            @Override
            public void onSelected(SelectableItem item) {
                chosen[0] = item;
            }
        }, false);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        // Taps position 1 (id 1), the second of the two help entries; the listener receives it and
        // the dialog closes.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        assertEquals(HelpValue.ID_VideoTutorials, chosen[0].GetId());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void qrScanResultReachesTheScanListener() {
        // Granted so the scan is started at once rather than after a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final String[] scanned = {"none"};
        QrScannerLauncher.startQrScan(activity, new MessageListener() {
            @Override
            public void onMessage(String message) {
                scanned[0] = message;
            }
        });
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertNotNull(scan);

        Intent data = new Intent();
        // A result as a scanner returns it; only the SCAN_RESULT text is expected to reach the
        // listener.
        data.putExtra("SCAN_RESULT", "RACK-0815");
        data.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, data);
        assertEquals("RACK-0815", scanned[0]);
    }

    @Test
    public void cameraPhotoIsHandedToTheCallback() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The target folder under the files dir; the camera intent's output URI points into it.
        final File target = new File(activity.getFilesDir(), "inspection_1");
        final String[] taken = {null, null};
        activity.openCamera(new PhotoCallback() {
            @Override
            public void onPhotoTaken(String path, String title) {
                taken[0] = path;
                taken[1] = title;
            }

            @Override
            public File getTargetFile() {
                return target;
            }
        });
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content URI, which FileProvider builds from the target folder.
        assertEquals("content", output.getScheme());

        // The camera app writes the photo to the given place.
        File photo = new File(target, output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The content does not matter; only the path and the name are checked.
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        assertEquals(photo.getPath(), taken[0]);
        // The title is 36 hex digits and dashes, as in a UUID, followed by .jpg, for example
        // 0f8fad5b-d9cb-469f-a165-70867728950e.jpg.
        assertTrue(taken[1].matches("[0-9a-f-]{36}\\.jpg"));
    }

    @Test
    public void cancelledCameraGivesNoPhoto() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final String[] taken = {null};
        activity.openCamera(new PhotoCallback() {
            @Override
            public void onPhotoTaken(String path, String title) {
                taken[0] = path;
            }

            @Override
            public File getTargetFile() {
                return activity.getFilesDir();
            }
        });
        // RESULT_CANCELED with no data: the callback is never called, so taken stays null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(taken[0]);
    }

    @Test
    public void openFileStartsAViewerWithAContentUri() throws Exception {
        // A file with a .pdf name; the test expects the viewer intent to carry the type
        // application/pdf.
        File report = new File(activity.getFilesDir(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write(new byte[]{'%', 'P', 'D', 'F'});
        }
        activity.openFile(report);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("application/pdf", view.getType());
        // The read grant lets the viewer app open the content URI it is given.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
