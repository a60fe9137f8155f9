/*
 * Keeps a watch history of statuses. record decides whether a play counts, and insert then
 * serializes the status to JSON, writes it off the calling thread, trims the table to the 100
 * newest rows and posts the entry as an event. The load methods read rows back newest first and
 * turn the stored JSON back into a Status. lastId is shared by record and clearHistory and stops
 * the same status being recorded twice in a row.
 */
package com.weibo.xvideo.common.db

import android.text.TextUtils

import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.data.entity.Status
import com.weibo.xvideo.data.entity.StatusHistory
import com.weibo.xvideo.extend.doAsync
import com.weibo.xvideo.util.isListNotEmpty

object HistoryManager {

    // 上次记录的 id，避免重复记录同一条
    private var lastId: Long = 0

    /**
     * Runs the query on the caller's thread, and the builder here does not allow main-thread
     * queries, so call this from a background thread.
     */
    fun loadAll(): List<StatusHistory> {
        val result = ArrayList<StatusHistory>()
        val list = DatabaseCreator.getDatabase(BaseApplication.instance).getHistoryDao().queryAll()
        if (list.isListNotEmpty()) {
            list.forEach {
                result.add(unpackStatus(it))
            }
        }
        return result
    }

    fun loadPage(offset: Int, count: Int): ArrayList<StatusHistory> {
        val result = ArrayList<StatusHistory>()
        val list = DatabaseCreator.getDatabase(BaseApplication.instance).getHistoryDao().queryPage(offset, count)
        if (list.isListNotEmpty()) {
            list.forEach {
                result.add(unpackStatus(it))
            }
        }
        return result
    }

    @Synchronized
    fun record(playProgress: Int, status: Status?) {
        // Further calls for the status just recorded are dropped until another status is recorded
        // or the history is cleared.
        if (status == null || lastId == status.lid) {
            return
        }
        // Only progress of at least 8000 counts. lastId is set at once, before the asynchronous
        // write has run.
        if (playProgress >= 8000) {
            lastId = status.lid
            val history = StatusHistory()
            history.lid = status.lid
            history.status = status
            history.updateTime = System.currentTimeMillis()
            insert(history)
        }
    }

    fun clearHistory() {
        doAsync {
            synchronized(this) {
                DatabaseCreator.getDatabase(BaseApplication.instance).getHistoryDao().clear()
                // Reset so that the first status recorded after clearing is not skipped.
                lastId = 0
            }
            // An empty StatusHistory is posted as the event that signals a cleared history.
            EventBusHelper.postEvent(StatusHistory())
        }
    }

    private fun insert(history: StatusHistory) {
        doAsync {
            packStatus(history)
            val dao = DatabaseCreator.getDatabase(BaseApplication.instance)
            dao.runInTransaction {
                dao.getHistoryDao().insert(history)
            }
            // Runs after each insert and keeps only the 100 newest rows by update time.
            dao.runInTransaction {
                dao.getHistoryDao().overflow(100)
            }
            EventBusHelper.postEvent(history)
        }
    }

    private fun packStatus(history: StatusHistory) {
        history.lid = history.status?.lid ?: 0L
        history.statusJson = JsonUtil.toJson(history.status)
    }

    private fun unpackStatus(history: StatusHistory): StatusHistory {
        if (!TextUtils.isEmpty(history.statusJson)) {
            history.status = JsonUtil.fromJson(history.statusJson, Status::class.java)
            // The JSON is dropped once it is parsed, and rows with empty JSON are returned
            // unchanged.
            history.statusJson = null
        }
        return history
    }
}
