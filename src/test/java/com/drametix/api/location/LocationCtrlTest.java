/*
 * Checks LocationCtrl against Android location state set up through Robolectric's LocationManager
 * shadow and against the values Hosts.LOCATION records. One test maps the on/off argument of
 * setLocationMode onto a stored mode. The other enables the GPS provider and feeds one fix, reads
 * each field back through the getters, and checks that adding a GPS status listener raises the
 * listener count by one.
 */
package com.drametix.api.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.Test;

public class LocationCtrlTest extends HostTestCase {
    @Test
    public void setsLocationModeHighAccuracyOrOff() {
        LocationCtrl location = new LocationCtrl(app);
        assertOk(location.setLocationMode(1));
        // Argument 1 must be stored as mode 3, not as 1, so any change to how LocationCtrl
        // translates the flag fails here.
        assertEquals(3, Hosts.LOCATION.locationMode);
        assertOk(location.setLocationMode(0));
        assertEquals(0, Hosts.LOCATION.locationMode);
    }

    @Test
    public void readsTheGpsFixAndAddsAListener() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled and the fix simulated before LocationCtrl is built, so the
        // getters can read a GPS fix as soon as the instance exists.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.033);
        fix.setLongitude(121.565);
        fix.setAltitude(12.5);
        fix.setAccuracy(4f);
        fix.setSpeed(1.5f);
        fix.setTime(1700000000000L);
        shadowOf(lm).simulateLocation(fix);

        LocationCtrl location = new LocationCtrl(app);
        assertTrue(location.getGpsOpenStatus().getBoolean("GpsOpenStatus"));
        // Each getter returns a Bundle that holds its value under the quantity's own name; the
        // 1e-9 tolerance absorbs rounding on the way.
        assertEquals(25.033, location.getLatitude().getDouble("Latitude"), 1e-9);
        assertEquals(121.565, location.getLongitude().getDouble("Longitude"), 1e-9);
        assertEquals(12.5, location.getAltitude().getDouble("Altitude"), 1e-9);
        assertEquals(4.0, location.getAccuracy().getDouble("Accuracy"), 1e-9);
        assertEquals(1.5, location.getSpeed().getDouble("Speed"), 1e-9);
        assertEquals("gps", location.getProvider().getString("Provider"));
        assertEquals(1700000000000L, location.getUTCTime().getLong("UTCTime"));

        // The count is read first and compared as a delta, so listeners left by other tests do not
        // matter.
        int listeners = Hosts.LOCATION.gpsListeners;
        assertOk(location.addGpsStatusListener());
        assertEquals(listeners + 1, Hosts.LOCATION.gpsListeners);
    }
}
