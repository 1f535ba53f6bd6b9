/*
 * Checks the repository's storage rules directly, each test on a fresh repository inside
 * runBlocking. The rules covered are defaults for missing blocked lists, the empty PIN, non-true
 * protection values, a streak start created only once, and newest-first logs and journals.
 */
package com.example

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.PurityGuardRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PurityGuardRepositoryTest {
    private lateinit var repository: PurityGuardRepository

    @Before
    fun setUp() {
        repository = freshRepository()
    }

    @Test
    fun blockedListsGiveDefaultsWhenMissingAndNoneWhenStoredEmpty() = runBlocking {
        assertTrue("com.reddit.front" in repository.getBlockedApps())
        assertTrue("porn" in repository.getBlockedKeywords())
        repository.setBlockedApps(emptyList())
        repository.setBlockedKeywords(emptyList())
        assertEquals(emptyList<String>(), repository.getBlockedApps())
        assertEquals(emptyList<String>(), repository.getBlockedKeywords())
    }

    @Test
    fun emptyPinIsNoPinAndOnlyTrueEnablesProtection() = runBlocking {
        repository.setPin("")
        assertNull(repository.getPin())
        repository.setPin("1234")
        assertEquals("1234", repository.getPin())
        repository.saveSetting("is_protection_enabled", "yes")
        assertFalse(repository.isProtectionEnabled())
        repository.setProtectionEnabled(true)
        assertTrue(repository.isProtectionEnabled())
    }

    @Test
    fun streakStartIsSavedOnceAndAnUnparseableOneIsNotSaved() = runBlocking {
        val start = repository.getStreakStartDate()
        Thread.sleep(5)
        assertEquals(start, repository.getStreakStartDate())
        repository.saveSetting("streak_start_date", "soon")
        repository.getStreakStartDate()
        assertEquals("soon", repository.getSetting("streak_start_date", ""))
    }

    @Test
    fun logsAndJournalsComeBackNewestFirstAndLogsClear() = runBlocking {
        repository.logEvent("SYSTEM", "FIRST", "first")
        repository.logEvent("APP", "SECOND", "second")
        repository.addJournal(2, "older", false)
        repository.addJournal(5, "newer", true)
        assertEquals(listOf("SECOND", "FIRST"), repository.loggedTargets())
        assertEquals(listOf("newer", "older"), repository.allJournals.first().map { it.content })
        repository.clearLogs()
        assertEquals(emptyList<String>(), repository.loggedTargets())
    }
}
