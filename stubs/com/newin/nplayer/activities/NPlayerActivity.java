// Stand-in for nPlayer's player screen.
package com.newin.nplayer.activities;

import android.app.Activity;

public class NPlayerActivity extends Activity {
}
