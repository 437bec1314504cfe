/*
 * Entry point of the Xposed module. `initZygote` records the module path, and `handleLoadPackage`
 * runs `hookPackage` for each app that loads. Only the MX player packages and the nPlayer pro
 * package get hooks; every other app returns early. MX gets hooks that keep the picture clear of
 * the system bars and hooks that feed a `LongPressSpeed` with the player instance, touches and
 * speed changes. nPlayer gets a touch hook and a hook that hides an icon. Both players then get a
 * line cap for list text and the lifecycle hook. `LongPressSpeed` works as a timer: touch down
 * schedules `run` after 300 ms, `run` raises the speed, and lifting the finger restores it.
 */
package torritix.PlayerHelper;

import android.app.Activity;
import android.app.AndroidAppHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressWarnings("ConstantConditions")
public class xposed_init implements IXposedHookLoadPackage, IXposedHookZygoteInit {
    /**
     * Set by `ActivityLifecycleHook` on each player resume; it is null until the first resume in
     * the process.
     */
    public static SharedPreferences preferences;
    /**
     * Filled once in `initZygote` and used by `SettingsReceiver` to load the module's layout.
     */
    public static String modulePath;

    public void hookPackage(final XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
        if (lpparam.packageName.startsWith("com.mxtech.videoplayer.")) {
            // 防止画面被遮挡
            XC_MethodHook preventObscured = new XC_MethodHook() {
                int layoutId;
                boolean needSetFit;

                @Override
                public void beforeHookedMethod(MethodHookParam param) {
                    // The first inflate into the Activity's content root while the MX screen is
                    // active records that layout id, and later inflates must use the same id. Each
                    // match arms `needSetFit` for the next 4-argument `FrameLayout` constructor.
                    if (param.args.length == 3) {
                        if (layoutId == 0) {
                            ViewGroup vp = (ViewGroup) param.args[1];
                            // setContentView
                            if (vp == null || vp.getId() != android.R.id.content) return;
                            // MX的界面
                            if (!vp.getContext().getClass().getName().endsWith("ActivityScreen")) return;
                            layoutId = (int) param.args[0];
                        } else {
                            if ((int) param.args[0] != layoutId) return;
                        }
                        needSetFit = true;
                    }
                }

                @Override
                public void afterHookedMethod(MethodHookParam param) {
                    // Reads the flag from the running application instead of the static field,
                    // because inflation can happen before any `onResume` has set it.
                    Context context = AndroidAppHelper.currentApplication();
                    SharedPreferences pf = context.getSharedPreferences(AndroidAppHelper.currentPackageName() + "_preferences", Context.MODE_PRIVATE);
                    if (!pf.getBoolean("防止画面被遮挡", false)) return;
                    if (param.args.length == 4) {
                        if (needSetFit) {
                            // Consumed by the first `FrameLayout` built after an armed inflate, so
                            // only that one view gets `setFitsSystemWindows`.
                            needSetFit = false;
                            ((View) param.thisObject).setFitsSystemWindows(true);
                        }
                    } else if ((int) param.args[0] == layoutId && param.args.length == 3) {
                        // Takes the first child of the inflated view and turns off clipping, so
                        // content drawn into the inset area stays visible.
                        ViewGroup vp = (ViewGroup) ((ViewGroup) param.getResult()).getChildAt(0);
                        vp.setClipChildren(false);
                        vp.setClipToPadding(false);
                    }
                }
            };
            // --android.content.res.Resources
            // XmlResourceParser getLayout (int id)
            XposedHelpers.findAndHookMethod(Resources.class, "getLayout", int.class, preventObscured);
            // --android.view.LayoutInflater
            // View inflate (int resource, ViewGroup root, boolean attachToRoot)
            XposedHelpers.findAndHookMethod(LayoutInflater.class, "inflate", int.class, ViewGroup.class, boolean.class, preventObscured);
            // --android.widget.FrameLayout
            // FrameLayout (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
            XposedHelpers.findAndHookConstructor(FrameLayout.class, Context.class, AttributeSet.class, int.class, int.class, preventObscured);

            // 长按加速需要操作的类
            Class<?> activityScreen = lpparam.classLoader.loadClass("com.mxtech.videoplayer.ActivityScreen");
            // 长按加速
            final XC_MethodHook screenHook = new XC_MethodHook() {
                // Created on the first `setPlayer` call, once the player's rate accessors have
                // been found.
                private LongPressSpeed longPressSpeed;
                // 重放动作
                private boolean dispatchMotionEvent;
                // 跳过一次效果
                private boolean skipSet;
                // 当前播放倍速
                private double rate;
                // 长按加速是否可用
                private boolean available = true;

                @Override
                public void beforeHookedMethod(MethodHookParam param) throws Throwable {
                    // available turns false when the rate accessors are not found, and this
                    // before-hook then does nothing for the rest of the process.
                    if (!available) return;
                    // Two arguments cover both `onTouch(View, MotionEvent)` and
                    // `SharedPreferencesImpl.getInt(String, int)`; the `View` check limits touch
                    // handling to the first. One argument covers `setPlayer`, `handleMessage` and
                    // the player's rate setter.
                    if (param.args.length == 2) {
                        if (param.args[0] instanceof View)
                            longPressSpeed.handleTouch((MotionEvent) param.args[1], param);
                    } else if (param.args.length == 1) {
                        Object p = param.args[0];
                        // A `Double` argument means the rate setter ran. `run` sets `skipCount` to
                        // 2, so the speed-up call and the later restore call are not recorded as
                        // the normal speed.
                        if (p instanceof Double) {
                            // 需要跳过该效果
                            if (longPressSpeed.skipCount == 0) {
                                rate = (double) p;
                            } else {
                                --longPressSpeed.skipCount;
                            }
                        } else {
                            // 播放器实例生成
                            if (param.thisObject instanceof View) {
                                if (longPressSpeed == null) {
                                    Class<?> playerClass = p.getClass();
                                    Method setMethod = null;
                                    Method getMethod = null;
                                    // The accessors are taken from the public methods declared by
                                    // the player's own class. The first no-argument method
                                    // returning `double` becomes the getter, and the first method
                                    // taking one `double` becomes the setter. The search uses
                                    // whatever order `getMethods` returns and stops once both are
                                    // found.
                                    for (Method method : playerClass.getMethods()) {
                                        if (method.getDeclaringClass() != playerClass) continue;
                                        if (method.getReturnType() == double.class && method.getParameterTypes().length == 0) {
                                            getMethod = method;
                                            if (setMethod != null) break;
                                        } else {
                                            Class<?>[] parameterTypes = method.getParameterTypes();
                                            if (parameterTypes.length == 1 && parameterTypes[0] == double.class) {
                                                setMethod = method;
                                                if (getMethod != null) break;
                                            }
                                        }
                                    }
                                    // Without both accessors the feature switches itself off:
                                    // `available` makes every later before-call return at once.
                                    if (setMethod == null || getMethod == null) {
                                        XposedBridge.log("长按加速报错：方法未找到 > 设置倍速：" + setMethod + " | 获取倍速：" + getMethod);
                                        available = false;
                                        return;
                                    }
                                    longPressSpeed = new LongPressSpeed();
                                    longPressSpeed.setRateMethod = setMethod;
                                    longPressSpeed.getRateMethod = getMethod;
                                    // 需要保存原始速度
                                    longPressSpeed.rateField = XposedHelpers
                                            .findFirstFieldByExactType(playerClass, double.class);

                                    // --com.mxtech.media.FFPlayer
                                    // void handleMessage (Message msg)
                                    try {
                                        // Hooks these three methods with this same callback so its
                                        // argument-count branches handle them. A failure is only
                                        // logged, and `longPressSpeed` stays in place.
                                        XposedHelpers.findAndHookMethod(
                                                lpparam.classLoader.loadClass("com.mxtech.media.FFPlayer"),
                                                "handleMessage", Message.class, this);
                                        XposedBridge.hookMethod(setMethod, this);
                                        // 启动时获取设置值
                                        // int getInt (String key, int defValue)
                                        XposedHelpers.findAndHookMethod("android.app.SharedPreferencesImpl", lpparam.classLoader,
                                                "getInt", String.class, int.class, this);
                                    } catch (Throwable t) {
                                        XposedBridge.log(t);
                                    }
                                }
                                // Each `setPlayer` call moves the target to the new player and
                                // refreshes the context used for toasts.
                                longPressSpeed.target = p;
                                longPressSpeed.context = ((View) param.thisObject).getContext();
                                // 设置倍速时跳过效果
                                rate = 0;
                                skipSet = true;
                            }
                        }
                    }
                }

                @Override
                public void afterHookedMethod(MethodHookParam param) throws Throwable {
                    // A `what == 1` message that arrives while a speed-up is active (`cancelled`
                    // true and a press still tracked) re-reads the current rate and field, clears
                    // `cancelled`, and calls `run` again to apply the boost once more.
                    if (param.args.length == 1) {
                        Object p = param.args[0];
                        if (p instanceof Message) {
                            if (((Message) p).what == 1) {
                                try {
                                    if (skipSet) {
                                        // 跳过一次
                                        skipSet = false;
                                        return;
                                    }
                                    if (longPressSpeed.cancelled && longPressSpeed.rate != 0) {
                                        // 复位
                                        longPressSpeed.cancelled = false;
                                        // 记录长按加速前的参数
                                        longPressSpeed.rate = (double) longPressSpeed.getRateMethod.invoke(longPressSpeed.target);
                                        longPressSpeed.savedValue = (double) longPressSpeed.rateField.get(longPressSpeed.target);
                                        longPressSpeed.run();
                                    }
                                } catch (Throwable ignore) {
                                }
                            }
                        }
                    } else if (param.args.length == 2) {
                        Object p = param.args[1];
                        if (p instanceof MotionEvent) {
                            // Any move-type event marks the gesture. On the following up, the view
                            // argument is replaced by its first child and `onTouch` is invoked
                            // again twice with those arguments.
                            switch (((MotionEvent) p).getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    break;
                                case MotionEvent.ACTION_UP:
                                    if (dispatchMotionEvent) {
                                        // 重置
                                        dispatchMotionEvent = false;
                                        param.args[0] = ((ViewGroup) param.args[0]).getChildAt(0);
                                        ((Method) param.method).invoke(param.thisObject, param.args);
                                        ((Method) param.method).invoke(param.thisObject, param.args);
                                    }
                                    break;
                                default:
                                    dispatchMotionEvent = true;
                            }
                        } else if ("default_playback_speed".equals(param.args[0])) {
                            if (rate != 0) {
                                // 已记录倍速时设为默认速度
                                param.setResult((int) (rate * 100));
                            }
                            // 缓存当前播放倍速，用于加速后恢复
                            rate = (int) param.getResult() / 100D;
                        }
                    }
                }
            };
            // --com.mxtech.videoplayer.ActivityScreen
            // boolean onTouch(View v, MotionEvent event)
            XposedHelpers.findAndHookMethod(activityScreen, "onTouch", View.class, MotionEvent.class, screenHook);

            // --com.mxtech.videoplayer.widget.PlaybackController
            // 挂钩 setPlayer 以获取播放器实例
            Method[] methods = lpparam.classLoader.loadClass("com.mxtech.videoplayer.widget.PlaybackController").getMethods();
            // The first public one-argument `setPlayer` is hooked, and `methods` is nulled to
            // signal that a match was found.
            for (Method method : methods) {
                if (method.getParameterTypes().length == 1
                        && method.getName().equals("setPlayer")) {
                    XposedBridge.hookMethod(method, screenHook);
                    methods = null;
                    break;
                }
            }
            if (methods != null) XposedBridge.log("长按加速报错：获取播放工具类方法未找到");
        } else if (lpparam.packageName.equals("com.newin.nplayer.pro")) {
            // nPlayer exposes named rate accessors, so no search is needed. `rateField` and
            // `context` stay null, so no field is saved and no toast is shown.
            XposedHelpers.findAndHookMethod("com.newin.nplayer.media.widget.NPlayerVideoViewV2",
                    lpparam.classLoader, "onTouchEvent", MotionEvent.class, new XC_MethodHook() {
                        LongPressSpeed longPress;

                        @Override
                        public void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            if (longPress == null) {
                                longPress = new LongPressSpeed();
                                Class<?> clazz = param.thisObject.getClass();
                                longPress.setRateMethod = clazz.getMethod("setPlaybackRate", double.class);
                                longPress.getRateMethod = clazz.getMethod("getPlaybackRate");
                            }
                            longPress.target = param.thisObject;
                            longPress.handleTouch((MotionEvent) param.args[0], param);
                        }
                    });
            // 隐藏侧边新文件图标
            XposedHelpers.findAndHookMethod(View.class, "setVisibility", int.class, new XC_MethodHook() {
                int newFileIconId;

                @Override
                public void beforeHookedMethod(MethodHookParam param) {
                    if ((int) param.args[0] != View.VISIBLE) return;
                    View v = (View) param.thisObject;
                    if (newFileIconId == 0)
                        newFileIconId = v.getResources().getIdentifier("new_file_icon", "id", v.getContext().getPackageName());
                    if (v.getId() == newFileIconId) param.args[0] = View.GONE;
                }
            });
        } else {
            // Other packages get none of the shared hooks below.
            return;
        }
        // 列表中的多行文本最多显示 7 行
        XposedHelpers.findAndHookMethod(View.class, "findViewById", int.class, new XC_MethodHook() {
            @Override
            public void afterHookedMethod(MethodHookParam param) {
                View v = (View) param.getResult();
                if (v == null) return;
                String className = v.getContext().getClass().getName();
                if ("com.newin.nplayer.activities.MainActivity".equals(className)
                        || className.endsWith(".ActivityMediaList")) {
                    if (v instanceof TextView) {
                        if (((TextView) v).getMaxLines() > 1) ((TextView) v).setMaxLines(7);
                    }
                }
            }
        });

