/*
 * Shows a settings screen with one checkbox that hides or shows the app's launcher alias, plus
 * fixed help text. onCreate builds the alias component name, sets the checkbox from the package
 * manager's current setting for it, then registers this activity as the click listener. Each click
 * writes the checkbox state back as the alias's enabled setting, so the checkbox and the alias
 * stay in step.
 */
package torritix.PlayerHelper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class MainActivity extends Activity implements View.OnClickListener{
        /**
         * Set in onCreate before the listener is attached, so onClick never sees it null.
         */
        public ComponentName aliasComponent;

        @Override
        public void onClick(View view){
                // Other views are ignored; DONT_KILL_APP keeps this process alive while the alias
                // setting changes.
                if(view.getId() == R.id.cb){
                        // Checked means the launcher alias is disabled
                        getPackageManager().setComponentEnabledSetting(aliasComponent, ((CheckBox) view).isChecked() ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }
        }

        @Override
        public void onCreate(Bundle savedInstanceState){
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_main);
                CheckBox checkBox = findViewById(R.id.cb);
                aliasComponent = new ComponentName(getPackageName(), getPackageName() + ".MainActivityAlias");
                // Only an explicit DISABLED setting ticks the box, so the default state shows
                // unchecked, matching an alias that is still visible.
                checkBox.setChecked(getPackageManager().getComponentEnabledSetting(aliasComponent) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                checkBox.setOnClickListener(this);
                TextView textView = findViewById(R.id.text);
                // Static help text listing the features and the supported player package names.
                textView.setText("基础功能：长按加速播放>播放界面点击通知设置倍速\n\n支持应用包名：\nMx Player(com.mxtech.videoplayer.*)\n额外功能：修复双击暂停偶尔失效、临时记住倍速(播放下一个视频不恢复默认倍数)、视频画面适配异形屏\n\nnPlayer(com.newin.nplayer.pro)");
        }
}
