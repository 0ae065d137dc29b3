package com.drametix.dmservice;

import android.os.Bundle;

interface IDmiCtrlAidl {
    Bundle GetModuleStatus(String module);
    Bundle EnableModule(String module);
    Bundle DisableModule(String module);
}
