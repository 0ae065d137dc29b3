package com.drametix.dmservice;

import android.os.Bundle;

interface IClockCtrlAidl {
    Bundle setNTPServer(String server);
    Bundle getNTPServer();
    Bundle setTimeMode(int mode);
    Bundle getTimeMode();
    Bundle setManualDate(String date);
    Bundle setManualTime(String time);
    Bundle getManualTime();
    Bundle setTimeZoneMode(int mode);
    Bundle getTimeZoneMode();
    Bundle setTimeZone(String timeZone);
    Bundle getTimeZone();
    Bundle setTimeFormat(int format);
    Bundle getTimeFormat();
}
