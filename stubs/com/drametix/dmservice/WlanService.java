/*
 * Stand-in for the device's dmservice WLAN service (action com.drametix.dmservice.action.wlan),
 * not part of the SDK. It keeps Wi-Fi profiles by SSID (security, IP assignment, proxy, randomized
 * MAC), the adapter state, the captive portal settings and the connected profile, whose static
 * address, where it has one, is the WLAN IP address.
 */
package com.drametix.dmservice;

import android.os.Bundle;
import android.text.TextUtils;

import com.drametix.stubs.Reply;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WlanService extends IWlanCtrlAidl.Stub {
    private final Map<String, Bundle> mProfiles = new LinkedHashMap<>();
    private String mConnected;
    public boolean adapterEnabled = true;
    public final Map<String, Object> captivePortal = new HashMap<>();
    public String macAddress = "02:00:00:00:00:00";
    public String ipAddress = "192.0.2.10";
    public int signalStrength = -55;

    private Bundle profile(String ssid) {
        Bundle p = mProfiles.get(ssid);
        if (p == null) {
            p = new Bundle();
            mProfiles.put(ssid, p);
        }
        return p;
    }

    private Bundle answer(String ssid) {
        Bundle p = mProfiles.get(ssid);
        if (p == null)
            return Reply.fail("no profile " + ssid);
        Bundle b = Reply.ok();
        b.putAll(p);
        return b;
    }

    @Override
    public Bundle setWifiProfile(String ssid, String password, int securityMode) {
        Bundle p = profile(ssid);
        p.putString("Password", password);
        p.putInt("SecurityMode", securityMode);
        return Reply.ok();
    }

    @Override
    public Bundle getWifiProfile(String ssid) {
        return answer(ssid);
    }

    @Override
    public Bundle setWifiEnterpriseProfile(String ssid, String certPath, String identity, String password) {
        Bundle p = profile(ssid);
        p.putString("CertPath", certPath);
        p.putString("Identity", identity);
        p.putString("Password", password);
        p.putInt("SecurityMode", 3);
        return Reply.ok();
    }

    @Override
    public Bundle setIpAssignmentProfile(String ssid, int ipAssignment, String ipAddress, int prefixLength,
                                         String gateway, String dns1, String dns2) {
        if (!mProfiles.containsKey(ssid))
            return Reply.fail("no profile " + ssid);
        Bundle p = profile(ssid);
        p.putInt("IpAssignment", ipAssignment);
        p.putString("IpAddress", ipAddress);
        p.putInt("PrefixLength", prefixLength);
        p.putString("Gateway", gateway);
        p.putString("Dns1", dns1);
        p.putString("Dns2", dns2);
        return Reply.ok();
    }

    @Override
    public Bundle getIpAssignmentProfile(String ssid) {
        return answer(ssid);
    }

    @Override
    public Bundle setProxyProfile(String ssid, int proxySetting, String pacUrl, String host, int port, String excList) {
        if (!mProfiles.containsKey(ssid))
            return Reply.fail("no profile " + ssid);
        Bundle p = profile(ssid);
        p.putInt("ProxySettings", proxySetting);
        p.putString("PacFileUrl", pacUrl);
        p.putString("Host", host);
        p.putInt("Port", port);
        p.putString("ExcList", excList);
        return Reply.ok();
    }

    @Override
    public Bundle getProxyProfile(String ssid) {
        return answer(ssid);
    }

    @Override
    public Bundle deleteProfile(String ssid) {
        if (ssid.equals(mConnected))
            mConnected = null;
        return Reply.check(mProfiles.remove(ssid) != null, "no profile " + ssid);
    }

    @Override
    public Bundle isProfileExisted(String ssid) {
        return Reply.check(mProfiles.containsKey(ssid), "no profile " + ssid);
    }

    @Override
    public Bundle connectProfile(String ssid) {
        if (!adapterEnabled)
            return Reply.fail("Wi-Fi is off");
        if (!mProfiles.containsKey(ssid))
            return Reply.fail("no profile " + ssid);
        mConnected = ssid;
        return Reply.ok();
    }

    @Override
    public Bundle getConnectedProfile() {
        return mConnected == null ? Reply.fail("not connected") : Reply.ok("ssid", mConnected);
    }

    @Override
    public Bundle removeAllProfiles() {
        mProfiles.clear();
        mConnected = null;
        return Reply.ok();
    }

    @Override
    public Bundle isProfilesEmpty() {
        return Reply.check(mProfiles.isEmpty(), "profiles are not empty");
    }

    @Override
    public Bundle setCaptivePortalMode(int mode) {
        captivePortal.put("Mode", mode);
        return Reply.ok();
    }

    @Override
    public Bundle setCaptivePortalHttpUrl(String url) {
        captivePortal.put("HttpUrl", url);
        return Reply.ok();
    }

    @Override
    public Bundle setCaptivePortalUseHttps(int useHttps) {
        captivePortal.put("UseHttps", useHttps);
        return Reply.ok();
    }

    @Override
    public Bundle setCaptivePortalHttpsUrl(String url) {
        captivePortal.put("HttpsUrl", url);
        return Reply.ok();
    }

    @Override
    public Bundle setWifiAdapter(boolean enabled) {
        adapterEnabled = enabled;
        if (!enabled)
            mConnected = null;
        return Reply.ok();
    }

    @Override
    public Bundle getWifiRandomizedMac(String ssid) {
        Bundle p = mProfiles.get(ssid);
        return p == null ? Reply.fail("no profile " + ssid) : Reply.ok("RandomizedMac", p.getBoolean("RandomizedMac", true));
    }

    @Override
    public Bundle setWifiRandomizedMac(String ssid, boolean enabled) {
        if (!mProfiles.containsKey(ssid))
            return Reply.fail("no profile " + ssid);
        profile(ssid).putBoolean("RandomizedMac", enabled);
        return Reply.ok();
    }

    @Override
    public Bundle getWLANMACAddress() {
        return Reply.ok("WLANMACAddress", macAddress);
    }

    @Override
    public Bundle getWLANIpAddress() {
        if (mConnected == null)
            return Reply.fail("not connected");
        String staticAddress = mProfiles.get(mConnected).getString("IpAddress");
        return Reply.ok("WLANIpAddress", TextUtils.isEmpty(staticAddress) ? ipAddress : staticAddress);
    }

    @Override
    public Bundle getWLANSignalStrength() {
        return mConnected == null ? Reply.fail("not connected") : Reply.ok("WLANSignalStrength", signalStrength);
    }

    @Override
    public Bundle getWLANConnectState() {
        return Reply.ok("WLANConnectState", mConnected != null ? "CONNECTED" : "DISCONNECTED");
    }
}
