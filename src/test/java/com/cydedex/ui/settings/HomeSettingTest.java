/*
 * Covers the home background and location settings. The first test picks pictures from the list,
 * installs a maps package, grants location permissions and plants a GPS fix. The location row then
 * opens the map page, and the coordinates it finds reach both settings and the home screen. The
 * second test turns GPS off and checks the row's text and the dialog that leads to the system
 * location settings.
 */
package com.cydedex.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.util.PictureHelper;
import com.cydedex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class HomeSettingTest {

    /**
     * Location services are always switched on; only the GPS provider follows the argument. The
     * manager is returned so a caller can give it a last known fix, as the first test does.
     */
    private static LocationManager gps(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return lm;
    }

    @Test
    public void aChosenBackgroundIsStoredAndTheFoundLocationShowsOnTheHome() {
        gps(true);
        MainActivity home = AppRunner.loginAndOpenHome("homeset@example.com", "secret12");
        // no location permission yet: the row says unknown
        Activity settings = AppRunner.tap(home, R.id.ll_weather);
        assertEquals(HomeSettingActivity.class, settings.getClass());
        assertTrue(AppRunner.visibleTexts(settings).contains(settings.getString(R.string.txt_homesetting_location_unknow)));

        // the third picture: it is highlighted and stored
        RecyclerView pics = settings.findViewById(R.id.mRc_pic);
        // Adapter positions count from zero, so position 2 is the third picture; the settle lets
        // the selection be stored before PictureHelper is read.
        pics.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.mPic_scence).performClick();
        AppRunner.settle(500);
        assertEquals(2, PictureHelper.getSelectedIndex());
        assertEquals(View.VISIBLE, pics.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.mIv_select).getVisibility());
        // Only the chosen picture shows its mark; the first picture, not chosen, has it gone.
        assertEquals(View.GONE, pics.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mIv_select).getVisibility());

        // with maps and the permission, the row opens the locating page, which finds the place (no geocoder here: its coordinates)
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(settings.getPackageManager()).installPackage(gms);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.37);
        here.setLongitude(4.89);
        here.setTime(System.currentTimeMillis());
        // The fix is planted after permissions and maps are in place, so the page opened next
        // finds it at once; 52.37 and 4.89 come back with four decimals as 52.3700, 4.8900.
        shadowOf(gps(true)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity map = AppRunner.tap(settings, R.id.item_location);
        assertEquals(GoogleMapLocationActivity.class, map.getClass());
        assertTrue(AppRunner.visibleTexts(map).contains("52.3700, 4.8900"));
        map.findViewById(R.id.btn_confirm_location).performClick();
        AppRunner.settle(500);
        assertTrue(map.isFinishing());
        // Confirming finishes the map page and passes the place back, so the same text must show
        // on the settings row and on the home screen.
        assertTrue(AppRunner.visibleTexts(settings).contains("52.3700, 4.8900"));
        assertTrue(AppRunner.visibleTexts(home).contains("52.3700, 4.8900"));

        // the fifth picture offers a photo of one's own
        AppRunner.layout(settings);
        // The screen is laid out again first; position 4 is the fifth picture.
        pics.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.mPic_scence).performClick();
        AppRunner.settle(500);
        assertTrue(com.cydedex.ui.sensor.Home.find(org.robolectric.shadows.ShadowDialog.getLatestDialog(), settings.getString(R.string.txt_homesetting_select_photo)) != null);
    }

    @Test
    public void withGpsOffTheRowSaysSoAndATapOffersTheLocationSettings() {
        // The screen is started directly, without a login, with only the GPS provider turned off.
        gps(false);
        Activity settings = AppRunner.start(HomeSettingActivity.class, new Intent());
        assertTrue(AppRunner.visibleTexts(settings).contains(settings.getString(R.string.txt_homesetting_location_disable)));
        settings.findViewById(R.id.item_location).performClick();
        AppRunner.settle(300);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle(300);
        // The positive button must start an activity with the system's location source settings
        // action.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());
    }
}
