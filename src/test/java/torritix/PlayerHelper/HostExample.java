/*
 * Runs the module the way its two hosts would and prints what each shows. The launcher's entry is
 * resolved to an activity whose text and checkbox state are printed. Host.load then installs the
 * hooks for the nPlayer package, and resuming nPlayer's player screen through the hook table posts
 * notifications, which are listed. The load has to come before the resume, because the resume only
 * runs callbacks already in the table.
 */
package torritix.PlayerHelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.newin.nplayer.activities.NPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the module as its hosts do: the launcher opens its app, Xposed loads it into nPlayer. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void start() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        // An activity-alias resolves with targetActivity set to the real class; a plain activity
        // has none, so its own name is used.
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        Activity main = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class)).setup().get();
        System.out.println("Launcher opens " + info.name + " -> " + target);
        System.out.println(((TextView) main.findViewById(R.id.text)).getText());
        CheckBox checkBox = main.findViewById(R.id.cb);
        System.out.println("[" + (checkBox.isChecked() ? "x" : " ") + "] " + checkBox.getText());

        Host.load("com.newin.nplayer.pro");
        NPlayerActivity player = Robolectric.buildActivity(NPlayerActivity.class).setup().get();
        // The resume goes through XposedBridge.handleHookedMethod, so the module's onResume
        // callbacks run; the onResume that Robolectric's setup makes reaches the member directly.
        Host.resume(player);
        NotificationManager manager = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications())
            System.out.println("Notification (" + notification.getChannelId() + "): "
                    + shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText());
    }
}
