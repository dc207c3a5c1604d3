/*
 * Activity used as the notification tap target; it finishes during onCreate, so it shows no
 * content.
 */
package com.tallemex.tranairlite.ui;

import android.app.Activity;
import android.os.Bundle;

/*
 * Target of notification taps; finishes immediately.
 */
public class BringToFront extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
