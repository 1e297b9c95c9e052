// Stand-in for Google Play services' SettingsApi: checks Android's own location switch.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    /** The status code asking the user to change the settings. */
    private static final int RESOLUTION_REQUIRED = 6;

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Ignores the request and reads only the device's location switch, and the failure carries
        // no resolution, unlike Play services.
        int code = manager.isLocationEnabled() ? Status.SUCCESS : RESOLUTION_REQUIRED;
        return new PendingResult<>(new LocationSettingsResult(new Status(code)));
    }
}
