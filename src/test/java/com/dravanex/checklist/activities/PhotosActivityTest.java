/*
 * Drives the photo screen under Robolectric on a saved sample inspection that is opened for its
 * customer signature, with both sign extras set to true. setUp grants the camera permission,
 * points FileStorage at this test's folders, empties FileProvider's root cache, saves a
 * SampleInspection through a DbTestActivity's database helper and starts PhotosActivity with the
 * inspection encoded in the intent extras. Each test acts through menu items or addPhoto, idles
 * the main looper so posted work runs, and then checks the file on disk, the stored inspection and
 * the screen's file list and pager.
 */
package com.dravanex.checklist.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import app.checklist.core.R;

import com.dravanex.checklist.custom_views.DrawingView;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.database.DbTestActivity;
import com.dravanex.checklist.helper.database.SampleInspection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

/** The photos screen on a saved inspection's customer signature. */
@RunWith(RobolectricTestRunner.class)
public class PhotosActivityTest {

    /**
     * Only created, never resumed; it supplies the database helper and context for the sample, so
     * tearDown destroys it after the photo screen.
     */
    private ActivityController<DbTestActivity> dbScreen;
    private AppDatabaseHelper db;
    private SampleInspection sample;
    private ActivityController<PhotosActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Granted before the screen starts, so the camera menu item can lead straight to the
        // capture intent the first test reads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // this test's app folders (FileStorage and FileProvider keep the first ones they saw)
        FileStorage.init(RuntimeEnvironment.getApplication());
        // Has to run before the screen is set up, since the camera test builds a content URI for
        // the output file.
        forgetFileProviderRoots();
        dbScreen = Robolectric.buildActivity(DbTestActivity.class).create();
        db = dbScreen.get().getDatabaseHelper();
        // Saved before the intent is built, so the inspection row exists when the screen loads it
        // and when the tests read it back by id.
        sample = new SampleInspection(db, dbScreen.get());
        sample.save(db);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotosActivity.class);
        Bundle args = new Bundle();
        sample.inspection.EncodeInto(args);
        intent.putExtras(args);
        // Both flags make the screen work on the customer signature, which the first test then
        // finds through GetCustomerSignPhoto.
        intent.putExtra(PhotosActivity.EXTRA_SIGNFILE, true);
        intent.putExtra(PhotosActivity.EXTRA_CUSTOMERSIGN, true);
        // setup() runs create, start, postCreate, resume and visible, so every test begins on a
        // shown screen.
        controller = Robolectric.buildActivity(PhotosActivity.class, intent).setup();
    }

    @After
    public void tearDown() {
        // The photo screen ends first; the database screen it relied on ends after it.
        controller.pause().stop().destroy();
        dbScreen.destroy();
    }

    @Test
    public void aPhotoFromTheCameraBecomesTheCustomerSignature() throws Exception {
        PhotosActivity screen = controller.get();
        // The fresh sample has no signature photo yet.
        assertEquals(0, screen.getFiles().size());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_photo_camera));
        // Runs what the menu click posted to the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // the camera app writes the photo where it was asked to
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the last segment of the content URI is used as the file name inside the inspection
        // folder; a URI ending in abc.jpg becomes that folder's abc.jpg.
        File photo = new File(FileStorage.getInspectionPath(sample.inspection), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40x20 JPEG, so the screen can decode whatever file it picks up.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The data intent is null, as a camera app may return when EXTRA_OUTPUT was given, so the
        // screen has to go by the file it asked for.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        // Read again from the database rather than from sample.inspection, so the checks cover
        // what was stored.
        Inspection saved = db.getInspection(sample.inspection.GetId());
        assertEquals(photo, FileStorage.getCustomerSignPhotoFile(saved));
        assertTrue(db.getFileAttachment(saved.GetCustomerSignPhoto()) != null);
        assertEquals(1, screen.getFiles().size());
        assertEquals(1, screen.getPager().getAdapter().getCount());
    }

    @Test
    public void aDrawingOnThePhotoIsWrittenIntoItsFile() throws Exception {
        PhotosActivity screen = controller.get();
        // A random UUID name keeps this file apart from any other in the inspection folder.
        File photo = new File(FileStorage.getInspectionPath(sample.inspection), java.util.UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.addPhoto(photo.getPath(), photo.getName());
        shadowOf(Looper.getMainLooper()).idle();
        // Taken after the add has settled, so the later comparison sees only what the save wrote.
        long before = photo.length();

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_photo_draw));
        shadowOf(Looper.getMainLooper()).idle();
        DrawingView pad = (DrawingView) screen.getPager().findViewById(R.id.image);
        // Robolectric lays nothing out on its own; measuring and laying out at 300x300 gives the
        // pad a size, which the saved bitmap's width of 300 then reflects.
        pad.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        // One stroke of three events 10 ms apart: down at (10,10), move to (200,250), up at
        // (280,40), with no meta state.
        pad.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 250, 0));
        pad.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 280, 40, 0));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_photo_save));
        shadowOf(Looper.getMainLooper()).idle();
        // Save leaves drawing mode and writes the drawing over the photo file.
        assertTrue(!screen.isDrawing());
        assertTrue(photo.length() != before);
        assertEquals(300, BitmapFactory.decodeFile(photo.getPath()).getWidth());
    }

    @Test
    public void deletingTheShownPhotoRemovesItsFileAndLink() throws Exception {
        PhotosActivity screen = controller.get();
        File photo = new File(FileStorage.getInspectionPath(sample.inspection), java.util.UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.addPhoto(photo.getPath(), photo.getName());
        assertEquals(1, screen.getFiles().size());

        // Delete acts on the shown photo, which is the only one here; the asserts hold straight
        // after the call without idling the looper.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_photo_delete));
        assertEquals(0, screen.getFiles().size());
        assertTrue(!photo.exists());
        // The signature link on the stored inspection is cleared, not only the file.
        assertNull(db.getInspection(sample.inspection.GetId()).GetCustomerSignPhoto());
    }

    /**
     * FileProvider keeps the roots it read first in a static cache; each test's app has other
     * folders, so the cache is emptied for it.
     */
    static void forgetFileProviderRoots() throws Exception {
        // sCache is a private static map inside FileProvider, so it is reached by reflection and
        // cleared in place.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
