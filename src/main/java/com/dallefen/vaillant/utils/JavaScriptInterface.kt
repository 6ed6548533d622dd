/*
 * Exposes two methods to page JavaScript. One opens the ZXing barcode scanner bound to the given
 * HomeFragment, or asks for the camera permission when the stored flag says it is missing. The
 * other asks the hosting BaseActivity to refresh its menu data.
 */
package com.dallefen.vaillant.utils

import android.Manifest
import android.app.Activity
import android.webkit.JavascriptInterface
import androidx.core.app.ActivityCompat
import com.google.zxing.integration.android.IntentIntegrator
import com.dallefen.vaillant.BaseActivity
import com.dallefen.vaillant.CustomScannerActivity
import com.dallefen.vaillant.HomeFragment
import com.dallefen.vaillant.base.App

class JavaScriptInterface(private val activity: Activity, private val fragment: HomeFragment) {
    @JavascriptInterface
    fun openBarcodeScanner() {
        // Reads the stored preference flag, not the system permission state. forSupportFragment
        // delivers the scan result to the fragment rather than the activity.
        if (App.sessionPreferences.getBoolean(SessionPreferences.KEY_CAMERA_PERMISSION))
            IntentIntegrator.forSupportFragment(fragment)
                .setCaptureActivity(CustomScannerActivity::class.java)
                .setOrientationLocked(false)
                .initiateScan()
        else ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.CAMERA),
            12211
        )
    }

    /**
     * Does nothing when the activity is not a BaseActivity.
     */
    @JavascriptInterface
    fun updateNotifications() {
        (activity as? BaseActivity)?.refreshMenuData()
    }
}
