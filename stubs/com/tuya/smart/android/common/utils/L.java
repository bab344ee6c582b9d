// Stand-in for the vendor SDK's logger, which no registry serves: only the call this project
// makes, handed on to android.util.Log.
package com.tuya.smart.android.common.utils;

import android.util.Log;

public final class L {

    private L() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
