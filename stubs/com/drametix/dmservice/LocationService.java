/*
 * Stand-in for the device's dmservice location service (action com.drametix.dmservice.action.location),
 * not part of the SDK. It keeps the location mode and reads the GPS fix from the (Robolectric)
 * system's LocationManager.
 */
package com.drametix.dmservice;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.drametix.stubs.Reply;

import org.robolectric.RuntimeEnvironment;

public class LocationService extends ILocationCtrlAidl.Stub {
    public int locationMode = 3;
    public int gpsListeners;

    private static LocationManager manager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location fix() {
        return manager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    private static Bundle noFix() {
        return Reply.fail("no GPS fix");
    }

    @Override
    public Bundle setLocationMode(int mode) {
        locationMode = mode;
        return Reply.ok();
    }

    @Override
    public Bundle getGpsOpenStatus() {
        return Reply.ok("GpsOpenStatus", manager().isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    @Override
    public Bundle getAltitude() {
        return fix() == null ? noFix() : Reply.ok("Altitude", fix().getAltitude());
    }

    @Override
    public Bundle getAccuracy() {
        return fix() == null ? noFix() : Reply.ok("Accuracy", (double) fix().getAccuracy());
    }

    @Override
    public Bundle getLatitude() {
        return fix() == null ? noFix() : Reply.ok("Latitude", fix().getLatitude());
    }

    @Override
    public Bundle getLongitude() {
        return fix() == null ? noFix() : Reply.ok("Longitude", fix().getLongitude());
    }

    @Override
    public Bundle getProvider() {
        return fix() == null ? noFix() : Reply.ok("Provider", fix().getProvider());
    }

    @Override
    public Bundle getSpeed() {
        return fix() == null ? noFix() : Reply.ok("Speed", (double) fix().getSpeed());
    }

    @Override
    public Bundle getUTCTime() {
        return fix() == null ? noFix() : Reply.ok("UTCTime", fix().getTime());
    }

    @Override
    public Bundle addGpsStatusListener() {
        gpsListeners++;
        return Reply.ok();
    }
}
