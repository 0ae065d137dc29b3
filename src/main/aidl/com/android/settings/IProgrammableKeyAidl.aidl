package com.android.settings;

import android.os.Bundle;

interface IProgrammableKeyAidl {
    Bundle importSettings(String folderPath);
    Bundle exportSettings(String folderPath);
    Bundle resetSettings();
    Bundle setKeymapping(String keyName, String keyCode, boolean wakeup, String downAction, in Bundle downParams, String upAction, in Bundle upParams, in Bundle activityParams);
    Bundle getKeymapping(String keyName);
    Bundle resetKeymapping(String keyName);
    Bundle enableKeymapping(boolean enabled);
}
