/*
 * End-to-end Robolectric tests of MainActivity. Each test seeds settings into a fresh repository
 * before launching, then drives the Compose tree through scroll-and-act helpers. It waits with
 * until for both the screen and the repository state. Seeding is_first_launch as false with no PIN
 * goes straight to the dashboard, while also seeding a PIN brings up the lock screen. The scenario
 * is closed after every test.
 */
package com.example

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.PurityGuardRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.TimeUnit

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var repository: PurityGuardRepository
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        repository = freshRepository()
    }

    @After
    fun tearDown() {
        // Every test calls launch, directly or through dashboard, so scenario is always set by
        // this point.
        scenario.close()
    }

    private fun launch(vararg settings: Pair<String, String>) {
        runBlocking { settings.forEach { (key, value) -> repository.saveSetting(key, value) } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun dashboard(vararg settings: Pair<String, String>) {
        // Waiting for the Streak heading makes sure the dashboard, not a PIN screen, is up before
        // the test acts.
        launch("is_first_launch" to "false", *settings)
        shown("Streak")
    }

    /** Waits for the view model's work, whose steps run on the main looper, and for the screen. */
    private fun until(check: suspend () -> Boolean) = rule.waitUntil(10_000) {
        // Robolectric's main looper is paused by default, so it is idled on each poll to let that
        // work advance; the check may suspend and therefore runs inside runBlocking.
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { check() }
    }

    /**
     * fetchSemanticsNodes returns an empty list instead of throwing when nothing matches, so it
     * can be polled.
     */
    private fun shown(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The dashboard scrolls, so the node is first brought into view; the click goes through the
     * node's OnClick semantics action rather than touch input.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Fields are found by their label text, which must match exactly one node.
     */
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performScrollTo().performTextInput(text)

    @Test
    fun onboardingSavesPinAndFirstSettingsThenShowsDashboard() {
        launch()
        shown("Welcome to PurityGuard")
        rule.onNodeWithText("PIN").performTextInput("1234")
        rule.onNodeWithText("Choose a PIN").performClick()
        shown("Streak")
        runBlocking {
            assertEquals("1234", repository.getPin())
            assertEquals("false", repository.getSetting("is_first_launch", ""))
            assertFalse(repository.isProtectionEnabled())
            assertTrue(repository.getSetting("streak_start_date", "").isNotEmpty())
            assertTrue("INITIALIZE" in repository.loggedTargets())
        }
    }

    @Test
    fun laterLaunchRefusesWrongPinAndTakesTheRightOne() {
        launch("is_first_launch" to "false", "pin" to "1234")
        shown("PurityGuard is locked")
        rule.onNodeWithText("PIN").performTextInput("0000")
        rule.onNodeWithText("Unlock").performClick()
        shown("Wrong PIN")
        until { "TAMPER" in repository.loggedTargets() }
        rule.onNodeWithText("PIN").performTextClearance()
        rule.onNodeWithText("PIN").performTextInput("1234")
        rule.onNodeWithText("Unlock").performClick()
        shown("Streak")
    }

    @Test
    fun protectionSwitchStartsVpnAfterConsentAndStatesRefreshOnResume() {
        dashboard()
        val consent = Intent("android.net.vpn.PREPARE")
        ShadowVpnService.setPrepareResult(consent)
        click("Family DNS protection")
        scenario.onActivity {
            assertEquals(consent.action, shadowOf(it).nextStartedActivityForResult.intent.action)
            shadowOf(it).receiveResult(consent, Activity.RESULT_OK, null)
        }
        until { repository.isProtectionEnabled() }
        assertEquals("com.example.vpn.START", shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService.action)
        click("Open accessibility settings")
        scenario.onActivity { assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(it).nextStartedActivity.action) }
        val accessibility = connectAccessibilityService()
        // Dropping to STARTED and back to RESUMED runs onResume, which refreshes the status flows.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        shown("Accessibility service: running")
        // Once the accessibility service is destroyed, another resume must turn the text back to
        // not enabled.
        accessibility.onDestroy()
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        shown("Accessibility service: not enabled")
    }

    @Test
    fun streakShowsCleanDaysAndResets() {
        // The start is stored as milliseconds three days back, which the dashboard shows as 3
        // clean days; resetting shows 0 and logs STREAK_RESET.
        dashboard("streak_start_date" to (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).toString())
        shown("3 clean days")
        click("Reset streak")
        shown("0 clean days")
        until { "STREAK_RESET" in repository.loggedTargets() }
    }

    @Test
    fun dnsProviderPickIsSaved() {
        dashboard()
        click("NextDNS")
        until { repository.getDnsProvider() == "NextDNS" && "DNS_CHANGE" in repository.loggedTargets() }
    }

    @Test
    fun blockedAppsAddRemoveAndIgnoreDuplicates() {
        dashboard()
        type("New app", "com.twitter.android")
        click("Block app")
        type("New app", "com.example.game")
        click("Block app")
        until { "com.example.game" in repository.getBlockedApps() }
        assertEquals(1, runBlocking { repository.getBlockedApps() }.count { it == "com.twitter.android" })
        rule.onNodeWithContentDescription("Remove com.reddit.front").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        until { "com.reddit.front" !in repository.getBlockedApps() }
    }

    @Test
    fun blockedKeywordsAreStoredLowercasedAndRemoved() {
        dashboard()
        type("New keyword", "Gambling")
        click("Block keyword")
        until { rule.onAllNodesWithContentDescription("Remove gambling").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Remove gambling").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        until { "gambling" !in repository.getBlockedKeywords() }
    }

    @Test
    fun journalEntryIsSavedAndListed() {
        dashboard()
        type("Reflection", "Held firm today")
        click("Trigger warning")
        // The journal slider is the only node with a SetProgress action; setting it to 5 gives
        // rating 5.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        click("Save reflection")
        shown("5/5 (trigger warning): Held firm today")
        val entry = runBlocking { repository.allJournals.first().single() }
        assertEquals(5, entry.rating)
        assertTrue(entry.triggerWarning)
    }

    @Test
    fun activityLogIsListedAndCleared() {
        // Logged before launch, so the entry is already listed when the dashboard appears; after
        // clearing, only the LOGS_CLEARED entry remains.
        runBlocking { repository.logEvent("APP", "com.reddit.front", "Attempted to open blocked application.") }
        dashboard()
        shown("APP com.reddit.front: Attempted to open blocked application.")
        click("Clear log")
        until { repository.loggedTargets() == listOf("LOGS_CLEARED") }
    }

    @Test
    fun preferenceSwitchesToggleSettings() {
        dashboard()
        // Both keys start unset in a fresh repository and must read "true" after one click each.
        click("Notifications")
        click("Dark mode")
        until { repository.getSetting("notifications_enabled", "") == "true" && repository.getSetting("dark_mode_enabled", "") == "true" }
    }

    @Test
    fun pinIsChanged() {
        dashboard()
        // On the dashboard, the change-PIN field is the only one labelled PIN.
        type("PIN", "9999")
        click("Save PIN")
        until { repository.getPin() == "9999" && "PIN_CHANGE" in repository.loggedTargets() }
    }
}
