/*
 * Checks where the module places hooks. Loading into an unrelated package adds nothing, while
 * loading into a player package does. A hook whose class the given loader cannot find is written
 * to the Xposed log.
 */
package torritix.PlayerHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.newin.nplayer.activities.NPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    @Test
    public void onlyPlayerPackagesAreHooked() throws Throwable {
        NPlayerActivity player = Robolectric.buildActivity(NPlayerActivity.class).setup().get();
        NotificationManager manager = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each Host.load clears the hook table first, so this load alone decides what the resume
        // below triggers.
        Host.load("com.example.other");
        Host.resume(player);
        assertEquals(0, shadowOf(manager).size());

        Host.load("com.newin.nplayer.pro");
        Host.resume(player);
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void hookThatCannotBePlacedIsLogged() throws Throwable {
        // MX's classes cannot be found by this class loader.
        Host.load("com.mxtech.videoplayer.ad", new ClassLoader(null) {
        });
        // The first entry under the Xposed tag must name the class that failed to resolve.
        assertTrue(ShadowLog.getLogsForTag("Xposed").get(0).msg.contains("com.mxtech.videoplayer.ActivityScreen"));
    }
}
