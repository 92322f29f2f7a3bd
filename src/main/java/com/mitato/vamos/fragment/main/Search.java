/*
 * Map-based dashboard screen for two roles that share one Google Map: the abstract base inflates
 * the map, keeps a user marker following the activity's location callbacks and exposes hooks,
 * while Customer and Driver inflate their own panels into the roleView container. Customer moves
 * between INVISIBLE, VISIBLE, SEARCH and TRIP through onInvalidatePresentationByTripId, which
 * tears every panel down and rebuilds it for the trip id it is given. Both roles learn trip ids
 * from websocket search replies and then follow each trip through chained Updater callbacks (trip,
 * then a user record, and for the customer a location), each helper swapping its previous callback
 * through Updater.replaceCallback so it can be removed later. Driver turns matching trips into
 * clustered markers and lets the driver bid a price, while Customer lists incoming driver bets
 * inside a 180-second window. Map-dependent work waits for onMapReady, and per-view timers and
 * location callbacks are released in onDestroyView.
 */
package com.mitato.vamos.fragment.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amalbit.trail.Route;
import com.amalbit.trail.RouteOverlayView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.mitato.vamos.Constant;
import com.mitato.vamos.MitatoAPI;
import com.mitato.vamos.R;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.activity.Txt;
import com.mitato.vamos.dialog.NotificationTripAction;
import com.mitato.vamos.dialog.NotificationVehicleCreate;
import com.mitato.vamos.dialog.best.FindLocationDialog;
import com.mitato.vamos.dialog.best.SearchTypeDialog;
import com.mitato.vamos.dialog.best.customer.SearchSuggestDialog;
import com.mitato.vamos.main.FastCollection;
import com.mitato.vamos.main.MainDialog;
import com.mitato.vamos.main.MainDialogFr;
import com.mitato.vamos.main.MainFragment;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.main.QuickAlertDialog;
import com.mitato.vamos.main.Session;
import com.mitato.vamos.model.both.SubscribeLocationSearch;
import com.mitato.vamos.model.input.LocationDto;
import com.mitato.vamos.model.input.RoutePoint;
import com.mitato.vamos.model.input.SearchLocation;
import com.mitato.vamos.model.input.TripDto;
import com.mitato.vamos.model.input.UserDto;
import com.mitato.vamos.model.input.trip.ActionDriverBet;
import com.mitato.vamos.model.output.NewParticipantDto;
import com.mitato.vamos.model.output.NewPrice;
import com.mitato.vamos.model.output.OutputStatusOfParticipant;
import com.mitato.vamos.tool.API;
import com.mitato.vamos.tool.Data;
import com.mitato.vamos.tool.Handler;
import com.mitato.vamos.tool.Placeholder;
import com.mitato.vamos.tool.Response;
import com.mitato.vamos.tool.Updater;
import com.mitato.vamos.tool.WS;
import com.mitato.vamos.view.CircleProgressBar;
import com.instacart.library.truetime.TrueTime;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.recyclerview.animators.SlideInRightAnimator;

import org.json.JSONObject;

/**
 * Base map fragment. onCreateView inflates the shared layout and starts the MapView; onMapReady
 * wires the camera, cluster and location listeners and then calls the protected onMapReady hook.
 * Subclasses customise it only through the hooks onCameraMove, onMapReady, onFoundUserLocation and
 * getResourceIconUserMarker, plus the websocket callbacks they override.
 */
public abstract class Search extends Main.Fragment implements OnMapReadyCallback {
    /**
     * isMapReady turns true only after onMapReady has built userMarker and the cluster manager;
     * Customer reads it to skip map work that would hit null markers. isConnected is set by the
     * subclasses when their websocket connects.
     */
    public boolean isConnected = false, isMapReady = false;
    /**
     * Created at (0,0) and hidden in onMapReady, then moved on every location fix. Its position
     * serves as the user's location for camera fits, the Customer focus button and the Driver's
     * search centre, so before the first fix those see (0,0).
     */
    protected Marker userMarker = null;
    protected GoogleMap googleMap = null;
    /**
     * Route layer drawn over the map; it receives the projection on every camera move and is also
     * cleared on every camera move.
     */
    protected RouteOverlayView mapOverlayView = null;
    /**
     * Dimming layer over the map, kept between alpha 0 and 0.8 by setVisibleMapViewBlur.
     */
    private View mapViewBlur = null;
    /**
     * Null until onMapReady. It is the camera idle listener, and Driver also makes it the renderer
     * host and marker click listener for trip markers.
     */
    protected ClusterManager<MainClusterItem> clusterManager = null;
    /**
     * Held so onDestroyView can remove exactly this instance from the activity's shared callback
     * list.
     */
    private Main.LocationCallback locationCallback = null;

    /**
     * Common item type for the cluster manager, so both roles can share one ClusterManager type;
     * DriverClusterItem implements it.
     */
    interface MainClusterItem extends ClusterItem {}

