/*
 * Builds the single AppDatabase, stored in a file named "ssvideo", on the first request and
 * returns that same instance afterwards.
 */
package com.weibo.xvideo.common.db

import android.content.Context

import androidx.room.Room

/**
 * 懒加载数据库单例，提供对外接口
 */
object DatabaseCreator {

    /**
     * Volatile so that a thread passing the unsynchronized null check sees a fully built instance.
     */
    @Volatile
    private var database: AppDatabase? = null

    fun getDatabase(context: Context): AppDatabase {
        if (database == null) {
            synchronized(DatabaseCreator::class.java) {
                if (database == null) {
                    database = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "ssvideo").build()
                }
            }
        }
        return database!!
    }
}
