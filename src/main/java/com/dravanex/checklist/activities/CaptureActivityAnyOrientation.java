package com.dravanex.checklist.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scanner screen of zxing-android-embedded, declared in the manifest without a fixed
 * screen orientation, so it follows the device (QrScannerLauncher unlocks the orientation).
 */
public class CaptureActivityAnyOrientation extends CaptureActivity {
}
