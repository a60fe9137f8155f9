package com.sina.ssvideo.main

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.exception.NoRouteFoundException
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.launcher.ARouter

/** Where a route whose screen is not in the build yet leads in these tests. */
class Landing : Activity()

/** An empty page for a tab whose fragment is not in the build yet. */
class EmptyPage : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?) = View(inflater.context)
}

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

/** Takes the routes added by [destination] out again: ARouter keeps its routes for every later test. */
@Suppress("UNCHECKED_CAST")
fun dropAddedRoutes() {
    val routes = Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredField("routes")
            .apply { isAccessible = true }.get(null) as MutableMap<String, RouteMeta>
    routes.values.removeIf { it.destination == Landing::class.java || it.destination == EmptyPage::class.java }
}
