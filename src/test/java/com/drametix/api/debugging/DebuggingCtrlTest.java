/*
 * Checks that DebuggingCtrl captures logcat into a file between saveLogcatFile and stopSaveLogcat,
 * with the Pid from the start result used to stop it, and that an empty path is refused.
 */
package com.drametix.api.debugging;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Log;

import com.drametix.api.HostTestCase;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DebuggingCtrlTest extends HostTestCase {
    @Test
    public void savesLogcatUntilStoppedWithItsPid() throws Exception {
        File log = new File(app.getCacheDir(), "logcat.txt");
        DebuggingCtrl debugging = new DebuggingCtrl(app);
        Bundle started = debugging.saveLogcatFile(log.getPath(), 60);
        assertOk(started);
        Log.i("Scanner", "read 3 labels");

        // The file is read only after the stop call, so the logged line is in it by then. A second
        // stop with the same Pid fails, because that capture has already ended.
        assertOk(debugging.stopSaveLogcat(started.getInt("Pid")));
        String saved = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("I/Scanner: read 3 labels\n"));
        assertError(debugging.stopSaveLogcat(started.getInt("Pid")));
    }

    @Test
    public void refusesAnEmptyPath() {
        assertError(new DebuggingCtrl(app).saveLogcatFile("", 10));
    }
}