    /**
     * Inflates the map layout and drives the MapView. The returned view holds the roleView
     * container that each subclass inflates its own layout into after calling super.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.dashboard_search, container, false);
        mapViewBlur = mainView.findViewById(R.id.mapViewBlur);
        // The dim layer starts fully transparent so the map is visible until a subclass asks for
        // the blur.
        mapViewBlur.setAlpha(0F);
        mapOverlayView = mainView.findViewById(R.id.mapOverlayView);
        // Initialising the Maps SDK first lets BitmapDescriptorFactory and the map classes be used
        // as soon as the map is ready.
        MapsInitializer.initialize(getTypedActivity().getApplicationContext());
        final MapView mapView = mainView.findViewById(R.id.mapView);
        // Registers this fragment as the OnMapReadyCallback; the map arrives later through
        // onMapReady(GoogleMap).
        mapView.getMapAsync(this);
        // A MapView needs its host's lifecycle calls forwarded; here onCreate and onResume are
        // forwarded straight away so the map starts rendering with the view.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        return mainView;
    }

    /**
     * Fades the dim layer to 0.8 when true or to 0 when false over 1000 ms.
     */
    protected final void setVisibleMapViewBlur(final boolean visibleMapViewBlur) {
        final float finalAlpha = visibleMapViewBlur ? 0.8F : 0F;
        mapViewBlur.animate().alpha(finalAlpha).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Re-applies the target alpha once the fade has run to its end.
                mapViewBlur.setAlpha(finalAlpha);
            }
        }).setDuration(1000).start();
    }

    /**
     * Renders a view that is not attached to any window into a new Bitmap by measuring it, laying
     * it out at its measured size and copying its drawing cache. Driver uses it to turn an
     * inflated marker layout into a marker icon.
     */
    public Bitmap getScreenViewBitmap(View v) {
        v.setDrawingCacheEnabled(true);
        v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.buildDrawingCache(false);
        // createBitmap copies the cache, so the bitmap stays valid after the cache is disabled on
        // the next line.
        Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Runs once the MapView has its map. Order matters: the map and cluster manager are stored
     * first, the hidden user marker is created, isMapReady is set, the subclass hook runs, and
     * only then the location callback is added, so every callback that moves the marker finds it
     * already built.
     */
    @Override
    public final void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;
        // A fresh cluster manager per map; subclasses configure it in their onMapReady hook.
        clusterManager = new ClusterManager<>(requireContext(), googleMap);
        // Turns off the toolbar the map would otherwise show when a marker is tapped.
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // The overlay must get the new projection to stay aligned with the map, and any
                // drawn route is dropped on each move, so a Driver route only lasts until the
                // camera moves again.
                mapOverlayView.onCameraMove(googleMap.getProjection(), googleMap.getCameraPosition());
                mapOverlayView.removeRoutes();
                Search.this.onCameraMove();
            }
        });
        // ClusterManager implements OnCameraIdleListener and reclusters its items once the camera
        // stops.
        googleMap.setOnCameraIdleListener(clusterManager);
        // Placeholder at (0,0) with a centred anchor; it stays hidden until the first location fix
        // arrives.
        userMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(0, 0)).anchor(0.5F, 0.5F));
        // Icon resource comes from the subclass: main_pin by default and main_pin_wheel for
        // Driver.
        userMarker.setIcon(MainTool.Graphic.getBitmapDescriptor(getTypedActivity(), getResourceIconUserMarker()));
        userMarker.setDraggable(false);
        userMarker.setVisible(false);
        // Set before the hook so Customer.onMapReady can call onInvalidatePresentationByTripId,
        // which returns early while this flag is false.
        isMapReady = true;
        onMapReady();
        // Every fix moves the user marker; the first one also reveals it and zooms in.
        getTypedActivity().locationCallbacks.add(locationCallback = new Main.LocationCallback() {
            @Override
            public void onChangeLocation(final Location location) {
                userMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                // The marker is hidden only until the first fix, so this branch runs once per map.
                // Zoom is four levels under the maximum, e.g. a maximum of 21 gives 17.
                // onFoundUserLocation runs whether the animation completes or is cancelled.
                if (!userMarker.isVisible()) {
                    userMarker.setVisible(true);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                                    location.getLongitude()), googleMap.getMaxZoomLevel() - 4),
                            new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    onFoundUserLocation();
                                }

                                @Override
                                public void onCancel() {
                                    onFoundUserLocation();
                                }
                            });
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The map and its markers go with the view; a new view's map adds its own listener.
        getTypedActivity().locationCallbacks.remove(locationCallback);
        // Unregistering first stops fixes from reaching a marker whose map has gone with the view.
        super.onDestroyView();
    }

    /**
     * Reports position 2 as ready to the activity before the normal resume.
     */
    @Override
    public void onResume() {
        getTypedActivity().notifyFragmentReadyByPosition(2);
        super.onResume();
    }

    /**
     * Called after the base has updated the overlay on every camera move; empty by default.
     */
    protected void onCameraMove() {
    }

    /**
     * Drawable used for the user marker; Driver overrides it.
     */
    protected int getResourceIconUserMarker() {
        return R.drawable.main_pin;
    }

    /**
     * Runs once the map, user marker and cluster manager exist and isMapReady is true; empty by
     * default.
     */
    protected void onMapReady() {
    }

    /**
     * Runs after the camera has flown to the first location fix; empty by default.
     */
    protected void onFoundUserLocation() {
    }

    /**
     * Customer role. currentState decides which panels show: INVISIBLE hides everything, VISIBLE
     * offers the search button, SEARCH shows found trips from a websocket search, TRIP follows the
     * customer's own trip. onInvalidatePresentationByTripId is the single place that switches
     * between INVISIBLE, VISIBLE and TRIP; SearchPanel.onClick is the only place that enters
     * SEARCH.
     */
    public static final class Customer extends Search {
        public enum State {INVISIBLE, VISIBLE, SEARCH, TRIP}

        /**
         * Keys packing a driver id and a trip id; once a key is here the camera no longer fits
         * that driver and the user together.
         */
        private final HashSet<Long> driverDidFocused = new HashSet<>();
        /**
         * The three callbacks for the current trip, its driver's user record and that driver's
         * location; each invalidate removes all three before new ones are registered.
         */
        private Updater.Callback<TripDto> tripDtoCallback;
        private Updater.Callback<UserDto> userDtoCallback;
        private Updater.Callback<LocationDto> locationDtoCallback;
        private SearchPanel searchPanel = null;
        private TripListPanel tripListPanel = null;
        private PendingPanel pendingPanel = null;
        private DetailPanel detailPanel = null;
        private SuggestPanel suggestPanel = null;
        private Placeholder placeholder = null;
        private final TripDto tripDto = null;
        /**
         * actionView's text and listener change with the state (find trip, cancel search, cancel
         * trip); actionViewList opens the found-trip list during a search.
         */
        private Button actionView = null, actionViewList = null;
        private State currentState = State.INVISIBLE;
        /**
         * Last id passed to onInvalidatePresentationByTripId; onMapReady replays it because calls
         * made before the map is ready only record the state.
         */
        private int tripId = 0;
        /**
         * Built in onMapReady and hidden; it shows the assigned driver's vehicle once a driver
         * location arrives.
         */
        private Marker driverMarker = null;
        /**
         * Shared cancel handler for actionView and the bet panel's cancel button; both must carry
         * the TripDto in their view tag. After confirmation it sends status canceled_c, recentres
         * on the user and marks the customer's own chunk canceled_c before saving. requireNonNull
         * throws when the user is no longer a participant of the trip.
         */
        private final View.OnClickListener onClickListenerForCancel = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MainTool.safety(() -> {
                    final TripDto tripDto = (TripDto) v.getTag();
                    QuickAlertDialog.create(getContext(),
                            new QuickAlertDialog.Button(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    API.Trip.statusOfParticipant(new OutputStatusOfParticipant(
                                                    tripDto.getId(), "canceled_c"),
                                            o -> {
                                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                                        userMarker.getPosition(), googleMap.getMaxZoomLevel() - 4));
                                                // The trip callback in
                                                // onInvalidatePresentationByTripId treats canceled_c
                                                // as an ended trip and returns to VISIBLE when it
                                                // next sees this status.
                                                Objects.requireNonNull(tripDto.customer.findChunkById(Session.id)).status = "canceled_c";
                                                tripDto.save();
                                            },
                                            e -> Txt.failed(getContext(), e));
                                    // The dialog closes at once, without waiting for the status
                                    // request to finish.
                                    dialog.cancel();
                                }
                            })).show();
                });
            }
        };

        /**
         * Builds the base map view, then inflates the customer layout into roleView and creates
         * the five panels.
         */
        @Nullable
        @Override
        public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
            final View fragmentView = Objects.requireNonNull(super.onCreateView(inflater, container, savedInstanceState));
            // With a parent given, inflate attaches the layout and returns that parent, so lookups
            // below search roleView.
            final View dashboardView = inflater.inflate(R.layout.dashboard_search_customer,
                    fragmentView.findViewById(R.id.roleView));
            placeholder = new Placeholder(dashboardView.findViewById(R.id.placeholder));
            // The placeholder and both buttons start hidden; onInvalidatePresentationByTripId
            // decides what to show.
            placeholder.visible(false);
            (actionViewList = dashboardView.findViewById(R.id.actionViewList)).setVisibility(View.GONE);
            (actionView = dashboardView.findViewById(R.id.actionView)).setVisibility(View.GONE);
            actionViewList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the list sheet and registers a back handler that closes it and then
                    // clears itself.
                    tripListPanel.fastInvalidate(true, false);
                    registerBackHandler(() -> {
                        tripListPanel.fastInvalidate(false, false);
                        registerBackHandler(null);
                        return false;
                    });
                }
            });
            // Every panel must exist before onInvalidatePresentationByTripId runs with the map
            // ready, since it resets all of them. SearchPanel's search-reply receiver later calls
            // searchPanel and tripListPanel through these fields.
            pendingPanel = new PendingPanel(dashboardView.findViewById(R.id.pendingPanel));
            suggestPanel = new SuggestPanel(dashboardView.findViewById(R.id.suggestPanel));
            tripListPanel = new TripListPanel(dashboardView.findViewById(R.id.searchList));
            detailPanel = new DetailPanel(dashboardView.findViewById(R.id.detailPanel));
            searchPanel = new SearchPanel(dashboardView.findViewById(R.id.searchPanel));

            return fragmentView;
        }

        @Override
        public void onDestroyView() {
            // The bets' refresh timer belongs to this view; a new view starts its own.
            suggestPanel.timer.cancel();
            // Releasing the timer first keeps it from ticking after the view is gone.
            super.onDestroyView();
        }

        @Override
        public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
            // The customer menu holds the searchFocus item handled in onOptionsItemSelected.
            inflater.inflate(R.menu.dashboard_search_customer, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        /**
         * Departure chosen in the search panel, read from the departure view's tag; null until a
         * location has been picked or filled in from the first fix.
         */
        public SearchLocation getDepartureSearch() {
            return searchPanel.getDeparturePoint();
        }

        /**
         * Arrival chosen in the search panel; null until the user picks one.
         */
        public SearchLocation getArrivalSearch() {
            return searchPanel.getArrivalPoint();
        }

        @Override
        public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
            // Recentres on the user at four zoom levels under the maximum. The guard covers the
            // time before the map is ready; before the first fix the marker still sits at (0,0),
            // so the camera goes there.
            if (item.getItemId() == R.id.searchFocus && userMarker != null) {
                final LatLng latLng = userMarker.getPosition();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getMaxZoomLevel() - 4F));
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Adds the hidden driver marker, then replays the state recorded while the map was not
         * ready.
         */
        @Override
        protected void onMapReady() {
            driverMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(0, 0)).visible(false).anchor(0.5F, 0.5F));
            onInvalidatePresentationByTripId(tripId);
        }

        /**
         * While a search is running, clicking actionView runs its listener, which calls
         * onInvalidatePresentationByTripId(0), so the search is torn down before the new trip is
         * shown.
         */
        public void tripDidCreated(final TripDto tripDto) {
            if (currentState == State.SEARCH) {
                actionView.performClick();
            }
            onInvalidatePresentationByTripId(tripDto.id);
        }

        public void addNewBet(final TripDto.Participant.Driver driver) {
        }

        /**
         * Resets and rebuilds the customer view for a trip id: below 0 gives INVISIBLE, 0 gives
         * VISIBLE, above 0 gives TRIP, e.g. 42 follows trip 42. Before the map is ready only the
         * state and id are stored. Otherwise every callback, button and panel is cleared first, so
         * no callback of an earlier trip or search survives.
         */
        public void onInvalidatePresentationByTripId(int tripId) {
            Log.e("SEFRSEFR", String.valueOf(tripId));
            // SEARCH is never chosen here, so any call, including the Cancel button in search
            // mode, leaves the search.
            currentState = (this.tripId = tripId) < 0 ? State.INVISIBLE : (tripId == 0 ? State.VISIBLE : State.TRIP);
            if (!isMapReady) {
                return;
            }
            Log.e("invalidate", toString());
            // Teardown: hide the driver marker, drop the three trip callbacks, hide both buttons,
            // clear the search focus set and hide and empty every panel.
            driverMarker.setVisible(false);
            getTripUpdater().removeCallback(tripDtoCallback);
            getUserUpdater().removeCallback(userDtoCallback);
            getLocationUpdater().removeCallback(locationDtoCallback);
            actionView.setVisibility(View.GONE);
            actionViewList.setVisibility(View.GONE);
            searchPanel.focusTrips.clear();
            searchPanel.fastInvalidate(false, true);
            pendingPanel.fastInvalidate(false, true);
            suggestPanel.fastInvalidate(false, true);
            tripListPanel.fastInvalidate(false, true);
            // INVISIBLE, set when the websocket closes, stops after teardown with nothing shown;
            // VISIBLE only shows the Find trip button that expands the search sheet.
            if (currentState == State.INVISIBLE || currentState == State.VISIBLE) {
                if (currentState == State.INVISIBLE) {
                    return;
                }
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchPanel.fastInvalidate(true, true);
                    }
                });
                actionView.setVisibility(View.VISIBLE);
                actionView.setText(R.string.find_trip);
                return;
            }
            // TRIP follows the trip itself; every trip update rebuilds the buttons and driver
            // tracking below.
            tripDtoCallback = Updater.replaceCallback(getTripUpdater(), tripDtoCallback,
                    tripId, new Updater.Callback<TripDto>() {
                        @Override
                        public void onUpdate(final TripDto trip) {
                            // Clears any marker click listener left by a search or an earlier
                            // update before this update picks one.
                            googleMap.setOnMarkerClickListener(null);
                            actionView.setOnClickListener(onClickListenerForCancel);
                            actionView.setVisibility(View.VISIBLE);
                            actionView.setText(R.string.cancel);
                            // The cancel listener reads the trip from this tag.
                            actionView.setTag(trip);
                            // Leaves the trip when the user is no longer a customer in it or their
                            // status is exactly canceled_c, canceled_d or completed; matches()
                            // must cover the whole string, so each alternative works as a full
                            // match.
                            final TripDto.Participant.Customer participant = trip.customer.findChunkById(Session.id);
                            if (participant == null || participant.status.matches("^canceled_[cd]|completed$")) {
                                onInvalidatePresentationByTripId(0);
                                return;
                            }
                            // A driver id of 0 means no driver yet: the bet panel takes over, with
                            // its own cancel button, so actionView is hidden.
                            if (trip.driver.id == 0) {
                                driverMarker.setVisible(false);
                                actionView.setVisibility(View.GONE);
                                suggestPanel.fastInvalidate(true, true);
                                suggestPanel.onInvalidate(trip);
                                return;
                            }
                            // A driver is assigned: bets are hidden and tapping any marker opens
                            // the Trip tab focused on this trip.
                            driverMarker.setVisible(false);
                            suggestPanel.fastInvalidate(false, true);
                            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(final Marker marker) {
                                    final Trip tripFragment = getTypedActivity().objects.get(
                                            R.id.dashboard_bottom_menu_trip, Trip.class);
                                    getTypedActivity().onChangeFragment(R.id.dashboard_bottom_menu_trip);
                                    tripFragment.setFocusTrip(trip);
                                    return true;
                                }
                            });
                            // Follows the assigned driver's user record to get the vehicle icon,
                            // and from it the driver's location; the marker stays hidden until the
                            // first location.
                            userDtoCallback = Updater.replaceCallback(getUserUpdater(), userDtoCallback, trip.driver.id, new Updater.Callback<UserDto>() {
                                @Override
                                public void onUpdate(final UserDto driver) {
                                    driverMarker.setIcon(MainTool.Graphic.getBitmapDescriptor(getTypedActivity(), driver.getVehicleIcon()));
                                    driverMarker.setVisible(false);
                                    locationDtoCallback = Updater.replaceCallback(getLocationUpdater(),
                                            locationDtoCallback, driver.id, new Updater.Callback<LocationDto>() {
                                                @Override
                                                public void onUpdate(final LocationDto driverLocation) {
                                                    // Each location update moves and turns the marker
                                                    // and shows it.
                                                    driverMarker.setPosition(new LatLng(
                                                            driverLocation.latitude, driverLocation.longitude));
                                                    driverMarker.setRotation(driverLocation.degree);
                                                    driverMarker.setVisible(true);
                                                    // The key holds driver.id in the high 32 bits and
                                                    // trip.id in the low ones, so each pair has its own.
                                                    // The camera fits both markers only once per key, so
                                                    // later location updates do not keep moving the
                                                    // camera.
                                                    if (!driverDidFocused.contains(((long) driver.id << 32) + trip.id)) {
                                                        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                                        builder.include(driverMarker.getPosition());
                                                        builder.include(userMarker.getPosition());
                                                        // 64 dp of padding turned into pixels, e.g. 128 px
                                                        // at density 2.
                                                        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                                64, getResources().getDisplayMetrics());
                                                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
                                                        driverDidFocused.add(((long) driver.id << 32) + trip.id);
                                                    }
                                                }
                                            });
                                }
                            });
                        }
                    });
        }

        /**
         * The customer only records the connection; no search starts on connect.
         */
        @Override
        protected void onConnectedWebSocket() {
            isConnected = true;
        }

        /**
         * A closed socket hides the whole customer view through state INVISIBLE.
         */
        @Override
        protected void onClosedWebSocket() {
            onInvalidatePresentationByTripId(-1);
        }

        /**
         * Search bottom sheet plus the map markers of found trips. The departure and arrival views
         * keep their SearchLocation in the view tag. Each found trip id gets an UpdateHelper,
         * keyed by trip id, that follows the trip, its driver and the driver's location to place
         * one marker. focusTrips gathers those positions so the camera fits all of them once each
         * has one.
         */
        private class SearchPanel implements View.OnClickListener {
            /**
             * Helpers are created lazily and never removed from this map; onDestroy only detaches
             * them, so a trip id found again reuses its helper and marker.
             */
            private final HashMap<Integer, UpdateHelper> updateHelpers = new HashMap<>();
            private final FrameLayout rootView;
            private final TextView departureView, arrivalView;
            private final BottomSheetBehavior<FrameLayout> bsb;
            /**
             * true searches trips already being performed and shows live driver positions; false
             * searches pending or accepted trips and pins them at the customer's departure. Copied
             * from model.performing when a search starts.
             */
            private boolean searchLikePerforming = true;
            /**
             * Trip id to marker position; a null value means that trip has no position yet, which
             * holds back the camera fit.
             */
            private final HashMap<Integer, LatLng> focusTrips = new HashMap<>();

            /**
             * Per-trip state: one marker and the three callbacks that feed it. isDestroyed keeps
             * the marker hidden on any later update.
             */
            private class UpdateHelper {
                private final Marker marker;
                private boolean isDestroyed;
                private Updater.Callback<UserDto> userDtoCallback;
                private Updater.Callback<TripDto> tripDtoCallback;
                private Updater.Callback<LocationDto> locationDtoCallback;

                private UpdateHelper() {
                    // Adds a marker to googleMap, so a helper can only be built once the map is
                    // ready.
                    marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(0, 0)).visible(false));
                    isDestroyed = false;
                    userDtoCallback = null;
                    tripDtoCallback = null;
                    locationDtoCallback = null;
                }

                /**
                 * Each replace call stores the callback that Updater.replaceCallback returns, so
                 * onDestroy can remove the current one.
                 */
                private void replaceLocationCallback(final Integer userId, final Updater.Callback<LocationDto> callback) {
                    locationDtoCallback = Updater.replaceCallback(getLocationUpdater(), locationDtoCallback, userId, callback);
                }

                private void replaceUserCallback(final Integer userId, final Updater.Callback<UserDto> callback) {
                    userDtoCallback = Updater.replaceCallback(getUserUpdater(), userDtoCallback, userId, callback);
                }

                private void replaceTripCallback(final Integer tripId, final Updater.Callback<TripDto> callback) {
                    tripDtoCallback = Updater.replaceCallback(getTripUpdater(), tripDtoCallback, tripId, callback);
                }

                /**
                 * Detaches all three callbacks and hides the marker; the marker stays on the map
                 * and the helper stays in updateHelpers for reuse.
                 */
                private void onDestroy() {
                    getLocationUpdater().removeCallback(locationDtoCallback);
                    getUserUpdater().removeCallback(userDtoCallback);
                    getTripUpdater().removeCallback(tripDtoCallback);
                    marker.setVisible(false);
                    isDestroyed = true;
                }
            }

            /**
             * Sets up the sheet hidden, wires both location fields and both buttons, listens for
             * search replies and fills the departure from the first location fix.
             */
            private SearchPanel(final View searchPanelRoot) {
                bsb = BottomSheetBehavior.from(rootView = (FrameLayout) searchPanelRoot);
                // One-shot callback: the first time the sheet reports STATE_HIDDEN it unregisters
                // itself and makes the root visible, so the view shows only after it has been
                // moved to its hidden position.
                bsb.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull final View view, final int newState) {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            bsb.removeBottomSheetCallback(this);
                            searchPanelRoot.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull final View view, final float v) {
                    }
                });
                bsb.setState(BottomSheetBehavior.STATE_HIDDEN);
                bsb.setHideable(true);
                departureView = rootView.findViewById(R.id.searchDeparture);
                arrivalView = rootView.findViewById(R.id.searchArrival);
                // Shared by both fields: the dialog title depends on which view was tapped, the
                // current choice is passed from the tag, and the result is written back to both
                // text and tag, the tag being what getDeparturePoint and getArrivalPoint read.
                final View.OnClickListener showFindLocationDialog = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final int titleId = v.getId() == R.id.searchDeparture ? R.string.input_departure_string : R.string.input_arrival_string;
                        FindLocationDialog.getInstance(getChildFragmentManager(), getString(titleId), (SearchLocation) v.getTag(), searchLocation -> {
                            ((TextView) v).setText(searchLocation.text);
                            v.setTag(searchLocation);
                        }).show();
                    }
                };
                departureView.setOnClickListener(showFindLocationDialog);
                arrivalView.setOnClickListener(showFindLocationDialog);
                rootView.findViewById(R.id.actionSearch).setOnClickListener(this);
                rootView.findViewById(R.id.actionCreate).setOnClickListener(this);
                // Search replies carry an int array of trip ids. Replies arriving outside SEARCH,
                // such as after a cancel, are dropped.
                getWebSocketCommand("trip", "searchTripLikeCustomer").listen(new Data.Receiver() {
                    @Override
                    public void onReceive(final Data data) {
                        if (currentState != State.SEARCH) {
                            return;
                        }
                        final int[] ids = data.payload.getData(int[].class);
                        for (final int id : ids) {
                            // Entered as null so invalidateFocusTrip waits for this trip's
                            // position before fitting the camera.
                            focusTrips.put(id, null);
                            // Each id feeds both the map markers and the list sheet.
                            searchPanel.addNewTripSearch(id);
                            tripListPanel.addNewTripSearch(id);
                        }
                        // No matches opens a dialog with two buttons: create starts trip creation
                        // and clicks actionView, which in SEARCH state ends the search through
                        // onInvalidatePresentationByTripId(0); wait only closes the dialog.
                        if (ids.length == 0) {
                            MainDialogFr.getInstance(getChildFragmentManager(), "notFoundTrips", new MainDialogFr.Executor() {
                                @Nullable
                                @Override
                                public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
                                    final View.OnClickListener onClickListener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View v) {
                                            if (v.getId() == R.id.create) {
                                                getTypedActivity().objects.get(R.id.dashboard_bottom_menu_trip, Trip.class).beginCreatingTrip(2);
                                                actionView.performClick();
                                            }
                                            mainDialog.dismiss();
                                        }
                                    };
                                    final View view = View.inflate(getTypedActivity(), R.layout.dashboard_search_customer_dialog_not_found_trip, null);
                                    view.findViewById(R.id.create).setOnClickListener(onClickListener);
                                    view.findViewById(R.id.wait).setOnClickListener(onClickListener);
                                    return view;
                                }
                            }).show();
                        }
                    }
                });
                // One-shot: removes itself on the first fix, then reverse-looks up that location
                // and fills the departure with the first result.
                getTypedActivity().locationCallbacks.add(new Main.LocationCallback() {
                    @Override
                    public void onChangeLocation(final Location location) {
                        getTypedActivity().locationCallbacks.remove(this);
                        API.Info.findLocation(null, location, locations -> {
                            // An empty lookup leaves the departure unset.
                            if (locations.length == 0) return;
                            final SearchLocation firstLocation = locations[0];
                            // The user may have picked a departure while the lookup was running;
                            // that choice is kept.
                            if (getDeparturePoint() != null) return;
                            departureView.setText(firstLocation.text);
                            departureView.setTag(firstLocation);
                        }, null);
                    }
                });
            }

            /**
             * Returns the helper for a trip, creating one with a hidden, centre-anchored marker
             * the first time. put can return a non-null value here only if the key mapped to null,
             * which is treated as a broken state.
             */
            private UpdateHelper getUpdater(final Integer tripId) {
                UpdateHelper updateHelper = updateHelpers.get(tripId);
                if (updateHelper == null) {
                    if (updateHelpers.put(tripId, updateHelper = new UpdateHelper()) != null) {
                        throw new RuntimeException("Logic error!");
                    }
                    updateHelper.marker.setVisible(false);
                    updateHelper.marker.setAnchor(0.5F, 0.5F);
                }
                return updateHelper;
            }

            /**
             * A trip qualifies when it has a driver, the user is not one of its customers, and its
             * status is exactly performing in performing mode, or exactly pending or accepted
             * otherwise. TripListPanel uses the same filter, so the map and the list agree.
             */
            private boolean checkTripDuringUpdate(final TripDto tripDto) {
                return tripDto.driver.id != 0 && tripDto.customer.findChunkById(Session.id) == null &&
                        (searchLikePerforming ? tripDto.status.matches("^performing$") : tripDto.status.matches("^pending|accepted$"));
            }

            /**
             * Records a trip's position and fits the camera only when this is the trip's first
             * position and no other trip is still waiting. With ids 1, 2, 3 found, positions for 1
             * and 2 return early because 3 is still null; the first position for 3 fits all three
             * plus the user with 128 dp padding; later updates for 1 return early because put
             * gives back the old value. Removed trips no longer hold back the fit.
             */
            private void invalidateFocusTrip(final int tripId, final LatLng latLng) {
                if (focusTrips.put(tripId, latLng) != null || focusTrips.containsValue(null)) {
                    return;
                }
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (final LatLng position : focusTrips.values()) {
                    builder.include(position);
                }
                builder.include(userMarker.getPosition());
                final int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        128, getResources().getDisplayMetrics()));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
            }

            public void addNewTripSearch(final Integer tripId) {
                final UpdateHelper update = getUpdater(tripId);
                // A helper set up while not in SEARCH starts out destroyed, so its marker never
                // shows.
                update.isDestroyed = (currentState != State.SEARCH);
                update.replaceTripCallback(tripId, new Updater.Callback<TripDto>() {
                    @Override
                    public void onUpdate(final TripDto trip) {
                        MainTool.safety(() -> {
                            // The main customer chunk gives the departure used in pending mode; a
                            // missing chunk or a failed filter drops the trip from the focus set
                            // and detaches its helper.
                            final TripDto.Participant.Customer customer = trip.customer.findMainChunk();
                            if (customer == null || !checkTripDuringUpdate(trip)) {
                                focusTrips.remove(tripId);
                                update.onDestroy();
                                return;
                            }
                            update.replaceUserCallback(trip.driver.id, new Updater.Callback<UserDto>() {
                                @Override
                                public void onUpdate(final UserDto user) {
                                    MainTool.safety(() -> {
                                        // Drivers without a vehicle are not shown.
                                        if (user.vehicle == null) {
                                            focusTrips.remove(tripId);
                                            update.onDestroy();
                                            return;
                                        }
                                        // The search's marker click listener opens the detail
                                        // panel for markers tagged with a TripDto.
                                        update.marker.setTag(trip);
                                        // In pending mode the marker is placed at the customer's
                                        // departure at once and shown; in performing mode it stays
                                        // hidden until the driver's location arrives.
                                        if (!searchLikePerforming) {
                                            update.marker.setPosition(new LatLng(customer.location.departure.latitude, customer.location.departure.longitude));
                                        }
                                        update.marker.setVisible(!searchLikePerforming && !update.isDestroyed);
                                        update.marker.setIcon(MainTool.Graphic.getBitmapDescriptor(getTypedActivity(), user.getVehicleIcon()));
                                        update.replaceLocationCallback(user.id, new Updater.Callback<LocationDto>() {
                                            @Override
                                            public void onUpdate(final LocationDto location) {
                                                MainTool.safety(() -> {
                                                    // Performing mode places the marker at the driver's
                                                    // live position and heading; pending mode keeps it
                                                    // at the departure and gives it a random heading
                                                    // from 0 to 359 on each update.
                                                    final float destinationLatitude = searchLikePerforming ? location.latitude : customer.location.departure.latitude;
                                                    final float destinationLongitude = searchLikePerforming ? location.longitude : customer.location.departure.longitude;
                                                    update.marker.setRotation(searchLikePerforming ? location.degree : new Random().nextInt(360));
                                                    update.marker.setPosition(new LatLng(destinationLatitude, destinationLongitude));
                                                    update.marker.setVisible(!update.isDestroyed);
                                                    invalidateFocusTrip(tripId, update.marker.getPosition());
                                                });
                                            }
                                        });
                                    });
                                }
                            });
                        });
                    }
                });
            }

            /**
             * Expands or hides the sheet. recreate detaches every helper, hiding all search
             * markers. Expanding registers a back handler that hides the sheet and clears itself.
             * The focus set is cleared on every call.
             */
            private void fastInvalidate(final boolean expanded, final boolean recreate) {
                bsb.setState(expanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_HIDDEN);
                if (recreate) {
                    for (final UpdateHelper helper : updateHelpers.values()) {
                        helper.onDestroy();
                    }
                }
                if (expanded) {
                    registerBackHandler(() -> {
                        bsb.setState(BottomSheetBehavior.STATE_HIDDEN);
                        registerBackHandler(null);
                        return false;
                    });
                }
                focusTrips.clear();
            }

            /**
             * Read from the view tag set by the location dialog or the first-fix lookup; null when
             * none was chosen.
             */
            public SearchLocation getDeparturePoint() {
                return (SearchLocation) departureView.getTag();
            }

            public SearchLocation getArrivalPoint() {
                return (SearchLocation) arrivalView.getTag();
            }

            /**
             * Handles Search and Create. Missing points raise an Exception with a localised
             * message that the catch below shows. Create hands over to the Trip tab. Search asks
             * for a radius and mode, then subscribes around the arrival point and turns actionView
             * into a Cancel that returns to VISIBLE.
             */
            @Override
            public void onClick(final View v) {
                try {
                    SearchLocation departure = getDeparturePoint();
                    SearchLocation arrival = getArrivalPoint();
                    if (departure == null) {
                        throw new Exception(getString(R.string.departure_is_null));
                    }
                    if (arrival == null) {
                        throw new Exception(getString(R.string.arrival_is_null));
                    }
                    fastInvalidate(false, false);
                    if (v.getId() == R.id.actionCreate)
                        ((Trip) Objects.requireNonNull(getTypedActivity().objects.get(R.id.dashboard_bottom_menu_trip)))
                                .beginCreatingTrip(2);
                    else {
                        // The dialog returns a radius and a flag; model.performing is the flag's
                        // opposite and becomes searchLikePerforming.
                        SearchTypeDialog.getInstance(getChildFragmentManager(), (radius, searchPerforming) -> {
                            final SubscribeLocationSearch model = new SubscribeLocationSearch();
                            model.longitude = arrival.longitude;
                            model.latitude = arrival.latitude;
                            model.performing = !searchPerforming;
                            model.radius = radius;
                            // SEARCH is set before the request goes out so that the reply is not
                            // dropped by the receiver's state check.
                            currentState = State.SEARCH;
                            searchLikePerforming = model.performing;
                            WS.Trip.searchTripLikeCustomer(model, null);
                            // During a search, tapping a trip marker opens its details; the click
                            // is always consumed.
                            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(final Marker marker) {
                                    if (marker.getTag() instanceof TripDto) {
                                        detailPanel.rootView.setVisibility(View.VISIBLE);
                                        detailPanel.onDraw((TripDto) marker.getTag());
                                    }
                                    return true;
                                }
                            });
                            // Shows the list button, which expands TripListPanel.
                            actionViewList.setVisibility(View.VISIBLE);
                            actionView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View view) {
                                    onInvalidatePresentationByTripId(0);
                                }
                            });
                            actionView.setText(R.string.cancel);
                            // Closes the sheet again; this also clears focusTrips before any reply
                            // arrives.
                            fastInvalidate(false, false);
                        }).show();
                    }
                } catch (final Throwable tr) {
                    // Catches the missing-point exceptions and any other failure and shows them
                    // through Txt.failed.
                    Txt.failed(requireContext(), tr);
                }
            }
        }

        /**
         * Bottom-sheet list of the trips found by a search, sorted by trip id. Each trip id gets a
         * trip callback that adds or replaces the row while the trip passes the search filter and
         * removes it otherwise. Tapping a row opens the detail panel.
         */
        private class TripListPanel implements View.OnClickListener {
            private final FrameLayout frameLayout;
            private final BottomSheetBehavior<FrameLayout> bsb;
            private final FastCollection<TripDto> tripDtos = new FastCollection<>();
            /**
             * One trip callback per trip id; cleared with the rows on recreate.
             */
            private final HashMap<Integer, UpdateHelper> updaters = new HashMap<>();
            private final BaseAdapter baseAdapter;

            private class UpdateHelper {
                private Updater.Callback<TripDto> tripDtoCallback;

                private UpdateHelper() {
                    tripDtoCallback = null;
                }

                private void onReplaceTripCallback(final int tripId, final Updater.Callback<TripDto> callback) {
                    tripDtoCallback = Updater.replaceCallback(getTripUpdater(), tripDtoCallback, tripId, callback);
                }

                private void onDestroy() {
                    getTripUpdater().removeCallback(tripDtoCallback);
                }
            }

            public TripListPanel(final View searchListView) {
                bsb = BottomSheetBehavior.from(frameLayout = (FrameLayout) searchListView);
                bsb.setState(BottomSheetBehavior.STATE_HIDDEN);
                bsb.setHideable(true);
                final ListView listView = searchListView.findViewById(R.id.listView);
                // Rows come from tripDtos; user records are read through userDtoNode, whose
                // callback redraws the list when a record updates.
                baseAdapter = new BaseAdapter() {
                    private class Holder extends MainTool.ViewHolder<TripDto> {
                        final View rootView;
                        final TextView nameView, rateView, departureTimeView, paymentView;
                        final ImageView avatarView;
                        final LinearLayout starsContainerView;

                        private Holder() {
                            rootView = View.inflate(getContext(), R.layout.dashboard_search_customer_list_item, null);
                            avatarView = rootView.findViewById(R.id.avatar);
                            nameView = rootView.findViewById(R.id.name);
                            starsContainerView = rootView.findViewById(R.id.starsContainer);
                            rateView = rootView.findViewById(R.id.rate);
                            departureTimeView = rootView.findViewById(R.id.departureTime);
                            paymentView = rootView.findViewById(R.id.payment);
                        }

                        @Override
                        protected void onDraw() {
                            // Shows the main customer's user when that id is not 0, otherwise the
                            // trip's driver; with no main customer every field is blank.
                            final TripDto.Participant.Customer customer = item.customer.findMainChunk();
                            final UserDto user = customer != null ? userDtoNode.get(!customer.customer.equals(0) ?
                                    customer.customer : item.driver.id) : null;
                            MainTool.loadImage("userAvatar", (user != null ? user.avatar : null), avatarView, null);
                            invalidateRate(user != null ? user.rating : 0);
                            nameView.setText(user != null ? user.name : null);
                            // Falls back to "Right now!" when the trip has no departure string.
                            departureTimeView.setText(MainFragment.orElse(item.getDepartureString(), "Right now!"));
                            paymentView.setText(customer != null ? customer.payment.getPriceWithCurrencyCode() : null);
                        }

                        /**
                         * Star i is full when rate is at least i + 1, half when rate is in [i +
                         * 0.5, i + 1), empty otherwise. With 5 stars and 3.7: stars 0 to 2 full,
                         * star 3 half, star 4 empty; 3.4 gives three full and two empty. The label
                         * reads e.g. 3.70/5 with locale digits.
                         */
                        private void invalidateRate(final double rate) {
                            for (int i = 0; i < starsContainerView.getChildCount(); i++) {
                                final int drawableId = (!(rate < i) && !(rate < i + 0.5)) ?
                                        (rate < i + 1 ? R.drawable.star_half : R.drawable.star_true) : R.drawable.star_false;
                                ((ImageView) starsContainerView.getChildAt(i)).setImageResource(drawableId);
                            }
                            rateView.setText(String.format(Locale.getDefault(), "%.2f/5", rate));
                        }
                    }

                    // Ascending trip id keeps row order stable as trips arrive.
                    private final Comparator<TripDto> comparator = new Comparator<TripDto>() {
                        @Override
                        public int compare(final TripDto d1, final TripDto d2) {
                            return Integer.compare(d1.id, d2.id);
                        }
                    };

                    final Updater.Node<UserDto> userDtoNode = new Updater.Node<>(getUserUpdater(), new Updater.Callback<UserDto>() {
                        @Override
                        public void onUpdate(final UserDto item) {
                            notifyDataSetChanged();
                        }
                    });

                    @Override
                    public int getCount() {
                        return tripDtos.size();
                    }

                    // Sorting on each notify keeps the id order after replaceTrip appends at the
                    // end.
                    @Override
                    public void notifyDataSetChanged() {
                        Collections.sort(tripDtos, comparator);
                        super.notifyDataSetChanged();
                    }

                    @Override
                    public TripDto getItem(final int position) {
                        return tripDtos.get(position);
                    }

                    @Override
                    public long getItemId(final int position) {
                        // Row id is the TripDto's hash code.
                        return getItem(position).hashCode();
                    }

                    @Override
                    public View getView(final int position, final View convertView, final ViewGroup parent) {
                        // Reuses the Holder stored in a recycled row's tag; the tag is set after
                        // drawing so new rows can be reused too.
                        final Holder holder = convertView == null ? new Holder() : (Holder) convertView.getTag();
                        holder.onDraw(getItem(position));
                        holder.rootView.setTag(holder);
                        return holder.rootView;
                    }
                };
                listView.setAdapter(baseAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        // Opens the trip's details and registers a back handler: while details are
                        // visible a back press closes them, the next one hides the list and clears
                        // the handler.
                        detailPanel.rootView.setVisibility(View.VISIBLE);
                        detailPanel.onDraw(tripDtos.get(position));
                        registerBackHandler(() -> {
                            if (detailPanel.rootView.getVisibility() == View.VISIBLE) {
                                detailPanel.cancel();
                            } else {
                                fastInvalidate(false, false);
                                registerBackHandler(null);
                            }
                            return false;
                        });

                    }
                });
            }

            @Override
            public void onClick(final View v) {
            }

            /**
             * Expands or hides the sheet; recreate also detaches all trip callbacks, drops helpers
             * and empties the list.
             */
            public void fastInvalidate(final boolean expanded, final boolean recreate) {
                bsb.setState(expanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_HIDDEN);
                if (recreate) {
                    for (final UpdateHelper helper : updaters.values()) {
                        helper.onDestroy();
                    }
                    updaters.clear();
                    tripDtos.clear();
                    baseAdapter.notifyDataSetChanged();
                }
            }

            private UpdateHelper getUpdateHelper(final int tripId) {
                UpdateHelper helper = updaters.get(tripId);
                if (helper == null) {
                    updaters.put(tripId, helper = new UpdateHelper());
                }
                return helper;
            }

            /**
             * Puts the new object wherever its id already sits; only when no row had that id does
             * contains fail and the trip get appended.
             */
            private void replaceTrip(final TripDto trip) {
                for (int i = 0; i < tripDtos.size(); i++) {
                    if (tripDtos.get(i).id.equals(trip.id)) {
                        tripDtos.set(i, trip);
                    }
                }
                if (!tripDtos.contains(trip)) {
                    tripDtos.add(trip);
                }
                baseAdapter.notifyDataSetChanged();
            }

            /**
             * Walks backwards so removals do not shift rows not yet checked, and detaches the
             * callback of each removed trip.
             */
            private void removeTrip(final int tripId) {
                for (int i = tripDtos.size() - 1; i >= 0; i--) {
                    if (tripDtos.get(i).id.equals(tripId)) {
                        getUpdateHelper(tripDtos.remove(i).id).onDestroy();
                    }
                }
                baseAdapter.notifyDataSetChanged();
            }

            /**
             * Subscribes to the trip; every update either keeps or drops its row by SearchPanel's
             * filter.
             */
            public void addNewTripSearch(final int tripId) {
                getUpdateHelper(tripId).onReplaceTripCallback(tripId, new Updater.Callback<TripDto>() {
                    @Override
                    public void onUpdate(final TripDto tripDto) {
                        if (searchPanel.checkTripDuringUpdate(tripDto)) {
                            replaceTrip(tripDto);
                        } else {
                            removeTrip(tripDto.id);
                        }
                    }
                });
            }
        }

        /**
         * Customer's horizontal strip of short-lived items, each with a progress ring that fills
         * in about five seconds before the item removes itself.
         */
        private class PendingPanel implements View.OnClickListener {
            private final LayoutInflater li;
            private final LinearLayout listView;
            private final HorizontalScrollView hsv;

            private PendingPanel(final View rootPendingView) {
                hsv = (HorizontalScrollView) rootPendingView;
                hsv.setVisibility(View.GONE);
                li = getLayoutInflater();
                listView = hsv.findViewById(R.id.pendingListView);
                listView.setVisibility(View.VISIBLE);
                listView.removeAllViews();
            }

            /**
             * New items go to the front of the strip.
             */
            public void addItem(final Integer tripId) {
                listView.addView(new Item(tripId).rootView, 0);
            }

            /**
             * Shows or hides the strip; removeAll walks backwards through the children, reads each
             * Item from its tag and destroys it.
             */
            public void fastInvalidate(final boolean visible, final boolean removeAll) {
                hsv.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (removeAll) {
                    for (int i = listView.getChildCount() - 1; i >= 0; i--) {
                        final Item item = (Item) listView.getChildAt(i).getTag();
                        listView.removeView(item.rootView);
                        item.onDestroy();
                    }
                }
            }

            @Override
            public void onClick(final View v) {
            }

            /**
             * One strip entry; its timer, not trip updates, decides when it goes away.
             */
            private class Item implements Updater.Callback<TripDto> {
                private final Timer timer;
                private final View rootView;
                private final ImageView avatar;
                private final CircleProgressBar progress;

                private Item(final Integer tripId) {
                    rootView = li.inflate(R.layout.dashboard_search_item_pending, listView, false);
                    avatar = rootView.findViewById(R.id.avatar);
                    progress = rootView.findViewById(R.id.progress);
                    progress.setProgress(0);
                    timer = new Timer();
                    // Ticks every second from 0 ms. count is incremented as it is compared, so
                    // five ticks show 20, 40, 60, 80 and 100 percent and the sixth, about 5 s in,
                    // destroys the item.
                    timer.schedule(new TimerTask() {
                        private final int limit = 5;
                        private int count = 0;
                        private final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                progress.setProgress(count * (100F / limit));
                            }
                        };

                        @Override
                        public void run() {
                            // TimerTask runs on the Timer thread, so view work is posted to the UI
                            // thread.
                            getTypedActivity().runOnUiThread(count++ < limit ? runnable : new Runnable() {
                                @Override
                                public void run() {
                                    onDestroy();
                                }
                            });
                        }
                    }, 0, 1000);
                    // The tag lets fastInvalidate find this Item from its view.
                    rootView.setTag(this);
                }

                @Override
                public void onUpdate(final TripDto item) {

                }

                /**
                 * Detaches, stops the timer and removes the view.
                 */
                public void onDestroy() {
                    getTripUpdater().removeCallback(this);
                    timer.cancel();
                    timer.purge();
                    listView.removeView(rootView);
                }
            }
        }

        /**
         * Overlay with a found trip's driver, vehicle, departure time, route and price. Its action
         * button opens SearchSuggestDialog to join the trip with the search panel's departure and
         * arrival; on success the participant is added locally, saved and the Trip tab is shown.
         */
        private class DetailPanel {
            private final LayoutInflater li;
            private final RelativeLayout rootView, detailHeaderView;
            private final CircleImageView driverAvatar, vehicleAvatar;
            private final TextView driverName, driverRate, driverCar, comment, dTime, departure, arrival, priceCurrency;
            private final LinearLayout driverStars;
            private final Button actionButton;
            /**
             * The header's tag holds the driver id set in onDraw; one Intent is reused and its
             * userId extra overwritten on each click.
             */
            private final View.OnClickListener profileClickListener = new View.OnClickListener() {
                private final Intent intent = new Intent(getTypedActivity(), com.mitato.vamos.activity.Profile.class);

                @Override
                public void onClick(final View v) {
                    final int userId = Integer.parseInt(v.getTag().toString());
                    startActivity(intent.putExtra("userId", userId));
                }
            };
            private final List<Updater.Callback<UserDto>> usersCallbacks = new ArrayList<>();
            public MainDialogFr suggestPriceDialog = null;

            public abstract class SuggestPriceDialog extends MainDialog {
                public SuggestPriceDialog() {
                    super(getTypedActivity());
                }
            }

            private DetailPanel(final View detailPanelView) {
                li = getLayoutInflater();
                rootView = (RelativeLayout) detailPanelView;
                rootView.setVisibility(View.GONE);
                rootView.findViewById(R.id.detailClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        cancel();
                    }
                });
                detailHeaderView = rootView.findViewById(R.id.detailHeader);
                detailHeaderView.setOnClickListener(profileClickListener);
                driverAvatar = rootView.findViewById(R.id.detailDriverAvatar);
                driverName = rootView.findViewById(R.id.detailDriverName);
                driverStars = rootView.findViewById(R.id.detailDriverStars);
                driverRate = rootView.findViewById(R.id.detailDriverRate);
                driverCar = rootView.findViewById(R.id.detailDriverCar);
                priceCurrency = rootView.findViewById(R.id.priceCurrency);
                comment = rootView.findViewById(R.id.comment);
                departure = rootView.findViewById(R.id.departure);
                arrival = rootView.findViewById(R.id.arrival);
                dTime = rootView.findViewById(R.id.dTime);
                actionButton = rootView.findViewById(R.id.actionButton);
                // The button's tag is the trip set in onDraw; requireNonNull throws, and the catch
                // shows it, when the trip has no main customer.
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        try {
                            final TripDto trip = (TripDto) view.getTag();
                            final TripDto.Participant.Customer participant = Objects.requireNonNull(trip.customer.findMainChunk());
                            final NewParticipantDto withDepartureAndArrival = new NewParticipantDto(participant.trip,
                                    searchPanel.getDeparturePoint(), searchPanel.getArrivalPoint());
                            SearchSuggestDialog.getInstance(getChildFragmentManager(), withDepartureAndArrival,
                                    participant, newParticipant -> {
                                        // Adds the new participant to the local trip and saves it,
                                        // then redraws that trip in the Trip tab and switches
                                        // there.
                                        trip.<TripDto>self(item -> item.customer.participants.add(newParticipant)).save();
                                        getTypedActivity().objects.get(R.id.dashboard_bottom_menu_trip, Trip.class).onRedrawTrip(trip.id);
                                        getTypedActivity().onChangeFragment(R.id.dashboard_bottom_menu_trip);
                                        cancel();
                                    }).show();
                        } catch (final Throwable tr) {
                            Txt.failed(requireContext(), tr);
                        }
                    }
                });
                vehicleAvatar = rootView.findViewById(R.id.detailCarAvatar);
            }

            /**
             * Same star rule as the list rows, applied to the driver's rating.
             */
            private void invalidateRating(final float rate) {
                for (int i = 0; i < driverStars.getChildCount(); i++) {
                    final int drawableId = (!(rate < i) && !(rate < i + 0.5)) ?
                            (rate < i + 1 ? R.drawable.star_half : R.drawable.star_true) : R.drawable.star_false;
                    ((ImageView) driverStars.getChildAt(i)).setImageResource(drawableId);
                }
                driverRate.setText(String.format(Locale.getDefault(), "%.2f/5", rate));
            }

            /**
             * Needs the driver's user record already cached with a vehicle; otherwise the panel
             * closes instead of showing partial data.
             */
            private void onDraw(final TripDto trip) {
                final UserDto driver = getUserUpdater().get(trip.driver.id);
                if (driver == null || driver.vehicle == null) {
                    cancel();
                    return;
                }
                // Read back by profileClickListener to open this driver's profile.
                detailHeaderView.setTag(driver.id);
                final UserDto.Vehicle.VehiclePhoto vehiclePhoto = driver.vehicle.findMainPhoto();
                MainTool.loadImage("userAvatar", driver.avatar, driverAvatar, null);
                MainTool.loadImage("vehiclePhoto", vehiclePhoto != null ? vehiclePhoto.file : null, vehicleAvatar, null);
                driverName.setText(driver.name);
                invalidateRating(driver.rating);
                driverCar.setText(driver.vehicle.getFullName());
                // Performing trips read "right now"; others show the departure string or the
                // "soon" text.
                dTime.setText(trip.status.equals("performing") ? getString(R.string.right_now) :
                        MainFragment.orElse(trip.getDepartureString(), getString(R.string.trips_soon)));
                final TripDto.Participant.Customer customer = trip.customer.findMainChunk();
                departure.setText(customer != null ? customer.location.departure.text : null);
                arrival.setText(customer != null ? customer.location.arrival.text : null);
                comment.setText(customer != null ? customer.comment : null);
                // A positive price shows two decimals and the currency code; zero or less shows
                // the free text; no main customer shows "<?>".
                priceCurrency.setText(customer != null ? (customer.payment.price > 0 ?
                        String.format(Locale.getDefault(), "%.2f %s", customer.payment.price, customer.payment.currency.code) :
                        getString(R.string.payment_free)) : "<?>");
                actionButton.setTag(trip);
                // Back closes the panel and clears the handler.
                registerBackHandler(() -> {
                    cancel();
                    registerBackHandler(null);
                    return false;
                });
            }

            /**
             * Fades out over 128 ms, then removes the listed user callbacks, hides the view and
             * restores alpha 1 so the next show starts opaque.
             */
            public void cancel() {
                rootView.animate().alpha(0).setDuration(128).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        for (final Updater.Callback<UserDto> callback : usersCallbacks) {
                            getUserUpdater().removeCallback(callback);
                        }
                        rootView.setVisibility(View.GONE);
                        rootView.setAlpha(1F);
                    }
                });
            }

            public boolean isVisible() {
                return rootView.getVisibility() == View.VISIBLE;
            }
        }

        /**
         * Bet list shown while the customer's trip has no driver. onInvalidate loads the trip's
         * driver bets newest first, keeps live ones and schedules each to expire 180 s after
         * creation; expiry removes the row and sends cancel. Plus and minus change the offered
         * price by one currency step, and a timer refreshes visible rows each second for the
         * countdown.
         */
        private class SuggestPanel implements View.OnClickListener {
            /**
             * Row tag holds the bet; its driver field is the user id for the profile screen.
             */
            private final View.OnClickListener onClickListenerShowProfile = new View.OnClickListener() {
                private final Intent intent = new Intent(getTypedActivity(), com.mitato.vamos.activity.Profile.class);

                @Override
                public void onClick(final View v) {
                    final TripDto.Participant.Driver participant = ((TripDto.Participant.Driver) v.getTag());
                    startActivity(intent.putExtra("userId", participant.driver));
                }
            };
            /**
             * Accepting a bet: after confirmation it sends accept, sets the trip's driver to the
             * bet's driver only if the reply says accepted, marks the bet no longer actual and
             * saves. A refusal is raised as an exception after saving; an acceptance
             * re-invalidates so the assigned-driver branch takes over.
             */
            private final View.OnClickListener onClickListenerAcceptBet = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    QuickAlertDialog.create(requireContext(), new QuickAlertDialog.Button(new DialogInterface.OnClickListener() {
                        // Filled when the accept button is clicked; requireNonNull throws there
                        // when the trip is not in the cache.
                        private final TripDto.Participant.Driver bet = (TripDto.Participant.Driver) v.getTag();
                        private final TripDto trip = Objects.requireNonNull(Main.tripDtoUpdater.get(bet.trip));

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            API.Trip.Customer.actionDriverBet(new ActionDriverBet(bet.getId(), "accept"), outputData -> {
                                trip.driver.id = outputData.isAccepted() ? bet.driver : trip.driver.id;
                                bet.actual = false;
                                trip.save();
                                if (!outputData.isAccepted()) {
                                    throw new Exception("This bed is forbidden!");
                                }
                                onInvalidatePresentationByTripId(bet.trip);
                            }, e -> Txt.failed(requireContext(), e));
                        }
                    })).show();
                }
            };
            /**
             * Created with the constructing thread's looper; used to run each bet's expiry on that
             * thread.
             */
            final android.os.Handler handler = new android.os.Handler();
            /**
             * Seconds a bet stays open after its created timestamp.
             */
            private final int SECONDS_OF_WAITING = 180;
            /**
             * Bets shown in the list, newest first, only live and actual ones.
             */
            private final FastCollection<TripDto.Participant.Driver> driverBets = new FastCollection<>();
            private final RelativeLayout root;
            private final RecyclerView.Adapter<MainTool.RecycleViewHolder<TripDto.Participant.Driver>> adapter;
            private final Button cancelView;
            private final TextView priceView, currencyView;
            /**
             * Drives the per-second row refresh.
             */
            private final Timer timer = new Timer();
            /**
             * Trip last passed to onInvalidate; the price buttons and row currency read it.
             */
            private TripDto focusTrip = null;

            private SuggestPanel(final View rootViewSuggest) {
                root = (RelativeLayout) rootViewSuggest;
                root.setVisibility(View.GONE);
                final RecyclerView recyclerView = root.findViewById(R.id.suggestListView);
                recyclerView.setItemAnimator(new SlideInRightAnimator());
                final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getTypedActivity());
                adapter = new RecyclerView.Adapter<MainTool.RecycleViewHolder<TripDto.Participant.Driver>>() {
                    // Bottom margin of 28 dp for the last row and 8 dp elsewhere, in pixels.
                    final int marginEnd, marginDefault;
                    // User ids already requested with userDtoCallback, so each id is requested
                    // once however often rows redraw.
                    private final Set<Integer> requestedIds;
                    private final Updater.Callback<UserDto> userDtoCallback;

                    class Holder extends MainTool.RecycleViewHolder<TripDto.Participant.Driver> {
                        final ImageView avatarView, accept;
                        final TextView nameView, rateView, currencyView, priceView, timeLeft;
                        final LinearLayout starsContainerView;
                        final RelativeLayout placeholderContainer;
                        final ImageView pLockView;
                        final ProgressBar pBarView;
                        final CardView cardView;

                        public Holder(final View rootView) {
                            super(rootView);
                            cardView = rootView.findViewById(R.id.cardView);
                            avatarView = rootView.findViewById(R.id.avatar);
                            nameView = rootView.findViewById(R.id.name);
                            currencyView = rootView.findViewById(R.id.currency);
                            priceView = rootView.findViewById(R.id.price);
                            (accept = rootView.findViewById(R.id.accept)).setOnClickListener(onClickListenerAcceptBet);
                            timeLeft = rootView.findViewById(R.id.timeLeft);
                            starsContainerView = rootView.findViewById(R.id.starsContainer);
                            rateView = rootView.findViewById(R.id.rate);
                            placeholderContainer = rootView.findViewById(R.id.placeholderContainer);
                            pLockView = placeholderContainer.findViewById(R.id.pLock);
                            pBarView = placeholderContainer.findViewById(R.id.pBar);
                            rootView.setOnClickListener(onClickListenerShowProfile);
                        }

                        @Override
                        protected void onDraw() {
                            // The row's tag feeds the profile listener.
                            itemView.setTag(item);
                            final UserDto user = findUserById(item.driver);
                            final TripDto.Participant.Customer customer = focusTrip != null ? focusTrip.customer.findMainChunk() : null;
                            // The overlay is hidden when the user is not loaded yet or is a driver
                            // who is not busy; busy drivers and users with another role get it.
                            placeholderContainer.setVisibility(user == null || (user.role.equals("driver") && !user.driver_busy) ? View.GONE : View.VISIBLE);
                            MainTool.loadImage("userAvatar", user != null ? user.avatar : null, avatarView, null);
                            invalidateRate(user != null ? user.rating : 0);
                            nameView.setText(user != null ? user.name : null);
                            priceView.setText(String.format(Locale.getDefault(), "%.2f", item.price));
                            currencyView.setText(customer != null ? customer.payment.currency.code : null);
                            // Seconds left = created + 180 − now in seconds, by TrueTime; a bet
                            // created 60 s ago shows 120.
                            final long timeLeftNumber = item.created + SECONDS_OF_WAITING - (TrueTime.now().getTime() / 1000);
                            timeLeft.setText(getString(R.string.time_left_format, timeLeftNumber));
                            accept.setTag(item);
                        }

                        private void invalidateRate(final double rate) {
                            for (int i = 0; i < starsContainerView.getChildCount(); i++) {
                                final int drawableId = (!(rate < i) && !(rate < i + 0.5)) ?
                                        (rate < i + 1 ? R.drawable.star_half : R.drawable.star_true) : R.drawable.star_false;
                                ((ImageView) starsContainerView.getChildAt(i)).setImageResource(drawableId);
                            }
                            rateView.setText(String.format(Locale.getDefault(), "%.2f/5", rate));
                        }
                    }

                    // Returns the cached user, if any, and requests it once; its arrival triggers
                    // a full redraw.
                    private UserDto findUserById(final int userId) {
                        if (!requestedIds.contains(userId)) {
                            getUserUpdater().requestItem(userId, userDtoCallback);
                            requestedIds.add(userId);
                        }
                        return getUserUpdater().get(userId);
                    }

                    {
                        marginEnd = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics()));
                        marginDefault = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                        requestedIds = new HashSet<>();
                        userDtoCallback = new Updater.Callback<UserDto>() {
                            @Override
                            public void onUpdate(final UserDto item) {
                                // Posted to the RecyclerView so the redraw runs on the UI thread.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        };
                        // Refresh the visible rows every second so the remaining time stays current
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Refreshes positions first to last inclusive, e.g. first
                                        // 2 and last 4 update three rows; NO_POSITION means
                                        // nothing is visible.
                                        int first = linearLayoutManager.findFirstVisibleItemPosition();
                                        int last = linearLayoutManager.findLastVisibleItemPosition() + 1;
                                        if (first != RecyclerView.NO_POSITION) adapter.notifyItemRangeChanged(first, last - first);
                                    }
                                });
                            }
                        }, 0, 1000);
                    }

                    @NonNull
                    @Override
                    public MainTool.RecycleViewHolder<TripDto.Participant.Driver> onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
                        return new Holder(View.inflate(getTypedActivity(), R.layout.dashboard_search_customer_item_suggest, null));
                    }

                    @Override
                    public void onBindViewHolder(@NonNull final MainTool.RecycleViewHolder<TripDto.Participant.Driver> holder, final int position) {
                        final CardView cardView = ((Holder) holder).cardView;
                        final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
                        // Only the last row gets the larger bottom margin.
                        final int marginEndToSet = ((getItemCount() - 1) == position) ? marginEnd : marginDefault;
                        marginLayoutParams.setMargins(marginDefault, marginDefault, marginDefault, marginEndToSet);
                        cardView.requestLayout();
                        holder.onDraw(driverBets.get(position));
                    }

                    @Override
                    public int getItemCount() {
                        return driverBets.size();
                    }
                };
                // Only onChanged is overridden, so the header follows full notifyDataSetChanged
                // calls: it fades in over 500 ms when the list is empty and out otherwise;
                // single-item removals leave it as it was.
                adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    private final RelativeLayout collectHeaderView = root.findViewById(R.id.collectHeader);

                    @Override
                    public void onChanged() {
                        collectHeaderView.animate().alpha(adapter.getItemCount() <= 0 ? 1 : 0).setDuration(500).start();
                    }
                });
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(linearLayoutManager);
                currencyView = root.findViewById(R.id.currency);
                priceView = root.findViewById(R.id.price);
                cancelView = root.findViewById(R.id.cancel);
                // The cancel listener reads its trip from this button's tag, set in onInvalidate.
                cancelView.setOnClickListener(onClickListenerForCancel);
                final View plusView = root.findViewById(R.id.plus);
                final View minusView = root.findViewById(R.id.minus);
                // Shared by plus and minus: the price moves by the currency's offset, e.g. 10 with
                // offset 0.5 becomes 10.5 or 9.5. The local price changes only after the server
                // accepts; a missing trip or chunk throws and is shown.
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    private final Resources resources = requireContext().getResources();

                    @Override
                    public void onClick(final View v) {
                        try {
                            final TripDto trip = Objects.requireNonNull(focusTrip);
                            final TripDto.Participant.Customer participant = Objects.requireNonNull(trip.customer.findChunkById(Session.id));
                            final float currencyOffset = participant.payment.currency.offset;
                            final float newPrice = participant.payment.price + (v.getId() == R.id.minus ? -currencyOffset : currencyOffset);
                            API.Trip.Customer.changePrice(new NewPrice(trip.getId(), newPrice), result -> {
                                final String formattedPrice = String.format(Locale.getDefault(), "%.2f", participant.payment.price = newPrice);
                                // The comma of comma-decimal locales is shown as a dot.
                                priceView.setText(formattedPrice.replace(',', '.'));
                                trip.save();
                            }, e -> Txt.failed(requireContext(), e));
                        } catch (final Throwable tr) {
                            Txt.failed(requireContext(), tr);
                        }
                    }
                };
                minusView.setOnClickListener(onClickListener);
                plusView.setOnClickListener(onClickListener);
            }

            @Override
            public void onClick(final View v) {
            }

            /**
             * Reloads the bet list from a trip update: header price and currency, cancel tag, then
             * all driver bets sorted newest first and filtered.
             */
            public void onInvalidate(final TripDto trip) {
                focusTrip = trip;
                final TripDto.Participant.Customer customer = trip.customer.findChunkById(Session.id);
                final String formattedPrice = String.format(Locale.getDefault(), "%.2f", customer != null ? customer.payment.price : 0F);
                priceView.setText(formattedPrice.replace(',', '.'));
                currencyView.setText(customer != null ? customer.payment.currency.code : "<?>");
                // The cancel listener reads the trip from this tag.
                cancelView.setTag(trip);
                driverBets.replacedAll(trip.driver.participants);
                driverBets.sorted(new Comparator<TripDto.Participant.Driver>() {
                    @Override
                    public int compare(final TripDto.Participant.Driver p1, final TripDto.Participant.Driver p2) {
                        return Integer.compare(p2.created, p1.created);
                    }
                });
                // Keeps bets with time left that are still actual. Each bet with time left, actual
                // or not, gets an expiry posted for its remaining seconds, e.g. 120 s left posts
                // at 120000 ms.
                driverBets.filtered(driver -> {
                    final long timeLeft = driver.created + SECONDS_OF_WAITING - (TrueTime.now().getTime() / 1000);
                    if (timeLeft > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The expiry acts only if the bet is still listed; it then removes
                                // the row and tells the server to cancel the bet, ignoring the
                                // reply.
                                if (driverBets.contains(driver)) {
                                    final int position = driverBets.indexOf(driver);
                                    if (driverBets.remove(driver)) {
                                        adapter.notifyItemRemoved(position);
                                        API.Trip.Customer.actionDriverBet(new ActionDriverBet(driver.getId(), "cancel"), null, null);
                                    }
                                }
                            }
                        }, timeLeft * 1000);
                    }
                    return timeLeft > 0 && driver.actual;
                });
                adapter.notifyDataSetChanged();
            }

            /**
             * Shows or hides the panel; clear empties the bet list as well.
             */
            public void fastInvalidate(final boolean visible, final boolean clear) {
                root.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (clear) {
                    driverBets.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Driver role. Searches trips within a radius of 1 to 50 km around the user marker over the
     * websocket; each returned trip id goes to onDrawTrip, which follows the trip and its customer
     * and keeps one cluster item per matching trip. Tapping an item shows the detail panel or, for
     * trips already bid on, a route to the pickup. Bids go through DialogPrice and immediate trips
     * are tracked in the pending strip.
     */
    public static final class Driver extends Search {
        @Nullable
        @Override
        public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
            final View view = Objects.requireNonNull(super.onCreateView(inflater, container, savedInstanceState));
            // Inflates the driver layout into roleView; the returned parent is searched below.
            rootView = inflater.inflate(R.layout.dashboard_search_driver, view.findViewById(R.id.roleView));
            final Resources resources = getResources();
            (radiusPanel = rootView.findViewById(R.id.radiusPanel)).setVisibility(View.GONE);
            headStatusSpinKitView = rootView.findViewById(R.id.headStatusSpinKit);
            headStatusTextView = rootView.findViewById(R.id.headStatusText);
            pendingPanel = new PendingPanel(rootView.findViewById(R.id.pendingPanel));
            detailPanel = new DetailPanel(rootView.findViewById(R.id.detailPanel));
            // Starts with an empty, hidden pending strip. addItem shows it, and Item.onDestroy hides
            // it again once the strip is empty.
            pendingPanel.fastInvalidate(false,true);
            searchRadiusTitleView = rootView.findViewById(R.id.searchRadiusTitle);
            // 1 dp circle stroke converted to pixels.
            widthCircle = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
            colorCircle = getResources().getColor(R.color.colorPrimaryDark);
            radiusEditor = rootView.findViewById(R.id.radiusEditor);
            // The seek bar searches only when a drag ends. Its initializer also registers the
            // receiver for searchTripLikeDriver replies, once per view creation, sending each trip
            // id to onDrawTrip.
            final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                private final Data.Receiver command;

                {
                    command = getWebSocketCommand("trip", "searchTripLikeDriver");
                    command.listen(new Data.Receiver() {
                        @Override
                        public void onReceive(final Data data) {
                            for (final int id : Objects.requireNonNull(data.payload.getData(int[].class))) {
                                Log.e("lifeCyclexec", String.valueOf(id));
                                onDrawTrip(id);
                            }
                        }
                    });
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                    onRegForGet(seekBar.getProgress());
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                }
            };
            radiusEditor.setOnSeekBarChangeListener(onSeekBarChangeListener);
            // Each preset button's tag holds a radius in km as text; a tap searches with it and
            // blinks the button to alpha 0.5 and back, 128 ms each way.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onRegForGet(Integer.parseInt(String.valueOf(v.getTag())));
                    v.animate().alpha(0.5F).setDuration(128).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            v.animate().alpha(1.0F).setDuration(128).start();
                        }
                    }).start();
                }
            };
            final LinearLayout linearLayout = rootView.findViewById(R.id.buttonContainer);
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                linearLayout.getChildAt(i).setOnClickListener(onClickListener);
            }
            // Toggles between the preset buttons and the seek bar, swapping the edit icon.
            rootView.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final boolean hide = linearLayout.getVisibility() == View.VISIBLE;
                    ((ImageView) view).setImageResource(hide ? R.drawable.dashboard_search_driver_icon_rad_on : R.drawable.dashboard_search_driver_icon_rad_off);
                    linearLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
                    radiusEditor.setVisibility(hide ? View.VISIBLE : View.GONE);
                }
            });
            return view;
        }

        @Override
        public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
            inflater.inflate(R.menu.dashboard_search_driver, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }

        /**
         * Helpers by trip id; all are detached and dropped when the websocket closes.
         */
        private final HashMap<Integer, UpdateHelper> updateHelpers = new HashMap<>();
        /**
         * Trip ids already announced with a sound; kept for the fragment's life so a trip found
         * again stays silent.
         */
        private final HashSet<Integer> notifiedIdsTrip = new HashSet<>();
        private View rootView;
        private View radiusPanel;
        SeekBar radiusEditor;
        float widthCircle;
        int colorCircle;
        private TextView headStatusTextView;
        private SpinKitView headStatusSpinKitView;
        TextView searchRadiusTitleView;
        /**
         * Flipped by the options menu; when false no sound plays for new trips.
         */
        boolean notificationEnabled = true;
        private DetailPanel detailPanel;
        private PendingPanel pendingPanel;
        private MediaPlayer notificationMediaPlayer;

        /**
         * The item id is not checked, so any selected item flips the sound setting; the icon shows
         * the state after the flip.
         */
        @Override
        public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
            item.setIcon(notificationEnabled ? R.drawable.ic_white_notification_off : R.drawable.ic_white_notification);
            notificationEnabled ^= true;
            return super.onOptionsItemSelected(item);
        }

        public void fastInvalidatePendingPanel(final boolean visible, final boolean removeAll){
            pendingPanel.fastInvalidate(visible, removeAll);
        }

        public void removeItemFromPending(final int tripId){
            pendingPanel.removeItem(tripId);
        }

        /**
         * Returns the helper for a trip, creating it on first use; the exception marks a key that
         * mapped to null.
         */
        private UpdateHelper getUpdater(final Integer tripId) {
            UpdateHelper updateHelper = updateHelpers.get(tripId);
            if (updateHelper == null) {
                updateHelper = new UpdateHelper();
                if (updateHelpers.put(tripId, updateHelper) != null) {
                    throw new RuntimeException("Logic error!");
                }
            }
            return updateHelper;
        }

        /**
         * Renders the marker layout to a bitmap and redraws it with a paint alpha, e.g. 0.5 gives
         * 127 of 255. Trips the driver already bid on are drawn at half opacity.
         */
        private BitmapDescriptor getMarkerIcon(final View view, final float alpha) {
            final Bitmap bitmap = getScreenViewBitmap(view);
            final Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(resultBitmap);
            final Paint paint = new Paint();
            paint.setAlpha((int) (alpha * 0xFF));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            return BitmapDescriptorFactory.fromBitmap(resultBitmap);
        }

        /**
         * Follows a found trip and draws it while it fits. The helper is detached when the main
         * customer is missing or not exactly accepted, when another driver is assigned, or when
         * the driver's own bet is no longer actual. Otherwise it follows the customer's user
         * record, plays a sound the first time a trip id is seen, and adds or updates the cluster
         * item.
         */
        public void onDrawTrip(final Integer tripId) {
            final UpdateHelper updater = getUpdater(tripId);
            // A helper torn down earlier is drawn again when its trip comes back in a search reply.
            updater.isDestroyed = false;
            updater.replaceTripCallback(tripId, new Updater.Callback<TripDto>() {
                @Override
                public void onUpdate(final TripDto trip) {
                    final TripDto.Participant.Customer customer = trip.customer.findMainChunk();
                    if (customer == null || !customer.status.equals("accepted")) {
                        Log.e("WebSoc", "Remove " + trip.getId());
                        updater.onDestroy();
                        return;
                    }
                    // A driver id of 0 or the current user's id passes; any other assigned driver
                    // hides the trip.
                    if (trip.driver.id > 0 && trip.driver.id != Session.id) {
                        updater.onDestroy();
                        return;
                    }
                    final TripDto.Participant.Driver driver = trip.driver.findChunkById(Session.id);
                    if (driver != null && !driver.actual) {
                        updater.onDestroy();
                        return;
                    }
                    updater.replaceUserCallback(customer.customer, new Updater.Callback<UserDto>() {
                        @Override
                        public void onUpdate(final UserDto customer) {
                            // Skips user updates that arrive after the helper was detached.
                            if (updater.isDestroyed) {
                                return;
                            }
                            if (!notifiedIdsTrip.contains(trip.id)) {
                                // A sound starts only when enabled and none is playing; the id is
                                // marked as notified either way.
                                if (notificationEnabled && (notificationMediaPlayer == null ||
                                        !notificationMediaPlayer.isPlaying())) {
                                    notificationMediaPlayer = MediaPlayer.create(requireContext(), R.raw.simple_notify);
                                    // Releases the player when done and clears the field so the
                                    // next trip can play.
                                    notificationMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            mp.release();
                                            notificationMediaPlayer = null;
                                        }
                                    });
                                    notificationMediaPlayer.start();
                                }
                                notifiedIdsTrip.add(trip.id);
                            }
                            updater.updateMarker(trip, customer);
                        }
                    });
                }
            });
        }

        /**
         * Connecting starts a search at a radius of 1 km.
         */
        @Override
        protected void onConnectedWebSocket() {
            isConnected = true;
            onRegForGet(1);
        }

        /**
         * Removes every trip marker and callback and shows the search as off.
         */
        @Override
        protected void onClosedWebSocket() {
            for (final UpdateHelper helper : updateHelpers.values()) {
                helper.onDestroy();
            }
            updateHelpers.clear();
            isConnected = false;
            setHeadStatus(false);
        }

        /**
         * Clamps the radius to 1..50 km (80 becomes 50, 0 becomes 1), syncs the seek bar and
         * title, shows a circle of that radius while zooming to it and subscribes around the user
         * marker. Throws when the map is not ready yet.
         */
        private void onRegForGet(final int distance) {
            if (userMarker == null) {
                throw new RuntimeException("UM is NULL!");
            }
            final int radius = Math.max(Math.min(distance, 50), 1);
            radiusEditor.setProgress(radius);
            searchRadiusTitleView.setText(getString(R.string.search_radius, radius));
            final LatLng latLng = Objects.requireNonNull(userMarker.getPosition());
            // radius * 1000 turns km into the metres CircleOptions takes; the circle is removed
            // when the zoom ends or is interrupted.
            final Circle circle = googleMap.addCircle(new CircleOptions().center(latLng).radius(radius * 1000).strokeWidth(widthCircle).strokeColor(colorCircle));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, getZoomLevel(circle)), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    circle.remove();
                }

                @Override
                public void onCancel() {
                    circle.remove();
                }
            });
            final SubscribeLocationSearch searchModel = new SubscribeLocationSearch();
            searchModel.longitude = (float) latLng.longitude;
            searchModel.latitude = (float) latLng.latitude;
            searchModel.radius = radius;
            WS.Trip.searchTripLikeDriver(searchModel, null);
            // Shows the search as on only while connected.
            setHeadStatus(isConnected);
        }

        /**
         * Zoom = 16 − log2(radius / 500 m): 1 km gives 15, 50 km about 9.36. Without a circle the
         * current zoom is kept.
         */
        private float getZoomLevel(final Circle circle) {
            float zoomLevel = googleMap.getCameraPosition().zoom;
            if (circle != null) {
                final double radius = circle.getRadius();
                final double scale = radius / 500;
                zoomLevel = (float) (16 - Math.log(scale) / Math.log(2));
            }
            return zoomLevel;
        }

        /**
         * Green text and spinner for on, red for off.
         */
        private void setHeadStatus(final boolean searchLikeDriver) {
            final int colorIdForStatus = searchLikeDriver ? R.color.color_status_green : R.color.color_status_red;
            final int colorToSet = getResources().getColor(colorIdForStatus);
            headStatusTextView.setText(searchLikeDriver ? R.string.search_on : R.string.search_off);
            headStatusTextView.setTextColor(colorToSet);
            headStatusSpinKitView.setColor(colorToSet);
        }

        /**
         * Posting waits for layout so heights are known. The radius panel is placed just below the
         * bottom edge, slid up for 1 s until its bottom meets the root's bottom, and the first
         * preset button is clicked to start a search.
         */
        @Override
        protected void onFoundUserLocation() {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    final float baseY = rootView.getHeight();
                    radiusPanel.setVisibility(View.INVISIBLE);
                    radiusPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            radiusPanel.setY(baseY + radiusPanel.getHeight());
                            radiusPanel.setVisibility(View.VISIBLE);
                            radiusPanel.animate().y(baseY - radiusPanel.getHeight()).setDuration(1000).start();
                            ((LinearLayout) rootView.findViewById(R.id.buttonContainer)).getChildAt(0).performClick();
                        }
                    });
                }
            });
            setHeadStatus(false);
            // Search is shown as off with a DoubleBounce spinner until a search starts.
            headStatusSpinKitView.setIndeterminateDrawable(new DoubleBounce());
        }

        /**
         * Configures the cluster manager before the base hook runs: custom marker rendering, grid
         * clustering, click handling, and the cluster manager as the map's marker click listener.
         */
        @Override
        protected void onMapReady() {
            clusterManager.setRenderer(new DefaultClusterRenderer<MainClusterItem>(requireActivity(), googleMap, clusterManager) {
                // One colour for every cluster size.
                final int clusterColorIcon = getResources().getColor(R.color.colorPrimaryDark);
                // Reclusters whenever a cached user record changes so marker avatars can be
                // redrawn.
                private final Updater.Node<UserDto> userDtoNode = new Updater.Node<>(getUserUpdater(), new Updater.Callback<UserDto>() {
                    @Override
                    public void onUpdate(final UserDto item) {
                        clusterManager.cluster();
                    }
                });

                // Builds each trip's marker from a layout: price, departure type and currency,
                // dimmed when the driver already bid. The avatar loads asynchronously and the icon
                // is rebuilt when it arrives. Any failure, such as the customer's user not cached
                // yet, is swallowed and leaves the default icon.
                @Override
                protected void onClusterItemRendered(final MainClusterItem clusterItem, final Marker marker) {
                    try {
                        final View view = View.inflate(Search.Driver.this.getContext(), R.layout.dashboard_search_driver_item_map, null);
                        final DriverClusterItem item = (DriverClusterItem) clusterItem;
                        final TripDto.Participant.Customer customer = Objects.requireNonNull(item.tripDto.customer.findMainChunk());
                        final UserDto user = Objects.requireNonNull(userDtoNode.get(customer.customer));
                        ((TextView) view.findViewById(R.id.amountPayment)).setText(customer.payment.price > 0 ?
                                String.format(Locale.getDefault(), "%." + (customer.payment.price % 1 == 0 ? "0" : "2") + "f",
                                        customer.payment.price) : "FREE");
                        ((ImageView) view.findViewById(R.id.departureType)).setImageResource(item.tripDto.departure == null ?
                                R.drawable.ic_main_icon_order_vector_now : R.drawable.ic_main_icon_order_vector_delay);
                        ((TextView) view.findViewById(R.id.currencyPayment)).setText(customer.payment.price > 0 ?
                                customer.payment.currency.code : null);
                        // Whole prices show no decimals (12.0 as 12), others two (12.5 as 12.50),
                        // and non-positive prices show FREE with no currency.
                        marker.setIcon(getMarkerIcon(view, item.tripDto.driver.findChunkById(Session.id) != null ? 0.5F : 1.0F));
                        marker.setAnchor(0.5F, 0.5F);
                        final String imagePath = user.avatar != null ?
                                Constant.getDownloadingURL("userAvatar", user.avatar, true) : null;
                        if (imagePath != null) {
                            Glide.with(requireContext()).asBitmap().load(imagePath).into(new CustomTarget<Bitmap>() {
                                private final ImageView avatarView = view.findViewById(R.id.avatar);

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }

                                @Override
                                public void onResourceReady(@NonNull final Bitmap resource, @Nullable final Transition<? super Bitmap> transition) {
                                    try {
                                        avatarView.setImageBitmap(resource);
                                        marker.setIcon(getMarkerIcon(view, item.tripDto.driver.findChunkById(Session.id) != null ? 0.5F : 1.0F));
                                        // Reclusters so the refreshed icon is used.
                                        clusterManager.cluster();
                                    } catch (final Exception ignored) {
                                    }
                                }
                            });
                        }
                    } catch (final Exception ignored) {
                    }
                }

                @Override
                protected void onClusterRendered(final Cluster<MainClusterItem> cluster, final Marker marker) {
                    marker.setAnchor(0.5F, 0.5F);
                }

                // Single trips render as their own markers, two or more as a cluster.
                @Override
                protected boolean shouldRenderAsCluster(final Cluster<MainClusterItem> cluster) {
                    return cluster.getSize() > 1;
                }

                // Bucket equals the exact size, so cluster labels show the exact count.
                @Override
                protected int getBucket(final Cluster<MainClusterItem> cluster) {
                    return cluster.getSize();
                }

                @Override
                protected String getClusterText(int bucket) {
                    return String.valueOf(bucket);
                }

                @Override
                protected int getColor(int clusterSize) {
                    return clusterColorIcon;
                }
            });
            // Grid clustering with results cached ahead by the decorator.
            clusterManager.setAlgorithm(new PreCachingAlgorithmDecorator<>(new GridBasedAlgorithm<MainClusterItem>()));
            // Trip taps: without the driver's own bet the detail panel opens; with one, a route
            // from the last known location to the customer's departure is fetched and drawn on the
            // overlay, where it lasts until the camera moves. Both cases consume the tap; other
            // items return false.
            clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MainClusterItem>() {
                @Override
                public boolean onClusterItemClick(final MainClusterItem clusterItem) {
                    if (clusterItem instanceof DriverClusterItem) {
                        final DriverClusterItem driverClusterItem = (DriverClusterItem) clusterItem;
                        if (driverClusterItem.tripDto.driver.findChunkById(Session.id) == null) {
                            detailPanel.onDraw(driverClusterItem.tripDto);
                            detailPanel.rootView.setVisibility(View.VISIBLE);
                        } else {
                            final TripDto.Participant.Customer customer = driverClusterItem.tripDto.customer.findMainChunk();
                            // Without a main customer or a known location no route is requested.
                            final Location location = Main.lastDetectedLocation;
                            if (customer != null && location != null) {
                                final MitatoAPI.Request request = new MitatoAPI.Request("GET", "info/findRoute");
                                request.addParam("lat_from", location.getLatitude());
                                request.addParam("lon_from", location.getLongitude());
                                request.addParam("lat_to", customer.location.departure.latitude);
                                request.addParam("lon_to", customer.location.departure.longitude);
                                MitatoAPI.onRequest(requireActivity(), request, new Handler() {
                                    @Override
                                    public void onFinal(final Response response) {
                                        mapOverlayView.removeRoutes();
                                        new Route.Builder(mapOverlayView).setRouteType(RouteOverlayView.RouteType.PATH).setCameraPosition(googleMap.getCameraPosition()).setProjection(googleMap.getProjection())
                                                .setLatLngs(new ArrayList<LatLng>() {
                                                    {
                                                        for (final RoutePoint route : response.getData(RoutePoint[].class)) {
                                                            add(new LatLng(route.lat, route.lon));
                                                        }
                                                    }
                                                }).setBottomLayerColor(getResources().getColor(R.color.colorPrimaryDark)).setTopLayerColor(getResources().getColor(R.color.colorGray)).create();
                                    }
                                }).start();
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Marker taps go through the cluster manager, which calls the item click listener
            // above.
            googleMap.setOnMarkerClickListener(clusterManager);
            super.onMapReady();
        }

        /**
         * Driver's user marker uses the wheel pin.
         */
        @Override
        protected int getResourceIconUserMarker() {
            return R.drawable.main_pin_wheel;
        }

        /**
         * Per-trip state: the cluster item and the trip and user callbacks feeding it. isDestroyed
         * stops a late user update from redrawing.
         */
        private class UpdateHelper {
            private DriverClusterItem driverClusterItem;
            private boolean isDestroyed = false;
            private Updater.Callback<UserDto> userDtoCallback = null;
            private Updater.Callback<TripDto> tripDtoCallback = null;

            private void replaceUserCallback(final Integer userId, final Updater.Callback<UserDto> callback) {
                userDtoCallback = Updater.replaceCallback(getUserUpdater(), userDtoCallback, userId, callback);
            }

            private void replaceTripCallback(final Integer tripId, final Updater.Callback<TripDto> callback) {
                tripDtoCallback = Updater.replaceCallback(getTripUpdater(), tripDtoCallback, tripId, callback);
            }

            /**
             * Adds the item the first time, otherwise updates it in place, then reclusters.
             */
            private void updateMarker(final TripDto tripDto, final UserDto userDto) {
                if (driverClusterItem == null) {
                    clusterManager.addItem(driverClusterItem = new DriverClusterItem(tripDto, userDto));
                } else {
                    driverClusterItem.tripDto = tripDto;
                    driverClusterItem.userDto = userDto;
                    clusterManager.updateItem(driverClusterItem);
                }
                clusterManager.cluster();
            }

            /**
             * Removes the item if present; clearing the field makes the next updateMarker add a
             * fresh one, which is how a reused helper reappears.
             */
            private void safetyRemoveMarker() {
                if (driverClusterItem != null) {
                    clusterManager.removeItem(driverClusterItem);
                    clusterManager.cluster();
                }
                driverClusterItem = null;
            }

            /**
             * Detaches both callbacks, removes the marker and marks the helper destroyed.
             */
            private void onDestroy() {
                getUserUpdater().removeCallback(userDtoCallback);
                getTripUpdater().removeCallback(tripDtoCallback);
                safetyRemoveMarker();
                isDestroyed = true;
            }
        }

        /**
         * Cluster item for one trip; its position is the main customer's departure, or (0,0) when
         * that is missing.
         */
        static class DriverClusterItem implements MainClusterItem {
            private TripDto tripDto;
            private UserDto userDto;

            public DriverClusterItem(final TripDto tripDto, final UserDto userDto) {
                this.tripDto = tripDto;
                this.userDto = userDto;
            }

            @Override
            public LatLng getPosition() {
                final TripDto.Participant.Customer customer = tripDto != null ? tripDto.customer.findMainChunk() : null;
                final TripDto.Participant.Customer.Location.Point point = customer != null ? customer.location.departure : null;
                return point != null ? new LatLng(point.latitude, point.longitude) : new LatLng(0, 0);
            }

            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public String getSnippet() {
                return null;
            }
        }

        /**
         * Overlay with a found trip's customer, type, departure time, distances and price. Suggest
         * and accept open DialogPrice. onClick(null) closes it and serves the close button, a
         * failed draw and a finished bid.
         */
        private class DetailPanel implements View.OnClickListener {
            private final RelativeLayout rootView;
            private final RelativeLayout detailHeaderView;

            private final CircleImageView customerAvatar;
            private final TextView customerName, customerRate;
            private final LinearLayout customerStars;
            private final TextView detailTrip, dTimeView;
            private final TextView departureTitle, arrivalTitle;
            private final TextView departure, arrival, commentView;
            private final TextView paymentPrice, paymentCurrency;

            private final View priceSuggestView, priceAcceptView;

            private DetailPanel(final View detailPanelView) {
                rootView = (RelativeLayout) detailPanelView;
                rootView.setVisibility(View.GONE);
                rootView.findViewById(R.id.detailClose).setOnClickListener(this);
                detailHeaderView = rootView.findViewById(R.id.detailHeader);
                // The header's tag holds the customer UserDto set in onDraw.
                detailHeaderView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final UserDto userDto = (UserDto) view.getTag();
                        com.mitato.vamos.activity.Profile.show(requireContext(), userDto.id);
                    }
                });
                customerAvatar = rootView.findViewById(R.id.customerAvatar);
                customerName = rootView.findViewById(R.id.detailCustomerName);
                customerStars = rootView.findViewById(R.id.detailCustomerStars);
                customerRate = rootView.findViewById(R.id.detailCustomerRate);
                detailTrip = rootView.findViewById(R.id.detailTrip);
                dTimeView = rootView.findViewById(R.id.dTime);
                departureTitle = rootView.findViewById(R.id.departureTitle);
                arrivalTitle = rootView.findViewById(R.id.arrivalTitle);
                departure = rootView.findViewById(R.id.departure);
                arrival = rootView.findViewById(R.id.arrival);
                commentView = rootView.findViewById(R.id.comment);
                paymentPrice = rootView.findViewById(R.id.paymentPrice);
                paymentCurrency = rootView.findViewById(R.id.paymentCurrency);
                priceSuggestView = rootView.findViewById(R.id.suggestPrice);
                priceAcceptView = rootView.findViewById(R.id.acceptPrice);
            }

            private void invalidateRating(final double rate) {
                for (int i = 0; i < customerStars.getChildCount(); i++) {
                    final int drawableId = (!(rate < i) && !(rate < i + 0.5)) ?
                            (rate < i + 1 ? R.drawable.star_half : R.drawable.star_true) : R.drawable.star_false;
                    ((ImageView) customerStars.getChildAt(i)).setImageResource(drawableId);
                }
                customerRate.setText(String.format(Locale.getDefault(), "%.2f/5", rate));
            }

            /**
             * Needs the customer's cached user record and main chunk; otherwise the panel closes.
             */
            private void onDraw(final TripDto trip) {
                final UserDto customer = getUserUpdater().get(trip.customer.id);
                final TripDto.Participant.Customer participant = trip.customer.findMainChunk();
                if (customer == null || participant == null) {
                    onClick(null);
                    return;
                }
                detailHeaderView.setTag(customer);
                MainTool.loadImage("userAvatar", customer.avatar, customerAvatar, null);
                customerName.setText(customer.name);
                invalidateRating(customer.rating);
                // "city" picks the city title; every other type the intercity one.
                final int titleStringId = trip.type.equals("city") ?
                        R.string.trip_city : R.string.trip_intercity;
                detailTrip.setText(getResources().getString(titleStringId));
                final String tDepartureTime = trip.getDepartureString();
                dTimeView.setText(tDepartureTime == null ? getString(R.string.right_now) : tDepartureTime);
                // Both distances stay 0 when no location is known; the stored values are divided
                // by 1000 for the two titles.
                double distanceD = 0, distanceA = 0;
                final Location location = Main.lastDetectedLocation;
                if (location != null) {
                    final TripDto.Participant.Customer.Location.Point departure = participant.location.departure;
                    final TripDto.Participant.Customer.Location.Point arrival = participant.location.arrival;
                    distanceD = MainTool.Geometric.distance(location.getLatitude(), departure.latitude, location.getLongitude(), departure.longitude, 0, 0);
                    distanceA = MainTool.Geometric.distance(location.getLatitude(), arrival.latitude, location.getLongitude(), arrival.longitude, 0, 0);
                }
                departureTitle.setText(getString(R.string.departure_distance_format, distanceD / 1000));
                arrivalTitle.setText(getString(R.string.arrival_distance_format, distanceA / 1000));
                departure.setText(participant.location.departure.text);
                arrival.setText(participant.location.arrival.text);
                commentView.setText(participant.comment);
                // Two decimals with a dot as separator.
                paymentPrice.setText(String.format(Locale.getDefault(), "%.2f", participant.payment.price).replace(',', '.'));
                paymentCurrency.setText(participant.payment.currency.code);
                // The clicked button's id becomes the dialog's action.
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        new DialogPrice(view.getId(), trip).show();
                    }
                };
                priceSuggestView.setOnClickListener(onClickListener);
                priceAcceptView.setOnClickListener(onClickListener);
            }

            /**
             * Fades out over 128 ms, hides the view and restores alpha 1 for the next show.
             */
            @Override
            public void onClick(final View v) {
                rootView.animate().alpha(0).setDuration(128).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        rootView.setVisibility(View.GONE);
                        rootView.setAlpha(1F);
                    }
                });
            }

            public boolean isVisible() {
                return rootView.getVisibility() == View.VISIBLE;
            }

            /**
             * Bid dialog. action is the id of the button that opened it; acceptPrice sends the
             * customer's own price at once, suggestPrice lets the driver edit it first.
             */
            private class DialogPrice extends MainDialog {
                private final Integer action;
                private final TripDto tripDto;

                public DialogPrice(final Integer action, final TripDto tripDto) {
                    super(getTypedActivity());
                    this.action = action;
                    this.tripDto = tripDto;
                }

                @Nullable
                @Override
                protected View getView(@Nullable final Bundle bundle, @NonNull final LayoutInflater inflater, @Nullable final ViewGroup viewGroup) {
                    final View root = inflater.inflate(R.layout.dashboard_search_driver_dialog_price, viewGroup, false);
                    final TripDto.Participant.Customer participant = Objects.requireNonNull(tripDto.customer.findMainChunk());
                    final EditText editText = root.findViewById(R.id.price);
                    // Prefilled with the customer's price, cursor at the end.
                    editText.setText(String.valueOf(participant.payment.price));
                    editText.setSelection(editText.getText().length());
                    final View.OnClickListener basicListener = new View.OnClickListener() {
                        // PUT trip/driver/addBet with body {tripId, price}; request and handler
                        // are made once per dialog view.
                        private final MitatoAPI.Request request = new MitatoAPI.Request("PUT", "trip/driver/addBet");
                        private final Handler handler = new Handler() {
                            @Override
                            public void onFinal(final Response response) {
                                // On success the returned bet is added to the trip and pushed to
                                // the trip updater. Scheduled trips (departure set) show a fixed
                                // notice instead of a pending item; immediate ones join the
                                // pending strip. Then the detail panel and dialog close.
                                super.onFinal(response);
                                tripDto.driver.participants.add(response.getData(TripDto.Participant.Driver.class));
                                getTripUpdater().updateItem(tripDto, true);
                                if(tripDto.departure != null) {
                                    new MainDialog(getTypedActivity()) {
                                        @Nullable
                                        @Override
                                        protected View getView(@Nullable Bundle bundle, @NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup) {
                                            final TextView textView = new TextView(getTypedActivity());
                                            textView.setText("Вы отправили запрос на отложенную по времени поездку. " +
                                                    "Клиент может не сразу утвердить Вашу кандидатуру, а может и вовсе не утвердить. " +
                                                    "Как только клиент примет Вашу предлложение, мы сразу же сообщим Вам об этом.\n\nУдачи на дороге!");
                                            return textView;
                                        }
                                    }.show();
                                } else {
                                    pendingPanel.addItem(tripDto.id);
                                }
                                detailPanel.onClick(null);
                                dismiss();
                            }

                            // Shows the error text unless errorHandled was set for a known
                            // response code.
                            @Override
                            protected void onFailed(final Exception exception) {
                                if(!errorHandled) Toast.makeText(getContext(), MainTool.Throwable.getString(exception), Toast.LENGTH_LONG).show();
                                super.onFailed(exception);
                            }

                            // Code 0 opens the vehicle-creation notice; code 1 shows the
                            // active-trips notice and marks the error handled.
                            @Override
                            protected void onFailed(final int responseCode) {
                                super.onFailed(responseCode);
                                if (responseCode == 0) {
                                    new NotificationVehicleCreate(getTypedActivity()).show();
                                } else if (responseCode == 1) {
                                    errorHandled = true;
                                    new NotificationTripAction(requireActivity(), getString(R.string.trips_driver_active_trips_action), null).show();
                                }
                            }
                        };

                        @Override
                        public void onClick(final View v) {
                            // Only the suggest button sends a bid; a bad number in the field
                            // throws and is shown.
                            if (v.getId() == R.id.suggestButton) {
                                try {
                                    final JSONObject body = new JSONObject();
                                    request.setBody(body, true);
                                    body.put("tripId", tripDto.id);
                                    body.put("price", Float.parseFloat(editText.getText().toString()));
                                    MitatoAPI.onRequest(getTypedActivity(), request, handler).start();
                                } catch (final Exception ex) {
                                    Log.e(getClass().getName(), ex.toString());
                                    Txt.failed(getContext(), ex);
                                }
                            }
                            // Both buttons close the dialog right away, without waiting for the
                            // bid request to finish.
                            dismiss();
                        }
                    };
                    root.findViewById(R.id.cancelButton).setOnClickListener(basicListener);
                    final View acceptButton = root.findViewById(R.id.suggestButton);
                    acceptButton.setOnClickListener(basicListener);
                    // For accept the suggest click is run here, so the bid goes out as the dialog
                    // builds.
                    if (action == R.id.acceptPrice) {
                        basicListener.onClick(acceptButton);
                    }
                    return root;
                }
            }
        }

        /**
         * Driver's strip of bids waiting for the customer, each with a 180-second countdown; it
         * shows when an item is added and hides when the last one leaves.
         */
        private class PendingPanel {
            private final HorizontalScrollView hsv;
            private final LinearLayout listView;

            private PendingPanel(final View rootPendingView) {
                hsv = (HorizontalScrollView) rootPendingView;
                hsv.setVisibility(View.GONE);
                listView = hsv.findViewById(R.id.pendingListView);
                listView.removeAllViews();
            }

            /**
             * Shows or hides the strip; removeAll destroys every item from the end.
             */
            public void fastInvalidate(final boolean visible, final boolean removeAll) {
                hsv.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (removeAll) {
                    for (int i = listView.getChildCount() - 1; i >= 0; i--) {
                        final Item item = (Item) listView.getChildAt(i).getTag();
                        listView.removeView(item.rootView);
                        item.onDestroy();
                    }
                }
            }

            /**
             * Destroys every item for the given trip id.
             */
            public void removeItem(final int tripId) {
                for (int i = listView.getChildCount() - 1; i >= 0; i--) {
                    final Item item = (Item) listView.getChildAt(i).getTag();
                    if (item.tripId == tripId) {
                        listView.removeView(item.rootView);
                        item.onDestroy();
                    }
                }
            }

            /**
             * New items go first and make the strip visible.
             */
            public void addItem(final int tripId){
                listView.addView(new Item(tripId).rootView, 0);
                fastInvalidate(true, false);
            }

            /**
             * One pending bid. The constructor requires the trip and its main customer's user to
             * be cached and throws otherwise. Tapping it opens a dialog with the customer's avatar
             * and name.
             */
            private class Item {
                private final Timer timer;
                private final View rootView = View.inflate(getContext(), R.layout.dashboard_search_item_pending, null);
                private final int tripId;
                private MainDialog mainDialog;

                private Item(final Integer tripId) {
                    rootView.setTag(this);
                    final TripDto.Participant.Customer initiator = Objects.requireNonNull(getTripUpdater().get(tripId).customer.findMainChunk());
                    final UserDto user = Objects.requireNonNull(getUserUpdater().get(initiator.customer));
                    this.tripId = tripId;
                    timer = new Timer();
                    // Ticks each second: progress = count × 100 / 180, so tick 90 shows 50 %; the
                    // 181st tick destroys the item.
                    timer.schedule(new TimerTask() {
                        private final CircleProgressBar progress = rootView.findViewById(R.id.progress);
                        private final int limit = 180;
                        private int count = 0;
                        private final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                progress.setProgress(count * (100F / limit));
                            }
                        };

                        @Override
                        public void run() {
                            // A TimerTask that throws ends its Timer thread, so any failure while
                            // posting the tick is ignored to keep it running.
                            try {
                                getTypedActivity().runOnUiThread(count++ < limit ? runnable : new Runnable() {
                                    @Override
                                    public void run() {
                                        onDestroy();
                                    }
                                });
                            } catch (Throwable tr) {
                            }
                        }
                    }, 0, 1000);
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            mainDialog = new MainDialog(getTypedActivity()) {
                                private Updater.Callback<UserDto> userDtoCallback = null;

                                @Nullable
                                @Override
                                protected View getView(Bundle savedInstanceState, @NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
                                    final View rootView = inflater.inflate(R.layout.dashboard_search_driver_dialog_timer, container, false);
                                    final ImageView avatarView = rootView.findViewById(R.id.avatar);
                                    avatarView.setImageResource(R.drawable.placeholder_photo);
                                    final TextView nameView = rootView.findViewById(R.id.name);
                                    nameView.setText(null);
                                    // The customer's record is requested for the dialog; the
                                    // callback is removed when the dialog is dismissed.
                                    getUserUpdater().requestItem(initiator.customer, userDtoCallback = new Updater.Callback<UserDto>() {
                                        @Override
                                        public void onUpdate(final UserDto user) {
                                            MainTool.loadImage("userAvatar", user.avatar, avatarView, null);
                                            nameView.setText(user.name);
                                        }
                                    });
                                    return rootView;
                                }

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    getUserUpdater().removeCallback(userDtoCallback);
                                    super.onDismiss(dialog);
                                    Log.e("", "testOk");
                                }
                            };
                            mainDialog.show();
                        }
                    });
                    MainTool.loadImage("userAvatar", user.avatar, rootView.findViewById(R.id.avatar), null);
                }

                /**
                 * Stops the timer, removes the view and closes the dialog; once the strip is empty
                 * it is hidden.
                 */
                public void onDestroy() {
                    timer.cancel();
                    timer.purge();
                    listView.removeView(rootView);
                    if (mainDialog != null) {
                        mainDialog.dismiss();
                    }
                    if (listView.getChildCount() == 0) {
                        fastInvalidate(false, true);
                    }
                }
            }
        }
    }

}
