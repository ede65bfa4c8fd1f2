/*
 * Robolectric tests drive MainActivity against a GarminDevice object that each test fills and
 * later inspects. The test plugs or unplugs it, launches, waits for the device name, then presses
 * buttons and answers dialogs in the order the app shows them. Helpers build fixed GPX data, check
 * which type checkboxes are offered and run a transfer to the end. Each test then compares the
 * app's GpxFile, or the device's lists, with what was put in.
 */
package com.melvato.GarminExchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import host.GarminDevice;
import melvato.geo.gpx.GpxFile;
import melvato.geo.gpx.GpxRte;
import melvato.geo.gpx.GpxTrk;
import melvato.geo.gpx.GpxTrkSeg;
import melvato.geo.gpx.GpxWpt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Used for plugging and for the shared-preferences checks.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Longitude is always 37, so the points differ only in name and latitude.
     */
    static GpxWpt w(String name, double lat) {
        GpxWpt p = new GpxWpt();
        p.name = name;
        p.lat = lat;
        p.lon = 37;
        return p;
    }

    /**
     * Two segments of two points each: segment s runs from 55+s to 55.5+s, so the second segment
     * starts at 56, which the receive test checks.
     */
    static GpxTrk track() {
        GpxTrk t = new GpxTrk();
        t.name = "Walk";
        for (int s = 0; s < 2; s++) {
            GpxTrkSeg g = new GpxTrkSeg();
            g.pnts.addAll(Arrays.asList(w(null, 55 + s), w(null, 55.5 + s)));
            t.segs.add(g);
        }
        return t;
    }

    /**
     * Three named route points, one tenth of a degree apart.
     */
    static GpxRte route() {
        GpxRte r = new GpxRte();
        r.name = "Way";
        r.pnts.addAll(Arrays.asList(w("R1", 54), w("R2", 54.1), w("R3", 54.2)));
        return r;
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static List<String> names(List<GpxWpt> l) {
        List<String> r = new ArrayList<>();
        for (GpxWpt p : l)
            r.add(p.name);
        return r;
    }

    /**
     * Plugs d before the activity is launched, then hands Ui.waitFor the condition that devName
     * shows the name the tests expect from d.
     */
    MainActivity connected(GarminDevice d) {
        d.plug(app);
        MainActivity a = Ui.launch(0);
        Ui.waitFor(() -> text(a, R.id.devName).equals("Garmin stand-in"));
        return a;
    }

    /**
     * A box counts as on only when it is both enabled and checked, so a checked but disabled box
     * must match false. The dialog is returned so the caller can untick boxes or press OK.
     */
    static Dialog typeDialog(boolean wpt, boolean trk, boolean rte) {
        Dialog t = Ui.nextDialog();
        boolean[] on = {wpt, trk, rte};
        int[] ids = {R.id.cbWhatTypeWaypoints, R.id.cbWhatTypeTracks, R.id.cbWhatTypeRoutes};
        for (int i = 0; i < 3; i++) {
            CheckBox b = (CheckBox) t.findViewById(ids[i]);
            assertEquals(on[i], b.isEnabled() && b.isChecked());
        }
        return t;
    }

    /**
     * Presses the type dialog's OK, expects a ProgressDialog next, and waits until progressDialog
     * is cleared and the receive button is enabled again, which marks the end of the job.
     */
    static void transfer(MainActivity a, Dialog type) {
        type.findViewById(R.id.btWhatType).performClick();
        assertTrue(Ui.nextDialog() instanceof ProgressDialog);
        Ui.waitFor(() -> a.progressDialog == null && a.receiveButton.isEnabled());
    }

    @Test
    public void connectOnResumeShowsNameAndRecordsNewDeviceOnce() {
        // Seeds the known-device set with another name, so the test can see the new device added
        // beside it rather than replacing it.
        app.getSharedPreferences("MainActivity", 0).edit()
                .putStringSet("dev_list", new HashSet<>(Arrays.asList("Old GPS"))).commit();
        GarminDevice d = new GarminDevice();
        MainActivity a = connected(d);
        // Pause then resume: right after resume the receive button is off, then it comes back on
        // once the device is handled again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        assertFalse(a.receiveButton.isEnabled());
        Ui.waitFor(() -> a.receiveButton.isEnabled());
        // After the two starts 0xfe must be in d.received twice, while d.connections stays at 1.
        assertEquals(2, d.received.stream().filter(id -> id == 0xfe).count());
        assertEquals(1, d.connections);
        assertEquals(new HashSet<>(Arrays.asList("Old GPS", "Garmin stand-in")),
                app.getSharedPreferences("MainActivity", 0).getStringSet("dev_list", null));
        // The new-device log line must appear once, although the device was met twice.
        assertEquals(1, ShadowLog.getLogsForTag("garmin").stream()
                .filter(l -> l.msg.equals("New device:Garmin stand-in")).count());
    }

    @Test
    public void receiveAsksToClearThenGetsChosenTypes() {
        GarminDevice d = new GarminDevice();
        d.wpts.addAll(Arrays.asList(w("A", 55.1), w("B", 55.2), w("C", 55.3)));
        d.wpts.get(0).time = new Date(1577872800000L); // 2020-01-01 10:00 UTC
        d.trks.add(track());
        d.rtes.add(route());
        MainActivity a = connected(d);
        GpxFile g = MyApplication.instance.gpx;
        // A point already loaded lets the test tell adding from replacing.
        g.wpts.add(w("Old", 50));

        Ui.click(a, R.id.btRecv);
        Dialog q = Ui.nextDialog();
        assertEquals("Delete all loaded data?", Ui.message(q));
        // NEGATIVE keeps the loaded data, so the received points are appended after Old.
        Ui.press(q, AlertDialog.BUTTON_NEGATIVE);
        // The device holds all three types, so every box starts enabled and checked; tracks and
        // routes are then unticked.
        Dialog t = typeDialog(true, true, true);
        ((CheckBox) t.findViewById(R.id.cbWhatTypeTracks)).setChecked(false);
        ((CheckBox) t.findViewById(R.id.cbWhatTypeRoutes)).setChecked(false);
        transfer(a, t);
        assertEquals(Arrays.asList("Old", "A", "B", "C"), names(g.wpts));
        // Tracks were unticked, so none arrived.
        assertEquals("Tracks (0)", text(a, R.id.btTracks));

        Ui.click(a, R.id.btRecv);
        // POSITIVE clears first, so Old is gone and the counts are exactly the device's 3, 1 and
        // 1.
        Ui.press(Ui.nextDialog(), AlertDialog.BUTTON_POSITIVE);
        transfer(a, typeDialog(true, true, true));
        assertEquals("Waypoints (3)", text(a, R.id.btWaypoins));
        assertEquals("Tracks (1)", text(a, R.id.btTracks));
        assertEquals("Routes (1)", text(a, R.id.btRoute));
        assertEquals(Arrays.asList("A", "B", "C"), names(g.wpts));
        // The time set on A must survive the transfer unchanged.
        assertEquals(new Date(1577872800000L), g.wpts.get(0).time);
        assertEquals("Walk", g.trks.get(0).name);
        List<GpxTrkSeg> segs = g.trks.get(0).segs;
        // The segment layout is kept: two segments of two points, the second starting at latitude
        // 56.
        assertEquals(Arrays.asList(2, 2), Arrays.asList(segs.get(0).pnts.size(), segs.get(1).pnts.size()));
        assertEquals(56, segs.get(1).pnts.get(0).lat, 1e-6);
        assertEquals("Way", g.rtes.get(0).name);
        assertEquals(Arrays.asList("R1", "R2", "R3"), names(g.rtes.get(0).pnts));
    }

    @Test
    public void sendOffersLoadedSupportedTypesAndDeviceKeepsThem() {
        GarminDevice d = new GarminDevice();
        // This list has no A201, which the info test finds in the default list; without it the
        // route box is expected off even though a route is loaded.
        d.tags = new String[] {"A010", "A100", "D110", "A301", "D310", "D301"};
        MainActivity a = connected(d);
        GpxFile g = MyApplication.instance.gpx;
        g.wpts.addAll(Arrays.asList(w("A", 55.1), w("B", 55.2)));
        g.trks.add(track());
        g.rtes.add(route());
        // Needed because the data went straight into the GpxFile rather than through the UI.
        a.refreshUi();

        Ui.click(a, R.id.btSend);
        transfer(a, typeDialog(true, true, false));
        assertEquals(Arrays.asList("A", "B"), names(d.wpts));
        assertEquals("Walk", d.trks.get(0).name);
        assertEquals(2, d.trks.get(0).segs.size());
        // Routes were not offered, so none were sent.
        assertTrue(d.rtes.isEmpty());
    }

    @Test
    public void deviceInfoShowsGarminThenAndroidAndMailsIt() {
        MainActivity a = connected(new GarminDevice());
        shadowOf(a).clickMenuItem(R.id.menuDevInfo);
        Dialog info = Ui.nextDialog();
        String shown = ((TextView) info.findViewById(R.id.txt)).getText().toString();
        // ProductId, SoftVersion and the device name come first, then the protocol list.
        assertTrue(shown, shown.contains("ProductId:292 SoftVersion:330 Device:Garmin stand-in"));
        assertTrue(shown, shown.contains("ProtocolArray:[A010, A100, D110, A201"));
        // The Garmin section must come before the Android one.
        assertTrue(shown, shown.indexOf("ProtocolArray") < shown.indexOf("OS API Level: 35"));

        // Email is expected to open a chooser wrapping an ACTION_VIEW mailto intent whose text
        // holds both sections, separated by a blank line.
        info.findViewById(R.id.btEmail).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Garmin information:\nProductId:292"));
        assertTrue(body, body.contains("\n\nAndroid Information:\nOS Version"));
        // Once pending work has run, the info dialog must be closed.
        Ui.idle();
        assertFalse(info.isShowing());
    }

    @Test
    public void unpluggedShowsNotFoundEverywhere() {
        GarminDevice d = new GarminDevice();
        MainActivity a = connected(d);
        // Unplugging after connection must update the name label without any user action.
        d.unplug(app);
        Ui.waitFor(() -> text(a, R.id.devName).equals("Garmin not found"));
        shadowOf(a).clickMenuItem(R.id.menuDevInfo);
        Dialog m = Ui.nextDialog();
        assertEquals("Please connect GARMIN!", Ui.message(m));
        Ui.press(m, AlertDialog.BUTTON_POSITIVE);

        // Receive still offers every type with no device; the error appears only after the type
        // dialog's OK.
        Ui.click(a, R.id.btRecv);
        typeDialog(true, true, true).findViewById(R.id.btWhatType).performClick();
        m = Ui.nextDialog();
        assertEquals("Garmin device not found", Ui.message(m));
        Ui.press(m, AlertDialog.BUTTON_POSITIVE);
        // The receive button must come back after the error, so the user can try again.
        Ui.waitFor(() -> a.receiveButton.isEnabled());
    }
}
