/*
 * Adds a press-and-hold speed-up to two video players. Before `onResume` or `onPause` of any
 * Activity, this hook acts only on the two player screens. On the first resume it moves the stored
 * speed from int to string and registers a `SettingsReceiver`. It also builds an ongoing
 * notification whose tap sends the settings broadcast. Every resume posts that notification, and a
 * pause clears `activity` and cancels it. `SettingsReceiver` reads `activity` to know which screen
 * should host its dialog.
 */
package torritix.PlayerHelper;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import de.robv.android.xposed.XC_MethodHook;

public class ActivityLifecycleHook extends XC_MethodHook {
    /**
     * Holds the player screen that most recently resumed, and is null after a pause;
     * `SettingsReceiver.onReceive` builds its dialog on this Activity.
     */
    public Activity activity;
    public Notification notification;
    public NotificationManager notificationManager;

    @Override
    public void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
        String className = param.thisObject.getClass().getName();
        if ("com.newin.nplayer.activities.NPlayerActivity".equals(className)
                || className.endsWith(".ActivityScreen")) {
            // The same hook instance is registered for `onResume` and `onPause`, so any method
            // other than `onResume` is treated as the pause path.
            if ("onResume".equals(param.method.getName())) {
                // 获取 Activity
                activity = (Activity) param.thisObject;
                // Repoints the shared static preferences at the host app's default preferences
                // file on each resume, so `LongPressSpeed.run` and `SettingsReceiver` read the
                // resumed app's values.
                xposed_init.preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                // `notification` stays non-null after the first pass, so the migration, receiver
                // registration and channel setup run once per hook instance.
                if (notification == null) {
                    // 参数转换：旧版本以 Integer 类型保存倍速
                    if (xposed_init.preferences.getInt("升级", 0) != 1) {
                        SharedPreferences.Editor editor = xposed_init.preferences.edit();
                        // If "倍速" already holds a string, `getInt` throws `ClassCastException`,
                        // which is swallowed; the marker is still written below.
                        try {
                            editor.putString("倍速", String.valueOf(xposed_init.preferences.getInt("倍速", 2))).apply();
                        } catch (Throwable ignore) {
                        }
                        editor.putInt("升级", 1).apply();
                    }
                    Context context = activity.getApplicationContext();
                    // Registers against the application context, so the receiver outlives the
                    // individual Activity whose resume created it.
                    context.registerReceiver(new SettingsReceiver(this), new IntentFilter("torritix.PlayerHelper.Setting"));
                    // 创建通知配置
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification.Builder builder;
                    // 兼容 8.0
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channel = "默认通知";
                        NotificationChannel notificationChannel = new NotificationChannel(
                                channel, "播放器功能扩展", NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(notificationChannel);
                        builder = new Notification.Builder(context, channel);
                    } else {
                        builder = new Notification.Builder(context);
                    }
                    builder.setContentTitle("播放器功能扩展");
                    builder.setContentText("设置长按加速的倍速");
                    builder.setSmallIcon(android.R.drawable.ic_media_play);
                    builder.setOngoing(true);
                    // 显示通知的时间
                    builder.setWhen(System.currentTimeMillis());
                    // Android M and later accept `FLAG_IMMUTABLE`; older releases use no flags.
                    int flag = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        flag |= PendingIntent.FLAG_IMMUTABLE;
                    }
                    // Tapping the notification sends the same action the receiver filters on,
                    // which makes the notification the way to open the settings dialog.
                    builder.setContentIntent(PendingIntent.getBroadcast(context, 1, new Intent("torritix.PlayerHelper.Setting"), flag));
                    // 生成通知
                    notification = builder.build();
                }
                // The id is the notification's hash code, so the `cancel` call in the pause branch
                // targets the same posted notification.
                notificationManager.notify(notification.hashCode(), notification);
            } else {
                activity = null;
                notificationManager.cancel(notification.hashCode());
            }
        }
    }
}
