/*
 * Pulls image ids (pids) out of image-bed URLs and rebuilds URLs for a chosen size, picking the
 * host from the pid. Size names go straight into the URL path, and extraction and rebuilding both
 * apply the same rule of 21 to 40 letters or digits.
 */
package com.weibo.xvideo.module.util

import android.text.TextUtils
import com.weibo.cd.base.util.Logger
import java.util.regex.Pattern
import java.util.zip.CRC32

object WeiboImageBedHelper {

    val wapSize = "wap360"
    private val wap720Size = "wap720"
    val mwSize = "mw720"
    private val mw2048Size = "mw2048"
    val originalSize = "woriginal"
    private val thumb300Size = "thumb300"
    val thumbSize = "thumb180"
    private val orj480Size = "orj480"
    private val orj360Size = "orj360"
    private val pidPattern = Pattern.compile("^[0-9a-zA-Z]{21,40}$")

    fun isValidPid(pid: String): Boolean {
        if (TextUtils.isEmpty(pid)) {
            return false
        }
        return pidPattern.matcher(pid).matches()
    }

    fun extractPid(url: String?): String? {
        url?.let {
            val pid = it.substringAfterLast("/").substringBefore(".")
            if (isValidPid(pid)) {
                return pid
            }
        }
        return null
    }

    fun buildImageUrl(pid: String, size: String, ssl: Boolean = false): String {
        if (!isValidPid(pid)) {
            return ""
        }
        // The character at index 9 selects the host family; the length check keeps pid[21] in
        // range here.
        if (pid[9] == 'y' && pid.length >= 32) {
            // The low two bits of the CRC32 give 0 to 3, so the server number is 1 to 4.
            val serverId = (crc32(pid) and 3L) + 1
            val ext = if (pid[21] == 'j') "jpg" else "gif"
            return String.format(
                    if (ssl)
                        "https://wx%d.sinaimg.cn/%s/%s.%s"
                    else
                        "http://wx%d.sinaimg.cn/%s/%s.%s",
                    serverId, size, pid, ext
            )
        } else if (pid[9] == 'w') {
            val serverId = (crc32(pid) and 3L) + 1
            // getOrNull covers a 21-character pid, where index 21 does not exist and the extension
            // falls to gif.
            val ext = if (pid.getOrNull(21) == 'j') "jpg" else "gif"
            return String.format(
                    if (ssl)
                        "https://ww%d.sinaimg.cn/%s/%s.%s"
                    else
                        "http://ww%d.sinaimg.cn/%s/%s.%s",
                    serverId, size, pid, ext
            )
        }
        try {
            // Reads the last two characters as hex, keeps the low four bits and adds one, giving 1
            // to 16; an ending of "3c" gives 60, then 12, then server 13. A non-hex ending throws,
            // is logged, and yields an empty string.
            val serverId = (Integer.decode("0x" + pid.substring(pid.length - 2)) and 0x0000000F) + 1
            return String.format(
                    if (ssl)
                        "https://ss%d.sinaimg.cn/%s/%s&690"
                    else
                        "http://ss%d.sinaimg.cn/%s/%s&690",
                    serverId, size, pid)
        } catch (e: Exception) {
            Logger.warn("WeiboImageBedHelper", "Invalid pid : $pid")
        }
        return ""
    }

    private fun crc32(pid: String): Long {
        val crc32 = CRC32()
        crc32.update(pid.toByteArray())
        return crc32.value
    }
}
