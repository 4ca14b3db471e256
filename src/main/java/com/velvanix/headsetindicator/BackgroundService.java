/*
 * Provides the same headset-driven notification as BackgroundJob as a plain started Service, along
 * with the shared helpers that launch it. scheduleBackgroundWork picks the host by API level: from
 * Android O it schedules BackgroundJob with ID 0 unless that job is already pending, and below O
 * it starts this service directly. ensureNotificationChannel creates the low-importance channel
 * that both hosts pass to NotificationCompat.
 */
package com.velvanix.headsetindicator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class BackgroundService extends Service {
    private Notification notification;
    private AudioManager audioManager;
    private Handler handler;
    /**
     * Triggered by headset plug broadcasts; the sticky broadcast for this action arrives right
     * after registration, so the state is also checked once at start.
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

    /**
     * Scans every pending job for a matching ID, so an empty pending list yields false.
     */
    private static boolean isJobPending(Context context, int id) {
        for(JobInfo info : ((JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if(info.getId() == id) return true;
        }
        return false;
    }

    // Re-checks the headset state every 30 seconds in case a broadcast was missed
    private Runnable headsetChecker = new Runnable() {
        @Override
        public void run() {
            if (destroyed) return;
            // Each branch fires only when the recorded state disagrees with the headset, so in a
            // steady state a run does nothing except reschedule itself.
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

    static void scheduleBackgroundWork(Context applicationContext) {
        // Switches to the application context when one exists, so the job component and the
        // service start do not use the caller's activity.
        if(applicationContext.getApplicationContext() != null) applicationContext = applicationContext.getApplicationContext();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skips scheduling if job 0 is already pending, so repeated launches of MainActivity
            // do not replace the existing job.
            if(BackgroundService.isJobPending(applicationContext, 0)) return;
            JobScheduler scheduler = (JobScheduler) applicationContext.getSystemService(JOB_SCHEDULER_SERVICE);
            JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(applicationContext, BackgroundJob.class));
            // Persisted so the job is kept across reboots, and it has no charging or battery
            // conditions.
            builder.setPersisted(true)
                    .setRequiresCharging(false)
                    .setRequiresBatteryNotLow(false);
            builder.setMinimumLatency(0)
                    .setTriggerContentMaxDelay(0);
            // Zero minimum latency plus a 1,000 ms override deadline means the job runs within
            // about one second even if no other condition is met.
            builder.setOverrideDeadline(1_000);
            scheduler.schedule(builder.build());
        } else {
            Intent serviceIntent = new Intent(applicationContext, BackgroundService.class);
            applicationContext.startService(serviceIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        handler = new Handler();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ensureNotificationChannel(this));
        builder.setContentText(getString(R.string.notification_text));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_headset);
        notification = builder.build();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager.isWiredHeadsetOn()) startForeground(1, notification);
        handler.post(headsetChecker);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        unregisterReceiver(headsetReceiver);
        handler.removeCallbacks(headsetChecker);
        stopForeground(true);
    }

    static String ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN keeps the notification quiet and low in the shade; creating a channel
            // again with an existing ID updates it instead of adding a second one.
            NotificationChannel channel = new NotificationChannel("defaultChannel", context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_MIN);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setDescription(context.getString(R.string.notification_channel_description));
            channel.setImportance(NotificationManager.IMPORTANCE_MIN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        // The ID is returned on every API level because NotificationCompat takes it everywhere and
        // ignores it where channels do not exist.
        return "defaultChannel";
    }
}
