// Stand-in for nPlayer's video view: its speed getter and setter and its touch handler.
package com.newin.nplayer.media.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class NPlayerVideoViewV2 extends View {
    private double playbackRate = 1;

    public NPlayerVideoViewV2(Context context) {
        super(context);
    }

    public double getPlaybackRate() {
        return playbackRate;
    }

    public void setPlaybackRate(double rate) {
        playbackRate = rate;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
