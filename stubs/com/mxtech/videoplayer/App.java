// Stand-in for MX Player's application: it presents MX's package name.
package com.mxtech.videoplayer;

import android.app.Application;

public class App extends Application {
    @Override
    public String getPackageName() {
        return "com.mxtech.videoplayer.ad";
    }
}
