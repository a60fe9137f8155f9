/*
 * Screen that opens the system page for letting this app install unknown apps, then ends as soon
 * as that page returns, whatever the user chose. Its onDestroy posts event_install_permission,
 * which InstallFactor waits on before re-checking the permission itself.
 */
package com.weibo.xvideo.common.install

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.view.toast.ToastUtil
import com.weibo.xvideo.base.R

/**
 * ACTION_MANAGE_UNKNOWN_APP_SOURCES exists only from API 26.
 */
@TargetApi(26)
class PermissionActivity : Activity() {
    companion object {
        private const val REQUEST_CODE_INSTALL = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ToastUtil.showResource(R.string.please_allow_install)
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        intent.data = Uri.fromParts("package", packageName, null)
        // The result code is ignored, because onActivityResult just finishes and the caller reads
        // the real permission state.
        startActivityForResult(intent, REQUEST_CODE_INSTALL)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed, so the screen closes only through the result callbacks.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.postEvent("event_install_permission")
    }
}
