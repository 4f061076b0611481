/*
 * Shows the photo files of one object in a ViewPager and keeps the database in step with the files
 * on disk: the FileAttachment records and the object's attachment or signature columns. Every
 * change ends in reload, which reads the files again from storage, leaves drawing mode, rebuilds
 * the pages and refreshes the menu. Drawing is a mode held in drawingPage. startDrawing sets it,
 * the adapter then builds a drawing pad for that page, and saveDrawing writes the pad over the
 * photo's file before reloading. Which options menu items are shown depends on that mode and on
 * whether any photo exists.
 */
package com.dravanex.checklist.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.checklist.core.R;
import app.checklist.core.presentation.ItemPresenter;
import app.checklist.core.views.fields.sign.PhotoCallback;
import app.resources.StringIds;
import app.tour.ImageDrawableFragment;
import app.tour.ImageFileFragment;

import com.dravanex.checklist.activities.base.BaseActionbarUpNavigationActivity;
import com.dravanex.checklist.custom_views.DrawingView;
import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.helper.IFileAttachmentable;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The photos of one object, one page each (ImageFileFragment): either its attachments, or, with
 * the extra "signfile", the photo of its signature (the customer's with "customersign"). The
 * object comes as its bundle (EncodeInto). Photos are added from the camera or the gallery,
 * drawn on (the page shown turns into an ImageDrawableFragment until saved) and deleted. A new
 * signature photo replaces the drawn signature and the photo before it.
 */
public class PhotosActivity extends BaseActionbarUpNavigationActivity {

    public static final String EXTRA_SIGNFILE = "signfile";
    public static final String EXTRA_CUSTOMERSIGN = "customersign";
    /**
     * Column name saved after the object's attachment list changes.
     */
    public static final String COL_FILEATTACHMENTS = "fileattachments";

    /**
     * The object the photos belong to. When the extras name none, the screen closes in onCreate.
     */
    private ISettable owner;
    /**
     * True shows only the signature photo (at most one file). False shows the object's
     * attachments.
     */
    private boolean signFile;
    private boolean customerSign;
    /**
     * Shared with the adapter, which reads its size and paths. Every change to it must be followed
     * by notifyDataSetChanged, which reload does.
     */
    private final List<File> files = new ArrayList<>();
    private ViewPager pager;
    private PhotoPagerAdapter pagerAdapter;
    /** The page being drawn on, or -1. */
    private int drawingPage = -1;

    @Override
    public int getLayoutId() {
        return R.layout.activity_photos;
    }

    @Override
    public String getPageTitleText() {
        if (signFile) {
            return getResources().getString(customerSign ? StringIds.kunde_unterschrift : StringIds.pruefer_unterschrift);
        }
        return getResources().getString(StringIds.fotos);
    }

    @Override
    public boolean isArrowLogo() {
        return true;
    }

    @Override
    public int getNavMenuId() {
        return R.id.drawer_inspections_list;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_photos;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras become an empty bundle, so both flags read false and decodeOwner returns
        // null, closing the screen.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        signFile = extras.getBoolean(EXTRA_SIGNFILE, false);
        customerSign = extras.getBoolean(EXTRA_CUSTOMERSIGN, false);
        owner = decodeOwner(extras);
        if (owner == null) {
            getLogger().warn("PhotosActivity", "no object in " + extras.keySet());
            finish();
            // Returns before the pager exists, so nothing below runs on a closed screen.
            return;
        }
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        reload(0);
    }

    /**
     * The first key found wins, checked in this order: point, list, item, inspection.
     */
    private ISettable decodeOwner(Bundle extras) {
        if (extras.containsKey(InspectionPoint.BUNDLE_KEY_ID)) {
            return InspectionPoint.DecodeFrom(extras, getDatabaseHelper());
        }
        if (extras.containsKey(InspectionList.BUNDLE_KEY_ID)) {
            return InspectionList.DecodeFrom(extras, getDatabaseHelper());
        }
        if (extras.containsKey(InspectionItem.BUNDLE_KEY_ID)) {
            return InspectionItem.DecodeFrom(extras, getDatabaseHelper());
        }
        if (extras.containsKey(Inspection.BUNDLE_KEY_ID)) {
            return Inspection.DecodeFrom(extras, getDatabaseHelper());
        }
        return null;
    }

    public ISettable getOwner() {
        return owner;
    }

    /** The photo files shown, in page order. */
    public List<File> getFiles() {
        return files;
    }

    public ViewPager getPager() {
        return pager;
    }

    /**
     * The customer's columns in customer-sign mode, otherwise the inspector's. The same choice is
     * made in drawnColumn and in the FileStorage lookups.
     */
    private String photoColumn() {
        return customerSign ? Inspection.COL_CUSTOMER_SIGN_PHOTO : Inspection.COL_SIGN_PHOTO;
    }

    private String drawnColumn() {
        return customerSign ? Inspection.COL_CUSTOMER_SIGN : Inspection.COL_SIGN;
    }

    /** Reads the files again and shows the given page. */
    private void reload(int page) {
        files.clear();
        if (signFile) {
            File photo = customerSign ? FileStorage.getCustomerSignPhotoFile(owner) : FileStorage.getSignPhotoFile(owner);
            // A signature photo is listed only if it exists as a regular file, so a stale column
            // value shows the empty view.
            if (photo != null && photo.isFile()) {
                files.add(photo);
            }
        } else if (owner instanceof IFileAttachmentable) {
            files.addAll(AttachmentFiles.getAttachmentFiles((IFileAttachmentable) owner));
        }
        // Any reload ends drawing mode, so the pages are rebuilt as plain photos.
        drawingPage = -1;
        pagerAdapter.notifyDataSetChanged();
        findViewById(R.id.no_items).setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        if (!files.isEmpty()) {
            // The page is clamped to the valid range. With 3 files, reload(Integer.MAX_VALUE)
            // shows page 2. After deleting page 2 of 3, reload(2) shows page 1.
            pager.setCurrentItem(Math.max(0, Math.min(page, files.size() - 1)), false);
        }
        invalidateOptionsMenu();
    }

    @Override
    protected void prepareMenu(Menu menu) {
        // While drawing, only Save is offered. Drawing and deleting also need a photo.
        boolean drawing = drawingPage >= 0;
        boolean hasPhoto = !files.isEmpty();
        setVisible(menu, R.id.menu_photo_camera, !drawing);
        setVisible(menu, R.id.menu_photo_gallery, !drawing);
        setVisible(menu, R.id.menu_photo_draw, !drawing && hasPhoto);
        setVisible(menu, R.id.menu_photo_save, drawing);
        setVisible(menu, R.id.menu_photo_delete, !drawing && hasPhoto);
    }

    private static void setVisible(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            // The item is disabled as well as hidden, so it cannot be triggered while hidden.
            item.setVisible(visible).setEnabled(visible);
        }
    }

    @Override
    protected void handleMenuItem(MenuItem item) {
        super.handleMenuItem(item);
        int id = item.getItemId();
        if (id == R.id.menu_photo_camera) {
            openCamera(newPhotoCallback());
        } else if (id == R.id.menu_photo_gallery) {
            pickPhoto(newPhotoCallback());
        } else if (id == R.id.menu_photo_draw) {
            startDrawing();
        } else if (id == R.id.menu_photo_save) {
            saveDrawing();
        } else if (id == R.id.menu_photo_delete) {
            deleteCurrent();
        }
    }

    private PhotoCallback newPhotoCallback() {
        return new PhotoCallback() {
            @Override
            public void onPhotoTaken(String path, String title) {
                addPhoto(path, title);
            }

            @Override
            public File getTargetFile() {
                // The photo is written into the object's attachment folder, which addPhoto
                // expects.
                return new File(FileStorage.getAttachmentDir(owner));
            }
        };
    }

    /**
     * Adds the photo file (already in the object's folder): as an attachment of the object, or as
     * its signature photo, which replaces the drawn signature and the earlier photo.
     */
    public void addPhoto(String path, String title) {
        File file = new File(path);
        FileAttachment attachment = FileAttachment.GetFrom(path, title);
        // If no attachment can be built from the path, or the file is missing, nothing is stored
        // and a toast reports it.
        if (attachment == null || !file.exists()) {
            Toast.makeText(this, getResources().getString(StringIds.android_meldet) + " " + getResources().getString(StringIds.cannot_write_file), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The attachment record is stored before the object's column refers to its id.
            getDatabaseHelper().saveFileAttachment(attachment);
            if (signFile) {
                // The earlier drawn signature and photo are looked up before the columns change. A
                // new signature photo clears the drawn signature and takes the photo column, and
                // both columns are saved.
                File oldDrawn = customerSign ? FileStorage.getCustomerSignFile(owner) : FileStorage.getSignFile(owner);
                File oldPhoto = customerSign ? FileStorage.getCustomerSignPhotoFile(owner) : FileStorage.getSignPhotoFile(owner);
                owner.Set(drawnColumn(), null);
                owner.Set(photoColumn(), attachment.GetId());
                getDatabaseHelper().saveColumn(owner, drawnColumn());
                getDatabaseHelper().saveColumn(owner, photoColumn());
                deleteFile(oldDrawn);
                // The earlier photo is kept when it is the very file just added.
                if (oldPhoto != null && !oldPhoto.equals(file)) {
                    deleteFile(oldPhoto);
                }
            } else if (owner instanceof IFileAttachmentable) {
                ((IFileAttachmentable) owner).AddFileAttachment(attachment.GetId());
                getDatabaseHelper().saveColumn(owner, COL_FILEATTACHMENTS);
            }
            ItemPresenter.getInstance().onSettableSaved(owner, true);
        } catch (Exception e) {
            // On failure nothing is reloaded. The file, and any records already saved, stay as
            // they are.
            getLogger().error("addPhoto", e, owner);
            return;
        }
        // Shows the last page, clamped in reload.
        reload(Integer.MAX_VALUE);
    }

    /** Deletes the photo shown: its record, its link from the object and its file. */
    public void deleteCurrent() {
        if (files.isEmpty()) {
            return;
        }
        int page = pager.getCurrentItem();
        File file = files.get(page);
        // May be null when no record matches the file. The file is then still deleted, and in
        // signature mode the column is still cleared.
        FileAttachment attachment = FileAttachment.GetFrom(file, getDatabaseHelper());
        try {
            if (signFile) {
                owner.Set(photoColumn(), null);
                getDatabaseHelper().saveColumn(owner, photoColumn());
            } else if (owner instanceof IFileAttachmentable && attachment != null) {
                ((IFileAttachmentable) owner).RemoveFileAttachment(attachment.GetId());
                getDatabaseHelper().saveColumn(owner, COL_FILEATTACHMENTS);
            }
            // The record is looked up again by id, so only a record that still exists is deleted.
            if (attachment != null && getDatabaseHelper().getFileAttachment(attachment.GetId()) != null) {
                getDatabaseHelper().deleteFileAttachment(getDatabaseHelper().getFileAttachment(attachment.GetId()));
            }
            ItemPresenter.getInstance().onSettableSaved(owner, true);
        } catch (Exception e) {
            getLogger().error("deleteCurrent", e, owner);
            return;
        }
        // The file is deleted only after the database steps succeed.
        deleteFile(file);
        reload(page);
    }

    /** The page shown becomes a drawing pad holding the photo. */
    public void startDrawing() {
        if (files.isEmpty()) {
            return;
        }
        // Fixes the pad to the page shown. Because the adapter answers POSITION_NONE,
        // notifyDataSetChanged rebuilds the pages and this one becomes an ImageDrawableFragment.
        drawingPage = pager.getCurrentItem();
        pagerAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    /** Writes the drawing over the photo's file and shows the photo again. */
    public void saveDrawing() {
        if (drawingPage < 0) {
            return;
        }
        int page = drawingPage;
        // The fragment last made for this page. If it or its view is gone, or its image is not a
        // DrawingView, nothing is written, but reload still ends drawing mode.
        Fragment fragment = pagerAdapter.getShown(page);
        View view = fragment != null ? fragment.getView() : null;
        if (view != null && view.findViewById(R.id.image) instanceof DrawingView) {
            ((DrawingView) view.findViewById(R.id.image)).saveImage(files.get(page).getPath());
        }
        reload(page);
    }

    public boolean isDrawing() {
        return drawingPage >= 0;
    }

    private void deleteFile(File file) {
        // Listeners are told only about files that were actually deleted.
        if (file != null && file.exists() && file.delete()) {
            AttachmentFiles.notifyFilesRemoved(this, new String[]{file.getPath()});
        }
    }

    /** One page per file; the page being drawn on is an ImageDrawableFragment. */
    private class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Position to the fragment last made for it. Entries are overwritten on each rebuild and
         * never removed.
         */
        private final java.util.HashMap<Integer, Fragment> shown = new java.util.HashMap<>();

        PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            String path = files.get(position).getPath();
            // Only the page matching drawingPage becomes a drawing pad.
            Fragment fragment = position == drawingPage ? ImageDrawableFragment.newInstance(path) : ImageFileFragment.newInstance(path);
            shown.put(position, fragment);
            return fragment;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages are made again on every change, so a page can turn into a pad and back.
            return POSITION_NONE;
        }

        Fragment getShown(int position) {
            return shown.get(position);
        }
    }
}
