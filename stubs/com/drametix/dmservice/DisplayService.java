/*
 * Stand-in for the device's dmservice display service (action com.drametix.dmservice.action.display),
 * not part of the SDK. It keeps the display settings it is given and reads the screen size from
 * the (Robolectric) system's display metrics.
 */
package com.drametix.dmservice;

import android.os.Bundle;
import android.util.DisplayMetrics;

import com.drametix.stubs.Reply;

import org.robolectric.RuntimeEnvironment;

public class DisplayService extends IDisplayCtrlAidl.Stub {
    public String displayTimeout = "60000";
    public int stayAwake;
    public int screenOrientation;
    public boolean lockScreenNotification = true;
    public String fontSize = "1.0";
    public int backlightLevel = 128;
    public int autoBrightness;
    public boolean screenLockDisabled;
    public boolean autoRotation = true;
    public boolean batteryPercentage;
    public boolean gloveMode;

    @Override
    public Bundle SetDisplayTimeout(String timeout) {
        displayTimeout = timeout;
        return Reply.ok();
    }

    @Override
    public Bundle GetDisplayTimeout() {
        return Reply.ok("DisplayTimeout", displayTimeout);
    }

    @Override
    public Bundle SetStayAwake(int mode) {
        stayAwake = mode;
        return Reply.ok();
    }

    @Override
    public Bundle SetScreenOrientation(int orientation) {
        screenOrientation = orientation;
        return Reply.ok();
    }

    @Override
    public Bundle ShowLockScreenNotification(boolean enabled) {
        lockScreenNotification = enabled;
        return Reply.ok();
    }

    @Override
    public Bundle GetStayAwake() {
        return Reply.ok("StayAwake", stayAwake);
    }

    @Override
    public Bundle SetFontSize(String size) {
        fontSize = size;
        return Reply.ok();
    }

    @Override
    public Bundle GetFontSize() {
        return Reply.ok("FontSize", fontSize);
    }

    @Override
    public Bundle SetScreenBacklightLevel(int level) {
        backlightLevel = level;
        return Reply.ok();
    }

    @Override
    public Bundle GetScreenBacklightLevel() {
        return Reply.ok("ScreenBacklightLevel", backlightLevel);
    }

    @Override
    public Bundle SetAutoBrightness(int mode) {
        autoBrightness = mode;
        return Reply.ok();
    }

    @Override
    public Bundle DisableScreenLock() {
        screenLockDisabled = true;
        return Reply.ok();
    }

    @Override
    public Bundle SetAutoRotation(boolean enabled) {
        autoRotation = enabled;
        return Reply.ok();
    }

    @Override
    public Bundle setDisplayBatteryPercentage(boolean enabled) {
        batteryPercentage = enabled;
        return Reply.ok();
    }

    @Override
    public Bundle getGloveMode() {
        return Reply.ok("GloveMode", gloveMode);
    }

    @Override
    public Bundle setGloveMode(boolean enabled) {
        gloveMode = enabled;
        return Reply.ok();
    }

    @Override
    public Bundle getScreenPixels() {
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Bundle b = Reply.ok("ScreenWidth", metrics.widthPixels);
        b.putInt("ScreenHeight", metrics.heightPixels);
        return b;
    }

    @Override
    public Bundle getScreenOrientation() {
        return Reply.ok("ScreenOrientation", screenOrientation);
    }
}
