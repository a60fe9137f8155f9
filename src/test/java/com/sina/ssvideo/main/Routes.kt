package com.sina.ssvideo.main

import android.app.Activity
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.exception.NoRouteFoundException
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.launcher.ARouter

/** Where a route whose screen is not in the build yet leads in these tests. */
class Landing : Activity()

/** An empty page for a tab whose fragment is not in the build yet. */
class EmptyPage : Fragment()

/**
 * The class a route leads to. A route of a screen not in the build yet is added for the test,
 * leading to [Landing] (or [EmptyPage] for a fragment), so the caller's request can still be seen.
 */
fun destination(path: String, type: RouteType = RouteType.ACTIVITY): Class<*> {
    try {
        return ARouter.getInstance().build(path).also { LogisticsCenter.completion(it) }.destination
    } catch (e: NoRouteFoundException) {
        val dest = if (type == RouteType.FRAGMENT) EmptyPage::class.java else Landing::class.java
        val group = path.split("/")[1]
        ARouter.getInstance().addRouteGroup { it[path] = RouteMeta.build(type, dest, path, group, -1, Int.MIN_VALUE) }
        return dest
    }
}
