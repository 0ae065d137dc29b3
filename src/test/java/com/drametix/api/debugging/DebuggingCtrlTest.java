package com.drametix.api.debugging;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.drametix.api.HostTestCase;

import org.junit.Test;

import java.io.File;

public class DebuggingCtrlTest extends HostTestCase {
    @Test
    public void savesLogcatUntilStoppedWithItsPid() {
        File log = new File(app.getCacheDir(), "logcat.txt");
        DebuggingCtrl debugging = new DebuggingCtrl(app);
        Bundle started = debugging.saveLogcatFile(log.getPath(), 60);
        assertOk(started);
        assertTrue(log.length() > 0);

        assertOk(debugging.stopSaveLogcat(started.getInt("Pid")));
        assertError(debugging.stopSaveLogcat(started.getInt("Pid")));
    }

    @Test
    public void refusesAnEmptyPath() {
        assertError(new DebuggingCtrl(app).saveLogcatFile("", 10));
    }
}
