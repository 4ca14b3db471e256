/*
 * Keeps an ongoing notification visible while a wired headset is plugged in, running inside a
 * JobScheduler job. onCreate builds the notification, registers for headset plug broadcasts and
 * starts a 30-second polling loop. Both the receiver and the poller call startForeground or
 * stopForeground and record the outcome in foregroundActive, so the poller only acts when the real
 * state differs from it. onDestroy sets destroyed, unregisters the receiver, cancels the poller
 * and removes the notification.
 */
package com.velvanix.headsetindicator;

import android.app.Notification;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

public class BackgroundJob extends JobService {
    private Notification notification;
    private AudioManager audioManager;
    private Handler handler;
    /**
     * Runs on every headset plug broadcast, including the sticky one delivered right after
     * registration, and shows or removes the notification with ID 1 to match the current headset
     * state.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (audioManager.isWiredHeadsetOn()) {
                startForeground(1, notification);
                foregroundActive = true;
            } else {
                stopForeground(true);
                foregroundActive = false;
            }
        }
    };
    private boolean foregroundActive = false;
    private boolean destroyed = false;

    // Re-checks the headset state every 30 seconds in case a broadcast was missed
    private Runnable headsetChecker = new Runnable() {
        @Override
        public void run() {
            // Once destroyed, returning here without reposting ends the loop.
            if (destroyed) return;
            if (foregroundActive && !audioManager.isWiredHeadsetOn()) {
                stopForeground(true);
                foregroundActive = false;
            } else if (!foregroundActive && audioManager.isWiredHeadsetOn()){
                startForeground(1, notification);
                foregroundActive = true;
            }
            handler.postDelayed(this, 30_000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        handler = new Handler();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, BackgroundService.ensureNotificationChannel(this));
        builder.setContentText(getString(R.string.notification_text));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_headset);
        notification = builder.build();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager.isWiredHeadsetOn()) startForeground(1, notification);
        handler.post(headsetChecker);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        unregisterReceiver(headsetReceiver);
        handler.removeCallbacks(headsetChecker);
        stopForeground(true);
    }

}
