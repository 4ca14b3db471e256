/*
 * Runs each headset-watching service from create to destroy under Robolectric and checks that its
 * foreground notification is held exactly while AudioManager reports a wired headset. The shared
 * helper flips the headset flag, sometimes sends ACTION_HEADSET_PLUG, and moves the main looper's
 * clock, so both the broadcast path and a 30-second repeated check can be observed. Its steps must
 * stay in order, because each assertion depends on the headset state and elapsed time left by the
 * step before it. The two tests reuse the helper, then check the entry points that the job and the
 * plain service return.
 */
package com.velvanix.headsetindicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HeadsetForegroundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The wired-headset flag on this AudioManager is the state the tests flip to stand for
     * plugging and unplugging.
     */
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    /**
     * Sets the flag, and only when broadcast is true announces it. idle() runs the queued
     * broadcast delivery so its effect is visible to the next assertion. With broadcast false,
     * only a later timed check can notice the change.
     */
    private void plug(boolean on, boolean broadcast) {
        audio.setWiredHeadsetOn(on);
        if (broadcast) app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock 30 seconds ahead and runs every delayed post due by then; the
     * sequences below rely on one check falling inside each call.
     */
    private static void pass30Seconds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    /** Runs the service as the host does, from create to destroy, with the headset plugged at start. */
    private <T extends Service> T checkForegroundFollowsHeadset(Class<T> type) {
        // Plugged before create, so the service's first view of the headset is "on" and it should
        // start in the foreground.
        audio.setWiredHeadsetOn(true);
        ServiceController<T> controller = Robolectric.buildService(type).create();
        ShadowService shadow = shadowOf(controller.get());
        // Lets work posted during create run before the channel and notification are inspected.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("defaultChannel");
        assertEquals(NotificationManager.IMPORTANCE_MIN, channel.getImportance());
        assertFalse(channel.shouldShowLights());
        assertFalse(channel.shouldVibrate());
        assertEquals(app.getString(R.string.notification_channel_description), channel.getDescription());
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());

        Notification notification = shadow.getLastForegroundNotification();
        // The notification id must be 1 and the channel must be "defaultChannel", the channel
        // checked above.
        assertEquals(1, shadow.getLastForegroundNotificationId());
        assertEquals("defaultChannel", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_headset, notification.getSmallIcon().getResId());
        assertFalse(shadow.isForegroundStopped());

        // Broadcast path: the unplug stops the foreground as soon as the looper idles, and the
        // plug restores it.
        plug(false, true);
        assertTrue(shadow.isForegroundStopped());
        plug(true, true);
        assertFalse(shadow.isForegroundStopped());

        // A plug missed right after an unplug broadcast is caught by the next check.
        plug(false, true);
        plug(true, false);
        // The unplug broadcast has just stopped the foreground, and the silent plug leaves it
        // stopped until this wait lets a check run.
        pass30Seconds();
        assertFalse(shadow.isForegroundStopped());

        // A missed unplug is caught by the next check, and so is a missed plug after it.
        pass30Seconds();
        plug(false, false);
        // Nothing has run since the silent unplug, so the foreground still holds until the next
        // check.
        assertFalse(shadow.isForegroundStopped());
        pass30Seconds();
        assertTrue(shadow.isForegroundStopped());
        plug(true, false);
        pass30Seconds();
        assertFalse(shadow.isForegroundStopped());

        // After destroy neither a broadcast nor the checker brings the foreground back.
        controller.destroy();
        // destroy alone must leave the foreground stopped.
        assertTrue(shadow.isForegroundStopped());
        plug(true, true);
        pass30Seconds();
        assertTrue(shadow.isForegroundStopped());
        // The instance returned has already been destroyed; the tests call its entry points on it
        // afterwards.
        return controller.get();
    }

    @Test
    public void backgroundJobKeepsNotificationInForegroundWhileHeadsetIsOn() {
        BackgroundJob job = checkForegroundFollowsHeadset(BackgroundJob.class);
        // Both job callbacks return true, even with null JobParameters.
        assertTrue(job.onStartJob(null));
        assertTrue(job.onStopJob(null));
    }

    @Test
    public void backgroundServiceKeepsNotificationInForegroundWhileHeadsetIsOn() {
        BackgroundService service = checkForegroundFollowsHeadset(BackgroundService.class);
        // A null intent still gets START_STICKY, and onBind returns null, so the service cannot be
        // bound.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertNull(service.onBind(null));
    }
}
