/*
 * Stand-in for the device's dmservice advanced WLAN service (action
 * com.drametix.dmservice.action.wlanadvanced), not part of the SDK. It keeps the power-save and
 * roaming settings; export writes them to <folder>/WlanAdvanced.txt, import reads them back.
 */
package com.drametix.dmservice;

import android.os.Bundle;

import com.drametix.stubs.Reply;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class WlanAdvancedService extends IWlanAdvancedCtrlAidl.Stub {
    public final Properties settings = new Properties();

    public WlanAdvancedService() {
        setNewSetting(0, 70, 10, 10);
    }

    @Override
    public Bundle importSettings(String folderPath) {
        try (FileReader in = new FileReader(new File(folderPath, "WlanAdvanced.txt"))) {
            Properties read = new Properties();
            read.load(in);
            settings.putAll(read);
            return Reply.ok();
        } catch (IOException e) {
            return Reply.fail(e.getMessage());
        }
    }

    @Override
    public Bundle exportSettings(String folderPath) {
        new File(folderPath).mkdirs();
        try (FileWriter out = new FileWriter(new File(folderPath, "WlanAdvanced.txt"))) {
            settings.store(out, "WlanAdvanced");
            return Reply.ok();
        } catch (IOException e) {
            return Reply.fail(e.getMessage());
        }
    }

    @Override
    public Bundle setNewSetting(int powerSaveMode, int roamingTrigger, int roamingDelta, int roamingScanPeriod) {
        settings.setProperty("PowerSaveMode", String.valueOf(powerSaveMode));
        settings.setProperty("RoamingTrigger", String.valueOf(roamingTrigger));
        settings.setProperty("RoamingDelta", String.valueOf(roamingDelta));
        settings.setProperty("RoamingScanPeriod", String.valueOf(roamingScanPeriod));
        return Reply.ok();
    }
}
