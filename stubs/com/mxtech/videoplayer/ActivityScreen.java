// Stand-in for MX Player's player screen: only what the module looks up.
package com.mxtech.videoplayer;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public class ActivityScreen extends Activity implements View.OnTouchListener {
    @Override
    public String getPackageName() {
        return getApplicationContext().getPackageName();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
