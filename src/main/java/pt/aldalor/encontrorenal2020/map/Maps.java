/*
 * Shows points of interest from the app database as map markers and as rows in a list inside a
 * bottom sheet, and keeps the two in step. onCreateView builds the layout and the bottom sheet,
 * then attaches a SupportMapFragment; its onMapReady loads up to 100 points into items and calls
 * setupPointsOfInterest to build the adapter and the markers. A GoogleApiClient is connected in
 * onResume and disconnected in onPause, and once fine location is granted it feeds
 * onLocationChanged. Each update recomputes and saves every point's distance in the background,
 * reloads items and rebuilds the markers, while keeping the list's checked row. markerMap and
 * infosMap link markers and points in both directions, so info windows can find their point and
 * list rows can find their marker; the IMap methods draw routes as polylines.
 */
package pt.aldalor.encontrorenal2020.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import needle.Needle;

import pt.aldalor.backend.database.tables.InterestPoint;
import pt.aldalor.backend.database.tables.image.Image;
import pt.aldalor.encontrorenal2020.App;
import pt.aldalor.encontrorenal2020.ConstantsKt;
import pt.aldalor.encontrorenal2020.MainActivity;
import pt.aldalor.encontrorenal2020.R;
import pt.aldalor.encontrorenal2020.Utils;
import pt.aldalor.encontrorenal2020._libraries.MapBehavior;
import pt.aldalor.encontrorenal2020._libraries.augmented_reality.ARActivity;

/**
 * O mapa da aplicação
 * Aqui são apresentados os Pontos de Interesse presentes na base de dados
 */

public class Maps extends Fragment implements GoogleApiClient.ConnectionCallbacks, IMap, OnMapReadyCallback, LocationListener, ResultCallback<LocationSettingsResult> {

    /**
     * Built in onCreate with the location services API only. Connected in onResume and
     * disconnected in onPause; onConnected starts the location updates.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Shared by the settings check and by requestLocationUpdates, so both ask for the same
     * accuracy and timing.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setInterval(90000)         // 90 seconds, in milliseconds
            .setFastestInterval(60000); // 60 seconds, in milliseconds

    private ListView listView;
    /**
     * Map container view; onMapReady searches its parent for the my-location button.
     */
    private View map;

    /**
     * Filled only by the first onResume. onLocationChanged uses its own parameter and does not
     * write this field.
     */
    Location location;
    /**
     * Stays true until the first onResume has run, so the last known location is read at most once
     * per fragment instance.
     */
    private boolean FIRST_TIME = true;
    /**
     * Source for both the list and the markers. getPointsOfInterest refills this same object, and
     * OrderAdapter reads Maps.this.items directly, so the adapter never holds a copy.
     */
    private List<InterestPoint> items;

    /**
     * Request code checked in onRequestPermissionsResult; a denial under this code shows the
     * access-denied toast.
     */
    private static final int LOCATION_PERMISSIONS = 125;


    private GoogleMap mMap;
    /**
     * Zoom used when centring on a single point, both at start-up and when a row's target is
     * tapped.
     */
    private static final int DEFAULT_ZOOM = 15;

    /**
     * Lines drawn by the two-argument putGPXPointsinMap. The black 3-pixel line is stored here;
     * polygon holds the red 5-pixel line, which is added second and so lies on top.
     */
    private Polyline polygon;
    private Polyline polygon2;

    /**
     * Set to true when a route is drawn, and saved to preferences under "polygonVisible".
     */
    private boolean polygonVisible;

    /**
     * Snippet set on every point marker. InfoWindowAdapter builds its custom window only for
     * markers carrying this value and returns null for all others.
     */
    private static final String POINT = "dummy";

    /**
     * Maps a point to its marker so a list row can animate it. Filled together with markerMap on
     * the main thread as each marker is added, and cleared with it in setupPointsOfInterest.
     */
    private Map<InterestPoint, Marker> infosMap;
    /**
     * Reverse lookup used by info windows and by long clicks to find the point behind a marker.
     */
    private Map<Marker, InterestPoint> markerMap;

    /**
     * Built once in onCreate from REQUEST, before checkLocationSettings sends it.
     */
    private LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Used both as a delay in milliseconds before the map fragment lookup, and as a pixel gap from
     * the list's top edge when a checked row is scrolled into view.
     */
    private static final int OFFSET =50;

