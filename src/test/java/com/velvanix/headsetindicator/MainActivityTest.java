/*
 * Checks MainActivity by opening it through Launcher.openFromLauncher. On current SDKs opening
 * schedules one persisted job; below API 26 it starts BackgroundService instead. The hide button
 * first asks for confirmation and, only on OK, disables the launcher component and shows a
 * follow-up notice. latestDialogShows and answerHideWarning read dialogs through ShadowDialog, so
 * they must run after a click has shown one.
 */
package com.velvanix.headsetindicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);

    @Test
    public void openingSchedulesJobZeroOnceAndShowsHideButton() throws Exception {
        Activity activity = Launcher.openFromLauncher().get();
        assertTrue(activity instanceof MainActivity);
        assertEquals(app.getString(R.string.hide), ((Button) activity.findViewById(R.id.main_hide)).getText().toString());

        // The job is expected under id 0, and the two checks below must find it there.
        JobInfo job = scheduler.getPendingJob(0);
        assertEquals(new ComponentName(app, BackgroundJob.class), job.getService());
        assertTrue(job.isPersisted());
        // A maximum delay of 1 000 ms means the job must run within one second of being scheduled.
        assertEquals(1_000, job.getMaxExecutionDelayMillis());

        // A second open must neither add a job nor replace it; assertSame shows the pending
        // JobInfo is the very object from the first open.
        Launcher.openFromLauncher();
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertSame(job, scheduler.getPendingJob(0));
    }

    @Test
    public void belowApi26OpeningStartsBackgroundService() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is forced to N_MR1 (API 25) only for the open and
        // restored in finally, keeping a failure from leaking into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            Launcher.openFromLauncher();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // getNextStartedService takes the first start request that was recorded, which must target
        // BackgroundService.
        assertEquals(new ComponentName(app, BackgroundService.class), shadowOf(app).getNextStartedService().getComponent());
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    private Dialog latestDialogShows(int title, int message) {
        // Returns the most recently shown dialog; if none was shown it is null, and the next line
        // throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is looked up by appcompat's alertTitle id because the dialog is an androidx
        // AlertDialog; the message uses the platform id.
        assertEquals(app.getString(title), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText());
        return dialog;
    }

    /** Taps main_hide and, in the warning it shows, the button with the given label. */
    private void answerHideWarning(Activity activity, int which, int label) {
        activity.findViewById(R.id.main_hide).performClick();
        AlertDialog warning = (AlertDialog) latestDialogShows(R.string.warning, R.string.hide_info);
        // which is a DialogInterface button constant, BUTTON_POSITIVE or BUTTON_NEGATIVE.
        Button button = warning.getButton(which);
        assertEquals(app.getString(label), button.getText());
        button.performClick();
        // Runs work the click posted to the looper, so the dismissal has happened before it is
        // checked.
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(warning.isShowing());
    }

    @Test
    public void hidingAsksFirstThenDisablesLauncherEntry() throws Exception {
        ActivityController<? extends Activity> controller = Launcher.openFromLauncher();
        PackageManager packageManager = app.getPackageManager();

        answerHideWarning(controller.get(), DialogInterface.BUTTON_NEGATIVE, R.string.cancel);
        // Cancel leaves the launcher entry enabled, so a launch intent still resolves.
        assertNotNull(packageManager.getLaunchIntentForPackage(app.getPackageName()));

        answerHideWarning(controller.get(), DialogInterface.BUTTON_POSITIVE, R.string.ok);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                packageManager.getComponentEnabledSetting(new ComponentName(app, MainActivity.class)));
        // With MainActivity disabled no launch intent resolves, so openFromLauncher cannot be used
        // from here on.
        assertNull(packageManager.getLaunchIntentForPackage(app.getPackageName()));

        // OK must also show a second dialog, with the information title and message.
        Dialog information = latestDialogShows(R.string.information, R.string.info_after_hidden);
        controller.destroy();
        // The information dialog must be closed once the activity is destroyed.
        assertFalse(information.isShowing());
    }
}
