/*
 * Acts as the page by calling the JsInterface object that the activity registers on its web view,
 * then plays the barcode scanner's part by answering the activity's started-for-result intent.
 * Each check reads the URL the web view loaded last, which is the JavaScript call that the scan
 * result was turned into. JUnit builds a new instance for every test, so each test starts a fresh
 * activity and no saved scan mode carries over from another test.
 */
package com.dalnotec.mpweb;

import static com.dalnotec.mpweb.WebViewActivityTest.start;
import static com.dalnotec.mpweb.WebViewActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanJsInterfaceTest {
    private final WebViewActivity activity = start(null).get();
    private final ScanJsInterface page = (ScanJsInterface) web(activity).getJavascriptInterface("JsInterface");

    // The scanner hands the barcode back as it does on a device (null: the scan was cancelled)
    private String scanned(String barcode) {
        // Takes the request that the last scan call started; a scan method must be called first,
        // or this is null and the next line throws.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent().putExtra("SCAN_RESULT", barcode);
        // A null barcode is sent as RESULT_CANCELED, still carrying a SCAN_RESULT extra whose
        // value is null.
        shadowOf(activity).receiveResult(scan.intent, barcode == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        // If the result loads nothing, this is still the URL from before, the app URL when nothing
        // has been scanned yet.
        return web(activity).getLastLoadedUrl();
    }

    @Test
    public void scanOpensTheScannerAndTheBarcodeCallsThePage() {
        page.scanTaskPart("42");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Builds the scanner activity from the very intent that was sent, checking that it can be
        // created and set up with it.
        Robolectric.buildActivity(ScanActivity.class, scan.intent).setup();

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "P\"7"));
        // The task part 42 is passed as a bare number and the barcode P"7 as an escaped string
        // literal.
        assertEquals("javascript:App.WorkOrders.scanTaskPart(42, \"P\\\"7\")", web(activity).getLastLoadedUrl());
    }

    @Test
    public void resultsRouteByPrefixThenBySavedMode() {
        page.scanInventoryKey("5");
        // A barcode starting fmpWO goes to work orders with the prefix stripped (fmpWO123 gives
        // "123"), even though the saved mode is inventory key 5.
        assertEquals("javascript:App.WorkOrders.scan(\"123\")", scanned("fmpWO123"));
        page.scanEquipment();
        // Likewise, fmpPO88 goes to purchase orders as "88", overriding the equipment mode.
        assertEquals("javascript:App.PurchaseOrders.scan(\"88\")", scanned("fmpPO88"));
        page.scanInventoryKey("5");
        // A bare fmpWO with nothing after it is not taken as a work order: it falls through to the
        // saved inventory-key mode and is passed whole.
        assertEquals("javascript:App.Inventories.scanKey(5, \"fmpWO\")", scanned("fmpWO"));
        // Unprefixed barcodes follow the mode of the last scan call; the key variants pass their
        // id as a numeric first argument before the barcode.
        page.scanPurchaseOrderInventory("3");
        assertEquals("javascript:App.PurchaseOrders.scanPurchaseOrderInventory(3, \"X1\")", scanned("X1"));
        page.scanInspection();
        assertEquals("javascript:App.Inspections.scanKey(\"X2\")", scanned("X2"));
        page.scanInventory();
        assertEquals("javascript:App.Inventories.scan(\"X3\")", scanned("X3"));
        page.scanEquipmentKey("6");
        assertEquals("javascript:App.Equipments.scanKey(6, \"X4\")", scanned("X4"));
        page.scanEquipment();
        assertEquals("javascript:App.Equipments.scan(\"X5\")", scanned("X5"));
    }

    @Test
    public void unknownBarcodeIsNotRecognizedAndACancelledScanDoesNothing() {
        page.scanInternalBarcode();
        // The internal-barcode mode loads nothing for an unknown barcode: the web view keeps the
        // app URL from start, and a toast names the barcode.
        assertEquals("https://www.webapp.example/", scanned("INT-1"));
        assertEquals("Barcode INT-1 not recognized.", ShadowToast.getTextOfLatestToast());

        page.scanInventory();
        assertEquals("https://www.webapp.example/", scanned(null));
        // A cancelled scan loads nothing and shows no toast; the count of one is the toast from
        // the unrecognized barcode.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
