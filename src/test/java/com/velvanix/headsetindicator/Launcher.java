/*
 * openFromLauncher asks the package manager for the package's launch intent, loads the class it
 * names by reflection and runs that activity through Robolectric's setup(). MainActivityTest
 * reuses it, so tests follow whatever the manifest declares rather than a fixed class.
 */
package com.velvanix.headsetindicator;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric (`mvn -q test -Dtest=Launcher`): opens the activity that
 * the manifest's launcher entry names, as a phone's launcher does, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    static ActivityController<? extends Activity> openFromLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Returns null once no enabled launcher entry exists, and the next line would then throw;
        // callers use this only while the entry is enabled.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the launch intent gives the activity the same intent a launcher would send.
        return Robolectric.buildActivity(type, launch).setup();
    }

    @Test
    public void open() throws Exception {
        Activity activity = openFromLauncher().get();
        System.out.println("Opened " + activity.getClass().getName() + ", titled \"" + activity.getTitle()
                + "\", with the button \"" + ((Button) activity.findViewById(R.id.main_hide)).getText() + "\"");
        // Lists the jobs scheduled while the activity was opening.
        System.out.println("Pending jobs: " + activity.getSystemService(JobScheduler.class).getAllPendingJobs());
    }
}
