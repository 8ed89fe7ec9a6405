/*
 * Shows one location as a marker on a Google map. The location is read from local storage, or, if
 * that read fails, fetched from LocationService and stored. Two asynchronous sources each set a
 * field and call showLocation: the map from getMapAsync, the location from the Rx chain. Drawing
 * happens once both are set, so their arrival order doesn't matter. The MapView is created in
 * code, and the fragment forwards its lifecycle events to it.
 */
package io.univercity.template.location;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.trello.rxlifecycle.components.support.RxFragment;

import io.univercity.api.UnivercityApiHelper;
import io.univercity.api.location.Location;
import io.univercity.api.location.LocationService;
import io.univercity.template.UnivercityApplication;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Shows one location, stored or else fetched and stored, as a marker on a map.
 */
public class MapFragment extends RxFragment {

    private MapView map;
    private GoogleMap googleMap;
    private Location location;

    /**
     * The identifier travels in the arguments bundle, so it is there again when the system
     * recreates the fragment.
     */
    public static MapFragment newInstance(String identifier) {
        MapFragment result = new MapFragment();
        Bundle arguments = new Bundle();
        arguments.putString("extra_identifier", identifier);
        result.setArguments(arguments);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // MapView must receive onCreate, with the fragment's saved state, before it is used.
        map = new MapView(getActivity());
        map.onCreate(savedInstanceState);
        // May run before or after the location arrives.
        map.getMapAsync(readyMap -> {
            googleMap = readyMap;
            showLocation();
        });
        return map;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String identifier = getArguments().getString("extra_identifier");
        LocationService service = UnivercityApplication.service(getActivity()).create(LocationService.class);
        // If the stored read errors, the chain switches to the network fetch wrapped by
        // UnivercityApiHelper.store. Results are moved to the main thread because showLocation
        // drives the GoogleMap. bindToLifecycle ends the subscription when the fragment reaches
        // the matching teardown event. Any error is only logged, which leaves the map without a
        // marker.
        Location.get(identifier)
                .onErrorResumeNext(UnivercityApiHelper.store(service.get(identifier)))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(loaded -> {
                    location = loaded;
                    showLocation();
                }, t -> Timber.e(t, "[map] %s", t));
    }

    /**
     * Draws once both the map and the location are there, whichever comes second.
     */
    private void showLocation() {
        // clear removes any earlier marker, so a repeated call does not stack markers. The camera
        // is then centred on the point at zoom 16.
        if (googleMap != null && location != null) {
            googleMap.clear();
            LatLng position = new LatLng(location.latitude, location.longitude);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
            googleMap.addMarker(new MarkerOptions()
                    .position(position)
                    .title(location.title)
                    .snippet(location.snippet));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        map.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        map.onResume();
    }

    @Override
    public void onPause() {
        // Pause and stop reach the map before super, while start and resume reach it after super.
        map.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        map.onStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        map.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // map is null if the fragment is destroyed before onCreateView ran. The other forwarding
        // callbacks assume a view exists.
        if (map != null) {
            map.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        map.onLowMemory();
    }
}
