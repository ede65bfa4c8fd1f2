/*
 * Draws the whole shared GpxFile on a Google map. Waypoints appear as symbol markers, each track
 * segment as its own polyline, and each route as a thick red polyline with a marker at every
 * point. computeBounds adds all of these overlays and collects every position into one
 * LatLngBounds, and onMapReady then moves the camera so the bounds fit on screen. The four lists
 * keep the markers and lines that were created.
 */
package com.melvato.GarminExchanger;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import melvato.garmin.SymbolTable;
import melvato.geo.GeoMapFragment;
import melvato.geo.gpx.GpxFile;
import melvato.geo.gpx.GpxRte;
import melvato.geo.gpx.GpxTrk;
import melvato.geo.gpx.GpxTrkSeg;
import melvato.geo.gpx.GpxWpt;
import melvato.tools.AppLog;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class TrackMapFragment extends GeoMapFragment 
	implements GoogleMap.OnMarkerClickListener{

	/**
	 * Set in onMapReady before computeBounds runs, because computeBounds adds overlays through it.
	 */
	private GoogleMap map;
	
	Marker highlight = null;

	ArrayList<Marker> markers 
		= new ArrayList<Marker>();
	ArrayList<Polyline> trackLines 
		= new ArrayList<Polyline>();
	ArrayList<Polyline> routeLines 
		= new ArrayList<Polyline>();
	ArrayList<Marker> routeMarkers 
		= new ArrayList<Marker>();
	
	PolylineOptions createTrackOptions(GpxTrk track){
		return new PolylineOptions()
			.width(5.0f)
			.zIndex(5.0f)
			.color(TrackUtils.colorForIndex(GpxTrk.clr_default_color));
	}
	
	/**
	 * Also adds the waypoint's position to builder, so every marker made here lies inside the
	 * camera bounds.
	 */
	MarkerOptions createWptMarkerOptions(LatLngBounds.Builder builder, GpxWpt wpt){
		LatLng pos = new LatLng(wpt.lat, wpt.lon);
		builder.include(pos);
		// Maps the GPX sym text to a symbol code and then to a drawable. The 0.5, 0.5 anchor
		// centres the icon on the point.
		BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(
			SymbolResources.getSymbolResId(getActivity(),
			SymbolTable.getSymbolCode(wpt.sym)));
		return new MarkerOptions()
			.position(pos)
			.icon(icon)
			.anchor(0.5f, 0.5f)
			.title(wpt.name)
			.snippet(wpt.getText());
	}
	
	LatLngBounds computeBounds(){
		LatLngBounds.Builder builder =
				new LatLngBounds.Builder();
		// Reads the application-wide GpxFile, so the map shows whatever is loaded when the map
		// becomes ready.
		GpxFile gpxFile = MyApplication.instance.gpx;
		
		for (GpxWpt wpt : gpxFile.wpts){
			markers.add(map.addMarker(createWptMarkerOptions(builder, wpt)));
		}
		for (GpxTrk track : gpxFile.trks){
			PolylineOptions trackOptions = null;
			for(GpxTrkSeg seg: track.segs){
				// A new PolylineOptions for each segment keeps gaps between segments instead of
				// joining them, and even an empty segment still adds a polyline.
				trackOptions = createTrackOptions(track);
				for (GpxWpt wpt: seg.pnts){
					LatLng pos = new LatLng(wpt.lat, wpt.lon);
					builder.include(pos);
					trackOptions.add(pos);	
				}
				if (trackOptions != null){
					trackLines.add(map.addPolyline(trackOptions));
				}
			}
		}
		for (GpxRte route: gpxFile.rtes){
			PolylineOptions routeOptions = new PolylineOptions()
				.width(8.0f)
				.zIndex(5.0f)
				.color(Color.RED);
			for(GpxWpt wpt: route.pnts){
				LatLng pos = new LatLng(wpt.lat, wpt.lon);
				builder.include(pos);
				routeOptions.add(pos);
				// Route points go into builder twice, once directly and once through
				// createWptMarkerOptions; including a point again does not change the bounds.
				routeMarkers.add(map.addMarker(createWptMarkerOptions(builder, wpt)));
			}
			routeLines.add(map.addPolyline(routeOptions));
		}
		LatLngBounds result = null;
		try{
		// build throws IllegalStateException when no point was included, as with an empty file.
		// The null result then tells onMapReady to leave the camera where it is.
		result = builder.build();
		
		}catch (IllegalStateException ex){}
		return result;
	}
	
	@Override
	public void onMapReady(GoogleMap map_) {
		super.onMapReady(map_); 
		
		map = map_; 
		// onMarkerClick returns false, so the map's default marker click handling still applies.
		map.setOnMarkerClickListener(this);
		LatLngBounds bounds = computeBounds();
		if (bounds != null){
			// Padding of 60 pixels keeps markers at the edge away from the screen border.
			CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 60);
			map.moveCamera(update);
		}
		 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		AppLog.error("OnCreate-Start");
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {		
	}

	@Override
	public boolean onMarkerClick(Marker arg0) {
		return false;
	}
}
