// Stand-in for the Xposed framework's AndroidAppHelper: called members only.
package android.app;

public final class AndroidAppHelper {
    private AndroidAppHelper() {
    }

    public static Application currentApplication() {
        return ActivityThread.currentApplication();
    }

    public static String currentPackageName() {
        return currentApplication().getPackageName();
    }
}
