/*
 * Robolectric tests for the accessibility-based blocker and the blocked screen it opens. Each test
 * starts from a fresh repository. connect stores the protection flag, attaches the service and
 * waits until it has loaded its keyword list. show sets a window made of the given nodes as the
 * active one and sends a content-changed event for a package. Results are read back from the
 * global actions the service performed, the activities the app started and the targets logged in
 * the repository.
 */
package com.example

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.Application
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.PurityGuardRepository
import com.example.service.BlockedActivity
import com.example.service.PurityGuardAccessibilityService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BlockingTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var repository: PurityGuardRepository
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        repository = freshRepository()
    }

    /** Connects the service and waits for its first settings. */
    private fun connect(protection: Boolean): PurityGuardAccessibilityService {
        // The flag is stored before the service connects, so the first settings the service reads
        // already carry it.
        runBlocking { repository.setProtectionEnabled(protection) }
        val service = connectAccessibilityService()
        // The private keyword list is read by reflection. Waiting for it to be non-empty relies on
        // the default keywords being present, and that is how the test knows settings have
        // arrived.
        val keywords = PurityGuardAccessibilityService::class.java.getDeclaredField("blockedKeywordsList").apply { isAccessible = true }
        waitFor { (keywords.get(service) as List<*>).isNotEmpty() }
        return service
    }

    private fun PurityGuardAccessibilityService.show(packageName: String, vararg nodes: AccessibilityNodeInfo) {
        // A new root is built on each call, so nodes from an earlier show never appear in the next
        // window.
        val root = AccessibilityNodeInfo.obtain()
        nodes.forEach { shadowOf(root).addChild(it) }
        shadowOf(this).setRootInActiveWindow(root)
        // The event carries only the package name; node text reaches the service through
        // rootInActiveWindow.
        onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { this.packageName = packageName })
    }

    private fun node(text: String? = null, description: String? = null) =
        AccessibilityNodeInfo.obtain().apply { this.text = text; contentDescription = description }

    @Test
    fun blockedAppGoesHomeLogsAndShowsBlockedScreen() {
        val service = connect(protection = true)
        service.show("com.reddit.front")
        assertEquals(listOf(GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        val blocked = shadowOf(app).nextStartedActivity
        assertEquals(BlockedActivity::class.java.name, blocked.component!!.className)
        assertEquals("APP", blocked.getStringExtra("blocked_type"))
        assertEquals("com.reddit.front", blocked.getStringExtra("blocked_target"))
        waitFor { "com.reddit.front" in repository.loggedTargets() }
    }

    @Test
    fun browserPageWithKeywordInTextOrDescriptionGoesBack() {
        val service = connect(protection = true)
        service.show("com.android.chrome", node("News"), node("Free PORN clips"))
        service.show("org.mozilla.firefox", node(description = "NSFW gallery"))
        // Browser pages get the back action, not home.
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        assertEquals("Blocked Keyword in Content: nsfw", shadowOf(app).nextStartedActivity.getStringExtra("blocked_reason"))
        val byText = shadowOf(app).nextStartedActivity
        assertEquals("WEBSITE", byText.getStringExtra("blocked_type"))
        assertEquals("free porn clips", byText.getStringExtra("blocked_target"))
        assertEquals("Blocked Keyword Detected: porn", byText.getStringExtra("blocked_reason"))
        waitFor { repository.loggedTargets().containsAll(listOf("free porn clips", "nsfw gallery")) }
    }

    @Test
    fun nothingIsBlockedWithoutReason() {
        val service = connect(protection = true)
        service.show("com.example.notes")
        service.show("com.android.chrome", node("Weather"), node(description = "Home"))
        service.show("com.example.reader", node("free porn"))
        connect(protection = false).show("com.reddit.front")
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun destroyedServiceStopsWatchingSettings() {
        val service = connect(protection = true)
        service.onDestroy()
        val scope = PurityGuardAccessibilityService::class.java.getDeclaredField("serviceScope").apply { isAccessible = true }
        assertFalse((scope.get(service) as CoroutineScope).isActive)
    }

    @Test
    fun blockedScreenShowsAppBlockAndOpensMainInFreshTask() {
        val intent = Intent(app, BlockedActivity::class.java)
            .putExtra("blocked_type", "APP").putExtra("blocked_target", "com.reddit.front")
        ActivityScenario.launch<BlockedActivity>(intent)
        rule.onNodeWithText("App blocked").assertExists()
        rule.onNodeWithText("com.reddit.front").assertExists()
        rule.onNodeWithText("PurityGuard Parental & Self Protection Rules").assertExists()
        rule.onNodeWithText("Open PurityGuard").performClick()
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags)
    }

    @Test
    fun blockedScreenWithoutExtrasShowsWebsiteAndGoesHome() {
        ActivityScenario.launch(BlockedActivity::class.java)
        rule.onNodeWithText("Website blocked").assertExists()
        rule.onNodeWithText("Unknown").assertExists()
        rule.onNodeWithText("Go to home screen").performClick()
        val home = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    }
}
