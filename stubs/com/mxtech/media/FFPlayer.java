// Stand-in for MX Player's player: a speed getter and setter and the speed the app keeps.
package com.mxtech.media;

import android.os.Message;

public class FFPlayer {
    /** The speed last set, which the app keeps as the user's choice. */
    public double chosenSpeed = 1;
    private double speed = 1;

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
        chosenSpeed = speed;
    }

    public void handleMessage(Message msg) {
    }
}