    /**
     * Maximum number of points requested from the database by getPointsOfInterest.
     */
    private static final long MAX_RESULTS = 100;

    private SharedPreferences preferences;

    /**
     * Captured in onCreate. Serves as the context for inflation and services, owns the window
     * flags, and is cast to MainActivity in startMapDetail.
     */
    public Activity activity;


    protected Map<String, Marker> markers;

    /**
     * Controls the points bottom sheet. It is set up in setupBottomSheet, and a row's target
     * collapses it.
     */
    MapBehavior mapBehavior;

    private static final float MAX_VISIBILITY_TOP_BAR=1.0f;

    /*
    LIFE CYCLE
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lists and maps are created here, before any view, map or location callback can use
        // them.
        super.onCreate(savedInstanceState);

        items = new ArrayList<>();

        activity = getActivity();

        preferences = App.Companion.getInstance().preferences;

        // The client is only built here. Its connection starts in onResume, and onConnected is
        // called back on this fragment.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();

        markerMap=new HashMap<>();
        infosMap=new HashMap<>();
        markers=new HashMap<>();

        // The settings request must exist before checkLocationSettings passes it to the settings
        // API.
        buildLocationSettingsRequest();
        checkLocationSettings();

    }

    /**
     * Replaces the contents of items with at most MAX_RESULTS points, keeping the same list
     * instance so the adapter sees them after notifyDataSetChanged. Callers run it on the main
     * thread, from onMapReady and onPostExecute.
     */
    private void getPointsOfInterest() {
        items.clear();
        items.addAll(App.Companion.getInstance().getDatabase().getPOIs(MAX_RESULTS));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.maps, container, false);
        // Keeps the screen on while this view exists; onDestroyView clears the flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        map = view.findViewById(R.id.map);
        listView=((ListView) view.findViewById(R.id.listViewMap));
        // In normal transcript mode the list scrolls to the end on a data change only if its last
        // row is already visible.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        // ListView shows this view instead of rows while the adapter has zero items.
        listView.setEmptyView (view.findViewById(android.R.id.empty));


        Utils.INSTANCE.navigationBar(view,getString(R.string.map),activity);


        setupBottomSheet(view);


        Maps fragment=this;
        // The map fragment is looked up or created off the main thread, then the map is requested on the main thread
        new Handler().postDelayed(() -> Needle.onBackgroundThread().execute(() -> {
            // The fragment may be detached during the delay. It is checked again before
            // getMapAsync, because the main-thread step runs later still.
            if (!fragment.isAdded())
                return;
            SupportMapFragment mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
            if (mapFragment == null) {
                FragmentTransaction fragmentTransaction = fragment.getChildFragmentManager().beginTransaction();
                mapFragment = SupportMapFragment.newInstance();
                // commitAllowingStateLoss lets the transaction go through even if the activity
                // state has already been saved.
                fragmentTransaction.replace(R.id.map, mapFragment).commitAllowingStateLoss();
            }
            // Effectively final copy, so the inner lambda can capture the fragment that was found
            // or created.
            SupportMapFragment mapFragment1 = mapFragment;
            Needle.onMainThread().execute(() -> {
                if (!fragment.isAdded())
                    return;
                // The map is delivered to onMapReady on this fragment.
                mapFragment1.getMapAsync(fragment);
            });
        }), OFFSET);

