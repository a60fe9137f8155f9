// Stand-in for the agoo Xiaomi push channel (org.android.agoo.xiaomi) in this project: there is no vendor push service, so nothing is registered.
package org.android.agoo.xiaomi;

import android.content.Context;

public final class MiPushRegistar {
    private MiPushRegistar() {}
    public static void register(Context context, String appId, String appKey) {}
}
