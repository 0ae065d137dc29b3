package com.drametix.dmservice;

import android.os.Bundle;

interface IBatteryCtrlAidl {
    Bundle getChargingStatus();
    Bundle getCycleCount();
    Bundle getDateOfManufacture();
    Bundle getBatteryLevel();
    Bundle getPluggedInStatus();
    Bundle getSerialNumber();
    Bundle getStateOfHealth();
    Bundle getTechnology();
    Bundle getTemperature();
    Bundle getVoltage();
}
