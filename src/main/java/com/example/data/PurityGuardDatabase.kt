/*
 * Room database, version 1, over the three entity tables, exposing one DAO.
 */
package com.example.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Setting::class, ActivityLog::class, JournalEntry::class], version = 1, exportSchema = false)
abstract class PurityGuardDatabase : RoomDatabase() {
    abstract fun purityGuardDao(): PurityGuardDao
}
