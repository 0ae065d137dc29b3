/*
 * Stand-in for the StageGo companion app (package com.drametix.stagego2), not part of the SDK. It
 * keeps each setting sent with "stagego.api.action" and answers with "ActionStageGoResult",
 * carrying the same key set to "Success" (or "Fail" for a value it cannot take).
 */
package com.drametix.stagego2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class StageGoApp extends BroadcastReceiver {
    public static final String PACKAGE = "com.drametix.stagego2";
    public final Map<String, Object> settings = new HashMap<>();

    public static IntentFilter filter() {
        return new IntentFilter("stagego.api.action");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle reply = new Bundle();
        Bundle extras = intent.getExtras();
        for (String key : extras.keySet()) {
            if (key.equals("PackageName"))
                continue;
            Object value = extras.get(key);
            boolean valid = !(value instanceof Integer && (Integer) value < 0)
                    && !(value instanceof String && ((String) value).isEmpty());
            if (valid)
                settings.put(key, value);
            reply.putString(key, valid ? "Success" : "Fail");
        }
        context.sendBroadcast(new Intent("ActionStageGoResult").putExtras(reply));
    }
}
