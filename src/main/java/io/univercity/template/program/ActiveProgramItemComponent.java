/*
 * A layout that shows one program item: its title, a short start-to-end time range, its
 * description and a map with a marker at the item's location, plus two buttons that pass the item
 * or location identifier to a ShowProgramCallback. takeItem fills the text and, when the item
 * names a location, subscribes to that location. The marker is drawn by attachLocation only once
 * both the GoogleMap from getMapAsync and lastLocation exist, so whichever arrives last draws it,
 * and attaching to the window draws it again. The MapView lifecycle is driven from inflation,
 * attach, detach and saved state, and lastLocation survives a save and restore.
 */
package io.univercity.template.program;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jakewharton.rxbinding.view.RxView;

import io.univercity.api.location.Location;
import io.univercity.api.program.ProgramItem;
import io.univercity.api.util.ISO8601Parser;
import io.univercity.template.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class ActiveProgramItemComponent extends LinearLayout {
    /**
     * Shared by every instance; formatToCurrentTime resets its time zone to the device default
     * before each use.
     */
    static final DateFormat CURRENT_EVENT_TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);

    @Bind(android.R.id.content)         ViewGroup content;
    @Bind(android.R.id.title)           TextView title;
    @Bind(android.R.id.text1)           TextView body;
                                        TextView distance;
    @Bind(android.R.id.text2)           TextView timeDisplay;

                                        /**
                                         * distance, map and both buttons are looked up by app
                                         * resource ids in onFinishInflate instead of being bound.
                                         */
                                        MapView map;
                                        Button viewButton;
                                        Button navigateButton;
    private ShowProgramCallback callback;
    private String identifier;
    private Location lastLocation;
    /**
     * Set in onAttachedToWindow and cleared in onDetachedFromWindow; the map-ready callback and
     * loadMap check it before drawing the marker.
     */
    private boolean isAttached;

    private GoogleMap googleMap;

    private Subscription subscription;

    public ActiveProgramItemComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Must come first: it fills content, and the map is then searched for inside content.
        ButterKnife.bind(this);

        distance = ButterKnife.findById(this, R.id.distance);

        navigateButton = ButterKnife.findById(this, R.id.action_navigate);
        viewButton = ButterKnife.findById(this, R.id.action_view);

        map = ButterKnife.findById(content, R.id.map);

        navigateButton.setOnClickListener(this::onNavigate);

        viewButton.setOnClickListener(this::onViewMore);

        // No saved map state exists at inflation; onRestoreInstanceState calls loadMap again with
        // the stored map bundle.
        loadMap(null);
    }

    private void loadMap(Bundle savedInstanceState){
        // The layout editor has no map service, so the map is left uninitialised there.
        if(isInEditMode()){
            return;
        }
        map.onCreate(savedInstanceState);

        // Only the first load requests the map; a later restore reuses the existing GoogleMap and
        // redraws the marker if the view is attached.
        if(googleMap == null) {
            map.getMapAsync(readyMap -> {
                googleMap = readyMap;
                googleMap.setMyLocationEnabled(true);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // The map may become ready before the view is attached; in that case
                // onAttachedToWindow draws the marker.
                if(isAttached()){
                    attachLocation();
                }
            });
        } else if(isAttached) {
            attachLocation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
        // The map renders only between onResume and onPause; a marker waiting for the attach is
        // drawn now.
        map.onResume();
        attachLocation();
    }

    @Override
    protected void onDetachedFromWindow() {
        isAttached = false;
        // Pairs with the onResume in onAttachedToWindow, so the map renders only while the view is
        // attached.
        map.onPause();
        super.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Packs the parent state, the map's own bundle and the last location under three keys that
        // onRestoreInstanceState reads back.
        Bundle saved = new Bundle();

        saved.putParcelable("state_parent", super.onSaveInstanceState());
        Bundle saveMap = new Bundle();
        map.onSaveInstanceState(saveMap);

        saved.putBundle("state_map",saveMap);
        saved.putParcelable("state_location",lastLocation);

        return saved;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState.
        Bundle bundle = (Bundle) state;

        super.onRestoreInstanceState(bundle.getParcelable("state_parent"));

        // Restored before loadMap so that a reused map can draw the marker immediately.
        lastLocation = bundle.getParcelable("state_location");
        loadMap(bundle.getBundle("state_map"));
    }

    public boolean isAttached() {
        return isAttached;
    }

    public void setCallback(ShowProgramCallback callback) {
        this.callback = callback;
    }

    private void attachLocation(){
        // Does nothing until both the map and a location exist; clear() removes the previous
        // marker, so only one marker is shown.
        if(googleMap != null && lastLocation != null) {
           googleMap.clear();

            LatLng position = new LatLng(lastLocation.latitude,lastLocation.longitude);
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
            googleMap.addMarker(new MarkerOptions()
                    .position(position)
                    .title(lastLocation.title)
                    .snippet(lastLocation.snippet));
        }
    }

    /**
     * Click handler for the view button; it does nothing until takeItem has supplied an identifier
     * and a callback is set.
     */
    final void onViewMore(View v){
        if(callback != null && identifier != null){
            callback.programItem(identifier);
        }
    }

    /**
     * Click handler for the navigate button; it sends the location's identifier, not the item's,
     * and needs a loaded location.
     */
    final void onNavigate(View view){
        if(callback != null && lastLocation != null){
            callback.navigate(lastLocation.getIdentifier());
        }
    }

    public void takeItem(ProgramItem item){
        // A null item leaves the whole display unchanged.
        if(item != null) {

            Timber.v("[program] %s",item);
            title.setText(item.title);
            timeDisplay.setText(formatToCurrentTime(item.start, item.end));
            // distance is always blanked, because nothing in this class fills it.
            distance.setText(null);
            body.setText(!TextUtils.isEmpty(item.description) ? item.description : null);

            // Items without a location identifier keep the previous lastLocation and marker.
            if(!TextUtils.isEmpty(item.locationIdentifier)){
                attachLocation(item);
            }

            identifier = item.identifier;
        }
    }

    private void attachLocation(ProgramItem item){
        // Same location as before: the current lookup or marker is kept and no new subscription is
        // made.
        if(lastLocation != null && item.locationIdentifier.equals(lastLocation.identifier)){

            // already loaded
            return;
        } else {
            if(subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }

            // Cleared so that a stale location is not drawn or navigated to while the new one
            // loads.
            lastLocation = null;
        }

        // Takes the first location emitted before the view detaches. An error, an empty stream or
        // an early detach turns into null and is filtered out, so the subscriber sees only a real
        // location, on the main thread.
        subscription = item.getLocation()
                .takeUntil(RxView.detaches(this))
                .onErrorReturn(throwable -> null)
                .firstOrDefault(null)
                .filter(l -> l != null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(location -> {
                    lastLocation = location;

                    attachLocation();
                },e -> {

                });
    }

    /**
     * Returns, for example, "9:00 AM - 10:30 AM" with times in the device locale and zone; if
     * either value fails to parse, it returns the empty string.
     */
    private CharSequence formatToCurrentTime(String start, String end){
        String result = "";

        try {
            Date startDate = ISO8601Parser.parse(start);
            Date endDate = ISO8601Parser.parse(end);

            CURRENT_EVENT_TIME_FORMAT.setTimeZone(TimeZone.getDefault());

            result = String.format(Locale.US, "%s - %s", CURRENT_EVENT_TIME_FORMAT.format(startDate), CURRENT_EVENT_TIME_FORMAT.format(endDate));
        } catch(ParseException e) {
            // Can't display date
        }

        return result;
    }
}
