package com.drametix.dmservice;

import android.os.Bundle;

interface IApnCtrlAidl {
    Bundle ApnAddProfile(String profileData);
    Bundle ApnDeleteProfile(String apnName);
    Bundle ApnProfileIsExist(String apnName);
    Bundle ApnUpdateProfile(String profileData);
    Bundle ApnDeleteAll();
    Bundle ApnSetActiveProfile(String apnName);
    Bundle ApnGetActivieProfileApnName();
    Bundle ApnGetNameList();
    Bundle ApnGetProfile(String apnName);
    Bundle setAirplaneMode(boolean enabled);
    Bundle getActiveNetworkBearers();
    Bundle getWWANIpAddress();
    Bundle getSignalStrength();
    Bundle getDefaultDataSubscriptionId();
    Bundle getSupportNetworkBearers();
}
