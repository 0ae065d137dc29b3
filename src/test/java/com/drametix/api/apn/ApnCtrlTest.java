package com.drametix.api.apn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * Tests ApnCtrl against the APN state held by Hosts.APN. Profiles are passed as JSON text, and
 * results come back in Bundles whose errorCode is checked by assertOk and assertError.
 */
public class ApnCtrlTest extends HostTestCase {
    @Test
    public void managesApnProfiles() {
        ApnCtrl apn = new ApnCtrl(app);
        // Deleting all profiles first makes the name list below contain only the two profiles
        // added here.
        assertOk(apn.ApnDeleteAll());
        assertOk(apn.ApnAddProfile("{\"name\":\"work\",\"apn\":\"internet.work\",\"mcc\":\"466\",\"mnc\":\"92\",\"password\":\"s3cret\"}"));
        assertOk(apn.ApnAddProfile("{\"name\":\"home\",\"apn\":\"internet\"}"));
        assertOk(apn.ApnProfileIsExist("work"));
        // The update finds the profile by its name and changes its apn.
        assertOk(apn.ApnUpdateProfile("{\"name\":\"work\",\"apn\":\"vpn.work\",\"mcc\":\"466\",\"mnc\":\"92\",\"user\":\"ann\",\"password\":\"s3cret\"}"));
        // No log message may contain the password given in the profiles.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("s3cret"));
        }

        Bundle profile = apn.ApnGetProfile("work");
        assertOk(profile);
        assertEquals("vpn.work", profile.getString("apn"));
        assertEquals("466", profile.getString("mcc"));
        // The update left the work profile in first place, so names keep the order in which they
        // were added.
        assertEquals(Arrays.asList("work", "home"), apn.ApnGetNameList().getStringArrayList("ApnNameList"));

        assertOk(apn.ApnSetActiveProfile("home"));
        // The active profile is reported by its profile name under ApnName.
        assertEquals("home", apn.ApnGetActivieProfileApnName().getString("ApnName"));
        assertOk(apn.ApnDeleteProfile("work"));
        // Existence is reported through errorCode, so a deleted profile gives an error.
        assertError(apn.ApnProfileIsExist("work"));
        assertOk(apn.ApnDeleteAll());
        assertTrue(apn.ApnGetNameList().getStringArrayList("ApnNameList").isEmpty());
    }

    @Test
    public void refusesEmptyArgumentsAndUnknownProfiles() {
        ApnCtrl apn = new ApnCtrl(app);
        assertError(apn.ApnAddProfile(""));
        assertError(apn.ApnUpdateProfile(null));
        assertError(apn.ApnDeleteProfile(""));
        assertError(apn.ApnProfileIsExist(""));
        assertError(apn.ApnSetActiveProfile(""));
        assertError(apn.ApnGetProfile(""));
        // An unknown name is refused, just as empty ones are.
        assertError(apn.ApnSetActiveProfile("no-such-apn"));
    }

    @Test
    public void setsAirplaneMode() {
        ApnCtrl apn = new ApnCtrl(app);
        assertOk(apn.setAirplaneMode(true));
        assertTrue(Hosts.APN.airplaneMode);
        // With airplane mode on, the active bearers read as an empty string. Turning it off brings
        // back the bearers held by Hosts.APN.
        assertEquals("", apn.getActiveNetworkBearers().getString("ActiveNetworkBearers"));
        assertOk(apn.setAirplaneMode(false));
        assertEquals(Hosts.APN.activeBearers, apn.getActiveNetworkBearers().getString("ActiveNetworkBearers"));
    }

    @Test
    public void readsCellularInfo() {
        // The cellular values are set in Hosts.APN before the controller reads them.
        Hosts.APN.wwanIpAddress = "198.51.100.7";
        Hosts.APN.signalStrength = -101;
        ApnCtrl apn = new ApnCtrl(app);
        assertOk(apn.setAirplaneMode(false));
        assertEquals("198.51.100.7", apn.getWWANIpAddress().getString("WWANIpAddress"));
        assertEquals(-101, apn.getSignalStrength().getInt("SignalStrength"));
        assertEquals(Hosts.APN.supportedBearers, apn.getSupportNetworkBearers().getString("SupportNetworkBearers"));
        assertEquals(1, apn.getDefaultDataSubscriptionId().getInt("DefaultDataSubscriptionId"));
    }
}
