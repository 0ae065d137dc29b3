/*
 * The SDK's start: under Robolectric it does the host's part (registers the stand-ins of the
 * device's services) and then calls the SDK as an app would, printing the Bundles it gets back.
 * Run it with: mvn -q test -Dtest=Example
 */
package com.drametix.example;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import com.drametix.api.app.AppManagementCtrl;
import com.drametix.api.battery.BatteryCtrl;
import com.drametix.api.clock.ClockCtrl;
import com.drametix.api.file.FileCtrl;
import com.drametix.api.uapps.StageGoCtrl;
import com.drametix.stubs.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST) // SDK calls bind services: they run off the main thread
public class Example {
    /**
     * Prints every key of the Bundle in keySet order. An empty Bundle prints only "call ->".
     */
    static void print(String call, Bundle b) {
        StringBuilder sb = new StringBuilder(call).append(" ->");
        for (String key : b.keySet())
            sb.append(' ').append(key).append('=').append(b.get(key));
        System.out.println(sb);
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // the host's part: the device's services, and the battery state the system reports
        Hosts.register(app);
        // Sent sticky, so the intent stays on hand for anyone who asks for ACTION_BATTERY_CHANGED
        // later. It has to go out before the BatteryCtrl calls below. The level is 87 out of a
        // scale of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 87).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123));

        // the app's part
        BatteryCtrl battery = new BatteryCtrl(app);
        print("BatteryCtrl.getBatteryLevel", battery.getBatteryLevel());
        print("BatteryCtrl.getVoltage", battery.getVoltage());

        ClockCtrl clock = new ClockCtrl(app);
        print("ClockCtrl.setNTPServer", clock.setNTPServer("time.example.org"));
        print("ClockCtrl.getNTPServer", clock.getNTPServer());

        // a file, an app and a companion app
        FileCtrl files = FileCtrl.getInstance(app);
        // The path lies in the app's own files directory, which needs no storage permission.
        String note = new File(app.getFilesDir(), "note.txt").getPath();
        print("FileCtrl.writeUTF8ToFile", files.writeUTF8ToFile(note, "hello device"));
        // The read returns the file's bytes under "Data". new String uses the platform charset,
        // and for this ASCII text it gives the same result as UTF-8.
        System.out.println("FileCtrl.readFromFile -> " + new String(files.readFromFile(note).getByteArray("Data")));

        AppManagementCtrl apps = new AppManagementCtrl(app);
        // The path comes from the sample.apk system property set by the build. The package name
        // has to be the apk's own.
        print("AppManagementCtrl.installApp", apps.installApp(System.getProperty("sample.apk"), "com.example.sample"));
        // The app's details come nested in the "AppInfo" Bundle, not at the top level.
        print("AppManagementCtrl.getAppInfoByPkgName", apps.getAppInfoByPkgName("com.example.sample").getBundle("AppInfo"));

        print("StageGoCtrl.setReportPath", new StageGoCtrl(app).setReportPath("/sdcard/StageGo/reports"));
    }
}
