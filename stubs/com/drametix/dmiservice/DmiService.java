/*
 * Stand-in for the device's dmiservice (com.drametix.dmiservice.DmiService, action
 * com.drametix.dmiservice.action.bind), not part of the SDK: IDmiAidl, and IDmilAidl on WD200.
 * It keeps each module's state: Status 1 enabled, 0 disabled; Result 0 is success.
 */
package com.drametix.dmiservice;

import android.os.Bundle;
import android.os.IInterface;

import com.drametix.dmi.IDmiAidl;
import com.drametix.dmi.IDmilAidl;

import java.util.HashMap;
import java.util.Map;

public class DmiService extends IDmiAidl.Stub {
    public final Map<String, Integer> modules = new HashMap<>();

    private Bundle status(String module) {
        Bundle b = new Bundle();
        b.putString("Module", module);
        b.putInt("Status", modules.getOrDefault(module, 1));
        return b;
    }

    private Bundle set(String module, int status) {
        modules.put(module, status);
        Bundle b = new Bundle();
        b.putString("Module", module);
        b.putInt("Result", 0);
        return b;
    }

    @Override
    public Bundle GetModuleStatus(String module) {
        return status(module);
    }

    @Override
    public Bundle EnableModule(String module) {
        return set(module, 1);
    }

    @Override
    public Bundle DisableModule(String module) {
        return set(module, 0);
    }

    /** One binding serves both: WD200 asks it for IDmilAidl. */
    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return descriptor.equals(wd200.getInterfaceDescriptor()) ? wd200 : super.queryLocalInterface(descriptor);
    }

    /** The same service as WD200 binds it. */
    public final IDmilAidl.Stub wd200 = new IDmilAidl.Stub() {
        @Override
        public Bundle GetModuleStatus(String module) {
            return status(module);
        }

        @Override
        public Bundle EnableModule(String module) {
            return set(module, 1);
        }

        @Override
        public Bundle DisableModule(String module) {
            return set(module, 0);
        }
    };
}
