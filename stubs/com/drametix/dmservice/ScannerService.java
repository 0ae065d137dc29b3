/*
 * Stand-in for the device's dmservice scanner service (action com.drametix.dmservice.action.scanner),
 * not part of the SDK. It keeps the scanner settings; export writes them to <folder>/Scanner.txt
 * (EA series: to the file given), import reads them back.
 */
package com.drametix.dmservice;

import android.os.Bundle;

import com.drametix.stubs.Reply;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class ScannerService extends IScannerCtrlAidl.Stub {
    public final Properties settings = new Properties();

    private Bundle read(File file) {
        try (FileReader in = new FileReader(file)) {
            Properties read = new Properties();
            read.load(in);
            settings.clear();
            settings.putAll(read);
            return Reply.ok();
        } catch (IOException e) {
            return Reply.fail(e.getMessage());
        }
    }

    private Bundle write(File file) {
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            settings.store(out, "Scanner");
            return Reply.ok();
        } catch (IOException e) {
            return Reply.fail(e.getMessage());
        }
    }

    @Override
    public Bundle importSettings(String folderPath) {
        return read(new File(folderPath, "Scanner.txt"));
    }

    @Override
    public Bundle exportSettings(String folderPath) {
        return write(new File(folderPath, "Scanner.txt"));
    }

    @Override
    public Bundle importEaSeriesSettings(String filePath) {
        return read(new File(filePath));
    }

    @Override
    public Bundle exportEaSeriesSettings(String filePath) {
        return write(new File(filePath));
    }
}
