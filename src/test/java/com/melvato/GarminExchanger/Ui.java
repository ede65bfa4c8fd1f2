/*
 * Plays the host phone and the user around the app in tests: sets the installation age and the
 * mock-location setting, launches MainActivity, runs the main looper and waits for dialogs.
 * waitFor is the core: it polls a condition while idling the main looper, so work posted by the
 * app's worker threads gets run. nextDialog keeps the last dialog it returned in a static field,
 * so each call waits for a different dialog; host resets it for each new launch.
 */
package com.melvato.GarminExchanger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Test helpers: what the host and the user do around the app.
 */
class Ui {
    /**
     * One day in milliseconds, for firstInstallTime.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The dialog nextDialog returned last; a later call only accepts a different one.
     */
    static Dialog last;

    /** As a phone would have it: installed daysAgo days ago, mock locations allowed. */
    static void host(int daysAgo) {
        Context app = RuntimeEnvironment.getApplication();
        last = null;
        // Moves the installation time back, from which the app counts trial days.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - daysAgo * DAY;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
    }

    /** Launches from the launcher intent, the disclaimer of this version already read. */
    static MainActivity launch(int daysAgo) {
        host(daysAgo);
        Context app = RuntimeEnvironment.getApplication();
        // Recording the current version as already seen skips the disclaimer and what's-new on
        // this launch.
        app.getSharedPreferences("MainActivity", 0).edit().putString("old_version", "1.0").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds, while the app's worker threads go on. */
    static void waitFor(Callable<Boolean> cond) {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!cond.call()) {
                if (System.currentTimeMillis() > end)
                    fail("timed out");
                idle();
                // The pause lets worker threads run between checks.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // fail throws an AssertionError, an Error, so the timeout is not caught here; only
            // exceptions from cond are wrapped.
            throw new RuntimeException(e);
        }
        // One more idle so work posted while cond became true is run too.
        idle();
    }

    /** Waits for the next dialog the app shows and returns it. */
    static Dialog nextDialog() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // The dialog must be new and showing, so an old dialog still on screen is not
                // returned twice.
                return d != null && d != last && d.isShowing();
            }
        });
        return last = ShadowDialog.getLatestDialog();
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /** A main-screen button as a user presses it, passing the trial warning with OK. */
    static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        // Every main-screen button is expected to show a dialog first, which is passed with OK.
        press(nextDialog(), AlertDialog.BUTTON_POSITIVE);
    }
}
