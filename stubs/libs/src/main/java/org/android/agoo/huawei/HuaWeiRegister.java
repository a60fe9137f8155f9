// Stand-in for the agoo Huawei push channel (org.android.agoo.huawei) in this project: there is no vendor push service, so nothing is registered.
package org.android.agoo.huawei;

import android.app.Application;

public final class HuaWeiRegister {
    private HuaWeiRegister() {}
    public static void register(Application application) {}
}