        return view;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A granted PHOTO_PERMISSIONS request opens the AR screen. A denied LOCATION_PERMISSIONS
        // request shows a toast, and every other result is ignored.
        if(requestCode==ConstantsKt.PHOTO_PERMISSIONS&& Utils.INSTANCE.checkGrantedPermissions(grantResults)){
            startActivity(new Intent(getActivity(), ARActivity.class));
        } else if(requestCode==LOCATION_PERMISSIONS && !Utils.INSTANCE.checkGrantedPermissions(grantResults)){
            Toast.makeText(getActivity(),getString(R.string.acess_denied),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only when the GPS provider is enabled; the network provider is not considered.
     */
    protected boolean verifyGPS() {
        LocationManager locationManager;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    }

    private void setupBottomSheet(View view) {

        // The sheet view is made visible before MapBehavior takes it over.
        view.findViewById(R.id.map_points).setVisibility(View.VISIBLE);
        View check_pois =view.findViewById(R.id.check_pois);

        ImageView left = (ImageView) view.findViewById(R.id.left_arrow);
        ImageView right = (ImageView) view.findViewById(R.id.right_arrow);
        TextView check_pois_text = (TextView) view.findViewById(R.id.check_pois_text);

        mapBehavior=MapBehavior.from(view.findViewById(R.id.map_points));

        mapBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Expanded turns both arrows to 90 degrees and shows the points title; collapsed
                // turns them to -90 and shows the "see points" text. Dragging, settling and hidden
                // leave the header as it is.
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        left.setRotation(90);
                        right.setRotation(90);
                        check_pois_text.setText(R.string.pontos_interesse);
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        left.setRotation(-90);
                        right.setRotation(-90);
                        check_pois_text.setText(R.string.ver_pois);
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                    case BottomSheetBehavior.STATE_HIDDEN:
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // The sheet starts collapsed, so the first tap on check_pois expands it.
        mapBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

    Maps fragment=this;
        // Any state other than expanded, including dragging and settling, leads to expand; only an
        // expanded sheet collapses.
        check_pois.setOnClickListener( (v)->{
            if(fragment.mapBehavior.getState()== BottomSheetBehavior.STATE_EXPANDED) {
                fragment.mapBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            else {
                fragment.mapBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

    }


    @Override
    public void onPause() {
        super.onPause();
        // Location updates are removed while the client is still connected, and only then is it
        // disconnected.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();

        }

    }

    @Override
    @SuppressLint("MissingPermission")
    public void onResume() {
        super.onResume();
        // connect() is asynchronous, so location updates begin later, in onConnected, and not
        // here.
        mGoogleApiClient.connect();

        mGoogleApiClient.isConnected();
        // The last known location is read only on the first resume of this fragment instance, and
        // only once the client is connected (connect() may answer later).
        if(FIRST_TIME ){
            if(Utils.INSTANCE.checkLocationPermissions(this) && mGoogleApiClient.isConnected()){
                // getLastLocation may return null when no fix is known.
                location=LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            }
            // Cleared even when no location could be read, so later resumes never try again.
            FIRST_TIME=false;
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the keep-screen-on flag added in onCreateView.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(final GoogleMap googleMap) {

        // Runs once the map is ready. It stores the map, loads the points, shows the AR button and
        // the my-location control, then builds the list and markers with the camera placed.
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        // items must be loaded before setupPointsOfInterest builds the adapter and the markers
        // from it.
        getPointsOfInterest();

        preferences.edit();

        // getView() is null if the view was destroyed before the map became ready; the view
        // changes are then skipped.
        if (getView()!=null){
            getView().findViewById(R.id.loading_message).setVisibility(View.GONE);
            ImageView ar_btn= getView().findViewById(R.id.ar_bt);
            ar_btn.setVisibility(View.VISIBLE);
            Maps fragment=this;
            ar_btn.setOnClickListener((arButton) -> {
            // The AR screen starts here only when the permissions are already held. Otherwise
            // nothing starts until a granted PHOTO_PERMISSIONS result in
            // onRequestPermissionsResult.
            if( Utils.INSTANCE.checkCameraAndLocationPermissions(fragment)){
                fragment.startActivity(new Intent(fragment.getActivity(), ARActivity.class));
            }
            });
        }

        // The my-location layer and its button are enabled only when fine location is already
        // granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            Maps fragment=this;
            // Clears the list's checked row and scrolls back to the first row. Returning false
            // lets the map still run its own centring on the user.
            mMap.setOnMyLocationButtonClickListener(() -> {

                if(fragment.listView!=null&&fragment.listView.getAdapter()!=null) {
                    fragment.listView.setItemChecked(fragment.listView.getCheckedItemPosition(),false);
                    fragment.listView.setSelection(0);
                }
                return false;
            });

        }

        // Moves the map's my-location button to the bottom right corner
        try {
            // The button is found by a fixed id inside the map's parent. Any failure, such as a
            // missing view or other layout params, is swallowed and leaves the default placement.
            ImageView locationButton = (ImageView) ((View) map.getParent()).findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            rl.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // Right and bottom margins of 10 dp and 60 dp, converted to pixels.
            rl.setMargins(0, 0, Utils.INSTANCE.dpToPx(10,getActivity()), Utils.INSTANCE.dpToPx(60,getActivity()));
        } catch (Exception e) {

        }


        // true places the camera on this first setup; location refreshes pass false so the user's
        // view is kept.
        setupPointsOfInterest(true);

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            // Updates start only with fine location granted, and any exception is logged and
            // dropped.
            if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                startLocationUpdates();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onLocationChanged(Location location) {
        // Distances are recomputed off the main thread for every stored point. The list and
        // markers are then rebuilt on the main thread, and the checked row is restored.
        Log.d("location", "changed");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {

                    // Walks every row of the table, not only the MAX_RESULTS rows shown.
                    for (InterestPoint item : App.Companion.getInstance().getDatabase().getInterestPointsDao().queryForAll()) {


                        try {
                            // The title is used only as the Location's provider label.
                            Location itemLocation = new Location(item.getTitle());
                            // A point with unparsable coordinates throws here, and the per-item
                            // catch skips just that point.
                            itemLocation.setLatitude(Double.parseDouble(item.getLatitude()));
                            itemLocation.setLongitude(Double.parseDouble(item.getLongitude()));


                            // distanceTo gives the straight-line distance in metres.
                            item.setDistance(itemLocation.distanceTo(location));

                            // Saved back, so the following getPointsOfInterest reads the new
                            // distances.
                            App.Companion.getInstance().getDatabase().getInterestPointsDao().update(item);
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                } catch (SQLException e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // The background work can outlast the fragment; nothing is touched once it is
                // detached.
                if(!Maps.this.isAdded()){
                    return;
                }
                // Stays -1 without a list. getCheckedItemPosition also returns -1
                // (INVALID_POSITION) when no row is checked.
                int posicao=-1;
                if(listView!=null)
                posicao=listView.getCheckedItemPosition();


                // Reloads the points so the list shows the distances just saved.
                getPointsOfInterest();

                if(mMap!=null) {
                    // false keeps the current camera while the markers are replaced.
                    setupPointsOfInterest(false);

                    final int checkedPosition=posicao;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The row is restored by index, 500 ms later, with the same OFFSET gap
                            // from the top.
                            listView.setItemChecked(checkedPosition,true);
                            listView.setSelectionFromTop(checkedPosition,OFFSET);
                        }
                    }, 500);
                }

            }
        }.execute();
    }

    //Adapter Functions

    private void updateListAdapter(){

        // Se a ListView não possuir nenhum Adapter, é lhe feito um
        if (listView.getAdapter() == null) {

            // The constructor also schedules checking the first row. Later calls only notify,
            // because the adapter reads items live.
            listView.setAdapter(new OrderAdapter(activity));

        } else {

            ((OrderAdapter) listView.getAdapter()).notifyDataSetChanged();
        }

    }

    //Location Functions

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // The same REQUEST used for updates, so the check covers the accuracy and timing actually
        // requested.
        builder.addLocationRequest(REQUEST);
        mLocationSettingsRequest = builder.build();
    }

    private void checkLocationSettings() {
        // Asks the settings API whether the device settings meet REQUEST; the answer is delivered
        // to onResult.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
        result.setResultCallback(this);
    }


    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {

    }

    private void startLocationUpdates() {
        // Permission is checked again before requesting. Updates arrive in onLocationChanged, and
        // the request's status is only logged.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    REQUEST,
                    this).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    Log.d("Maps", "Result");
                }
            });
    }

