/*
 * Bridges page JavaScript to native barcode scanning, swipe-refresh control and messaging-token
 * fetches on WebViewActivity, which registers it under the name "JsInterface". Each scan method
 * saves a mode value under SCAN_METHOD, plus an ID for some modes, in the activity's private
 * preferences and then launches a zxing scan with ScanActivity. WebViewActivity.onActivityResult
 * later reads those preferences to choose which page function receives the barcode. The mode must
 * therefore be saved before the scan starts.
 */
package com.dalnotec.mpweb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.zxing.integration.android.IntentIntegrator;

public class ScanJsInterface {
    //constants for preference keys
    public static String SCAN_METHOD = "scanMethod";

    /**
     * These values are stored under SCAN_METHOD and matched by equals() in
     * WebViewActivity.onActivityResult, so renaming one breaks that routing.
     */
    public static String SCAN_TASK_PART = "scanTaskPart";
    public static String SCAN_INTERNAL_BARCODE = "scanInternalBarcode";
    public static String SCAN_INVENTORY = "scanInventory";
    public static String SCAN_INVENTORY_KEY = "scanInventoryKey";
    public static String SCAN_EQUIPMENT = "scanEquipment";
    public static String SCAN_EQUIPMENT_KEY = "scanEquipmentKey";
    public static String SCAN_PURCHASE_ORDER_INVENTORY = "scanPurchaseOrderInventory";
    public static String SCAN_INSPECTION = "scanInspection";

    /**
     * Each ID is inserted unquoted as the first argument of the page call, so the page must pass a
     * JavaScript literal such as 42.
     */
    public static String ASSIGNED_TASK_ID = "assignedTaskId";
    public static String INVENTORY_ID = "inventoryId";
    public static String PURCHASE_ORDER_ID = "purchaseOrderId";
    public static String EQUIPMENT_ID = "equipmentId";

    WebViewActivity webViewActivity;

    ScanJsInterface(WebViewActivity mainAct){
        webViewActivity = mainAct;
    }

    /**
     * The scan is started from the activity, so its result arrives in
     * WebViewActivity.onActivityResult under IntentIntegrator.REQUEST_CODE.
     */
    private void startBarcodeScan(){
        IntentIntegrator integrator = new IntentIntegrator(webViewActivity);

        integrator.setCaptureActivity(ScanActivity.class);
        integrator.setPrompt("Center Barcode in Frame");
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(true);
        integrator.initiateScan();
    }

    /**
     * Values stay saved after a scan. An ID from an earlier key scan remains until the same key is
     * written again.
     */
    private void savePreference(String key, String value) {
        SharedPreferences shPref = webViewActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * The activity's swipe methods post the change to a main-looper handler rather than touching
     * the view directly.
     */
    @JavascriptInterface
    public void disableSwipeRefresh(){
        webViewActivity.disableSwipeRefresh();
    }

    @JavascriptInterface
    public void enableSwipeRefresh(){
        webViewActivity.enableSwipeRefresh();
    }

    /**
     * Returns nothing; the token and notification status reach the page later as JavaScript calls.
     */
    @JavascriptInterface
    public void getMessagingToken(){
        webViewActivity.fetchMessagingToken();
    }

    @JavascriptInterface
    public void scanEquipment() {
        Log.d("JsInterface", SCAN_EQUIPMENT);

        savePreference(SCAN_METHOD, SCAN_EQUIPMENT);

        startBarcodeScan();
    }

    @JavascriptInterface
    public void scanEquipmentKey(String equipmentId) {
        Log.d("JsInterface", SCAN_EQUIPMENT_KEY);

        savePreference(SCAN_METHOD, SCAN_EQUIPMENT_KEY);
        savePreference(EQUIPMENT_ID, equipmentId);

        startBarcodeScan();
    }

    @JavascriptInterface
    public void scanInspection() {
        Log.d("JsInterface", SCAN_INSPECTION);

        savePreference(SCAN_METHOD, SCAN_INSPECTION);

        startBarcodeScan();
    }

    @JavascriptInterface
    public void scanInternalBarcode() {
        Log.d("JsInterface", SCAN_INTERNAL_BARCODE);

        savePreference(SCAN_METHOD, SCAN_INTERNAL_BARCODE);

        startBarcodeScan();
    }

    @JavascriptInterface
    public void scanInventory() {
        Log.d("JsInterface", SCAN_INVENTORY);

        savePreference(SCAN_METHOD, SCAN_INVENTORY);

        startBarcodeScan();
    }

    @JavascriptInterface
    public void scanInventoryKey(String inventoryId){
        Log.d("JsInterface", SCAN_INVENTORY_KEY);

        savePreference(SCAN_METHOD, SCAN_INVENTORY_KEY);
        savePreference(INVENTORY_ID, inventoryId);

        startBarcodeScan();
    }

    @JavascriptInterface
    public void scanPurchaseOrderInventory(String purchaseOrderId){
        Log.d("JsInterface", SCAN_PURCHASE_ORDER_INVENTORY);

        savePreference(SCAN_METHOD, SCAN_PURCHASE_ORDER_INVENTORY);
        savePreference(PURCHASE_ORDER_ID, purchaseOrderId);

        startBarcodeScan();
    }

    /**
     * Barcodes starting with fmpWO or fmpPO go to work or purchase orders whatever mode is saved
     * here.
     */
    @JavascriptInterface
    public void scanTaskPart(String assignedTaskId){
        Log.d("JsInterface", SCAN_TASK_PART);

        savePreference(SCAN_METHOD, SCAN_TASK_PART);
        savePreference(ASSIGNED_TASK_ID, assignedTaskId);

        startBarcodeScan();
    }
}
