/*
 * Declares the Room database that stores StatusHistory rows at schema version 1 and hands out
 * HistoryDao.
 */
package com.weibo.xvideo.common.db

import androidx.room.Database
import androidx.room.RoomDatabase

import com.weibo.xvideo.data.entity.StatusHistory

/**
 * 主数据库操作类
 */
@Database(entities = [StatusHistory::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getHistoryDao(): HistoryDao
}
