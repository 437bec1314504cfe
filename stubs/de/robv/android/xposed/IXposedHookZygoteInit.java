// Stand-in for the Xposed framework's API (the host that loads this module): called members only.
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
    void initZygote(StartupParam startupParam) throws Throwable;

    class StartupParam {
        /** Path of the module's APK. */
        public String modulePath;
    }
}
