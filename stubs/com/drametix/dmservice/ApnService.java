/*
 * Stand-in for the device's dmservice APN service (action com.drametix.dmservice.action.apn),
 * not part of the SDK. It keeps APN profiles, given as JSON objects of the APN columns and named
 * by their "name" column, and the cellular state the host sets.
 */
package com.drametix.dmservice;

import android.os.Bundle;

import com.drametix.stubs.Reply;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApnService extends IApnCtrlAidl.Stub {
    private final Map<String, JSONObject> mProfiles = new LinkedHashMap<>();
    private String mActive;
    public boolean airplaneMode;
    public String activeBearers = "LTE";
    public String supportedBearers = "GSM,WCDMA,LTE,NR";
    public String wwanIpAddress = "";
    public int signalStrength = -90;
    public int defaultDataSubscriptionId = 1;

    private Bundle put(String profileData, boolean mustExist) {
        try {
            JSONObject profile = new JSONObject(profileData);
            String name = profile.optString("name");
            if (name.isEmpty())
                return Reply.fail("profile has no name");
            if (mProfiles.containsKey(name) != mustExist)
                return Reply.fail(mustExist ? "no profile " + name : "profile " + name + " exists");
            profile.put("_id", String.valueOf(mProfiles.containsKey(name)
                    ? mProfiles.get(name).optString("_id") : String.valueOf(mProfiles.size() + 1)));
            mProfiles.put(name, profile);
            return Reply.ok();
        } catch (JSONException e) {
            return Reply.fail("profileData is not a JSON object: " + e.getMessage());
        }
    }

    @Override
    public Bundle ApnAddProfile(String profileData) {
        return put(profileData, false);
    }

    @Override
    public Bundle ApnUpdateProfile(String profileData) {
        return put(profileData, true);
    }

    @Override
    public Bundle ApnDeleteProfile(String apnName) {
        if (apnName.equals(mActive))
            mActive = null;
        return Reply.check(mProfiles.remove(apnName) != null, "no profile " + apnName);
    }

    @Override
    public Bundle ApnProfileIsExist(String apnName) {
        return Reply.check(mProfiles.containsKey(apnName), "no profile " + apnName);
    }

    @Override
    public Bundle ApnDeleteAll() {
        mProfiles.clear();
        mActive = null;
        return Reply.ok();
    }

    @Override
    public Bundle ApnSetActiveProfile(String apnName) {
        if (!mProfiles.containsKey(apnName))
            return Reply.fail("no profile " + apnName);
        mActive = apnName;
        return Reply.ok();
    }

    @Override
    public Bundle ApnGetActivieProfileApnName() {
        return mActive == null ? Reply.fail("no active profile") : Reply.ok("ApnName", mActive);
    }

    @Override
    public Bundle ApnGetNameList() {
        return Reply.ok("ApnNameList", new ArrayList<>(mProfiles.keySet()));
    }

    @Override
    public Bundle ApnGetProfile(String apnName) {
        JSONObject profile = mProfiles.get(apnName);
        if (profile == null)
            return Reply.fail("no profile " + apnName);
        Bundle b = Reply.ok();
        for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
            String key = keys.next();
            b.putString(key, profile.optString(key));
        }
        b.putString("current", String.valueOf(apnName.equals(mActive) ? 1 : 0));
        return b;
    }

    @Override
    public Bundle setAirplaneMode(boolean enabled) {
        airplaneMode = enabled;
        return Reply.ok();
    }

    @Override
    public Bundle getActiveNetworkBearers() {
        return Reply.ok("ActiveNetworkBearers", airplaneMode ? "" : activeBearers);
    }

    @Override
    public Bundle getWWANIpAddress() {
        return Reply.ok("WWANIpAddress", airplaneMode ? "" : wwanIpAddress);
    }

    @Override
    public Bundle getSignalStrength() {
        return Reply.ok("SignalStrength", signalStrength);
    }

    @Override
    public Bundle getDefaultDataSubscriptionId() {
        return Reply.ok("DefaultDataSubscriptionId", defaultDataSubscriptionId);
    }

    @Override
    public Bundle getSupportNetworkBearers() {
        return Reply.ok("SupportNetworkBearers", supportedBearers);
    }
}
