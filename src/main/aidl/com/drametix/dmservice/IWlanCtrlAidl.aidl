package com.drametix.dmservice;

import android.os.Bundle;

interface IWlanCtrlAidl {
    Bundle setWifiProfile(String ssid, String password, int securityMode);
    Bundle getWifiProfile(String ssid);
    Bundle setIpAssignmentProfile(String ssid, int ipAssignment, String ipAddress, int prefixLength, String gateway, String dns1, String dns2);
    Bundle getIpAssignmentProfile(String ssid);
    Bundle setProxyProfile(String ssid, int proxySetting, String pacUrl, String host, int port, String excList);
    Bundle getProxyProfile(String ssid);
    Bundle deleteProfile(String ssid);
    Bundle isProfileExisted(String ssid);
    Bundle connectProfile(String ssid);
    Bundle getConnectedProfile();
    Bundle removeAllProfiles();
    Bundle isProfilesEmpty();
    Bundle setCaptivePortalMode(int mode);
    Bundle setCaptivePortalHttpUrl(String url);
    Bundle setCaptivePortalUseHttps(int useHttps);
    Bundle setCaptivePortalHttpsUrl(String url);
    Bundle setWifiAdapter(boolean enabled);
    Bundle setWifiEnterpriseProfile(String ssid, String certPath, String identity, String password);
    Bundle getWifiRandomizedMac(String ssid);
    Bundle setWifiRandomizedMac(String ssid, boolean enabled);
    Bundle getWLANMACAddress();
    Bundle getWLANIpAddress();
    Bundle getWLANSignalStrength();
    Bundle getWLANConnectState();
}
