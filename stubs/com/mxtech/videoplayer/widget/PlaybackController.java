// Stand-in for MX Player's playback controller: the view that is handed the player.
package com.mxtech.videoplayer.widget;

import android.content.Context;
import android.view.View;

import com.mxtech.media.FFPlayer;

public class PlaybackController extends View {
    public PlaybackController(Context context) {
        super(context);
    }

    public void setPlayer(FFPlayer player) {
    }
}
