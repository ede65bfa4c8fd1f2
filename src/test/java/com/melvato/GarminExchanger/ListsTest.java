/*
 * Robolectric tests of the waypoint, track and route list dialogs, run on the sample file from
 * GpxFileJobsTest with its open, menu, type and text helpers. Each test puts the sample straight
 * into the app's GpxFile, opens a list from the main screen and works through rows by tap or
 * long-press menu. After each step it checks the rows, the detail dialogs and the GpxFile.
 */
package com.melvato.GarminExchanger;

import static com.melvato.GarminExchanger.GpxFileJobsTest.gpx;
import static com.melvato.GarminExchanger.GpxFileJobsTest.menu;
import static com.melvato.GarminExchanger.GpxFileJobsTest.open;
import static com.melvato.GarminExchanger.GpxFileJobsTest.text;
import static com.melvato.GarminExchanger.GpxFileJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melvato.geo.gpx.GpxFile;
import melvato.geo.gpx.GpxWpt;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    static MainActivity launchWithSample() throws Exception {
        MainActivity a = Ui.launch(0);
        // Loads the sample with GpxFile.load and copies it into the shared GpxFile without the
        // load dialogs; refreshUi then updates the counts.
        gpx().copy(GpxFile.load(GpxFileJobsTest.sample(), GpxFile.ALL));
        a.refreshUi();
        return a;
    }

    /**
     * Depth-first search of a view tree for the IconButton with the given symbolCode; returns null
     * if there is none.
     */
    static View find(View v, int code) {
        if (v instanceof IconButton && ((IconButton) v).symbolCode == code)
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), code);
            if (f != null)
                return f;
        }
        return null;
    }

    @Test
    public void waypointList() throws Exception {
        MainActivity a = launchWithSample();
        // Format 2 shows degrees, minutes and seconds, as the detail dialog below checks.
        MyApplication.instance.settings.setGeoFormat(2);
        ListView l = open(a, R.id.btWaypoins, R.id.wptList);
        View r = l.getChildAt(0);
        // Zeta has a comment, so c1 is its description text.
        assertEquals("Zeta c1", text(r, R.id.wptName) + " " + text(r, R.id.wptDescr));
        // Row 0's sym is Summit, and this drawable is expected for it.
        assertEquals(R.drawable.symb_08246, shadowOf(((ImageView) r.findViewById(R.id.wptIcon)).getDrawable()).getCreatedFromResId());
        l.performItemClick(l.getChildAt(1), 1, 0);
        Dialog i = Ui.nextDialog();
        // -45.5 and -30.25 are shown as S45°30'0 and W30°15'0: the sign becomes the hemisphere
        // letter, and 0.25 degree is 15 minutes. Descr keeps the original script.
        assertEquals("Lat:S45°30'0\nLon:W30°15'0\n\nEle:12.5\nDescr:місто\n", text(i, R.id.txtWptDlg));
        i.findViewById(R.id.btOkWptDlg).performClick();
        l.getRootView().findViewById(R.id.btWptListNew).performClick();
        Dialog e = Ui.nextDialog();
        View save = e.findViewById(R.id.btWptEditSave), warn = e.findViewById(R.id.txtWptEditWarning);
        // A name, a latitude with colons and a decimal longitude enable save and hide the warning.
        type(e, R.id.editWptName, "New");
        type(e, R.id.editWptLat, "N45:30:0");
        type(e, R.id.editWptLon, "E30.5");
        assertTrue(save.isEnabled() && warn.getVisibility() == View.INVISIBLE);
        // Only the longitude is wrong, so the warning names it.
        type(e, R.id.editWptLon, "E30.5x");
        assertEquals("Wrong longitude, hddd°mm'ss.s (or hddd:mm:ss.s)", text(e, R.id.txtWptEditWarning));
        // With both wrong, the latitude message shows and save is disabled.
        type(e, R.id.editWptLat, "x12");
        assertTrue(!save.isEnabled() && warn.getVisibility() == View.VISIBLE && text(e, R.id.txtWptEditWarning).startsWith("Wrong latitude"));
        // Both fields are valid again before the symbol is picked.
        type(e, R.id.editWptLon, "E30.5");
        type(e, R.id.editWptLat, "N45:30:0");
        e.findViewById(R.id.imgWptEdit).performClick();
        // Picks the button whose symbolCode is 0x2040 in the symbol dialog.
        find(Ui.nextDialog().getWindow().getDecorView(), 0x2040).performClick();
        save.performClick();
        Ui.idle();
        GpxWpt w = gpx().wpts.get(4);
        // N45:30:0 gives 45.5; the new point is appended at index 4.
        assertEquals("New Geocache Found 45.5 30.5 Waypoints (5)", w.name + " " + w.sym + " " + w.lat + " " + w.lon + " " + a.waypointsButton.getText());
        // Move down swaps Zeta and Одеса; Move up on row 1 then restores the order.
        menu(l, 0, "Move down");
        assertEquals("Zeta", gpx().wpts.get(1).name);
        menu(l, 1, "Move up");
        // Deleting Zeta leaves Одеса first; deleting by its symbol removes only it, since Zeta,
        // the other Summit, is gone, which leaves alpha, Mid and New.
        menu(l, 0, "Delete");
        assertEquals("Одеса", gpx().wpts.get(0).name);
        menu(l, 0, "Delete all with this symbol");
        assertEquals(3, gpx().wpts.size());
        // Keeps only row 1, Mid.
        menu(l, 1, "Delete all except this");
        assertEquals("Mid Waypoints (1)", gpx().wpts.get(0).name + " " + a.waypointsButton.getText());
        // Delete all empties the list and closes its dialog.
        menu(l, 0, "Delete all");
        assertFalse(l.isAttachedToWindow());
        assertEquals("Waypoints (0)", a.waypointsButton.getText());
        // The format set at the start is unchanged by the list work.
        assertEquals(2, MyApplication.instance.settings.getGeoFormat());
    }

    @Test
    public void trackAndRouteLists() throws Exception {
        MainActivity a = launchWithSample();
        ListView l = open(a, R.id.btTracks, R.id.trkList);
        // Ten points 0.1 degree apart on one meridian: 0.9 degree is 100.075 km by haversine with
        // radius 6371000 m.
        assertEquals("Segs:1 Num:10 Length:100.075 km", text(l.getChildAt(0), R.id.txtTrkRowDescr));
        l.performItemClick(l.getChildAt(0), 0, 0);
        Dialog i = Ui.nextDialog();
        String t = text(i, R.id.txtDescr);
        // Nine one-minute steps make 0:09:00; each step covers 11119.5 m in 60 s, which is 667170
        // m/h, shown as 667.170 km/h; the highest elevation is 100 + 9.
        assertTrue(t, t.contains("Time taken:0:09:00\nTotal distance:100.075 km\nMinimum Speed:667.170 km/h") && t.endsWith("Maximum Altitude:109.0 m\nPoints:10\nSegments:1\n"));
        i.findViewById(R.id.btClose).performClick();
        menu(l, 0, "Optimize");
        Dialog o = Ui.nextDialog();
        // The default name adds _new to the track's name.
        assertEquals("T_new", text(o, R.id.edName));
        ((EditText) o.findViewById(R.id.faktor)).setText("");
        // An empty factor is refused: the dialog stays open and no track is added.
        o.findViewById(R.id.btSave).performClick();
        assertTrue(o.isShowing() && gpx().trks.size() == 1);
        ((EditText) o.findViewById(R.id.faktor)).setText("15");
        // Every inner point lies on the line between the ends, since all share longitude 30, so
        // only the two ends stay and the length is unchanged.
        o.findViewById(R.id.btSave).performClick();
        Ui.idle();
        assertEquals("T_new Segs:1 Num:2 Length:100.075 km", text(l.getChildAt(1), R.id.txtTrkRowName) + " " + text(l.getChildAt(1), R.id.txtTrkRowDescr));
        menu(l, 1, "Rename");
        Dialog n = Ui.nextDialog();
        ((EditText) n.findViewById(R.id.edName)).setText("Short");
        n.findViewById(R.id.btSave).performClick();
        Ui.idle();
        assertEquals("Short", text(l.getChildAt(1), R.id.txtTrkRowName));
        // Deleting row 0 removes T, so Short moves up; deleting it too closes the now empty list.
        menu(l, 0, "Delete");
        assertEquals("Short", text(l.getChildAt(0), R.id.txtTrkRowName));
        menu(l, 0, "Delete");
        assertFalse(l.isAttachedToWindow());
        // Waypoints and the route are untouched.
        GpxFileJobsTest.counts(a, 4, 0, 1);
        l = open(a, R.id.btRoute, R.id.rteList);
        assertEquals("R", text(l.getChildAt(0), R.id.name));
        l.performItemClick(l.getChildAt(0), 0, 0);
        ListView p = (ListView) Ui.nextDialog().findViewById(R.id.wptList);
        assertEquals("r2", text(p.getChildAt(1), R.id.wptName));
        // The route point menu has 8 items; Move up puts r2 first.
        assertEquals(8, menu(p, 1, "Move up"));
        assertEquals("r2", gpx().rtes.get(0).pnts.get(0).name);

        a.recreate(); // turning the phone with the lists open
        Ui.idle();
        // The recreated activity leaves the point list's dialog detached.
        assertFalse(p.isAttachedToWindow());
    }
}
