/*
 * A scanner screen that keeps every behavior of the zxing CaptureActivity it extends.
 */
package com.dalnotec.mpweb;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScanActivity extends CaptureActivity {
}
