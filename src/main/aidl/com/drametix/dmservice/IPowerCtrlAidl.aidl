package com.drametix.dmservice;

import android.os.Bundle;

interface IPowerCtrlAidl {
    Bundle RunFactoryReset();
    Bundle RunReboot();
    Bundle acquireWakeLock(String packageName, long timeout);
    Bundle releaseWakeLock(String packageName);
}
