/*
 * Room entities. Settings are string key-value rows keyed by key; log and journal rows get a
 * Room-assigned id when left at 0, and a timestamp taken when the object is built.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "settings")
data class Setting(
    @PrimaryKey val key: String,
    val value: String
)

@Entity(tableName = "activity_logs")
data class ActivityLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val eventType: String,
    val targetName: String,
    val description: String,
    val timestamp: Long = System.currentTimeMillis()
)

@Entity(tableName = "journal_entries")
data class JournalEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val rating: Int,
    val content: String,
    val triggerWarning: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
