package com.dravanex.checklist.helper;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.resources.StringIds;
import com.dravanex.checklist.activities.CaptureActivityAnyOrientation;
import com.dravanex.checklist.activities.base.ChecklistActivity;

import b.b.a.u.a.a_2;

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
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 61);
        }
        else
        {
            activity.setScanListener(listener);

            //#### scan qr code
            a_2 intentIntegrator = new a_2(activity);
            intentIntegrator.a(activity.getResources().getString(StringIds.qrcode_scannen));
            intentIntegrator.a(CaptureActivityAnyOrientation.class);
            intentIntegrator.a(false);
            intentIntegrator.d();
        }
    }
}
