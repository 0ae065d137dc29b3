/*
 * Tests WlanCtrl against the WLAN state the host keeps in Hosts.WLAN. It covers storing and
 * removing profiles, and reading IP-assignment and proxy fields back from the Bundles the getters
 * return. It also covers connecting a profile, captive-portal settings, the adapter switch and the
 * per-profile randomized MAC. The last test checks that empty SSIDs and URLs and out-of-range
 * modes are refused. Each test makes its own WlanCtrl on app.
 */
package com.drametix.api.wlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.Test;

public class WlanCtrlTest extends HostTestCase {
    @Test
    public void managesWifiProfiles() {
        WlanCtrl wlan = new WlanCtrl(app);
        // Starting with no profiles makes the isProfilesEmpty checks depend only on this test's
        // own adds and removals.
        assertOk(wlan.removeAllProfiles());
        assertOk(wlan.isProfilesEmpty());
        assertOk(wlan.setWifiProfile("Office", "secret", 2));
        assertOk(wlan.setWifiEnterpriseProfile("Corp", "/sdcard/ca.pem", "alice", "pw"));
        // The security mode given as setWifiProfile's third argument comes back under
        // SecurityMode.
        assertEquals(2, wlan.getWifiProfile("Office").getInt("SecurityMode"));
        assertOk(wlan.isProfileExisted("Corp"));
        // isProfilesEmpty and isProfileExisted give their yes or no as success or error, so with
        // profiles stored this call is an error.
        assertError(wlan.isProfilesEmpty());
        assertOk(wlan.deleteProfile("Corp"));
        assertError(wlan.isProfileExisted("Corp"));
        assertOk(wlan.removeAllProfiles());
        assertOk(wlan.isProfilesEmpty());
    }

    @Test
    public void setsAndReadsIpAssignmentAndProxy() {
        WlanCtrl wlan = new WlanCtrl(app);
        assertOk(wlan.setWifiProfile("Lab", "pw", 2));
        // The asserts below read back IpAssignment, IpAddress, PrefixLength and Dns2, which match
        // the mode, the address, 24 and the last address given here.
        assertOk(wlan.setIpAssignmentProfile("Lab", 1, "192.0.2.50", 24, "192.0.2.1", "192.0.2.53", "192.0.2.54"));
        Bundle ip = wlan.getIpAssignmentProfile("Lab");
        assertEquals(1, ip.getInt("IpAssignment"));
        assertEquals("192.0.2.50", ip.getString("IpAddress"));
        assertEquals(24, ip.getInt("PrefixLength"));
        assertEquals("192.0.2.54", ip.getString("Dns2"));

        // The mode, host, port and exclusion list are read back below; the empty third argument is
        // not checked.
        assertOk(wlan.setProxyProfile("Lab", 1, "", "proxy.lab", 3128, "localhost"));
        Bundle proxy = wlan.getProxyProfile("Lab");
        assertEquals(1, proxy.getInt("ProxySettings"));
        assertEquals("proxy.lab", proxy.getString("Host"));
        assertEquals(3128, proxy.getInt("Port"));
        assertEquals("localhost", proxy.getString("ExcList"));
    }

    @Test
    public void connectsAProfileAndReadsWlanState() {
        WlanCtrl wlan = new WlanCtrl(app);
        // The adapter is switched on first, since switchesAdapterAndRandomizedMac shows that
        // connectProfile fails while it is off.
        assertOk(wlan.setWifiAdapter(true));
        assertOk(wlan.setWifiProfile("Shop", "pw", 2));
        assertOk(wlan.connectProfile("Shop"));
        assertEquals("Shop", wlan.getConnectedProfile().getString("ssid"));
        assertEquals("CONNECTED", wlan.getWLANConnectState().getString("WLANConnectState"));
        // MAC, IP address and signal strength are compared with the fields Hosts.WLAN holds, so
        // these checks follow whatever values the host is given.
        assertEquals(Hosts.WLAN.macAddress, wlan.getWLANMACAddress().getString("WLANMACAddress"));
        assertEquals(Hosts.WLAN.ipAddress, wlan.getWLANIpAddress().getString("WLANIpAddress"));
        assertEquals(Hosts.WLAN.signalStrength, wlan.getWLANSignalStrength().getInt("WLANSignalStrength"));
        assertError(wlan.connectProfile("NoSuchNetwork"));
        // a profile with a static address connects with it
        assertOk(wlan.setWifiProfile("Depot", "pw", 2));
        // Unlike Lab, which used mode 1, this profile uses mode 0 with its own address, and the
        // check after connecting expects that address rather than Hosts.WLAN.ipAddress.
        assertOk(wlan.setIpAssignmentProfile("Depot", 0, "192.0.2.77", 24, "192.0.2.1", "192.0.2.53", ""));
        assertOk(wlan.connectProfile("Depot"));
        assertEquals("192.0.2.77", wlan.getWLANIpAddress().getString("WLANIpAddress"));
    }

    @Test
    public void setsCaptivePortal() {
        WlanCtrl wlan = new WlanCtrl(app);
        assertOk(wlan.setCaptivePortalMode(2));
        assertOk(wlan.setCaptivePortalHttpUrl("http://portal.test/generate_204"));
        assertOk(wlan.setCaptivePortalUseHttps(1));
        assertOk(wlan.setCaptivePortalHttpsUrl("https://portal.test/generate_204"));
        // All four setters are checked only through Hosts.WLAN.captivePortal, and only its Mode
        // and HttpsUrl entries.
        assertEquals(2, Hosts.WLAN.captivePortal.get("Mode"));
        assertEquals("https://portal.test/generate_204", Hosts.WLAN.captivePortal.get("HttpsUrl"));
    }

    @Test
    public void switchesAdapterAndRandomizedMac() {
        WlanCtrl wlan = new WlanCtrl(app);
        // An empty password with security mode 0 is accepted, while an empty SSID is refused in
        // the last test.
        assertOk(wlan.setWifiProfile("Cafe", "", 0));
        assertOk(wlan.setWifiRandomizedMac("Cafe", false));
        assertFalse(wlan.getWifiRandomizedMacStatus("Cafe").getBoolean("RandomizedMac"));
        assertOk(wlan.setWifiAdapter(false));
        assertFalse(Hosts.WLAN.adapterEnabled);
        // Even a profile that exists cannot be connected while the adapter is off.
        assertError(wlan.connectProfile("Cafe"));
        assertOk(wlan.setWifiAdapter(true));
        assertTrue(Hosts.WLAN.adapterEnabled);
    }

    @Test
    public void refusesEmptySsidsUrlsAndOutOfRangeModes() {
        WlanCtrl wlan = new WlanCtrl(app);
        // Each call is refused for one argument: an empty or null SSID, captive-portal mode 3 (2
        // was accepted), an empty URL, or HTTPS flag 2 (1 was accepted).
        assertError(wlan.setWifiProfile("", "pw", 2));
        assertError(wlan.getIpAssignmentProfile(""));
        assertError(wlan.setProxyProfile(null, 0, "", "", 0, ""));
        assertError(wlan.connectProfile(""));
        assertError(wlan.setCaptivePortalMode(3));
        assertError(wlan.setCaptivePortalHttpUrl(""));
        assertError(wlan.setCaptivePortalUseHttps(2));
        assertError(wlan.setWifiRandomizedMac("", true));
    }
}
