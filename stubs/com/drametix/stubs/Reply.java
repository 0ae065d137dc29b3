/*
 * Stand-in helper, not part of the SDK: builds the answers of the device services' stand-ins,
 * each with errorCode (0 = success) and errorMsg.
 */
package com.drametix.stubs;

import android.os.Bundle;

public final class Reply {
    private Reply() {
    }

    public static Bundle ok() {
        return result(0, "Success");
    }

    public static Bundle fail(String message) {
        return result(1, message);
    }

    public static Bundle result(int errorCode, String errorMsg) {
        Bundle b = new Bundle();
        b.putInt("errorCode", errorCode);
        b.putString("errorMsg", errorMsg);
        return b;
    }
}
