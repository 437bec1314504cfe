// Stand-in for MX Player's media list screen.
package com.mxtech.videoplayer;

import android.app.Activity;

public class ActivityMediaList extends Activity {
}
