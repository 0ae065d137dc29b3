package com.drametix.dmservice;

import android.os.Bundle;

interface IDevelopmentSettingCtrlAidl {
    Bundle setGenericItem(String key, boolean enabled);
}
