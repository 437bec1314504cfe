// Stand-in for nPlayer's list screen.
package com.newin.nplayer.activities;

import android.app.Activity;

public class MainActivity extends Activity {
}
