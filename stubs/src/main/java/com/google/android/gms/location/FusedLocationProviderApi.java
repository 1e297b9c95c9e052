// Stand-in for Google Play services' FusedLocationProviderApi: there is no fused provider here, so
// it hands on the positions that Android's own LocationManager reports from its enabled providers.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderApi {
    private final Map<LocationListener, List<android.location.LocationListener>> relays = new HashMap<>();

    /**
     * Ignores the request's priority and interval: every enabled provider except passive reports
     * at the fastest interval, with no minimum distance, on the main looper. Play services instead
     * delivers on the calling thread's looper.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = manager(client);
        // One relay per provider, since a listener registered again replaces its first provider.
        List<android.location.LocationListener> providerRelays = new ArrayList<>();
        relays.put(listener, providerRelays);
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                android.location.LocationListener relay = listener::onLocationChanged;
                providerRelays.add(relay);
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, relay, Looper.getMainLooper());
            }
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        List<android.location.LocationListener> providerRelays = relays.remove(listener);
        if (providerRelays != null) {
            for (android.location.LocationListener relay : providerRelays) {
                manager(client).removeUpdates(relay);
            }
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    /** The newest position any of Android's providers knows, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location last = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
