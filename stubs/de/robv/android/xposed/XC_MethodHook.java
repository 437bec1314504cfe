// Stand-in for the Xposed framework's API (the host that loads this module): called members only.
package de.robv.android.xposed;

import java.lang.reflect.Member;

/** Callbacks run around a hooked method or constructor by XposedBridge.handleHookedMethod. */
public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    public static class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        /** Set in a before-callback, this skips the hooked member. */
        public void setResult(Object result) {
            this.result = result;
            returnEarly = true;
        }
    }
}
