/*
 * Stand-in for the device's dmservice clock service (action com.drametix.dmservice.action.clock),
 * not part of the SDK. It keeps what the setters are given and answers the getters from it; the
 * time format is the host's setting (Settings.System.TIME_12_24, 24 when unset).
 */
package com.drametix.dmservice;

import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;

import com.drametix.stubs.Reply;

import org.robolectric.RuntimeEnvironment;

public class ClockService extends IClockCtrlAidl.Stub {
    private String mNtpServer = "pool.ntp.org";
    private int mTimeMode = 1;
    private String mManualDate = "";
    private String mManualTime = "";
    private int mTimeZoneMode = 1;
    private String mTimeZone = "UTC";

    @Override
    public Bundle setNTPServer(String server) {
        mNtpServer = server;
        return Reply.ok();
    }

    @Override
    public Bundle getNTPServer() {
        return Reply.ok("NtpServer", mNtpServer);
    }

    @Override
    public Bundle setTimeMode(int mode) {
        mTimeMode = mode;
        return Reply.ok();
    }

    @Override
    public Bundle getTimeMode() {
        return Reply.ok("TimeMode", mTimeMode);
    }

    @Override
    public Bundle setManualDate(String date) {
        mManualDate = date;
        return Reply.ok();
    }

    @Override
    public Bundle setManualTime(String time) {
        mManualTime = time;
        return Reply.ok();
    }

    @Override
    public Bundle getManualTime() {
        return Reply.ok("ManualTime", (mManualDate + " " + mManualTime).trim());
    }

    @Override
    public Bundle setTimeZoneMode(int mode) {
        mTimeZoneMode = mode;
        return Reply.ok();
    }

    @Override
    public Bundle getTimeZoneMode() {
        return Reply.ok("TimeZoneMode", mTimeZoneMode);
    }

    @Override
    public Bundle setTimeZone(String timeZone) {
        mTimeZone = timeZone;
        return Reply.ok();
    }

    @Override
    public Bundle getTimeZone() {
        return Reply.ok("TimeZone", mTimeZone);
    }

    @Override
    public Bundle setTimeFormat(int format) {
        Settings.System.putString(resolver(), Settings.System.TIME_12_24, String.valueOf(format));
        return Reply.ok();
    }

    @Override
    public Bundle getTimeFormat() {
        String format = Settings.System.getString(resolver(), Settings.System.TIME_12_24);
        return Reply.ok("TimeFormat", format == null ? 24 : Integer.parseInt(format));
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
