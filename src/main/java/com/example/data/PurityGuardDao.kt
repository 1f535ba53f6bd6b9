/*
 * Room queries for the three tables. Settings and both lists stream as flows that re-emit on
 * change, while single settings are read, saved and deleted by key.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PurityGuardDao {
    @Query("SELECT * FROM settings")
    fun getAllSettingsFlow(): Flow<List<Setting>>

    /**
     * key is quoted because KEY is an SQL keyword.
     */
    @Query("SELECT * FROM settings WHERE `key` = :key")
    suspend fun getSettingByKey(key: String): Setting?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSetting(setting: Setting)

    @Query("DELETE FROM settings WHERE `key` = :key")
    suspend fun deleteSetting(key: String)

    // Newest first; the id breaks ties between entries written in the same millisecond.
    @Query("SELECT * FROM activity_logs ORDER BY timestamp DESC, id DESC")
    fun getAllLogsFlow(): Flow<List<ActivityLog>>

    @Insert
    suspend fun insertLog(log: ActivityLog)

    @Query("DELETE FROM activity_logs")
    suspend fun clearAllLogs()

    /**
     * Same newest-first order and id tie-break as the activity log.
     */
    @Query("SELECT * FROM journal_entries ORDER BY timestamp DESC, id DESC")
    fun getAllJournalsFlow(): Flow<List<JournalEntry>>

    @Insert
    suspend fun insertJournal(entry: JournalEntry)
}
