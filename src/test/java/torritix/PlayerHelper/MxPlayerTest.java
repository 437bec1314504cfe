/*
 * Exercises the module loaded into MX Player's package, with each test starting from a fresh hook
 * table and an ActivityScreen and calling hooked members through Host so that the module's
 * callbacks run. The preferences file named after the package holds the speed under 倍速, the switch
 * under 防止画面被遮挡 and a value under 升级. Tests write these before resuming and read them after saves.
 * The touch tests first hand a player over through PlaybackController.setPlayer. Host.idle
 * advances the main looper so that delayed work, such as the 300 ms long press, falls due.
 */
package torritix.PlayerHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.mxtech.media.FFPlayer;
import com.mxtech.videoplayer.ActivityMediaList;
import com.mxtech.videoplayer.ActivityScreen;
import com.mxtech.videoplayer.App;
import com.mxtech.videoplayer.widget.PlaybackController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * App's getPackageName returns MX's package name, so the application context matches the package
 * passed to Host.load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class MxPlayerTest {
    private ActivityScreen screen;
    private SharedPreferences preferences;
    private NotificationManager manager;

    @Before
    public void loadIntoMx() throws Throwable {
        Host.load("com.mxtech.videoplayer.ad");
        // Hooks are installed before the screen is built, but setup calls the screen's members
        // directly. None of the callbacks run until a test calls through Host.
        screen = Robolectric.buildActivity(ActivityScreen.class).setup().get();
        // The file name is the package name followed by _preferences, and the module reads and
        // writes its keys here.
        preferences = screen.getSharedPreferences("com.mxtech.videoplayer.ad_preferences", Context.MODE_PRIVATE);
        manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void playerScreenShowsOngoingNotification() throws Throwable {
        // 倍速 is stored as an int here. After the resume it reads back as the string "3" and 升级
        // reads 1, so resuming rewrites an int 倍速 as a string.
        preferences.edit().putInt("倍速", 3).apply();
        Host.resume(screen);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("播放器功能扩展", shadowOf(notification).getContentTitle());
        assertEquals("设置长按加速的倍速", shadowOf(notification).getContentText());
        assertEquals("默认通知", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("3", preferences.getString("倍速", null));
        assertEquals(1, preferences.getInt("升级", 0));

        // Pausing removes the notification, and resuming an activity that is not the player screen
        // does not post one.
        Host.pause(screen);
        assertEquals(0, shadowOf(manager).size());
        Host.resume(Robolectric.buildActivity(ActivityMediaList.class).setup().get());
        assertEquals(0, shadowOf(manager).size());
    }

    /** Taps the notification and returns the dialog shown. */
    private AlertDialog openDialog() throws Throwable {
        // send fires the notification's pending intent, and idle(0) runs whatever that queued on
        // the main looper before the latest dialog is read.
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        Host.idle(0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void settingsDialogSavesSpeedAndSwitch() throws Throwable {
        preferences.edit().putString("倍速", "2.5").apply();
        Host.resume(screen);
        AlertDialog dialog = openDialog();
        EditText speed = dialog.findViewById(R.id.bs);
        // A stored "2.5" is shown with two decimals, as 2.50.
        assertEquals("2.50", speed.getText().toString());
        View content = (View) dialog.findViewById(R.id.DSpeed).getParent();
        // The dialog's custom content uses the same left padding as the message view.
        assertEquals(dialog.findViewById(android.R.id.message).getPaddingLeft(), content.getPaddingLeft());

        // Saving rounds to two decimals: 2.456 is stored as 2.46, and the toast repeats that
        // value.
        speed.setText("2.456");
        dialog.findViewById(R.id.save).performClick();
        assertEquals("2.46", preferences.getString("倍速", null));
        assertEquals("长按加速设置：2.46倍", ShadowToast.getTextOfLatestToast());
        // An empty field and a lone "." are rejected, and the stored value stays 2.46.
        speed.setText("");
        dialog.findViewById(R.id.save).performClick();
        assertEquals("2.46", preferences.getString("倍速", null));
        speed.setText(".");
        dialog.findViewById(R.id.save).performClick();
        assertEquals("2.46", preferences.getString("倍速", null));

        Switch prevent = dialog.findViewById(R.id.sw1);
        // Inside MX the switch is visible. Turning it on saves 防止画面被遮挡 as true and shows the
        // 重新播放生效 toast.
        assertEquals(View.VISIBLE, prevent.getVisibility());
        assertFalse(prevent.isChecked());
        prevent.performClick();
        assertTrue(preferences.getBoolean("防止画面被遮挡", false));
        assertEquals("重新播放生效", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogIsRebuiltOnlyForAnotherScreen() throws Throwable {
        Host.resume(screen);
        AlertDialog first = openDialog();
        first.dismiss();
        // Reopening on the same screen reshows the dismissed dialog object rather than building a
        // new one.
        assertSame(first, openDialog());
        assertTrue(first.isShowing());

        first.dismiss();
        // Resuming a different ActivityScreen makes the next tap build a new dialog.
        Host.resume(Robolectric.buildActivity(ActivityScreen.class).setup().get());
        assertNotSame(first, openDialog());
    }

    /** The player screen under test, recording the views its touch handler is called with. */
    public static class CountingScreen extends ActivityScreen {
        /**
         * Views in call order; the test compares the whole list, including its length.
         */
        final List<View> touched = new ArrayList<>();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touched.add(v);
            return false;
        }
    }

    /** A player whose class declares only the speed getter. */
    public static class GetterOnlyPlayer extends FFPlayer {
        @Override
        public double getSpeed() {
            // Because only the getter is redeclared, a lookup of this class's declared methods
            // finds getSpeed but not setSpeed. The log assertion below shows the setter as null.
            return super.getSpeed();
        }
    }

    private void handOver(FFPlayer player) throws Throwable {
        // Passing the player through the hooked setPlayer lets the module's callback see it; the
        // tests then check speed changes on that same object.
        Host.call(PlaybackController.class.getDeclaredMethod("setPlayer", FFPlayer.class), new PlaybackController(screen), player);
    }

    private Object touch(View view, int action, float x) throws Throwable {
        Method onTouch = ActivityScreen.class.getDeclaredMethod("onTouch", View.class, MotionEvent.class);
        // Each event is at y = 10 with the given x, and the screen is the handler's this.
        return Host.call(onTouch, screen, view, MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    /** Resumes the screen, hands the player over and holds a finger on the screen for 300 ms. */
    private View longPress(FFPlayer player) throws Throwable {
        Host.resume(screen);
        handOver(player);
        View view = new View(screen);
        touch(view, MotionEvent.ACTION_DOWN, 10);
        // 300 ms of looper time lets the delayed long-press work run; NPlayerTest shows that 100
        // ms is too short.
        Host.idle(300);
        return view;
    }

    @Test
    public void longPressSpeedsUpAndKeepsChosenSpeed() throws Throwable {
        FFPlayer player = new FFPlayer();
        View view = longPress(player);
        // While pressed, the player runs at 2 but chosenSpeed stays 1, so the user's chosen speed
        // is kept.
        assertEquals(2, player.getSpeed(), 0);
        assertEquals(1, player.chosenSpeed, 0);
        assertEquals("当前倍速：2.0倍", ShadowToast.getTextOfLatestToast());
        // Lifting returns true, consuming the event, and brings the speed back to 1 with a
        // matching toast.
        assertEquals(true, touch(view, MotionEvent.ACTION_UP, 10));
        assertEquals(1, player.getSpeed(), 0);
        assertEquals("当前倍速：1.0倍", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageOneReappliesRunningSpeedUp() throws Throwable {
        FFPlayer player = new FFPlayer();
        longPress(player);
        Method handleMessage = FFPlayer.class.getDeclaredMethod("handleMessage", Message.class);
        // setSpeed is called directly, outside the hooks, to undo the speed-up before the messages
        // are sent.
        player.setSpeed(1);
        Host.call(handleMessage, player, Message.obtain(null, 1));
        assertEquals("the first message after a new player is skipped", 1, player.getSpeed(), 0);
        Host.call(handleMessage, player, Message.obtain(null, 2));
        assertEquals(1, player.getSpeed(), 0);
        // The first message 1 after the handover was skipped and message 2 did nothing, so this
        // second message 1 puts 2 back while chosenSpeed stays 1.
        Host.call(handleMessage, player, Message.obtain(null, 1));
        assertEquals(2, player.getSpeed(), 0);
        assertEquals(1, player.chosenSpeed, 0);
    }

    @Test
    public void playersOwnSpeedIsTheNextDefault() throws Throwable {
        FFPlayer player = new FFPlayer();
        handOver(player);
        // getInt is taken from the implementation class, because the hook table is keyed by that
        // exact member.
        Method getInt = Class.forName("android.app.SharedPreferencesImpl").getDeclaredMethod("getInt", String.class, int.class);
        assertEquals(100, Host.call(getInt, preferences, "default_playback_speed", 100));
        Host.call(FFPlayer.class.getDeclaredMethod("setSpeed", double.class), player, 1.5);
        // default_playback_speed reads as the player's speed times 100: it is 100 at speed 1 and
        // 150 after setSpeed(1.5). The default passed for any other key is returned unchanged.
        assertEquals(150, Host.call(getInt, preferences, "default_playback_speed", 100));
        assertEquals(7, Host.call(getInt, preferences, "other", 7));
    }

    @Test
    public void moveThenLiftReplaysTouchOnFirstChild() throws Throwable {
        handOver(new FFPlayer());
        CountingScreen counting = Robolectric.buildActivity(CountingScreen.class).setup().get();
        FrameLayout group = new FrameLayout(counting);
        View child = new View(counting);
        group.addView(child);
        Method onTouch = ActivityScreen.class.getDeclaredMethod("onTouch", View.class, MotionEvent.class);
        // Down, move and up are sent to the group at x = 30 through the hooked onTouch.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            Host.call(onTouch, counting, group, MotionEvent.obtain(0, 0, action, 30, 10, 0));
        // The three events reach the screen with the group. After a lift that follows a move, two
        // more calls arrive with the group's first child.
        assertEquals(Arrays.asList(group, group, group, child, child), counting.touched);
    }

    @Test
    public void playerWithoutAccessorsLeavesSpeedUpOff() throws Throwable {
        FFPlayer player = new GetterOnlyPlayer();
        longPress(player);
        assertTrue(ShadowLog.getLogsForTag("Xposed").get(0).msg.matches("长按加速报错：方法未找到 > 设置倍速：null \\| 获取倍速：.*getSpeed\\(\\)"));
        // The speed-up stays off, and the player keeps its speed of 1.
        assertEquals(1, player.getSpeed(), 0);
    }

    /** Inflates a layout into the screen's content view and builds the next FrameLayout, as the app does. */
    private FrameLayout inflateScreenLayout(ViewGroup content) throws Throwable {
        Method inflate = LayoutInflater.class.getDeclaredMethod("inflate", int.class, ViewGroup.class, boolean.class);
        // With attach set to true, the layout's root becomes the content view's child at index 0,
        // which the test inspects.
        Host.call(inflate, screen.getLayoutInflater(), R.layout.activity_main, content, true);
        Constructor<FrameLayout> frameLayout = FrameLayout.class.getDeclaredConstructor(Context.class, AttributeSet.class, int.class, int.class);
        // The constructor is called with a null thisObject, and XposedBridge returns the new
        // FrameLayout as the result.
        return (FrameLayout) Host.call(frameLayout, null, screen, null, 0, 0);
    }

    @Test
    public void preventCoveredPicture() throws Throwable {
        ViewGroup content = screen.findViewById(android.R.id.content);
        FrameLayout off = inflateScreenLayout(content);
        // With the preference unset, the FrameLayout does not fit system windows and the inflated
        // root still clips its children.
        assertFalse(off.getFitsSystemWindows());
        assertTrue(((ViewGroup) content.getChildAt(0)).getClipChildren());

        preferences.edit().putBoolean("防止画面被遮挡", true).apply();
        // The first layout is removed so that the new root is again at index 0.
        content.removeAllViews();
        FrameLayout on = inflateScreenLayout(content);
        // With 防止画面被遮挡 on, the next FrameLayout fits system windows, and the root stops clipping
        // both its children and its padding.
        assertTrue(on.getFitsSystemWindows());
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        assertFalse(root.getClipChildren());
        assertFalse(root.getClipToPadding());
    }

    @Test
    public void listTextShowsAtMostSevenLines() throws Throwable {
        Method findViewById = View.class.getDeclaredMethod("findViewById", int.class);
        // The same lookups run on the media list first and then on the player screen, to compare
        // the two.
        for (Context context : new Context[]{Robolectric.buildActivity(ActivityMediaList.class).setup().get(), screen}) {
            LinearLayout list = new LinearLayout(context);
            TextView multi = new TextView(context);
            multi.setId(R.id.text);
            TextView single = new TextView(context);
            single.setId(R.id.DSpeed);
            single.setMaxLines(1);
            list.addView(multi);
            list.addView(single);
            Host.call(findViewById, list, R.id.text);
            Host.call(findViewById, list, R.id.DSpeed);
            // In the media list, the multi-line view with id text is capped at 7 lines. On the
            // player screen it keeps Integer.MAX_VALUE. The DSpeed view, already limited to one
            // line, keeps 1.
            assertEquals(context instanceof ActivityMediaList ? 7 : Integer.MAX_VALUE, multi.getMaxLines());
            assertEquals(1, single.getMaxLines());
        }
    }
}
