/*
 * Stand-in for the device's dmservice module services (actions com.drametix.dmservice.action.dmi
 * and .Dcmo), not part of the SDK. It keeps each module's state: Status 1 enabled, 0 disabled.
 */
package com.drametix.dmservice;

import android.os.Bundle;

import com.drametix.stubs.Reply;

import java.util.HashMap;
import java.util.Map;

public class DmiModuleService extends IDmiCtrlAidl.Stub {
    public final Map<String, Integer> modules = new HashMap<>();

    private Bundle answer(String module) {
        Bundle b = Reply.ok("Result", true);
        b.putInt("Status", modules.getOrDefault(module, 1));
        return b;
    }

    @Override
    public Bundle GetModuleStatus(String module) {
        return answer(module);
    }

    @Override
    public Bundle EnableModule(String module) {
        modules.put(module, 1);
        return answer(module);
    }

    @Override
    public Bundle DisableModule(String module) {
        modules.put(module, 0);
        return answer(module);
    }
}
