// Stand-in for the Xposed framework's API (the host that loads this module): called members only.
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    public static class LoadPackageParam {
        /** Package name of the app being loaded. */
        public String packageName;
        /** Class loader of the app being loaded. */
        public ClassLoader classLoader;
    }
}
