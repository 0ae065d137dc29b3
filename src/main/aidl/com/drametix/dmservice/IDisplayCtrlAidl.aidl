package com.drametix.dmservice;

import android.os.Bundle;

interface IDisplayCtrlAidl {
    Bundle SetDisplayTimeout(String timeout);
    Bundle GetDisplayTimeout();
    Bundle SetStayAwake(int mode);
    Bundle SetScreenOrientation(int orientation);
    Bundle ShowLockScreenNotification(boolean enabled);
    Bundle GetStayAwake();
    Bundle SetFontSize(String size);
    Bundle GetFontSize();
    Bundle SetScreenBacklightLevel(int level);
    Bundle GetScreenBacklightLevel();
    Bundle SetAutoBrightness(int mode);
    Bundle DisableScreenLock();
    Bundle SetAutoRotation(boolean enabled);
    Bundle setDisplayBatteryPercentage(boolean enabled);
    Bundle getGloveMode();
    Bundle setGloveMode(boolean enabled);
    Bundle getScreenPixels();
    Bundle getScreenOrientation();
}
