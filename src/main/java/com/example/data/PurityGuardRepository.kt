/*
 * Keeps the app's settings, activity log and journal entries in a Room database through one DAO.
 * It offers Flows that callers can observe and suspend functions for one-off reads and writes.
 * Every setting is a string row under a fixed key, and the typed accessors convert booleans,
 * comma-joined lists and millisecond timestamps to and from that string. When a key has no row,
 * the accessor falls back to a default. Callers get the shared repository through getInstance.
 */
package com.example.data

import android.content.Context
import androidx.room.Room
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PurityGuardRepository(private val dao: PurityGuardDao) {

    /**
     * The map is rebuilt on each emission of the settings list, and with duplicate keys associate
     * keeps the last one.
     */
    val allSettings: Flow<Map<String, String>> = dao.getAllSettingsFlow().map { list ->
        list.associate { it.key to it.value }
    }

    val allLogs: Flow<List<ActivityLog>> = dao.getAllLogsFlow()
    val allJournals: Flow<List<JournalEntry>> = dao.getAllJournalsFlow()

    suspend fun getSetting(key: String, defaultValue: String): String {
        // A stored value, even an empty one, wins over the default, so only a missing row yields
        // defaultValue.
        return dao.getSettingByKey(key)?.value ?: defaultValue
    }

    suspend fun saveSetting(key: String, value: String) {
        dao.insertSetting(Setting(key, value))
    }

    suspend fun removeSetting(key: String) {
        dao.deleteSetting(key)
    }

    /**
     * An empty stored pin is read as no pin and returns null.
     */
    suspend fun getPin(): String? = getSetting("pin", "").takeIf { it.isNotEmpty() }

    suspend fun setPin(pin: String) = saveSetting("pin", pin)

    /**
     * Any stored value other than exactly "true" counts as disabled.
     */
    suspend fun isProtectionEnabled(): Boolean = getSetting("is_protection_enabled", "false") == "true"

    suspend fun setProtectionEnabled(enabled: Boolean) = saveSetting("is_protection_enabled", enabled.toString())

    suspend fun getDnsProvider(): String = getSetting("dns_provider", "Cloudflare Family")

    suspend fun setDnsProvider(provider: String) = saveSetting("dns_provider", provider)

    suspend fun getBlockedApps(): List<String> {
        val appsStr = getSetting("blocked_apps", "com.reddit.front,org.telegram.messenger,com.twitter.android,com.zhiliaoapp.musically")
        // Entries are trimmed and blanks dropped, so "a, ,b" gives [a, b]. A stored empty string
        // means no apps rather than the defaults.
        return if (appsStr.isEmpty()) emptyList() else appsStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * A name containing a comma would come back as several entries.
     */
    suspend fun setBlockedApps(apps: List<String>) = saveSetting("blocked_apps", apps.joinToString(","))

    suspend fun getBlockedKeywords(): List<String> {
        val defaultKeywords = "porn,xxx,nsfw,adult video,hentai,sex cams,free porn,naked,webcam sex"
        val kwStr = getSetting("blocked_keywords", defaultKeywords)
        return if (kwStr.isEmpty()) emptyList() else kwStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }

    suspend fun setBlockedKeywords(keywords: List<String>) = saveSetting("blocked_keywords", keywords.joinToString(","))

    suspend fun getStreakStartDate(): Long {
        val str = getSetting("streak_start_date", "")
        // With no stored date, the streak starts now and is saved.
        return if (str.isEmpty()) {
            val now = System.currentTimeMillis()
            saveSetting("streak_start_date", now.toString())
            now
        } else {
            // A non-numeric stored value falls back to the current time without being saved, so
            // each call returns a fresh time.
            str.toLongOrNull() ?: System.currentTimeMillis()
        }
    }

    suspend fun resetStreak() {
        saveSetting("streak_start_date", System.currentTimeMillis().toString())
    }

    suspend fun logEvent(eventType: String, target: String, description: String) {
        dao.insertLog(ActivityLog(eventType = eventType, targetName = target, description = description))
    }

    suspend fun clearLogs() {
        dao.clearAllLogs()
    }

    suspend fun addJournal(rating: Int, content: String, triggerWarning: Boolean) {
        dao.insertJournal(JournalEntry(rating = rating, content = content, triggerWarning = triggerWarning))
    }

    companion object {
        @Volatile
        private var INSTANCE: PurityGuardRepository? = null

        fun getInstance(context: Context): PurityGuardRepository {
            // A set instance is returned without taking the lock; otherwise the database and
            // repository are built inside the companion's lock.
            return INSTANCE ?: synchronized(this) {
                // applicationContext keeps the database from holding on to the caller's Activity
                // or Service.
                val db = Room.databaseBuilder(
                    context.applicationContext,
                    PurityGuardDatabase::class.java,
                    "purityguard_database"
                ).build()
                val repo = PurityGuardRepository(db.purityGuardDao())
                INSTANCE = repo
                repo
            }
        }
    }
}
