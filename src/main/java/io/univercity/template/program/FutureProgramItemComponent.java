/*
 * Shows one upcoming program item: its title, a weekday and time range, its location name, and a
 * map with a marker at that location. takeItem fills in the text and starts an Rx load of the
 * item's location into lastLocation. attachLocation() draws only once both the GoogleMap from
 * getMapAsync and lastLocation exist, so whichever arrives last triggers the drawing. Attaching to
 * and detaching from the window resume and pause the MapView and set isAttached. The notification
 * button flips the item's subscription and schedules or cancels a reminder, with an undo, and the
 * other button passes the identifier to the callback.
 */
package io.univercity.template.program;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jakewharton.rxbinding.view.RxView;

import io.univercity.api.location.Location;
import io.univercity.api.program.ProgramItem;
import io.univercity.api.util.ISO8601Parser;
import io.univercity.template.R;
import io.univercity.template.rx.SnackbarBuilderPublisher;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class FutureProgramItemComponent extends FrameLayout {

	/**
	 * Static, so every instance shares these formatters; formatToCurrentTime resets their time
	 * zone before each use.
	 */
	static final DateFormat CURRENT_EVENT_TIME_FORMAT = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
	/**
	 * "EEE" gives the abbreviated weekday name in the default locale at class load, such as "Mon".
	 */
	static final DateFormat SOON_EVENT_TIME_FORMAT = new SimpleDateFormat("EEE", Locale.getDefault());

	/**
	 * Keys of the Bundle written in onSaveInstanceState and read in onRestoreInstanceState.
	 */
	private static final String STATE_SUPER = "state_parent";
	private static final String STATE_MAP = "state_map";
	private static final String STATE_LOCATION = "state_location";
	private static final String STATE_MODEL = "state_model";

	@Bind({android.R.id.title}) TextView title;
	@Bind({android.R.id.text2}) TextView timeDisplay;
	@Bind({android.R.id.text1}) TextView location;
	@Bind({android.R.id.content}) MapView map;
	/**
	 * Looked up by app IDs in onFinishInflate, not by the view binder.
	 */
	ImageButton toggleNotification;
	ImageButton toggleSubscription;

	/**
	 * True between onAttachedToWindow and onDetachedFromWindow; it decides whether a freshly ready
	 * map draws the location at once.
	 */
	private boolean isAttached;
	private String identifier;
	/**
	 * Location of the current item, or null while it loads or when the item has none; it also acts
	 * as a cache keyed by its identifier.
	 */
	private Location lastLocation;
	private ShowProgramCallback callback;
	private ProgramItemNotifier programNotifier;
	/**
	 * Null until the getMapAsync callback runs.
	 */
	private GoogleMap googleMap;
	/**
	 * The in-flight location load, which is unsubscribed when another item replaces it.
	 */
	private Subscription subscription;
	private SnackbarBuilderPublisher snackbarBuilderPublisher;
	/**
	 * Item currently shown; null until takeItem receives a non-null item.
	 */
	private ProgramItem model;

	public FutureProgramItemComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Binding has to come first, because loadMap uses map right below.
		ButterKnife.bind(this);

		toggleSubscription = ButterKnife.findById(this, R.id.action_toggle_subscription);
		toggleNotification = ButterKnife.findById(this, R.id.action_toggle_notification);

		toggleSubscription.setOnClickListener(this::onToggleSubscription);
		toggleNotification.setOnClickListener(this::onToggleNotification);

		// Starts the map with no saved state; a later restore calls loadMap again with the saved
		// bundle.
		loadMap(null);

		programNotifier = new ProgramItemNotifier(getContext());
	}

	final void onToggleNotification(View view) {
		if (model != null) {
			// The notification toggle flips the model's subscribed flag.
			boolean subscribe = !model.subscribed;
			setSubscription(subscribe, view.getContext(), model);
			// The undo lambda holds this item, not the field, so it reverts the right item even if
			// takeItem has since shown another one.
			final ProgramItem finalModel = model;
			Snackbar.make(view, subscribe ? "You will be notified about 30 minutes in advance." : "Notification cancelled.", Snackbar.LENGTH_SHORT)
					.setAction(R.string.action_undo, actionView -> setSubscription(!subscribe, actionView.getContext(), finalModel))
					.show();
		}
	}

	/**
	 * Subscribing also schedules the reminder through programNotifier, and unsubscribing cancels
	 * it, so the flag and the reminder change together.
	 */
	private void setSubscription(final boolean subscribe, final Context context, final ProgramItem model) {
		if (subscribe) {
			model.subscribe();
			programNotifier.set(context, model);
		} else {
			model.unsubscribe();
			programNotifier.cancel(context, model);
		}
		// The icon changes only if this view still shows the same item; an undo that runs after
		// another item was taken leaves the new item's icon alone.
		if (FutureProgramItemComponent.this.model == model) {
			toggleNotification.setImageResource(!subscribe ? R.drawable.ic_notifications_black_24dp : R.drawable.ic_notifications_off_black_24dp);
		}
	}

	final void onToggleSubscription(View view) {
		// Does nothing until setCallback has been called and an item with a non-empty identifier
		// has been taken.
		if (!(callback == null || TextUtils.isEmpty(identifier))) {
			callback.programItem(identifier);
		}
	}

	@SuppressWarnings("MissingPermission")
	private void loadMap(Bundle savedInstanceState) {
		// In the layout editor there is no map to create.
		if (isInEditMode()) {
			return;
		}
		map.onCreate(savedInstanceState);
		// The map is requested only once; its callback configures the map and then draws any
		// location that loaded before the map was ready.
		if (googleMap == null) {
			map.getMapAsync(readyMap -> {
				googleMap = readyMap;
				googleMap.setMyLocationEnabled(true);
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				final UiSettings uiSettings = readyMap.getUiSettings();
				uiSettings.setCompassEnabled(false);
				uiSettings.setMapToolbarEnabled(false);
				uiSettings.setMyLocationButtonEnabled(false);
				if (isAttached()) {
					attachLocation();
				}
			});
		} else if (isAttached) {
			attachLocation();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttached = true;
		// The map renders only between onResume and onPause; a marker and location text waiting for
		// the attach are drawn now.
		map.onResume();
		// Draws a location that arrived while the view was detached.
		attachLocation();
	}

	@Override
	protected void onDetachedFromWindow() {
		isAttached = false;
		map.onPause();
		super.onDetachedFromWindow();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Returns a Bundle, which onRestoreInstanceState casts back; the parent's own state is
		// nested under STATE_SUPER.
		Bundle bundle = new Bundle();
		bundle.putParcelable(STATE_SUPER, super.onSaveInstanceState());
		Bundle mapBundle = new Bundle();
		map.onSaveInstanceState(mapBundle);
		bundle.putBundle(STATE_MAP, mapBundle);
		// The location and the model are parcelled so that a restore can redraw without loading
		// them again.
		bundle.putParcelable(STATE_LOCATION, lastLocation);
		bundle.putParcelable(STATE_MODEL, model);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
		// Setting lastLocation before takeItem makes attachLocation(ProgramItem) find a matching
		// identifier and skip the reload.
		lastLocation = bundle.getParcelable(STATE_LOCATION);
		loadMap(bundle.getBundle(STATE_MAP));
		takeItem(bundle.getParcelable(STATE_MODEL));
	}

	public boolean isAttached() {
		return isAttached;
	}

	/**
	 * The one object must implement both interfaces, because it is stored in two fields.
	 */
	public <T extends SnackbarBuilderPublisher & ShowProgramCallback> void setCallback(T callback) {
		this.callback = callback;
		this.snackbarBuilderPublisher = callback;
	}

	private void attachLocation() {
		// Does nothing until both the map and the location are present; it clears old markers,
		// centres on the point and adds one marker.
		if (googleMap != null && lastLocation != null) {
			googleMap.clear();
			final LatLng point = new LatLng(lastLocation.latitude, lastLocation.longitude);
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(point));
			googleMap.addMarker(new MarkerOptions()
					.position(point)
					.title(lastLocation.title)
					.snippet(lastLocation.snippet));
			location.setText(lastLocation.title);
		}
	}

	public void takeItem(ProgramItem programItem) {
		// A null item is ignored, so whatever was shown before stays on screen.
		if (programItem == null) {
			return;
		}
		Timber.v("[program] %s", programItem);
		title.setText(programItem.title);
		timeDisplay.setText(formatToCurrentTime(programItem.start, programItem.end));
		// A non-empty location identifier loads the location, or keeps the cached one if it
		// matches.
		if (!TextUtils.isEmpty(programItem.locationIdentifier)) {
			attachLocation(programItem);
		} else {
			// An item without a location shows none, and a load for the previous item is dropped.
			if (subscription != null && !subscription.isUnsubscribed()) {
				subscription.unsubscribe();
			}
			lastLocation = null;
			location.setText("");
			if (googleMap != null) {
				googleMap.clear();
			}
		}
		identifier = programItem.identifier;
		model = programItem;
		toggleNotification.setImageResource(!model.subscribed ? R.drawable.ic_notifications_black_24dp : R.drawable.ic_notifications_off_black_24dp);
	}

	/**
	 * A new request is made only when the location identifier differs from the cached one; two
	 * items at the same location reuse lastLocation without a load.
	 */
	private void attachLocation(ProgramItem programItem) {
		if (lastLocation == null || !programItem.locationIdentifier.equals(lastLocation.identifier)) {
			if (subscription != null && !subscription.isUnsubscribed()) {
				subscription.unsubscribe();
			}
			// Clears the old location first, so the previous item's place is never drawn for this
			// item.
			lastLocation = null;
			location.setText("");
			// The load stops when the view detaches, turns errors into null, takes the first value
			// or null, drops null, and delivers the result on the main thread.
			subscription = programItem.getLocation()
					.takeUntil(RxView.detaches(this))
					.onErrorReturn(throwable -> null)
					.firstOrDefault(null)
					.filter(l -> l != null)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(loadedLocation -> {
						lastLocation = loadedLocation;
						attachLocation();
					}, throwable -> {
					});
		}
	}

	/**
	 * Builds text such as "Mon 14:30 - 16:00" from ISO 8601 start and end strings in a 24-hour
	 * locale; if either string fails to parse, it logs the error and returns "".
	 */
	private CharSequence formatToCurrentTime(String start, String end) {
		String result = "";
		try {
			Date startDate = ISO8601Parser.parse(start);
			Date endDate = ISO8601Parser.parse(end);
			// The default zone is read again on each call because the shared formatters keep
			// whatever zone they were last given.
			CURRENT_EVENT_TIME_FORMAT.setTimeZone(TimeZone.getDefault());
			SOON_EVENT_TIME_FORMAT.setTimeZone(TimeZone.getDefault());
			result = String.format(Locale.US, "%s %s - %s", SOON_EVENT_TIME_FORMAT.format(startDate), CURRENT_EVENT_TIME_FORMAT.format(startDate),
					CURRENT_EVENT_TIME_FORMAT.format(endDate));
		} catch (ParseException e) {
			Timber.e(e, "[program] %s / %s", start, end);
		}
		return result;
	}
}
