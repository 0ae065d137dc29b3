package com.drametix.dmservice;

import android.os.Bundle;

interface IGeneralCtrlAidl {
    String runSysCmd(String command);
}
