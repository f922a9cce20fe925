package com.cydedex.support.util;

import android.content.Context;
import android.location.LocationManager;

public class LocationHelper {

    private static LocationHelper instance;
    private final LocationManager locationManager;

    private LocationHelper(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHelper(context);
        }
        return instance;
    }

    /** True when GPS or network location is switched on. */
    public boolean isLocationEnabled() {
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
