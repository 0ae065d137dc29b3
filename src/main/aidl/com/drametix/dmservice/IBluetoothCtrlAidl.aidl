package com.drametix.dmservice;

import android.os.Bundle;

interface IBluetoothCtrlAidl {
    Bundle getBluetoothMacAddress();
    Bundle getBluetoothConnectStatus();
    Bundle getBluetoothVersion();
    Bundle getActiveBluetoothProfile();
}
