/*
 * Robolectric tests load and save GPX files through the main screen. Files are written under
 * external storage, picked in the app's file chooser, and then the counts, the lists and the saved
 * XML are checked. Helpers wrap each job as the chain of dialogs the app shows: type dialog, file
 * chooser, save dialog and overwrite question. ListsTest reuses the list helpers. The data ends up
 * in MyApplication.instance.gpx, which the helpers read directly.
 */
package com.melvato.GarminExchanger;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.view.View;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import melvato.geo.gpx.GpxFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GpxFileJobsTest {
    /**
     * Creates the gpx folder if needed and overwrites any file already there; UTF-8 keeps the
     * Cyrillic sample intact.
     */
    static File write(String name, String text) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "gpx/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /**
     * Decodes as UTF-8 to match write.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** 4 waypoints (one Cyrillic), a track of 10 timed points, a route. */
    static File sample() throws Exception {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"me\">"
                + "<wpt lat=\"46.1\" lon=\"30.1\"><name>Zeta</name><cmt>c1</cmt><sym>Summit</sym></wpt>"
                + "<wpt lat=\"-45.5\" lon=\"-30.25\"><ele>12.5</ele><name>Одеса</name><desc>місто</desc><sym>Summit</sym></wpt>"
                + "<wpt lat=\"10\" lon=\"20\"><name>alpha</name><sym>Flag</sym></wpt>"
                + "<wpt lat=\"11\" lon=\"21\"><name>Mid</name><sym>Flag</sym></wpt><trk><name>T</name><trkseg>");
        // Point i has latitude 45.i, elevation 100+i and minute i, all on longitude 30, and
        // Locale.US keeps the digits ASCII. Neighbours are 0.1 degree (about 11.119 km) and one
        // minute apart.
        for (int i = 0; i < 10; i++)
            s.append(String.format(Locale.US, "<trkpt lat=\"45.%d\" lon=\"30\"><ele>%d</ele><time>2020-01-01T10:0%d:00Z</time></trkpt>", i, 100 + i, i));
        return write("mine.gpx", s.append("</trkseg></trk><rte><name>R</name><rtept lat=\"1\" lon=\"2\"><name>r1</name></rtept>"
                + "<rtept lat=\"3\" lon=\"4\"><name>r2</name></rtept></rte></gpx>").toString());
    }

    /**
     * The app-wide GpxFile that the activity shows and edits.
     */
    static GpxFile gpx() {
        return MyApplication.instance.gpx;
    }

    /**
     * Saves g to a temporary file and returns the text, so two models can be compared by their
     * XML.
     */
    static String xml(GpxFile g) throws Exception {
        File f = File.createTempFile("xml", ".gpx");
        g.save(f);
        return read(f);
    }

    /**
     * Skips progress dialogs, recursing until a dialog of another kind comes.
     */
    static Dialog next() {
        Dialog d = Ui.nextDialog();
        return d instanceof ProgressDialog ? next() : d;
    }

    /** Taps the named rows of a FileChooserDialog one after another. */
    static void browse(Dialog f, String... path) {
        ListView l = (ListView) f.findViewById(R.id.fileList);
        for (String name : path) {
            // Scans rows until the text matches; the name must be listed in the folder being
            // shown.
            int i = 0;
            while (!text(l.getAdapter().getView(i, null, l), R.id.fdrowtext).equals(name))
                i++;
            l.performItemClick(null, i, 0);
            // Lets the tap take effect before the next name is looked up, since a tap may open a
            // folder.
            Ui.idle();
        }
    }

    /** Load: answers the clear question if asked, unchecks the given types, picks the file. */
    static void load(MainActivity a, Integer clear, int[] uncheck, String... path) {
        Ui.click(a, R.id.btLoad);
        // clear is the button that answers the clear question; the tests pass null when nothing is
        // loaded and no question is expected.
        if (clear != null)
            Ui.press(Ui.nextDialog(), clear);
        Dialog t = Ui.nextDialog();
        for (int id : uncheck)
            ((CheckBox) t.findViewById(id)).setChecked(false);
        t.findViewById(R.id.btWhatType).performClick();
        browse(Ui.nextDialog(), path);
    }

    static void counts(MainActivity a, int w, int t, int r) {
        String s = "Waypoints (" + w + ")Tracks (" + t + ")Routes (" + r + ")";
        // The three labels are joined so one wait covers them all; the load button must also be
        // enabled again, which ends the job.
        Ui.waitFor(() -> a.loadButton.isEnabled() && s.equals("" + a.waypointsButton.getText() + a.tracksButton.getText() + a.routeButton.getText()));
    }

    /** Save: the type dialog must offer the types of mask; folder by the picker, then the name. */
    static void save(MainActivity a, String name, boolean exists, int mask) {
        Ui.click(a, R.id.btSave);
        Dialog t = Ui.nextDialog();
        // Bits: tracks 1, waypoints 2, routes 4; so 7 means all three are enabled and 2 means only
        // waypoints.
        assertEquals(mask, (t.findViewById(R.id.cbWhatTypeTracks).isEnabled() ? 1 : 0)
                | (t.findViewById(R.id.cbWhatTypeWaypoints).isEnabled() ? 2 : 0) | (t.findViewById(R.id.cbWhatTypeRoutes).isEnabled() ? 4 : 0));
        t.findViewById(R.id.btWhatType).performClick();
        Dialog s = Ui.nextDialog();
        s.findViewById(R.id.edSaveDlgFolder).performClick();
        Dialog f = Ui.nextDialog();
        // Goes up one level, then into gpx, the folder the test files are written to.
        browse(f, "..", "gpx");
        f.findViewById(R.id.btFileDialogOk).performClick();
        ((EditText) s.findViewById(R.id.edSaveDlgFile)).setText(name);
        s.findViewById(R.id.btSaveDlgOk).performClick();
        // An existing file brings an overwrite question, answered yes.
        if (exists)
            Ui.press(Ui.nextDialog(), BUTTON_POSITIVE);
        Ui.waitFor(() -> a.saveButton.isEnabled());
    }

    /**
     * Clicks a main-screen button and returns the list view inside the dialog it opens.
     */
    static ListView open(MainActivity a, int button, int list) {
        Ui.click(a, button);
        return (ListView) Ui.nextDialog().findViewById(list);
    }

    /** Long press on a row, then the context menu item with this title. */
    static int menu(ListView l, int row, String title) {
        l.getChildAt(row).performLongClick();
        Ui.idle();
        AlertDialog m = (AlertDialog) ShadowDialog.getLatestDialog();
        int i = 0;
        // The item is found by title, so a change in menu order doesn't move the click.
        while (!m.getListView().getAdapter().getItem(i).toString().equals(title))
            i++;
        shadowOf(m).clickOnItem(i);
        Ui.idle();
        // Returns the number of menu items, so a test can check the menu's size.
        return m.getListView().getCount();
    }

    /** Clears a field and types into it key by key. */
    static void type(Dialog d, int id, String s) {
        EditText e = (EditText) d.findViewById(id);
        e.setText("");
        // Keys go in one by one, unlike setText, so the field gets key events as if typed.
        for (KeyEvent k : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(s.toCharArray()))
            e.dispatchKeyEvent(k);
        Ui.idle();
    }

    static String text(Object o, int id) {
        // Works on a dialog or a view, so rows and dialogs share one lookup.
        View v = o instanceof Dialog ? ((Dialog) o).findViewById(id) : ((View) o).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    @Test
    public void newUserEditsSplitsSavesAndLoadsBack() throws Exception {
        sample();
        MainActivity a = Ui.launch(0);
        // First load: nothing is loaded yet, so there is no clear question, and the path starts
        // with gpx.
        load(a, null, new int[0], "gpx", "mine.gpx");
        counts(a, 4, 1, 1);
        ListView l = open(a, R.id.btWaypoins, R.id.wptList);
        // Sort comes before transliterate. The Cyrillic name sorts last, after alpha, Mid and Zeta
        // (alpha coming first shows case is ignored), and transliterating leaves it in row 3. In
        // the other order Odesa would sort before Zeta.
        menu(l, 0, "Sort by name");
        menu(l, 0, "Transliterate");
        assertEquals("Odesa misto", text(l.getChildAt(3), R.id.wptName) + " " + text(l.getChildAt(3), R.id.wptDescr));
        assertEquals("alpha Zeta", gpx().wpts.get(0).name + " " + gpx().wpts.get(2).name);
        // Row 2 is Zeta at 46.1, 30.1; format 1 shows degrees and minutes, 0.1 degree being 6
        // minutes.
        menu(l, 2, "Edit");
        Dialog e = Ui.nextDialog();
        e.findViewById(R.id.btWptFormat).performClick();
        ((RadioGroup) Ui.nextDialog().findViewById(R.id.fmtGroups)).check(R.id.fmt1);
        Ui.idle();
        assertEquals("N46°6 E30°6", text(e, R.id.editWptLat) + " " + text(e, R.id.editWptLon));
        ((EditText) e.findViewById(R.id.editWptLat)).setText("N45°30.500");
        // Saves N45°30.500, which is 45 + 30.5/60 = 45.508333 degrees.
        e.findViewById(R.id.btWptEditSave).performClick();
        Ui.idle();
        assertEquals(45.508333, gpx().wpts.get(2).lat, 1e-6);
        l.getRootView().findViewById(R.id.btWptListClose).performClick();
        l = open(a, R.id.btTracks, R.id.trkList);
        menu(l, 0, "Split");
        Dialog s = Ui.nextDialog();
        // Zero and empty are refused: the split dialog stays open and no track is added.
        for (String bad : new String[] {"0", ""}) {
            ((EditText) s.findViewById(R.id.maxpoints)).setText(bad);
            s.findViewById(R.id.btSave).performClick();
        }
        assertTrue(s.isShowing() && gpx().trks.size() == 1);
        ((EditText) s.findViewById(R.id.maxpoints)).setText("4");
        // Four points per track splits 10 points into 4, 4 and 2; the last track, T#3, runs from
        // 45.8 to 45.9, which is 0.1 degree or 11.119 km by haversine with radius 6371000 m.
        s.findViewById(R.id.btSave).performClick();
        Ui.idle();
        assertEquals("T#3 Segs:1 Num:2 Length:11.119 km", text(l.getChildAt(3), R.id.txtTrkRowName) + " " + text(l.getChildAt(3), R.id.txtTrkRowDescr));
        assertEquals("T#1 4", gpx().trks.get(1).name + " " + gpx().trks.get(2).segs.get(0).pnts.size());
        l.getRootView().findViewById(R.id.btTrkListClose).performClick();
        // The original T stays, so there are 1 + 3 tracks.
        counts(a, 4, 4, 1);
        // The format chosen in the edit dialog is kept in settings.
        assertEquals(1, MyApplication.instance.settings.getGeoFormat());
        // All types are loaded, so mask 7.
        save(a, "all.gpx", false, 7);
        String before = xml(gpx());
        // A fresh GpxFile and activity, so the reload starts empty and its XML must equal what was
        // saved.
        MyApplication.instance.gpx = new GpxFile();
        a = Ui.launch(0);
        // The chooser now opens in gpx, so only the file name is tapped.
        load(a, null, new int[0], "all.gpx");
        counts(a, 4, 4, 1);
        assertEquals(before, xml(gpx()));
        // In its default mode XStream writes reference= for an object it meets a second time, so
        // this checks that the saved file holds full points everywhere.
        assertFalse("points shared after a split are saved as XStream references", read(new File(Environment.getExternalStorageDirectory(), "gpx/all.gpx")).contains("reference="));
    }

    @Test
    public void loadAddsOrReplacesAndSaveAsksBeforeOverwrite() throws Exception {
        File mine = sample();
        write("doc.kml", "<?xml version=\"1.0\"?><kml><Document><name>x</name></Document></kml>");
        MainActivity a = Ui.launch(0);
        // Routes unticked, so the counts are 4, 1 and 0.
        load(a, null, new int[]{R.id.cbWhatTypeRoutes}, "gpx", "mine.gpx");
        counts(a, 4, 1, 0);
        // NEGATIVE adds the same file again: 8 waypoints, 2 tracks, and now the route.
        load(a, BUTTON_NEGATIVE, new int[0], "mine.gpx");
        counts(a, 8, 2, 1);
        // POSITIVE clears before loading; the KML file is refused, and the counts show the data is
        // already gone.
        load(a, BUTTON_POSITIVE, new int[0], "doc.kml");
        Dialog e = next();
        assertEquals("Wrong file format", shadowOf((AlertDialog) e).getMessage().toString());
        Ui.press(e, BUTTON_POSITIVE);
        counts(a, 0, 0, 0);
        // Nothing is loaded, so again there is no clear question.
        load(a, null, new int[]{R.id.cbWhatTypeTracks, R.id.cbWhatTypeRoutes}, "mine.gpx");
        counts(a, 4, 0, 0);
        // Only waypoints are loaded, so mask 2; mine.gpx exists, so the overwrite is confirmed.
        save(a, "mine.gpx", true, 2);
        // Reading the file back shows the overwrite kept only waypoints.
        GpxFile g = GpxFile.load(mine, GpxFile.ALL);
        assertEquals("4 0", g.wpts.size() + " " + g.trks.size());
    }
}
