/*
 * Saves a GpxFile holding every kind of record and loads it back, works out track figures with
 * GpxTrkInfo, and checks TrackReducer and Transliterator on small built inputs. The helpers p and
 * trk build points and one-segment tracks. Times are whole seconds after T0, so an expected time
 * reads T0 plus seconds × 1000. A track gets a second segment by taking the only segment out of
 * another trk call.
 */
package melvato.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import melvato.geo.gpx.GpxFile;
import melvato.geo.gpx.GpxRte;
import melvato.geo.gpx.GpxTrk;
import melvato.geo.gpx.GpxTrkInfo;
import melvato.geo.gpx.GpxTrkSeg;
import melvato.geo.gpx.GpxWpt;
import melvato.tools.Transliterator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    static final long T0 = 1577872800000L;

    static GpxWpt p(double lat, double lon, Double ele, Integer sec) {
        GpxWpt w = new GpxWpt();
        w.lat = lat;
        w.lon = lon;
        w.ele = ele;
        // A null sec leaves the point untimed; the offset is multiplied in long.
        w.time = sec == null ? null : new Date(T0 + sec * 1000L);
        return w;
    }

    static GpxTrk trk(GpxWpt... p) {
        GpxTrk t = new GpxTrk();
        t.segs.add(new GpxTrkSeg());
        t.segs.get(0).pnts.addAll(Arrays.asList(p));
        return t;
    }

    @Test
    public void gpxSavedLoadsBackWithEveryField() throws Exception {
        GpxFile g = new GpxFile();
        GpxWpt w = p(-45.1234567, 30.5, 12.5, 60);
        w.name = "Дім";
        w.cmt = "c";
        w.desc = "d";
        w.sym = "Summit";
        g.wpts.add(w);
        GpxTrk t = trk(p(1, 2, 3.0, 0), p(1.5, 2, null, 5));
        t.name = "T";
        t.desc = "td";
        t.segs.add(trk(p(4, 5, null, null)).segs.get(0));
        g.trks.add(t);
        GpxRte r = new GpxRte();
        r.name = "R";
        r.pnts.add(p(7, 8, null, null));
        g.rtes.add(r);
        File f = File.createTempFile("mdl", ".gpx");
        g.save(f);
        GpxFile l = GpxFile.load(f, GpxFile.ALL);
        w = l.wpts.get(0);
        assertEquals("-45.1234567 30.5 Дім c d Summit 12.5 " + (T0 + 60000), w.lat + " " + w.lon + " " + w.name + " " + w.cmt + " " + w.desc + " " + w.sym + " " + w.ele + " " + w.time.getTime());
        t = l.trks.get(0);
        w = t.segs.get(0).pnts.get(1);
        // Expects segments of 2 and 1 points, and the second point of segment 0 back with its
        // latitude and its 5 s time though it had no elevation.
        assertEquals("T td 2 2 1 1.5 " + (T0 + 5000), t.name + " " + t.desc + " " + t.segs.size() + " " + t.segs.get(0).pnts.size() + " "
                + t.segs.get(1).pnts.size() + " " + w.lat + " " + w.time.getTime());
        assertEquals("R 8.0", l.rtes.get(0).name + " " + l.rtes.get(0).pnts.get(0).lon);
        // Saving with only WPT writes the waypoints alone, so the reload has 1 waypoint and no
        // tracks or routes.
        g.save(f, GpxFile.WPT);
        l = GpxFile.load(f, GpxFile.ALL);
        assertEquals("1 0 0", l.wpts.size() + " " + l.trks.size() + " " + l.rtes.size());
        Files.write(f.toPath(), "not a gpx file".getBytes());
        // Content that is not GPX loads as null rather than throwing.
        assertNull(GpxFile.load(f, GpxFile.ALL));
    }

    @Test
    public void trackFigures() {
        GpxTrk t = trk(p(0, 0, 10.0, 0), p(0, 0.01, 30.0, 60), p(0, 0.02, null, 180));
        t.segs.add(trk(p(0, 1, null, null)).segs.get(0));
        GpxTrkInfo i = GpxTrkInfo.getInfo(t);
        assertEquals("4 2 180 " + T0 + " " + (T0 + 180000) + " 10.0 30.0", i.pointNum + " " + i.segNum + " " + i.duration + " "
                + i.starTime.getTime() + " " + i.stopTime.getTime() + " " + i.minEle + " " + i.maxEle);
        // Only distances within a segment count: 2 × 1111.95 m for the 0.01° steps on the equator,
        // with no jump to the lone point at longitude 1 in the second segment.
        assertEquals(2223.9, i.length, 0.1);
        // 1111.95 m in 60 s is 66717 m per hour, in 120 s it is 33358.5, and 2223.9 m over the 180
        // s duration averages 44478.
        assertEquals(33358.5, i.minSpeed, 1);
        assertEquals(66717, i.maxSpeed, 1);
        assertEquals(44478, i.averageSpeed, 1);
        // Without times there are no speeds or start time, and without elevations no minimum, so
        // these stay null and duration is 0; length is still 111195 m for 1° on the equator.
        i = GpxTrkInfo.getInfo(trk(p(0, 0, null, null), p(0, 1, null, null)));
        assertEquals(111195, i.length, 1);
        assertEquals("null null null null 0", i.starTime + " " + i.minSpeed + " " + i.averageSpeed + " " + i.minEle + " " + i.duration);
    }

    @Test
    public void reduceAndTransliterate() {
        ArrayList<GpxWpt> line = trk(p(0, 0, null, null), p(0, 0.001, null, null), p(0, 0.002, null, null), p(0, 0.003, null, null)).segs.get(0).pnts;
        // Four points in a straight line along the equator reduce to their two ends, and the input
        // list keeps all four.
        assertEquals(2, TrackReducer.reduce(line, 1).size());
        assertEquals(4, line.size());
        ArrayList<GpxWpt> bent = trk(p(0, 0, null, null), p(0.00005, 0.001, null, null), p(0, 0.002, null, null), p(0.002, 0.002, null, null)).segs.get(0).pnts;
        // The small bump at point 1 is dropped, while point 2, the corner before the turn north,
        // stays.
        assertEquals(Arrays.asList(bent.get(0), bent.get(2), bent.get(3)), TrackReducer.reduce(bent, 1));
        // Щ gives Shch, й gives y, and є after the apostrophe gives ye; digits, punctuation and
        // Latin letters pass through.
        assertEquals("Zhuk Shchedriy, ob'yekt 42 ok", Transliterator.transliterate("Жук Щедрий, об'єкт 42 ok"));
        assertNull(Transliterator.transliterate(null));
    }
}