    //Map functions

    private void setupPointsOfInterest(boolean moveCamera) {

        // The adapter is refreshed first, so the list matches the freshly loaded items.
        updateListAdapter();

        // Replaced on every setup. A row tap opens the detail screen for that row's point id.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Maps.this.startMapDetail(((OrderAdapter)Maps.this.listView.getAdapter()).getItem(position).getId());
            }
        });

        // The markers of an earlier setup are removed, so a refresh replaces them instead of adding
        // a second set.
        for (Marker marker : markerMap.keySet()) {
            // Clears the marker maps together, so a stale marker can't point at an old point.
            marker.remove();
        }
        markerMap.clear();
        infosMap.clear();
        // The loop walks its own copy, since a location update refills items on the main thread.
        final List<InterestPoint> points = new ArrayList<>(items);

        // Marker icons are loaded in the background and added to the map on the main thread
        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {

                for (int h = 0; h < points.size(); h++) {

                    final InterestPoint item = points.get(h);
                    // Marker icons are scaled to 28 dp, converted to pixels.
                    final int markerSize = Utils.INSTANCE.dpToPx(28, Maps.this.activity);
                    final List<InterestPoint> iterableList=null;


                    try {
                        if (iterableList == null || !iterableList.contains(item)) {

                            // Parsed here, so a point with empty or bad coordinates gets no
                            // marker instead of failing on the main thread.
                            final LatLng position = new LatLng(Double.parseDouble(item.getLatitude()), Double.parseDouble(item.getLongitude()));
                            final Bitmap image;
                            // A point's own marker image is used when its path is non-empty;
                            // otherwise the bundled default icon is used. submit().get() blocks
                            // until the bitmap is ready, which is why this loop runs in the
                            // background.
                            if (item.getPointMarker() != null && !item.getPointMarker().isEmpty()) {
                                image = Glide
                                        .with(Maps.this)
                                        .asBitmap()
                                        .load(item.getPointMarker())
                                        .apply(new RequestOptions().override(markerSize))
                                        .submit()
                                        .get();
                            } else {
                                image= Glide
                                        .with(Maps.this)
                                        .asBitmap()
                                        .load(R.drawable.ic_maps_point_marker)
                                        .apply(new RequestOptions().override(markerSize))
                                        .submit()
                                        .get();
                            }
                            Needle.onMainThread().execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Markers are added on the main thread, where the map object
                                    // must be used.
                                    Marker marker = mMap.addMarker(new MarkerOptions()
                                            .title(item.getTitle())
                                            .snippet(POINT)
                                            .position(position)
                                            .icon(BitmapDescriptorFactory.fromBitmap(image)));
                                    // A point enters the maps only after its icon has loaded.
                                    // Until then, row taps skip the bounce and its marker has no
                                    // entry.
                                    markerMap.put(marker,item);
                                    infosMap.put(item, marker);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A failed image load or bad coordinate skips that point only; the loop
                        // goes on.
                        e.printStackTrace();
                    }
                }
            }
        });

        if(moveCamera) {
            if (!items.isEmpty() && Utils.INSTANCE.itemHasValidCoordinates(items.get(0))) {
                // Centres on the first loaded point at DEFAULT_ZOOM (15). With no points, or a
                // first point without coordinates, it falls back to a fixed position at zoom 7.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(items.get(0).getLatitude()), Double.parseDouble(items.get(0).getLongitude())), DEFAULT_ZOOM));
            } else
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble("39.2204519"), Double.parseDouble("-8.1988817")), 7));
        }

        // Points get the custom window below; other markers fall back to the default one.
        mMap.setInfoWindowAdapter(new InfoWindowAdapter());

        Maps fragment=this;

        mMap.setOnInfoWindowClickListener(marker -> {
            // Tapping the info window opens a directions view intent with the marker's coordinates
            // as the destination. Any failure, such as no app to handle it, is ignored.
            try {
                //Ir para o Google Maps
                fragment.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr="
                                + marker.getPosition().latitude + "," + marker.getPosition().longitude)));
            } catch (Exception e) {

            }

        });

        // A long press on the window opens the detail screen for the marker's point, found through
        // markerMap.
        mMap.setOnInfoWindowLongClickListener(marker -> fragment.startMapDetail(fragment.markerMap.get(marker).getId()));

    }

    private void startMapDetail(int id) {
        // The detail fragment receives the point id under "id" and the map title under "theme".
        // For example, id 7 puts 7 under "id".
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("theme", getString(R.string.map));

        Fragment detail = new MapDetailFragment();
        detail.setArguments(bundle);
        ((MainActivity) activity).performTransaction(detail);

    }

    @Override
    public void putGPXPointsinMap(List<LatLng> route, LatLngBounds bounds) {
        // Both lines are kept in fields, unlike in the other overload.
        polygon2=mMap.addPolyline(new PolylineOptions().addAll(route).color(Color.BLACK).width(3));
        polygon = mMap.addPolyline(new PolylineOptions().addAll(route).color(Color.RED).width(5));

        polygonVisible =true;
        SharedPreferences.Editor edit=preferences.edit();
        edit.putBoolean("polygonVisible", polygonVisible);
        edit.apply();

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The target area is the full screen width by half its height, with 15 px padding. For a
        // 1080×1920 screen that is 1080×960.
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, size.x, size.y/2, 15));
    }



    @Override
    public void putGPXPointsinMap(Boolean update,  final LatLngBounds bounds, final List<LatLng> route) {
        // Ignored when the fragment is detached; otherwise all map calls run on the UI thread.
        if(isAdded()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Padding in pixels: left 20, top 100, right 20, bottom 150. The bounds
                        // camera move then fits the route inside it.
                        mMap.setPadding(20, 100, 20, 150);
                        // The wide primary-colour line is added first, so the thin black line is
                        // drawn on top. Neither returned Polyline is kept.
                        mMap.addPolyline(new PolylineOptions().addAll(route).color(getResources().getColor(R.color.colorPrimary)).width(8));
                        mMap.addPolyline(new PolylineOptions().addAll(route).color(getResources().getColor(R.color.black)).width(3));

                        // The camera moves only when update is true; otherwise just the lines are
                        // added.
                        if (update)
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 15));
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Builds the whole window for point markers. Opening a window also checks and scrolls to the
     * point's row, then loads the point's first image.
     */
    private class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(final Marker marker) {
            View view;

                // Only markers tagged with POINT get this layout.
                if (marker.getSnippet().equals(POINT)) {


                    view = LayoutInflater.from(activity).inflate(R.layout.maps_point_window, new LinearLayout(activity), false);

                    ((TextView) view.findViewById(R.id.title)).setText(marker.getTitle());
                    // The point comes from markerMap, filled when the marker was added.
                    final InterestPoint point = markerMap.get(marker);


                    ((TextView) view.findViewById(R.id.distance)).setText(point.getDistance());


                    final View suggestionView = view;

                    // getPosition uses indexOf and yields -1 when the point is no longer in items.
                    int itemPosition = ((OrderAdapter) listView.getAdapter()).getPosition(point);
                    listView.setItemChecked(itemPosition,true);
                    listView.setSelectionFromTop(itemPosition, OFFSET);

                    try {

                        // The first image stored for the point, or null when it has none.
                        Image pic = App.Companion.getInstance().getDatabase().lookupFirstImageFor(point);

                        if(pic!=null) {
                            File picFile= pic.getImageFile();

                            int imageWidth = Utils.INSTANCE.dpToPx(190, Maps.this.activity);
                            int imageHeight = Utils.INSTANCE.dpToPx(100, Maps.this.activity);

                            // A local file is preferred; without one, the image's source link is
                            // loaded.
                            if (picFile != null) {
                                // The map draws the window from the view returned at this moment,
                                // so an image arriving later only shows once the window is shown
                                // again.
                                Glide
                                .with(Maps.this)
                                .load("file://" + picFile.getPath())
                                .apply(new RequestOptions()
                                        .override(imageWidth, imageHeight)
                                        .centerCrop()
                                        .placeholder(R.drawable.image_not_found))
                                .into(new SimpleTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                        ((ImageView) suggestionView.findViewById(R.id.image)).setImageDrawable(resource);

                                        // Re-shows the info window so the loaded image is drawn
                                        if (marker.isInfoWindowShown()) {
                                            marker.hideInfoWindow();
                                            marker.showInfoWindow();
                                        }
                                    }
                                });
                            } else {
                                Glide
                                    .with(Maps.this)
                                    .load(pic.getSourceLink()).apply(new RequestOptions().override(imageWidth, imageHeight).centerCrop().placeholder(R.drawable.image_not_found)).into(new SimpleTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                        ((ImageView) suggestionView.findViewById(R.id.image)).setImageDrawable(resource);

                                        if (marker.isInfoWindowShown()) {
                                            marker.hideInfoWindow();
                                            marker.showInfoWindow();
                                        }
                                    }
                                });
                            }
                        }

                    }catch (SQLException e){
                        e.printStackTrace();

                    }

                }else
                    view=null;

            // A null here makes the map call getInfoContents. Since that also returns null, the
            // default window is used.
            return view;
        }

        @Override
        public View getInfoContents(Marker marker) {

            return null;
        }

    }

    /**
     * Backs the bottom-sheet list straight from Maps.this.items, with no copy of its own, and
     * highlights the checked row.
     */
    private class OrderAdapter extends BaseAdapter {
        private final Context context;

        OrderAdapter(Context context) {
            this.context = context;
            final OrderAdapter adapter=this;

            int itemPosition;
            // Points at the first item, giving position 0 when the list is non-empty.
            if(!Maps.this.items.isEmpty()) {
                itemPosition = getPosition(Maps.this.items.get(0));
            } else {
                itemPosition = -1;
            }
            if (itemPosition != -1) {
                final int checkedPosition = itemPosition;
                // Delayed by 100 ms because the constructor runs before setAdapter. The checked
                // row can only apply after the adapter is attached.
                Maps.this.listView.postDelayed(() -> {
                    adapter.getMapsFragment().listView.setItemChecked(checkedPosition, true);
                    adapter.getMapsFragment().listView.setSelectionFromTop(checkedPosition, OFFSET);
                },100);
            }

            Log.d("Maps","Veio ao construtor");
        }

        @Override
        public int getCount() {
            return Maps.this.items !=null? Maps.this.items.size():0;
        }

        @Override
        public InterestPoint getItem(int i) {
            return Maps.this.items !=null? Maps.this.items.get(i):null;
        }

        @Override
        public long getItemId(int i) {
            // A row's id is its position.
            return i;
        }

        /**
         * Returns -1 when the point is not in items.
         */
        int getPosition(InterestPoint item){
            return Maps.this.items.indexOf(item);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so every field below is reset on each call.
            if (convertView == null) {
                //Inflar a ListView com o layout estabelecido
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.maps_list_item, parent, false);
            }

            final InterestPoint item = getItem(position);

            //Define o texto para o título
            ((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());


            TextView summary = (TextView) convertView.findViewById(R.id.summary);

            // The summary line is hidden when the point has none.
            if (item.getSummary() != null) {
                summary.setText(item.getSummary());
                summary.setVisibility(View.VISIBLE);
            } else {
                summary.setVisibility(View.GONE);
            }

            //Define a distância
            ((TextView) convertView.findViewById(R.id.distance)).setText(item.getDistance());

            // Tapping the target checks the row and collapses the sheet. For a point with valid
            // coordinates it also zooms to it and bounces its marker, if the marker exists yet.
            final View target=convertView.findViewById(R.id.target);

            target.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.setItemChecked(position,true);
                    Maps.this.mapBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                    if(Utils.INSTANCE.itemHasValidCoordinates(item)){
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(item.getLatitude()), Double.parseDouble(item.getLongitude())), DEFAULT_ZOOM));

                        if (infosMap.containsKey(item)) {
                            animateMarker(infosMap.get(item),target);
                        }
                    }

                }
            });



            // Set on every call because a recycled view keeps the previous row's background: faded
            // when checked, white otherwise.
            if(listView.getCheckedItemPosition()==position){
                convertView.setBackgroundColor(ContextCompat.getColor(context,R.color.faded));
            }else {
                convertView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
            }


            return convertView;
        }

        private Maps getMapsFragment(){
            return Maps.this;
        }
    }

    /**
     * Gera uma animação no marcador pedido
     * @param marker O marcador a animar
     */
    private void animateMarker(Marker marker, View target) {
        // Starts the marker 100 screen pixels above its spot, then drops it back with a bounce
        // over 1600 ms. It steps every 10 ms after a 100 ms delay, and the row's target is
        // disabled while the animation runs.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        final LatLng markerLatLng = marker.getPosition();
        Point startPoint = proj.toScreenLocation(markerLatLng);
        startPoint.offset(0, -100);
        // Converted back to map coordinates, so the start point follows the current zoom.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 1600;

        final Interpolator interpolator = new BounceInterpolator();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                if(target!=null)
                    target.setEnabled(false);


                long elapsed = SystemClock.uptimeMillis() - start;
                // Elapsed time over 1600 ms gives the raw fraction; the bounce interpolator turns
                // it into t.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                // Blend between the two positions: t = 0 gives the raised start, t = 1 the
                // original spot, and t = 0.5 the midpoint.
                double lng = t * markerLatLng.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * markerLatLng.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                // Steps repeat until t reaches 1. The target is then enabled again, so a new
                // bounce can start.
                if (t < 1.0) {
                    handler.postDelayed(this, 10);
                } else {

                    if(target!=null)
                        target.setEnabled(true);
                }



            }

        }, 100);

    }

}
