/*
 * Immediately opens WebViewActivity and finishes itself, so pressing back does not return to this
 * screen.
 */
package com.dalnotec.mpweb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, WebViewActivity.class);
        startActivity(intent);
        finish();
    }

}
