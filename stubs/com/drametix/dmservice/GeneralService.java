/*
 * Stand-in for the device's dmservice general service (action com.drametix.dmservice.action.general,
 * used on TB85), not part of the SDK. runSysCmd runs the command in this machine's shell, as the
 * device's system service runs it in the device's, and answers its output.
 */
package com.drametix.dmservice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class GeneralService extends IGeneralCtrlAidl.Stub {
    @Override
    public String runSysCmd(String command) {
        try {
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output;
        } catch (IOException e) {
            return e.getMessage();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return e.getMessage();
        }
    }
}
