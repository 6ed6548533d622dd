package com.dallefen.vaillant

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * Capture activity that JavaScriptInterface hands to IntentIntegrator.
 */
class CustomScannerActivity : CaptureActivity()
