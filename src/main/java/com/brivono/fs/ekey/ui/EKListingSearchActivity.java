/*
 * Shows listing search results as pins on a Google map, next to a bottom drawer fragment.
 * setupContent adds the map and drawer fragments and requests the map. onMapReady stores the map,
 * turns on the location dot and jumps to the current location. Each results page arrives through
 * onListingsPageLoaded and is pinned on the main thread. Listings without coordinates are geocoded
 * on a background thread and pinned as each result comes back. markers and pendingGeocodes are
 * only touched on the main thread; pageLoaded is guarded by the activity's lock.
 */
package com.brivono.fs.ekey.ui;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKFragmentViewActivity;
import com.brivono.fs.ekey.ui.fragments.EKBottomDrawerFragment;
import com.brivono.fs.ekey.ui.fragments.EKPagedListingSummaryFragment;
import com.brivono.fs.ekey.ui.listings.EKListingSearchInputsCoordinator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import uu.toolbox.core.UUPermissions;
import uu.toolbox.core.UUThread;
import uu.toolbox.logging.UULog;

public class EKListingSearchActivity
        extends EKFragmentViewActivity
        implements OnMapReadyCallback,
        EKPagedListingSummaryFragment.Listener,
        EKListingSearchInputsCoordinator.MapBoundsProvider {
    /**
     * Null until onMapReady. Before then, addListingPins skips its work and the other map calls
     * fail inside their try blocks and are logged.
     */
    private GoogleMap map;
    /**
     * Markers now on the map, kept so fitMapToMarkers can compute bounds; emptied together with
     * the map in clearMapMarkers.
     */
    private final ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Listings queued for geocoding but not yet pinned. Membership is by object identity, so a
     * result is only pinned if its exact listing object is still queued. clearMapMarkers empties
     * the set, so results that belong to cleared search results are dropped.
     */
    private final Set<EKListingSummary> pendingGeocodes = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * True from a page load until the user moves the camera. While it is true, markers added by
     * late geocoding results refit the camera to all markers. It starts out true.
     */
    private boolean pageLoaded = true;

    @Override
    protected int getTitleResourceId() {
        return R.string.listings;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_listing_search;
    }

    /**
     * Pins every listing that already has coordinates, refits the camera, then queues the rest for
     * background geocoding. If the map is not ready yet, nothing is added for this page. The
     * info-window click listener is set again on each page.
     */
    private void addListingPins(@NonNull ArrayList<EKListingSummary> listings) {
        try {
            if (this.map != null) {
                ArrayList<EKListingSummary> unmappedListings = new ArrayList<>();
                for (EKListingSummary listing : listings) {
                    if (!this.addMarker(listing)) {
                        unmappedListings.add(listing);
                    }
                }
                // The fit comes before geocoding so the camera frames the known pins at once;
                // geocoded pins refit later only while pageLoaded holds.
                this.fitMapToMarkers();
                this.geocodeListingsInBackground(unmappedListings);
                this.map.setOnInfoWindowClickListener(marker -> this.onMarkerInfoWindowClicked(marker));
            }
        } catch (Exception e) {
            UULog.debug(this.getClass(), "addListingPins", e);
        }
    }

    /**
     * Returns false without touching the map when toLatLng finds no coordinates, which is how
     * addListingPins decides what to geocode. The tag holds the getMlsId() value so an info-window
     * click can fetch the listing.
     */
    private boolean addMarker(@NonNull EKListingSummary listing) {
        LatLng latLng = toLatLng(listing);
        if (latLng != null) {
            BitmapDescriptor icon = this.getPinIcon(false);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.title(EKStrings.formatMapPinTitle(listing));
            markerOptions.snippet(EKStrings.formatMapPinSnippet(listing));
            markerOptions.icon(icon);
            Marker marker = this.map.addMarker(markerOptions);
            marker.setTag(listing.getMlsId());
            this.markers.add(marker);
            return true;
        }
        return false;
    }

    /**
     * Asks the framework for the current location and recenters on it. autoMove chooses an
     * animation over an instant jump.
     */
    private void refreshLocation(boolean autoMove) {
        EKFramework framework = EKFramework.sharedInstance();
        framework.refreshCurrentLocation(location -> this.moveCameraToLocation(autoMove, location));
    }

    /**
     * Clearing pendingGeocodes here makes addGeocodedMarker ignore any geocoding results still in
     * flight for the cleared results.
     */
    private void clearMapMarkers() {
        try {
            this.map.clear();
            this.markers.clear();
            this.pendingGeocodes.clear();
        } catch (Exception e) {
            UULog.debug(this.getClass(), "clearMapMarkers", e);
        }
    }

    /**
     * The listings are queued before the thread starts, so a result posted back always finds its
     * listing still in pendingGeocodes.
     */
    private void geocodeListingsInBackground(@NonNull ArrayList<EKListingSummary> listings) {
        this.pendingGeocodes.addAll(listings);
        UUThread.runOnBackgroundThread(() -> this.geocodeListings(listings));
    }

    /**
     * Runs on the background thread and takes only the first match. It writes the match's
     * coordinates onto the listing object, posts the marker to the main thread and hands the
     * listing to updateLocation. With no match or a failure, the listing stays queued but
     * unpinned. Exceptions are caught per listing, so the loop moves on to the next one.
     */
    private void geocodeOneListing(@NonNull Geocoder geocoder, @NonNull EKListingSummary listing) {
        try {
            String address = EKStrings.formatAddressForGeocoding(listing);
            UULog.debug(this.getClass(), "geocodeOneListing", "Geocoding Address: " + address);
            List<Address> addressResults = geocoder.getFromLocationName(address, 1);
            if (addressResults != null && addressResults.size() > 0) {
                Address addressResult = addressResults.get(0);
                listing.setLatitude(addressResult.getLatitude());
                listing.setLongitude(addressResult.getLongitude());
                UUThread.runOnMainThread(() -> this.addGeocodedMarker(listing));
                EKFramework.sharedInstance().updateLocation(listing);
            }
        } catch (Exception e) {
            UULog.debug(this.getClass(), "geocodeOneListing", e);
        }
    }

    /**
     * A zero latitude or a zero longitude counts as missing. For example, (0, -83.0) yields null
     * and sends the listing to geocoding.
     */
    @Nullable
    private LatLng toLatLng(@NonNull EKListingSummary listing) {
        double lat = listing.getLatitude();
        double lng = listing.getLongitude();
        if (lat != 0 && lng != 0) {
            return new LatLng(lat, lng);
        } else {
            return null;
        }
    }

    /**
     * Chooses between the blank and the selected pin drawables; addMarker passes false.
     */
    private BitmapDescriptor getPinIcon(boolean selected) {
        BitmapDescriptor defaultIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_blank);
        if (selected) {
            return BitmapDescriptorFactory.fromResource(R.drawable.map_pin_blank_selected);
        } else {
            return defaultIcon;
        }
    }

    private void openListingById(@NonNull String listingId) {
        EKFramework framework = EKFramework.sharedInstance();
        framework.getListing(listingId, null, false, false, listing -> this.openListingDetail(listing));
    }

    /**
     * A tag that is not a String, including null, is ignored.
     */
    private void onMarkerInfoWindowClicked(Marker marker) {
        Object listingId = marker.getTag();
        if (listingId instanceof String) {
            this.openListingById((String) listingId);
        }
    }

    /**
     * Centers on the fix at zoom level 15. A null location leaves the camera where it is.
     */
    private void moveCameraToLocation(boolean autoMove, Location location) {
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (autoMove) {
                this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            } else {
                this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            }
        }
    }

    /**
     * If no geocoder backend is present, nothing is geocoded and the listings stay in
     * pendingGeocodes until the next clear. One Geocoder is shared by the whole batch.
     */
    private void geocodeListings(ArrayList<EKListingSummary> listings) {
        try {
            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(this);
                for (EKListingSummary listing : listings) {
                    this.geocodeOneListing(geocoder, listing);
                }
            }
        } catch (Exception e) {
            UULog.debug(this.getClass(), "geocodeListings", e);
        }
    }

    /**
     * Runs on the main thread. A false remove means the results were cleared after the geocode
     * started, so the result is discarded. Once the user has moved the camera, the refit is
     * skipped so the view is not pulled away.
     */
    private void addGeocodedMarker(EKListingSummary listing) {
        if (!this.pendingGeocodes.remove(listing)) {
            return;
        }
        this.addMarker(listing);
        if (this.isPageLoaded()) {
            this.fitMapToMarkers();
        }
    }

    private void openListingDetail(EKListing listing) {
        Bundle extras = new Bundle();
        extras.putParcelable(EKExtra.LISTING, listing);
        this.launchActivityPush(EKListingDetailActivity.class, extras);
    }

    private void onPageAddPins(ArrayList<EKListingSummary> listings) {
        this.addListingPins(listings);
    }

    /**
     * Stops later geocoded pins from refitting the camera.
     */
    private void onCameraMoved() {
        this.setPageLoaded(false);
    }

    private synchronized boolean isPageLoaded() {
        return this.pageLoaded;
    }

    /**
     * Shows the location dot only when fine-location permission is granted. The map's built-in
     * button stays off; onLocateMeClicked handles recentering instead. Errors are logged, not
     * thrown.
     */
    private void turnOnMyLocation() {
        try {
            if (UUPermissions.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                this.map.setMyLocationEnabled(true);
                this.map.getUiSettings().setMyLocationButtonEnabled(false);
            }
        } catch (Exception e) {
            UULog.error(this.getClass(), "turnOnMyLocation", e);
        }
    }

    /**
     * Synchronized because onListingsPageLoaded writes the flag on its calling thread before
     * posting to the main thread, where the flag is read.
     */
    private synchronized void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }

    /**
     * Builds bounds that cover every marker and animates to them with 20 pixels of padding. With
     * no markers it does nothing, because building empty LatLngBounds throws.
     */
    private void fitMapToMarkers() {
        if (this.markers.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : this.markers) {
                builder.include(marker.getPosition());
            }
            int padding = 20; // offset from edges of the map in pixels
            LatLngBounds bounds = builder.build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            this.map.animateCamera(cameraUpdate);
        }
    }

    /**
     * Returns the currently visible region. It returns null when the map is not ready (the null
     * map throws inside the try) or when the projection call fails.
     */
    @Nullable
    @Override
    public LatLngBounds getMapBounds() {
        try {
            return this.map.getProjection().getVisibleRegion().latLngBounds;
        } catch (Exception e) {
            UULog.debug(this.getClass(), "getMapBounds", e);
            return null;
        }
    }

    /**
     * Posted to the main thread because Google Maps objects may only be changed there.
     */
    @Override
    public void onListingResultsCleared() {
        UUThread.runOnMainThread(() -> this.clearMapMarkers());
    }

    /**
     * The flag is set before posting, so the new page refits the camera even if the user moved the
     * map during the previous page.
     */
    @Override
    public void onListingsPageLoaded(@NonNull ArrayList<EKListingSummary> listings) {
        this.setPageLoaded(true);
        UUThread.runOnMainThread(() -> this.onPageAddPins(listings));
    }

    /**
     * Clears pageLoaded first. The animation that follows is app-driven and would not clear the
     * flag, so without this step a late geocoded pin would refit the camera away from the user's
     * location.
     */
    public void onLocateMeClicked(View v) {
        this.onCameraMoved();
        this.refreshLocation(true);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // Only camera movement the user starts clears pageLoaded; the app's own fits leave it set.
        googleMap.setOnCameraMoveStartedListener(reason -> { if (reason != GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) this.onCameraMoved(); });
        // Turns on the location dot, then jumps to the current location without animation.
        this.turnOnMyLocation();
        this.refreshLocation(false);
    }

    /**
     * The map fragment is committed before getMapAsync, and onMapReady arrives later; until then
     * map stays null. The locate-me button is hidden when location services are off.
     */
    @Override
    public void setupContent() {
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction contentTransaction = this.getSupportFragmentManager().beginTransaction();
        contentTransaction.replace(R.id.contentFragmentContainer, mapFragment, "com.google.android.gms.maps.SupportMapFragment");
        contentTransaction.commit();
        EKBottomDrawerFragment drawerFragment = EKBottomDrawerFragment.newInstance();
        FragmentTransaction drawerTransaction = this.getSupportFragmentManager().beginTransaction();
        drawerTransaction.replace(R.id.drawerFragmentContainer, drawerFragment, "EKBottomDrawerFragment");
        drawerTransaction.commit();
        mapFragment.getMapAsync(this);
        EKFramework framework = EKFramework.sharedInstance();
        AppCompatImageView locateMeButton = this.findViewById(R.id.locateMeButton);
        locateMeButton.setVisibility(framework.areLocationServicesEnabled() ? View.VISIBLE : View.GONE);
    }
}
