// Stand-in for MX Player's player screen: only what the module looks up.
package com.mxtech.videoplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class ActivityScreen extends Activity implements View.OnTouchListener {
    /** The player screen is full screen, without an action bar. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getPackageName() {
        return getApplicationContext().getPackageName();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
