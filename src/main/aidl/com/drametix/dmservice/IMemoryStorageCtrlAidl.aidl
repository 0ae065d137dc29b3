package com.drametix.dmservice;

import android.os.Bundle;

interface IMemoryStorageCtrlAidl {
    Bundle getTotalRAMSize();
    Bundle getAvailableRAMSize();
    Bundle getTotalInternalStorageSize();
    Bundle getAvailableInternalStorageSize();
    Bundle getTotalExternalStorageSize();
    Bundle getAvailableExternalStorageSize();
    Bundle getAvailableFlashSize();
    Bundle getTotalFlashSize();
}
