/*
 * Launches MainActivity through the package's launch intent and checks the first screen: the
 * licence label, the device label with nothing plugged in, and text on every main button.
 */
package com.melvato.GarminExchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void mainScreenShowsButtonsAndDemo() {
        // The install time is set to now, and with it the licence label is expected to read Demo
        // version.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.melvato.GarminExchanger").firstInstallTime = System.currentTimeMillis();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.melvato.GarminExchanger");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("Demo version", ((TextView) a.findViewById(R.id.txtLicMode)).getText().toString());
        // Nothing is plugged in here, so no device is found.
        assertEquals("Garmin not found", ((TextView) a.findViewById(R.id.devName)).getText().toString());
        int[] ids = {R.id.btRecv, R.id.btSend, R.id.btLoad, R.id.btSave, R.id.btWaypoins, R.id.btTracks, R.id.btRoute,
                R.id.btStartService, R.id.btStopService, R.id.btShowMap, R.id.btScreenshot, R.id.btUploadMap};
        // Only non-empty text is checked, not the words.
        for (int id : ids)
            assertTrue(((Button) a.findViewById(id)).getText().length() > 0);
    }
}
