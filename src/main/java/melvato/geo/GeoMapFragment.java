/*
 * A map fragment that starts the asynchronous map request as soon as its view exists and registers
 * itself as the callback; onMapReady does nothing here, so a subclass overrides it to use the map.
 */
package melvato.geo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * A map fragment that asks for its map when its view is made and hands it to onMapReady.
 */
public class GeoMapFragment extends MapFragment implements OnMapReadyCallback {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Called on every view creation, so a view made again asks for the map again and
		// onMapReady can run more than once.
		getMapAsync(this);
		return view;
	}

	@Override
	public void onMapReady(GoogleMap map) {
	}

	/**
	 * For subclasses that also listen to a spinner.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
