/*
 * Lets the user pick the event's location in the creation wizard, writing the name, latitude and
 * longitude into the shared EventCreationDTO and calling notifyPageChanged on the WizardPage after
 * each change. The typed name, a MapSearch lookup and, on the first resume, the device's last
 * known location all feed that DTO. Each time a point is placed, the map is cleared and shows one
 * marker for it. The fragment forwards its lifecycle callbacks to the MapView. setEvent and
 * setPage must be called before the view is created, since the listeners use both fields.
 */
package app.zenrovia.eventwizard;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import app.zenrovia.R;
import app.zenrovia.eventwizard.model.WizardPage;
import app.zenrovia.loader.FavoriteLocationCursorLoader;
import app.zenrovia.network.dto.EventCreationDTO;
import app.zenrovia.util.LocationHelper;
import app.zenrovia.util.MapSearch;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;

public class WhereFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	@InjectView(R.id.map)
	MapView mapView;

	@InjectView(R.id.text_location_name)
	EditText locationNameText;

    @InjectView(R.id.button_search)
    ImageButton searchButton;

	LocationHelper locationHelper;
	GoogleMap map;
    MapSearch mapSearch;
	private EventCreationDTO event;
	private WizardPage page;

	/**
	 * Initialize the fragment with the {@link EventCreationDTO} being edited so
	 * that any changes made in this fragment will affect that event.
	 * 
	 * @param event
	 *            the event being edited.
	 * @param wizardPage
	 *            the current wizard page.
	 * @return never {@code null}
	 */
	public static WhereFragment newInstance(EventCreationDTO event,
			WizardPage wizardPage) {
		// Event and page go into plain fields before the fragment is attached; the text watcher,
		// search callbacks and setUpMapView all dereference them.
		WhereFragment whereFragment = new WhereFragment();
		whereFragment.setPage(wizardPage);
		whereFragment.setEvent(event);
		return whereFragment;
	}

	public WhereFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_where, container, false);
		FlurryAgent.logEvent("Where Event Creation");

		// Binds mapView, locationNameText and searchButton, so it must run before any of them is
		// touched below.
		ButterKnife.inject(this, view);

		// A MapView must receive its host's lifecycle calls; this call and the forwards in
		// onResume, onPause, onSaveInstanceState, onLowMemory and onDestroy keep it in step.
		mapView.onCreate(savedInstanceState);

		locationNameText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit, down to each keystroke, overwrites the location name and asks the
				// wizard page to re-evaluate.
				event.setLocationName(s.toString());
				page.notifyPageChanged();
			}
		});

        // Search is given the map fetched here, while the callbacks below use the map field, which
        // setUpMapView assigns in onResume, after this method has run.
        mapSearch = new MapSearch(getActivity(), locationNameText, searchButton, mapView.getMap(), new MapSearch.SearchCallbacks() {
            @Override
            public void onAddressSelected(LatLng location, String addressText) {
                event.setLatitude(location.latitude);
                event.setLongitude(location.longitude);
                event.setLocationName(addressText);

                // Clearing first leaves a single marker, the selected address, on the map.
                map.clear();
                map.addMarker(new MarkerOptions().position(location).title(addressText));
                page.notifyPageChanged();
            }

            @Override
            public void onAddressNotFound(String address) {
                // For the input Main St this yields 'Main St' followed by the localized not-found
                // text, shown in the map's parent view.
                String errorText = String.format("'%s' " + getResources().getString(R.string.where_fragment_not_found), address);
                Crouton.showText(getActivity(), errorText, Style.ALERT, (ViewGroup) mapView.getParent());
            }

            @Override
            public void onError(IOException e) {
                String text = getResources().getString(R.string.where_fragment_network_error);
                Crouton.showText(getActivity(), text, Style.ALERT, (ViewGroup) mapView.getParent());
            }
        });
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationHelper = new LocationHelper(getActivity()) {

			@Override
			public void onLocationChanged(Location loc) {
				// Zoom level 15 centres the camera closely on each reported fix; the event's
				// stored coordinates are left untouched here.
				CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
						new LatLng(loc.getLatitude(), loc.getLongitude()), 15);
				map.animateCamera(update);

			}
		};

		locationHelper.requestLocation();
		// Loader id 0, with this fragment receiving the loader callbacks.
		getLoaderManager().initLoader(0, null, this);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();

		setUpMapView();
	}

    private void setUpMapView() {
		map = mapView.getMap();
		map.setMyLocationEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(false);
		MapsInitializer.initialize(getActivity());

		// Default the event location to the last known device location
		Location lastKnownLocation = locationHelper.getLastKnownLocation();
		// Coordinates are filled in only while the event has none, so a location picked by search
		// or set on an earlier resume is kept; a null last-known location leaves the event
		// unchanged.
		if (lastKnownLocation != null && event.getLatitude() == null) {
			event.setLongitude(lastKnownLocation.getLongitude());
			event.setLatitude(lastKnownLocation.getLatitude());
			zoomToEventLocation();
            // Uses mapSearch, which onCreateView creates before onResume calls this method.
            updateMarker();

			page.notifyPageChanged();
		}
	}

	private void updateMarker() {
        map.clear();
        // Expects latitude and longitude to be non-null, which the caller ensures by setting both
        // just before.
        LatLng latLng = new LatLng(event.getLatitude(), event.getLongitude());
		map.addMarker(new MarkerOptions().position(latLng));
        mapSearch.setLocation(latLng);

	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Stops the location helper started in onCreate, and any queued Crouton alerts are
		// cancelled too.
		locationHelper.stop();
        Crouton.cancelAllCroutons();
	}

	public EventCreationDTO getEvent() {
		return event;
	}

	public void setEvent(EventCreationDTO event) {
		this.event = event;
	}

	public void setPage(WizardPage page) {
		this.page = page;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new FavoriteLocationCursorLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor.getCount() == 0) {
		}
	}

	/**
	 * Uses the same zoom of 15 as the location listener and unboxes the stored Double coordinates,
	 * so both must be set.
	 */
	private void zoomToEventLocation() {
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(event
				.getLatitude().doubleValue(), event.getLongitude()
				.doubleValue()), 15));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
