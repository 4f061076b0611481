/*
 * Starts a ZXing QR scan from the given activity when camera permission is already granted.
 * Otherwise it only asks for the permission with request code 61 and returns, so the caller has to
 * call it again once the permission is granted. The listener is handed to the activity before the
 * scan starts.
 */
package com.dravanex.checklist.helper;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.resources.StringIds;
import com.dravanex.checklist.activities.CaptureActivityAnyOrientation;
import com.dravanex.checklist.activities.base.ChecklistActivity;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Helper class that launches the QR scanner
 * <br>Class: com.dravanex.checklist.helper.QrScannerLauncher
 */
public class QrScannerLauncher
{
    public static void startQrScan(ChecklistActivity activity, MessageListener listener)
    {
        // Without camera permission, request it first
        if ( ContextCompat.checkSelfPermission(activity,Manifest.permission.CAMERA)
                !=PackageManager.PERMISSION_GRANTED ) {
            // This branch starts no scan and does not store the listener, so a listener passed on
            // a call that ends up here is dropped.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 61);
        }
        else
        {
            // The listener is set before initiateScan so it is in place on the activity by the
            // time a result comes back.
            activity.setScanListener(listener);

            //#### scan qr code
            IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
            intentIntegrator.setPrompt(activity.getResources().getString(StringIds.qrcode_scannen));
            intentIntegrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
            // Unlocking the orientation lets the capture screen rotate with the device instead of
            // staying fixed.
            intentIntegrator.setOrientationLocked(false);
            intentIntegrator.initiateScan();
        }
    }
}
