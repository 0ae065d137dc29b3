/*
 * Stand-in helper, not part of the SDK: builds the answers of the device services' stand-ins,
 * each with errorCode (0 = success) and errorMsg.
 */
package com.drametix.stubs;

import android.os.Bundle;

@SuppressWarnings("unchecked")
public final class Reply {
    private Reply() {
    }

    public static Bundle ok() {
        return result(0, "Success");
    }

    public static Bundle fail(String message) {
        return result(1, message);
    }

    /** Success, carrying one value (String, int, long, boolean, double or ArrayList of Strings). */
    public static Bundle ok(String key, Object value) {
        Bundle b = ok();
        if (value instanceof Integer)
            b.putInt(key, (Integer) value);
        else if (value instanceof Long)
            b.putLong(key, (Long) value);
        else if (value instanceof Boolean)
            b.putBoolean(key, (Boolean) value);
        else if (value instanceof Double)
            b.putDouble(key, (Double) value);
        else if (value instanceof java.util.ArrayList)
            b.putStringArrayList(key, (java.util.ArrayList<String>) value);
        else
            b.putString(key, value == null ? null : String.valueOf(value));
        return b;
    }

    /** errorCode 0 when the condition holds, 1 with the message when not. */
    public static Bundle check(boolean condition, String message) {
        return condition ? ok() : fail(message);
    }

    public static Bundle result(int errorCode, String errorMsg) {
        Bundle b = new Bundle();
        b.putInt("errorCode", errorCode);
        b.putString("errorMsg", errorMsg);
        return b;
    }
}
