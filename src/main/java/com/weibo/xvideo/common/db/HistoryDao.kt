/*
 * Room queries over the status_history table: insert, delete by lid, clear, count, and reads
 * sorted newest first by update_time.
 */
package com.weibo.xvideo.common.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.weibo.xvideo.data.entity.StatusHistory

@Dao
interface HistoryDao {

    /**
     * A row that clashes on a unique key is replaced, so inserting the same entry again updates it
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(history: StatusHistory): Long

    @Query("DELETE FROM status_history WHERE lid = :lid")
    fun delete(lid: Long)

    @Query("DELETE FROM status_history")
    fun clear()

    @Query("SELECT * FROM status_history ORDER BY update_time DESC")
    fun queryAll(): List<StatusHistory>

    @Query("SELECT COUNT(*) FROM status_history")
    fun count(): Int

    /**
     * Offsets are 0-based row counts, so offset 20 with count 10 returns the 21st to 30th newest
     * rows.
     */
    @Query("SELECT * FROM status_history ORDER BY update_time DESC LIMIT :count OFFSET :offset")
    fun queryPage(offset: Int, count: Int): List<StatusHistory>

    /**
     * 清除数据库超过限制的数据
     * @param limit 最多可查看记录数
     */
    @Query("delete from status_history where lid in (select lid from status_history order by update_time desc limit (select count(*) from status_history) offset :limit)")
    fun overflow(limit: Int)

}
