/*
 * Exercises the module loaded into nPlayer's package. Setup resumes the player screen through the
 * hooks. Touches go to NPlayerVideoViewV2.onTouchEvent through Host.call, so the module's
 * callbacks see them. A down held for 300 ms of looper time changes the playback rate, and the up
 * restores the rate set before the press. The tests cover the rate chosen for a press, the inputs
 * that cancel it, the dialog opened from the notification and the hiding of the view with id
 * new_file_icon.
 */
package torritix.PlayerHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.newin.nplayer.activities.NPlayerActivity;
import com.newin.nplayer.media.widget.NPlayerVideoViewV2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class NPlayerTest {
    private NPlayerActivity screen;
    private NPlayerVideoViewV2 video;
    private Method onTouchEvent;

    @Before
    public void loadIntoNPlayer() throws Throwable {
        Host.load("com.newin.nplayer.pro");
        screen = Robolectric.buildActivity(NPlayerActivity.class).setup().get();
        Host.resume(screen);
        video = new NPlayerVideoViewV2(screen);
        onTouchEvent = NPlayerVideoViewV2.class.getDeclaredMethod("onTouchEvent", MotionEvent.class);
    }

    private Object touch(int action, float x, float y) throws Throwable {
        return Host.call(onTouchEvent, video, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Presses at the given speed for 300 ms, returns the speed it then plays at, lifts and checks that speed and lift. */
    private double longPressAt(double rate) throws Throwable {
        video.setPlaybackRate(rate);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        Host.idle(300);
        double during = video.getPlaybackRate();
        // The lift returns true only when the press changed the rate, so the up event is consumed
        // only after a speed-up.
        assertEquals(during != rate, touch(MotionEvent.ACTION_UP, 10, 10));
        assertEquals(rate, video.getPlaybackRate(), 0);
        return during;
    }

    @Test
    public void longPressSpeedsUpAndLiftRestores() throws Throwable {
        assertEquals(2, longPressAt(1), 0);
    }

    @Test
    public void speedRule() throws Throwable {
        // With no stored 倍速, a press at 2 or 2.5 plays at 3, and a press at 3.5 or 4 plays at 4.
        assertEquals(3, longPressAt(2), 0);
        assertEquals(3, longPressAt(2.5), 0);
        assertEquals(4, longPressAt(3.5), 0);
        assertEquals(4, longPressAt(4), 0);
        // xposed_init.preferences is the module's preference object, reached statically; storing
        // "1.5" makes the next press at 1 play at 1.5.
        xposed_init.preferences.edit().putString("倍速", "1.5").apply();
        assertEquals(1.5, longPressAt(1), 0);
    }

    @Test
    public void shortTapMoveOrSecondFingerCancels() throws Throwable {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A press held for 100 ms is too short: the lift is not consumed, and waiting afterwards
        // leaves the rate at 1.
        Host.idle(100);
        assertEquals(false, touch(MotionEvent.ACTION_UP, 10, 10));
        Host.idle(300);
        assertEquals(1, video.getPlaybackRate(), 0);

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A 6-pixel move before the delay ends cancels the press, and the later lift is not
        // consumed.
        touch(MotionEvent.ACTION_MOVE, 16, 10);
        Host.idle(300);
        assertEquals(1, video.getPlaybackRate(), 0);
        assertEquals(false, touch(MotionEvent.ACTION_UP, 16, 10));

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // Two moves of 4 pixels each, ending 8 pixels from the down point, also cancel the press.
        touch(MotionEvent.ACTION_MOVE, 14, 10);
        touch(MotionEvent.ACTION_MOVE, 18, 10);
        Host.idle(300);
        assertEquals(1, video.getPlaybackRate(), 0);
        assertEquals(false, touch(MotionEvent.ACTION_UP, 18, 10));

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = coords[0].y = 10;
        // A move event carrying two pointers, with ids 0 and 1, cancels the pending press.
        Host.call(onTouchEvent, video, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        Host.idle(300);
        assertEquals(1, video.getPlaybackRate(), 0);
    }

    @Test
    public void settingsDialogHidesSwitchOutsideMx() throws Throwable {
        NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        Host.idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Outside MX, the sw1 switch in the settings dialog is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.sw1).getVisibility());
    }

    @Test
    public void newFileIconIsHidden() throws Throwable {
        Method setVisibility = View.class.getDeclaredMethod("setVisibility", int.class);
        View icon = new View(screen);
        icon.setId(R.id.new_file_icon);
        View other = new View(screen);
        other.setId(R.id.text);
        Host.call(setVisibility, icon, View.VISIBLE);
        Host.call(setVisibility, other, View.VISIBLE);
        // The hooked setVisibility turns VISIBLE into GONE for the new_file_icon id and leaves
        // views with other ids unchanged.
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(View.VISIBLE, other.getVisibility());
    }
}
