/*
 * Checks that the map screen draws the shared GPX data: one marker per waypoint and route point,
 * one polyline per track segment and per route, and a camera move whose bounds enclose every
 * point. The test fills MyApplication.instance.gpx, opens the map through the main screen's
 * button, and hands mock GoogleMap objects straight to the fragment's onMapReady. Static Maps
 * factories are stubbed so that icons and bounds can be inspected. A second call with an empty
 * file must leave the map untouched.
 */
package com.melvato.GarminExchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import melvato.geo.gpx.GpxFile;
import melvato.geo.gpx.GpxRte;
import melvato.geo.gpx.GpxTrk;
import melvato.geo.gpx.GpxTrkSeg;
import melvato.geo.gpx.GpxWpt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Builds a point with the given name, position and symbol; a null name or sym stands for a
     * point without one.
     */
    static GpxWpt p(String name, double lat, double lon, String sym) {
        GpxWpt w = new GpxWpt();
        w.name = name;
        w.lat = lat;
        w.lon = lon;
        w.sym = sym;
        return w;
    }

    /**
     * Wraps the points, in order, into one track segment.
     */
    static GpxTrkSeg seg(GpxWpt... pnts) {
        GpxTrkSeg s = new GpxTrkSeg();
        s.pnts.addAll(Arrays.asList(pnts));
        return s;
    }

    /**
     * Converts points to LatLng in the same order, which is the form the polylines are compared
     * in.
     */
    static List<LatLng> ll(List<GpxWpt> pnts) {
        List<LatLng> r = new ArrayList<>();
        for (GpxWpt w : pnts)
            r.add(new LatLng(w.lat, w.lon));
        return r;
    }

    @Test
    public void showMapDrawsWaypointsTracksRoutesAndFitsCamera() {
        // Launches with a trial age of zero days, so the trial warning is passed with OK inside
        // Ui.click.
        MainActivity a = Ui.launch(0);
        GpxFile g = MyApplication.instance.gpx;
        g.wpts.addAll(Arrays.asList(p("A", 55.1, 37.2, "Park"), p("B", 55.3, 37.4, "Summit")));
        GpxTrk t = new GpxTrk();
        // Two segments of one track, which must become two separate polylines rather than one
        // joined line.
        t.segs.addAll(Arrays.asList(seg(p(null, 54.0, 36.0, null), p(null, 54.1, 36.1, null)),
                seg(p(null, 54.2, 36.2, null), p(null, 54.3, 36.3, null), p(null, 56.5, 38.5, null))));
        g.trks.add(t);
        GpxRte r = new GpxRte();
        r.pnts.addAll(Arrays.asList(p("R1", 53.5, 35.5, null), p("R2", 53.6, 35.6, null)));
        g.rtes.add(r);

        Ui.click(a, R.id.btShowMap);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Robolectric does not start the activity by itself, so the test builds it from the intent
        // the main screen started.
        GpxMapActivity m = Robolectric.buildActivity(GpxMapActivity.class, started.intent).setup().get();
        TrackMapFragment f = (TrackMapFragment) m.getFragmentManager().findFragmentById(android.R.id.content);

        // The second mock map is only used for the empty-file call at the end, so its
        // verifications see no earlier calls.
        GoogleMap map = mock(GoogleMap.class), empty = mock(GoogleMap.class);
        CameraUpdate update = mock(CameraUpdate.class);
        ArgumentCaptor<MarkerOptions> mo = ArgumentCaptor.forClass(MarkerOptions.class);
        ArgumentCaptor<PolylineOptions> po = ArgumentCaptor.forClass(PolylineOptions.class);
        ArgumentCaptor<LatLngBounds> bounds = ArgumentCaptor.forClass(LatLngBounds.class);
        try (MockedStatic<BitmapDescriptorFactory> bdf = mockStatic(BitmapDescriptorFactory.class);
             MockedStatic<CameraUpdateFactory> cuf = mockStatic(CameraUpdateFactory.class)) {
            // Each icon is a named mock, and Mockito's toString gives back that name, so the
            // marker strings at 94 show which resource id was chosen for each point.
            bdf.when(() -> BitmapDescriptorFactory.fromResource(anyInt()))
                    .thenAnswer(i -> mock(BitmapDescriptor.class, "icon" + i.getArgument(0)));
            // Captures the bounds the fragment computes; any padding is accepted.
            cuf.when(() -> CameraUpdateFactory.newLatLngBounds(bounds.capture(), anyInt())).thenReturn(update);
            f.onMapReady(map);

            verify(map, times(4)).addMarker(mo.capture());
            List<String> marks = new ArrayList<>();
            for (MarkerOptions o : mo.getAllValues())
                marks.add(o.getTitle() + o.getPosition() + o.getIcon());
            // Points whose sym is null, here the route points, are expected to get this default
            // icon.
            String dflt = "icon" + R.drawable.symb_00018;
            assertEquals(Arrays.asList("A" + new LatLng(55.1, 37.2) + "icon" + R.drawable.symb_00159,
                    "B" + new LatLng(55.3, 37.4) + "icon" + R.drawable.symb_08246,
                    "R1" + new LatLng(53.5, 35.5) + dflt, "R2" + new LatLng(53.6, 35.6) + dflt), marks);
            // Three polylines: two track segments followed by the one route, in that order.
            verify(map, times(3)).addPolyline(po.capture());
            List<List<LatLng>> lines = new ArrayList<>();
            for (PolylineOptions o : po.getAllValues())
                lines.add(o.getPoints());
            assertEquals(Arrays.asList(ll(t.segs.get(0).pnts), ll(t.segs.get(1).pnts), ll(r.pnts)), lines);
            verify(map).moveCamera(update);
            // Every drawn point and every waypoint must lie in the camera bounds, for example
            // 56.5,38.5 at the north-east edge and 53.5,35.5 at the south-west edge.
            for (List<LatLng> line : lines)
                for (LatLng l : line)
                    assertTrue(l.toString(), bounds.getValue().contains(l));
            for (LatLng l : ll(g.wpts))
                assertTrue(l.toString(), bounds.getValue().contains(l));

            // Replaces the shared file with an empty one; no marker, line or camera move may
            // follow.
            MyApplication.instance.gpx = new GpxFile();
            f.onMapReady(empty);
            verify(empty, never()).addMarker(any());
            verify(empty, never()).addPolyline(any());
            verify(empty, never()).moveCamera(any());
        }
    }
}
