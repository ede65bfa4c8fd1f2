/*
 * Tests pure rules: coordinate formatting and parsing in CoordinateFormat, and unique track names
 * in TrackUtils. Coordinates are shown in three formats chosen by the second argument; parsing
 * accepts either a hemisphere letter or a sign and several separators.
 */
package com.melvato.GarminExchanger;

import static com.melvato.GarminExchanger.CoordinateFormat.formatLatitude;
import static com.melvato.GarminExchanger.CoordinateFormat.formatLongitude;
import static com.melvato.GarminExchanger.CoordinateFormat.isValidCoordinate;
import static com.melvato.GarminExchanger.CoordinateFormat.parseCoordinate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melvato.geo.gpx.GpxFile;
import melvato.geo.gpx.GpxTrk;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void coordinatesInThreeFormats() {
        // Format 0 is decimal degrees, 1 is degrees and minutes, 2 is degrees, minutes and
        // seconds; for -45.51 the minutes are 0.51 × 60 = 30.6, and the seconds are 0.6 × 60 = 36.
        assertEquals("N45.5 N45°30 N45°30'0", formatLatitude(45.5, 0) + " " + formatLatitude(45.5, 1) + " " + formatLatitude(45.5, 2));
        assertEquals("S45.51 S45°30.6 S45°30'36", formatLatitude(-45.51, 0) + " " + formatLatitude(-45.51, 1) + " " + formatLatitude(-45.51, 2));
        assertEquals("E30.25 W30°15 W30°15'0", formatLongitude(30.25, 0) + " " + formatLongitude(-30.25, 1) + " " + formatLongitude(-30.25, 2));
        // 30.5 minutes is 30.5 / 60 = 0.508333 degrees, added to 45.
        assertEquals(45.508333, parseCoordinate("N45°30.500"), 1e-6);
        assertEquals(-45.51, parseCoordinate("S45°30'36"), 1e-9);
        // A lowercase letter and a colon separator are accepted too; W makes the value negative.
        assertEquals(-30.25, parseCoordinate("w30:15"), 1e-9);
        assertEquals(30.25, parseCoordinate("E30.25"), 1e-9);
        assertTrue(isValidCoordinate("N45°30.500"));
        assertFalse(isValidCoordinate("abc"));
        assertFalse(isValidCoordinate(""));
        // Out of range is not valid, for example 200 degrees of longitude.
        assertFalse(isValidCoordinate("E200"));
        // Text that cannot be parsed gives 0 instead of an exception.
        assertEquals(0, CoordinateFormat.parseCoordinateOrZero("N4x5"), 0);
    }

    /**
     * Adds a track with the given name to the file and returns it.
     */
    static GpxTrk trk(GpxFile f, String name) {
        GpxTrk t = new GpxTrk();
        t.name = name;
        f.trks.add(t);
        return t;
    }

    @Test
    public void uniqueTrackNames() {
        GpxFile f = new GpxFile();
        trk(f, "Run");
        trk(f, "run_new");
        trk(f, "RUN_NEW1");
        // Names are compared ignoring case: "run_new" and "RUN_NEW1" are taken, so the first free
        // suffix is 2, with the case of the requested base.
        assertEquals("Run_new2", TrackUtils.uniqueName(f, "Run_new", 0));
        // With start number 1 the first candidate already has a suffix.
        assertEquals("Run#1", TrackUtils.uniqueName(f, "Run#", 1));
        // A name not yet used comes back unchanged.
        assertEquals("Walk", TrackUtils.uniqueName(f, "Walk", 0));
    }
}
