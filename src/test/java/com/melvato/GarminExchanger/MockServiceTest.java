/*
 * Runs GarminMockService against a simulated GarminDevice: starting it turns device fixes into
 * mock locations on the gps provider, status text and a notification, and stopping it gives the
 * Receive button back. Each test plugs the device, launches MainActivity, presses Start and then
 * builds the service by hand from the intent the activity started, since Robolectric does not run
 * services itself. The state the tests read is shared in MyApplication.instance, such as
 * serviceRunning, deviceState and gpx. Two shorter tests cover the mock-location setting being
 * absent or off.
 */
package com.melvato.GarminExchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import host.GarminDevice;
import melvato.geo.gpx.GpxWpt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MockServiceTest {
    /** A phone that blocks the hidden Location.makeComplete: the call does nothing. */
    @Implements(Location.class)
    public static class HiddenApiBlocked {
        /**
         * Replaces the method with a no-op in tests that list this shadow in their Config.
         */
        @Implementation
        protected void makeComplete() {
        }
    }

    @Test
    @Config(shadows = HiddenApiBlocked.class)
    public void startFeedsGpsProviderAndStopGivesReceiveBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GarminDevice dev = new GarminDevice();
        GpxWpt w = new GpxWpt();
        w.name = "HOME";
        w.lat = 48.0;
        w.lon = 11.0;
        dev.wpts.add(w);
        // Plugs the simulated device before launch, so the app finds it and shows its name.
        dev.plug(app);
        MainActivity a = Ui.launch(0);
        TextView status = a.findViewById(R.id.txtSatStatus);
        Ui.waitFor(() -> a.devNameText.getText().toString().equals("Garmin stand-in"));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        List<Location> heard = new ArrayList<>();
        // Collects every location delivered to the gps provider, on the main looper that
        // Ui.waitFor runs.
        lm.requestLocationUpdates("gps", 0, 0, (LocationListener) heard::add, Looper.getMainLooper());

        Ui.click(a, R.id.btStartService);
        ServiceController<GarminMockService> c = Robolectric.buildService(GarminMockService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits for both the device's position stream and the visible status line before checking
        // the buttons.
        Ui.waitFor(() -> dev.pvtRunning && status.getVisibility() == View.VISIBLE);
        assertTrue(MyApplication.instance.serviceRunning);
        // While the service runs, Receive and Start are disabled and only Stop is enabled.
        assertFalse(a.findViewById(R.id.btRecv).isEnabled() || a.findViewById(R.id.btStartService).isEnabled());
        assertTrue(a.findViewById(R.id.btStopService).isEnabled());

        // The test later expects azimuth 300 under satellite index 3 in deviceState.
        assertTrue(dev.sendSatellites(3, 20, 200, 0, 15, 0, 7, 0, 0, 9, 40, 300));
        // An altitude of 1e25 must come out as a location without altitude.
        dev.sendPosition(48.0, 11.0, 1e25f, 10, (short) 3, 0, 5);
        Ui.waitFor(() -> heard.size() == 1);
        // Removing this first fix leaves only the next two in heard for the checks at 294 and 295.
        assertFalse(heard.remove(0).hasAltitude());
        assertEquals(300, MyApplication.instance.deviceState.satellites.get(3).azimuth);
        dev.sendPosition(48.1, 11.5, 520, 10, (short) 3, 0, 5);
        Thread.sleep(1000);
        // The last two velocity parts -3 and -4 give speed sqrt(9 + 16) = 5 m/s and bearing 180 +
        // atan2(3, 4) ≈ 216.87 degrees, as checked at 301 and 302.
        dev.sendPosition(48.2, 11.6, 530, 8, (short) 3, -3, -4);
        Ui.waitFor(() -> status.getText().toString().contains("Pos:48.2"));
        // Speed:18.00 is the 5 m/s from 289 times 3.6; the position shows latitude with four
        // decimals and longitude with five.
        String title = "Sat 3/2 4 Speed:18.00", text = "Pos:48.2000x11.60000 Alt:530";
        assertEquals(title + "\n" + text, status.getText().toString());
        Ui.waitFor(() -> heard.size() == 2);
        assertEquals(48.1, heard.get(0).getLatitude(), 1e-9);
        assertEquals(48.2, heard.get(1).getLatitude(), 1e-9);
        Location l = lm.getLastKnownLocation("gps");
        assertEquals(48.2, l.getLatitude(), 1e-9);
        assertEquals(11.6, l.getLongitude(), 1e-9);
        assertEquals(530, l.getAltitude(), 1e-9);
        assertEquals(4, l.getAccuracy(), 1e-6);
        assertEquals(5, l.getSpeed(), 1e-6);
        assertEquals(180 + Math.toDegrees(Math.atan2(3, 4)), l.getBearing(), 1e-3);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same title and text go into notification 1.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Ui.click(a, R.id.btStopService);
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Robolectric does not destroy services on stopService, so destroy is called by hand to
        // run the service's shutdown.
        c.destroy();
        Ui.waitFor(() -> status.getVisibility() == View.GONE);
        assertFalse(MyApplication.instance.serviceRunning);
        // On stop the device must have received command 0x32.
        assertTrue(dev.commands.contains(0x32));
        // After stop the gps provider has no last location and notification 1 is gone.
        assertNull(lm.getLastKnownLocation("gps"));
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(a.findViewById(R.id.btStartService).isEnabled());
        assertFalse(a.findViewById(R.id.btStopService).isEnabled());

        // Receive works again after stop: the device's waypoint is read into the shared GPX file.
        Ui.click(a, R.id.btRecv);
        Ui.nextDialog().findViewById(R.id.btWhatType).performClick();
        Ui.waitFor(() -> a.findViewById(R.id.btRecv).isEnabled() && MyApplication.instance.gpx.wpts.size() == 1);
        assertEquals("HOME", MyApplication.instance.gpx.wpts.get(0).name);
    }

    @Test
    public void withoutTheSettingStartsAndStopsWhenThePhoneRefuses() {
        GarminDevice dev = new GarminDevice();
        Application app = RuntimeEnvironment.getApplication();
        dev.plug(app);
        MainActivity a = Ui.launch(0);
        // A null value leaves the setting unset, which the app treats differently from "0": the
        // service is still started.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, null);
        Ui.click(a, R.id.btStartService);
        Robolectric.buildService(GarminMockService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Without the shadow the service is expected to stop again by itself, re-enable Start and
        // never start the device's position stream.
        Ui.waitFor(() -> !MyApplication.instance.serviceRunning && a.findViewById(R.id.btStartService).isEnabled());
        assertFalse(dev.pvtRunning);
    }

    @Test
    public void mockLocationsOffAsksToEnableAndStartsNothing() {
        MainActivity a = Ui.launch(0);
        Application app = RuntimeEnvironment.getApplication();
        // With the setting at "0" the app asks the user to enable mock locations instead of
        // starting the service.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        Ui.click(a, R.id.btStartService);
        AlertDialog d = (AlertDialog) Ui.nextDialog();
        assertEquals("Enable Mock Locations!", shadowOf(d).getTitle().toString());
        Ui.press(d, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(a.findViewById(R.id.btStartService).isEnabled());
    }
}
