package torritix.PlayerHelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.time.Duration;
import java.util.Map;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** The hosts' part for tests and the example: Xposed loading the module, the player calling hooked members. */
final class Host {
    private Host() {
    }

    /** Loads the module as Xposed does, from a fresh hook table, into the app with this package name. */
    static void load(String packageName) throws Throwable {
        load(packageName, Host.class.getClassLoader());
    }

    static void load(String packageName, ClassLoader classLoader) throws Throwable {
        Field hooks = XposedBridge.class.getDeclaredField("hooks");
        hooks.setAccessible(true);
        ((Map<?, ?>) hooks.get(null)).clear();
        Context app = RuntimeEnvironment.getApplication();
        String entry;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init")))) {
            entry = reader.readLine().trim();
        }
        Object module = Class.forName(entry).getDeclaredConstructor().newInstance();
        IXposedHookZygoteInit.StartupParam startup = new IXposedHookZygoteInit.StartupParam();
        startup.modulePath = app.getPackageCodePath();
        ((IXposedHookZygoteInit) module).initZygote(startup);
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = packageName;
        lpparam.classLoader = classLoader;
        ((IXposedHookLoadPackage) module).handleLoadPackage(lpparam);
    }

    /** The app calling a hooked member. */
    static Object call(Member member, Object thisObject, Object... args) throws Throwable {
        return XposedBridge.handleHookedMethod(member, thisObject, args);
    }

    /** Lets the main looper's time move on and runs what falls due. */
    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void resume(Activity activity) throws Throwable {
        call(Activity.class.getDeclaredMethod("onResume"), activity);
    }

    static void pause(Activity activity) throws Throwable {
        call(Activity.class.getDeclaredMethod("onPause"), activity);
    }
}
