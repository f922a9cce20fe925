/*
 * Turns the phone's position into a readable place name and lets the user confirm it.
 * initViewsAndEvents disables confirm and calls requestLocation, which passes the newest cached
 * fix from any enabled provider straight to onLocationChanged and then asks one provider for a
 * single fresh fix. Each fix is geocoded on a worker thread, and its result lands in address and
 * enables confirm, so a later fix replaces an earlier one. onClick acts only once address is set,
 * and onDestroy withdraws any single update still pending.
 */
package com.cydedex.ui.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.config.AsyncTaskRunner;
import com.cydedex.config.DataCallback;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.AppUtil;

import java.util.List;
import java.util.Locale;

/**
 * Finds where the phone is and offers it as the home's location. Confirming stores the address
 * (the home screens show it, event 417) and returns it as "address".
 */
public class GoogleMapLocationActivity extends BaseActivity implements View.OnClickListener, LocationListener {

    /**
     * Kept so onDestroy can cancel the single update requested in requestLocation, for which this
     * activity is the listener.
     */
    private LocationManager locationManager;
    private TextView addressText;
    private View confirmButton;
    /**
     * Null until the first geocode finishes, and onClick refuses to confirm while it is empty;
     * each later fix overwrites it.
     */
    private String address;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setTitle(R.string.txt_homesetting_location);
        setContentView(R.layout.activity_map_location);
        addressText = (TextView) findViewById(R.id.tv_location_address);
        confirmButton = findViewById(R.id.btn_confirm_location);
        confirmButton.setOnClickListener(this);
        // Confirm stays off until onPostExecute has a place name, so a tap before any fix resolves
        // can't store nothing.
        confirmButton.setEnabled(false);
        addressText.setText(R.string.txt_homesetting_locating);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        requestLocation();
    }

    /**
     * HomeSettingActivity opens this page only with the location permission granted.
     */
    @SuppressLint("MissingPermission")
    private void requestLocation() {
        try {
            Location last = null;
            // getProviders(true) lists only enabled providers; the loop keeps the cached fix with
            // the latest time, e.g. a fix stamped 2000 ms beats one stamped 1500 ms, and providers
            // with no cached fix are skipped.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            if (last != null) {
                // Showing the cached fix at once fills the page even if the fresh request below
                // never answers.
                onLocationChanged(last);
            }
            // Only one provider is asked: network when enabled, else GPS. With neither enabled the
            // page has only the cached fix, and keeps the locating text if there was none.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper());
            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // Without the permission neither branch ran to the end, so the page says the location
            // is unknown and confirm stays disabled.
            addressText.setText(R.string.txt_homesetting_location_unknow);
        }
    }

    /**
     * The address is looked up on a worker thread, as the geocoder may wait on the network.
     */
    @Override
    public void onLocationChanged(final Location location) {
        AsyncTaskRunner.execute(0, location, new DataCallback() {
            @Override
            public Object doInBackground(int id, Object params) {
                String found = null;
                try {
                    // Asks for at most one result; getFromLocation can throw IOException when the
                    // geocoding service can't be reached, which the catch below absorbs.
                    List<Address> list = new Geocoder(GoogleMapLocationActivity.this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (list != null && !list.isEmpty()) {
                        Address a = list.get(0);
                        // Prefers the city, else the region, then appends the country: locality
                        // "Lyon" and country "France" give "Lyon, France", and a lone country
                        // gives "France".
                        found = !TextUtils.isEmpty(a.getLocality()) ? a.getLocality() : a.getAdminArea();
                        if (!TextUtils.isEmpty(a.getCountryName())) {
                            found = TextUtils.isEmpty(found) ? a.getCountryName() : found + ", " + a.getCountryName();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(found)) {
                    // Falls back to raw coordinates with four decimals; Locale.US keeps the
                    // decimal mark a dot, so 45.764043, 4.835659 becomes "45.7640, 4.8357".
                    found = String.format(Locale.US, "%.4f, %.4f", location.getLatitude(), location.getLongitude());
                }
                return found;
            }

            @Override
            public void onPostExecute(Object result) {
                // Runs on the main thread, so touching the views is allowed; the cached fix and
                // the fresh fix each pass through here in turn.
                address = (String) result;
                addressText.setText(address);
                confirmButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onClick(View v) {
        if (TextUtils.isEmpty(address)) {
            AppUtil.showShortToastRes(R.string.txt_homesetting_location_unknow);
            return;
        }
        // The same string is stored under this key, sent to the home screens with event 417, and
        // returned to the caller as "address".
        PreferenceHelper2.putString("key_google_map_city_detail", address);
        EventBus.post(new EventMessage(417, address));
        Intent data = new Intent();
        data.putExtra("address", address);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels a single update that hasn't arrived yet, so the listener isn't called after the
        // activity is gone.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }
}
