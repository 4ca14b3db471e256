/*
 * Launcher screen that starts headset monitoring through BackgroundService.scheduleBackgroundWork
 * each time it is created. It also offers a button that, after a confirmation dialog, disables
 * this activity's component to remove the app's launcher icon.
 */
package com.velvanix.headsetindicator;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    private AlertDialog dialog;

    private void hideLauncherIcon() {
        // Disabling the launcher activity removes its icon, and DONT_KILL_APP keeps the process
        // running so the follow-up dialog can still be shown.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, MainActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.information);
        builder.setMessage(R.string.info_after_hidden);
        builder.setCancelable(true);

        // Stored so onDestroy can cancel it when the activity goes away.
        dialog = builder.show();
    }

    private void showHideWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.hide_info);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideLauncherIcon();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only closes the warning, and the component stays enabled.
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BackgroundService.scheduleBackgroundWork(this);

        findViewById(R.id.main_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideWarning();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the info dialog if it was shown, then drops the reference.
        if(dialog != null) dialog.cancel();
        dialog = null;
    }
}
