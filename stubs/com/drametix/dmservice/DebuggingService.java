/*
 * Stand-in for the device's dmservice debugging service (action com.drametix.dmservice.action.debugging),
 * not part of the SDK. saveLogcatFile starts a writer that appends the log the host (Robolectric)
 * records from then on to the file, as logcat -v tag writes it, until stopSaveLogcat is called
 * with its pid, or the seconds run out.
 */
package com.drametix.dmservice;

import android.os.Bundle;

import com.drametix.stubs.Reply;

import org.robolectric.shadows.ShadowLog;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DebuggingService extends IDebuggingCtrlAidl.Stub {
    private int mNextPid = 1000;
    private final Map<Integer, Thread> mWriters = new HashMap<>();

    @Override
    public synchronized Bundle saveLogcatFile(String filePath, long seconds) {
        final FileWriter out;
        try {
            out = new FileWriter(filePath);
            out.write("--------- beginning of main\n");
            out.flush();
        } catch (IOException e) {
            return Reply.fail(e.getMessage());
        }
        final int pid = mNextPid++;
        final long end = System.currentTimeMillis() + seconds * 1000;
        final int from = ShadowLog.getLogs().size();
        Thread writer = new Thread(() -> {
            int next = from;
            try (FileWriter w = out) {
                boolean running = true;
                while (running) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        running = false;
                    }
                    running &= System.currentTimeMillis() < end;
                    List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
                    for (; next < logs.size(); next++) {
                        ShadowLog.LogItem item = logs.get(next);
                        w.write(String.format("%c/%s: %s\n", "VDIWEA".charAt(item.type - 2), item.tag, item.msg));
                    }
                    w.flush();
                }
            } catch (IOException ignored) {
            }
        });
        writer.setDaemon(true);
        writer.start();
        mWriters.put(pid, writer);
        return Reply.ok("Pid", pid);
    }

    @Override
    public synchronized Bundle stopSaveLogcat(int pid) {
        Thread writer = mWriters.remove(pid);
        if (writer == null)
            return Reply.fail("no logcat process " + pid);
        writer.interrupt();
        try {
            writer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return Reply.ok();
    }
}
