package com.drametix.dmservice;

import android.os.Bundle;

interface IScannerCtrlAidl {
    Bundle importSettings(String folderPath);
    Bundle exportSettings(String folderPath);
    Bundle importEaSeriesSettings(String filePath);
    Bundle exportEaSeriesSettings(String filePath);
}