        // A single instance keeps the notification and Activity state shared between the resume
        // and pause hooks.
        ActivityLifecycleHook hook = new ActivityLifecycleHook();
        XposedHelpers.findAndHookMethod(Activity.class, "onResume", hook);
        XposedHelpers.findAndHookMethod(Activity.class, "onPause", hook);
    }

    @Override
    public void handleLoadPackage(final XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            // Any error while hooking is logged instead of being thrown into the host app's
            // startup.
            hookPackage(lpparam);
        } catch (Throwable t) {
            XposedBridge.log(t);
        }
    }

    @Override
    public void initZygote(StartupParam startupParam) {
        modulePath = startupParam.modulePath;
    }

    public static class LongPressSpeed implements Runnable {
        /**
         * Posts to the main looper, so the delayed `run` runs on the UI thread.
         */
        public Handler handler = new Handler(Looper.getMainLooper());
        public int startX;
        public int startY;
        public Context context;
        /**
         * Becomes true once `run` has fired or the gesture was abandoned. Both `handleTouch` and
         * `run` check and change it while locking this instance.
         */
        public boolean cancelled;
        /**
         * Counts setter calls the MX setter hook should not record as the normal speed.
         */
        public int skipCount = 0;
        /**
         * Speed read at touch down; 0 means no press is being tracked, and later events of that
         * gesture are ignored.
         */
        public double rate;
        /**
         * Value of `rateField` at touch down, written back after each rate change.
         */
        public double savedValue;
        public Field rateField;
        public Object target;
        public Method setRateMethod;
        public Method getRateMethod;

        public void handleTouch(MotionEvent event, XC_MethodHook.MethodHookParam param) throws Throwable {
            // 只处理第一个
            // 第二个起 ActionIndex 会大于 0
            if (event.getActionIndex() != 0) return;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = (int) event.getX();
                    startY = (int) event.getY();
                    rate = (double) getRateMethod.invoke(target);
                    if (rateField != null)
                        savedValue = (double) rateField.get(target);
                    // 4 倍时不需要长按加速
                    if (rate != 4) {
                        cancelled = false;
                        handler.postDelayed(this, 300);
                    } else {
                        // 重置
                        rate = 0;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 取消启动或短按
                    if (rate != 0) {
                        synchronized (this) {
                            if (cancelled) {
                                // 已启动时恢复当前播放倍速
                                param.setResult(true);
                                setRateMethod.invoke(target, rate);
                                if (rateField != null)
                                    rateField.set(target, savedValue);
                                if (context != null) onRateChanged(rate);
                            } else {
                                cancelled = true;
                                handler.removeCallbacks(this);
                            }
                            rate = 0;
                            savedValue = 0;
                        }
                    }
                    break;
                default:
                    // Once sped up, move events are consumed. Before that, drifting more than 5 px
                    // on either axis or adding a second finger cancels the pending speed-up. For
                    // example, a down at (100,100) followed by a move to (106,100) has drifted 6
                    // px and cancels it.
                    if (rate != 0) {
                        synchronized (this) {
                            if (cancelled) {
                                // 跳过该次事件
                                param.setResult(true);
                            } else if (Math.abs((int) event.getX() - startX) > 5 || Math.abs((int) event.getY() - startY) > 5 || event.getPointerCount() > 1) {
                                // 取消启动加速
                                // 忽略 5 像素以下的误差
                                rate = 0;
                                cancelled = true;
                                handler.removeCallbacks(this);
                            }
                        }
                    }
            }
        }

        public final void onRateChanged(double rate) {
            Toast toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
            toast.setText(String.format("当前倍速：%s倍", rate));
            toast.show();
        }

        @Override
        public void run() {
            // Locks against `handleTouch`, so an up that arrives at the same moment cannot both
            // cancel and be treated as sped up.
            synchronized (this) {
                if (cancelled) return;
                cancelled = true;
                try {
                    // 默认速度加速
                    skipCount = 2;
                    double newRate = Double.parseDouble(preferences.getString("倍速", "2"));
                    // The target is the stored speed, with a default of 2. If the current rate
                    // equals the stored speed, it goes one higher when below 4, so 2 becomes 3. If
                    // the current rate is above the stored speed, it rounds up, so 2.5 becomes 3.
                    // With a current rate of 1 and a stored speed of 2, the result is 2.
                    if (rate == newRate) {
                        // 加速最高到四
                        if (newRate < 4) newRate += 1;
                    } else if (rate > newRate) {
                        // 长按加速至整数速度
                        newRate = Math.ceil(rate);
                    }
                    // `skipCount` is already set, so the MX setter hook ignores this call and the
                    // restore call that follows on release.
                    setRateMethod.invoke(target, newRate);
                    // 恢复设置倍速前的参数
                    if (rateField != null)
                        rateField.set(target, savedValue);
                    if (context != null) onRateChanged(newRate);
                } catch (Throwable t) {
                    XposedBridge.log(t);
                }
            }
        }
    }
}
