package com.drametix.dmservice;

import android.os.Bundle;

interface ILocationCtrlAidl {
    Bundle setLocationMode(int mode);
    Bundle getGpsOpenStatus();
    Bundle getAltitude();
    Bundle getAccuracy();
    Bundle getLatitude();
    Bundle getLongitude();
    Bundle getProvider();
    Bundle getSpeed();
    Bundle getUTCTime();
    Bundle addGpsStatusListener();
}
