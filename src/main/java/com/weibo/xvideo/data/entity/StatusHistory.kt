/*
 * Room row for a viewed post: lid key, update time and the post as JSON text. Equality and hashing
 * use lid only.
 */
package com.weibo.xvideo.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "status_history")
class StatusHistory {

    /**
     * As primary key, lid allows at most one row per post.
     */
    @PrimaryKey
    @ColumnInfo(name = "lid")
    var lid = 0L

    @ColumnInfo(name = "update_time")
    var updateTime = 0L

    @ColumnInfo(name = "status")
    var statusJson: String? = null

    /**
     * Not stored by Room, so it stays null on rows read from the table.
     */
    @Ignore
    var status: Status? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StatusHistory) return false
        return lid == other.lid
    }

    override fun hashCode(): Int {
        return lid.hashCode()
    }
}
