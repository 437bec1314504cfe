// Stand-in for the Xposed framework's XModuleResources: the resources of a module's APK.
package android.content.res;

import android.app.ActivityThread;

public class XModuleResources extends Resources {
    private XModuleResources(AssetManager assets, Resources base) {
        super(assets, base.getDisplayMetrics(), base.getConfiguration());
    }

    /** Resources over the APK at path; origRes, if given, lends its display metrics and configuration. */
    public static XModuleResources createInstance(String path, Resources origRes) {
        AssetManager assets = new AssetManager();
        assets.addAssetPath(path);
        return new XModuleResources(assets, origRes != null ? origRes : ActivityThread.currentApplication().getResources());
    }
}
