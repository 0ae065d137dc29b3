package com.drametix.dmservice;

import android.os.Bundle;

interface ISecurityCtrlAidl {
    Bundle setAdbDebugging(boolean enabled);
}
