/*
 * Shows and saves the module's settings when the notification's broadcast arrives. `onReceive`
 * inflates the module's own layout on the Activity held by `ActivityLifecycleHook` and wraps it in
 * an `AlertDialog`. The dialog is rebuilt only when that Activity's hash changes. The switch,
 * shown only in the MX player, stores the anti-obscure flag. The save button normalises the typed
 * speed and stores it as the "倍速" string that `LongPressSpeed.run` reads when a press-and-hold
 * fires. This receiver is registered as the listener for both the switch and the button.
 */
package torritix.PlayerHelper;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.XModuleResources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import java.util.Locale;

public class SettingsReceiver extends BroadcastReceiver implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private final ActivityLifecycleHook hook;
    public AlertDialog dialog;
    /**
     * Hash of the Activity the current `dialog` was built for; it starts at 0, so the first
     * broadcast always builds a dialog.
     */
    public int activityHash;

    public SettingsReceiver(ActivityLifecycleHook hook) {
        this.hook = hook;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.sw1) {
            // Only the stored flag changes here; the anti-obscure hooks read it while the player
            // layout is inflated, which is why the toast asks for playback to restart.
            xposed_init.preferences.edit().putBoolean("防止画面被遮挡", isChecked).apply();
            Toast toast = Toast.makeText(buttonView.getContext(), null, Toast.LENGTH_SHORT);
            toast.setText("重新播放生效");
            toast.show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save) {
            // `dialog` is set in `onReceive` before this listener is attached, so it is non-null
            // whenever the save button can be clicked.
            EditText et = dialog.findViewById(R.id.bs);
            String str = et.getText().toString();
            if (str == null || str.equals("")) return;
            // 保留两位小数
            try {
                // Rounds to two decimals, then parses again to drop trailing zeros. For example,
                // "3" becomes "3.00" and then "3.0", and "1.5" becomes "1.50" and then "1.5".
                // `Locale.ROOT` keeps a dot as the decimal separator so the value can be parsed
                // back. Text that is not a number leaves the stored value unchanged.
                str = String.valueOf(Double.parseDouble(String.format(Locale.ROOT, "%.2f", Double.parseDouble(str))));
            } catch (NumberFormatException e) {
                return;
            }
            et.setText(str);
            // Stored as a string to match the format the migration in `ActivityLifecycleHook`
            // produces.
            xposed_init.preferences.edit().putString("倍速", str).apply();
            Toast toast = Toast.makeText(v.getContext(), null, Toast.LENGTH_SHORT);
            toast.setText(String.format("长按加速设置：%s倍", str));
            toast.show();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"torritix.PlayerHelper.Setting".equals(intent.getAction())) return;
        // Rebuilds the view and dialog only when a different Activity instance is current; an old
        // dialog is tied to the Activity it was created on.
        if (activityHash != hook.activity.hashCode()) {
            activityHash = hook.activity.hashCode();
            // The layout lives in the module APK rather than the host app, so it is loaded through
            // module resources opened from the path saved in `initZygote`.
            XModuleResources res = XModuleResources.createInstance(xposed_init.modulePath, null);
            LayoutInflater inflater = LayoutInflater.from(hook.activity);
            View settingsView = inflater.inflate(res.getLayout(R.layout.settings), null, false);
            Switch sw = settingsView.findViewById(R.id.sw1);
            // 仅 MX 播放器显示防遮挡开关
            if (hook.activity.getPackageName().startsWith("com.mxtech.videoplayer.")) {
                sw.setChecked(xposed_init.preferences.getBoolean("防止画面被遮挡", false));
                sw.setOnCheckedChangeListener(this);
            } else sw.setVisibility(View.GONE);
            // 设置
            double rate = Double.parseDouble(xposed_init.preferences.getString("倍速", "2"));
            ((EditText) settingsView.findViewById(R.id.bs)).setText(String.format(Locale.ROOT, "%.2f", rate));
            settingsView.findViewById(R.id.save).setOnClickListener(this);
            // 创建弹窗
            dialog = new AlertDialog.Builder(hook.activity)
                    .setTitle("播放器功能扩展")
                    .setView(settingsView)
                    .setPositiveButton("关闭", null).create();
        }
        // A second tap while the dialog is open does nothing; a closed dialog is shown again
        // without being rebuilt.
        if (!dialog.isShowing()) {
            dialog.show();
            // 内容和标题的左边距一致
            int padding = dialog.findViewById(android.R.id.message).getPaddingLeft();
            View common = (View) dialog.findViewById(R.id.DSpeed).getParent();
            common.setPadding(padding, common.getPaddingTop(), padding, common.getPaddingBottom());
        }
    }
}
