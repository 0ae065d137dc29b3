package com.drametix.dmservice;

import android.os.Bundle;

interface IWlanAdvancedCtrlAidl {
    Bundle importSettings(String folderPath);
    Bundle exportSettings(String folderPath);
    Bundle setNewSetting(int powerSaveMode, int roamingTrigger, int roamingDelta, int roamingScanPeriod);
}
