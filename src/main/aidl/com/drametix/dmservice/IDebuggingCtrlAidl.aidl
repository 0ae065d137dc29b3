package com.drametix.dmservice;

import android.os.Bundle;

interface IDebuggingCtrlAidl {
    Bundle saveLogcatFile(String filePath, long seconds);
    Bundle stopSaveLogcat(int pid);
}
