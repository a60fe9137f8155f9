/*
 * Measures and clears the app's cache, which is the internal cache dir, the external cache dir
 * when storage is mounted, and the folders handled by FileSystem. getCacheSize adds all three up
 * in bytes and formats the total with formatSize. clearCache removes the same three sources.
 */
package com.weibo.xvideo.common

import android.content.Context
import android.os.Environment
import com.weibo.cd.base.util.FileSystem
import com.weibo.cd.base.util.FileUtil
import java.io.File
import java.math.BigDecimal

object DataCleanManager {
    fun getCacheSize(context: Context): String {
        var cache = 0L
        try {
            cache = FileUtil.getFolderSize(context.cacheDir.path)
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                val externalCache = FileUtil.getFolderSize(context.externalCacheDir?.path)
                cache += externalCache
            }
            val fileSystem = FileSystem.getInstance()
            cache += fileSystem.getCacheSize()
        } catch(e: Exception) {
            // An exception ends the sum early, but the bytes counted before it are still
            // formatted, so the total can come out low.
            e.printStackTrace()
        }
        return formatSize(cache.toDouble())
    }

    fun clearCache(context: Context) {
        deleteFile(context.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            deleteFile(context.externalCacheDir)
        }
        val fileSystem = FileSystem.getInstance()
        fileSystem.clearCacheFolders()
    }

    /**
     * Deletes depth-first and stops at the first child that can't be removed, leaving the rest in
     * place. A null file counts as success, and the top directory itself is deleted too.
     */
    private fun deleteFile(file: File?): Boolean {
        if (file != null && file.isDirectory) {
            val children = file.list() ?: return file.delete()
            for (i in children.indices) {
                val flag = deleteFile(File(file, children[i]))
                if (!flag) {
                    return false
                }
            }
        }
        return file == null || file.delete()
    }

    /**
     * Example: 1,572,864 bytes give 1536 KB and then 1.5 MB, so the GB check returns "1.50M".
     * Anything under 1024 bytes returns "0.0M".
     */
    private fun formatSize(size: Double): String{
        var kbSize: Double = size / 1024
        if (kbSize < 1) return "0.0M"
        val mbSize: Double = kbSize / 1024
        if (mbSize < 1) return BigDecimal(java.lang.Double.toString(mbSize))
                .setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M"
        val gbSize: Double = mbSize / 1024
        if (gbSize < 1) return BigDecimal(java.lang.Double.toString(mbSize))
                .setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "M"
        val tbSize: Double = gbSize / 1024
        if (tbSize < 1) return BigDecimal(java.lang.Double.toString(gbSize))
                .setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB"
        return BigDecimal(tbSize).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB"
    }
}
