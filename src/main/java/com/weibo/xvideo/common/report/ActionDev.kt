/*
 * Holds a snapshot of device details that ActionReporter serializes as the "dev" JSON. Each field
 * is read when an instance is built. Gson writes the private fields under their annotated names.
 */
package com.weibo.xvideo.common.report

import com.google.gson.annotations.SerializedName
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.AppUtil
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.xvideo.data.constant.Build
import com.weibo.xvideo.util.ChannelUtil

class ActionDev {

    @SerializedName("devid")
    private var deviceId: String = AppUtil.getDeviceId()

    @SerializedName("platform")
    private var platform = "ANDROID"

    @SerializedName("version")
    private var version = Build.config.versionName

    @SerializedName("channel")
    private var channel = ChannelUtil.getChannelName()

    /**
     * The network type is read per instance, so each report carries the type that was current when
     * it was built.
     */
    @SerializedName("network")
    private var network = NetworkUtil.getNetworkType(BaseApplication.instance)

    @SerializedName("model")
    private var model = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"

    @SerializedName("os")
    private var os = "Android${AppUtil.getOsVersion()}"


}
