package com.drametix.dmservice;

import android.os.Bundle;

interface IKeyremapCtrlAidl {
    Bundle exportSettings(String folderPath);
    Bundle importSettings(String folderPath);
    Bundle resetSettings();
}
