/*
 * Drives the module's own screen. Its text names the nPlayer package. Its checkbox switches the
 * launcher alias on and off, and the state is read back both from PackageManager and from a
 * freshly created MainActivity.
 */
package torritix.PlayerHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void checkBoxHidesLauncherIcon() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        CheckBox checkBox = activity.findViewById(R.id.cb);
        assertTrue(((TextView) activity.findViewById(R.id.text)).getText().toString().contains("com.newin.nplayer.pro"));
        assertFalse(checkBox.isChecked());

        checkBox.performClick();
        PackageManager pm = activity.getPackageManager();
        // The alias component is what gets switched, not MainActivity itself, so the activity can
        // still be created after the alias is disabled.
        ComponentName alias = new ComponentName(activity, "torritix.PlayerHelper.MainActivityAlias");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
        // A newly created activity reads the disabled alias back as a checked box.
        assertTrue(((CheckBox) Robolectric.setupActivity(MainActivity.class).findViewById(R.id.cb)).isChecked());

        checkBox.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
    }
}
