/*
 * Watches accessibility events and, while protection is on, moves the user away from blocked apps
 * and from browser screens whose visible text contains a blocked keyword. Settings are collected
 * from the repository on an IO coroutine and copied into fields that the event handler reads. On a
 * match the service logs an event through the repository, fires a global HOME or BACK action, then
 * opens BlockedActivity with extras that describe the block. The companion flag is set on connect
 * and cleared on destroy.
 */
package com.example.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.example.data.PurityGuardRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.Locale

class PurityGuardAccessibilityService : AccessibilityService() {

    private lateinit var repository: PurityGuardRepository
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())

    private var blockedAppsList: List<String> = emptyList()
    private var blockedKeywordsList: List<String> = emptyList()
    /**
     * These start empty and false, so nothing is blocked until the first settings emission
     * arrives.
     */
    private var isProtectionEnabled = false

    companion object {
        @Volatile
        var isRunning: Boolean = false
            private set
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        isRunning = true
        repository = PurityGuardRepository.getInstance(this)

        // Start monitoring settings
        serviceScope.launch {
            // Each emission replaces the flag and both lists. A missing key falls back to the
            // default list, while blank entries are dropped, so " a, ,b" becomes ["a","b"] and an
            // empty string gives an empty list.
            repository.allSettings.collect { settings ->
                isProtectionEnabled = settings["is_protection_enabled"] == "true"
                val appsStr = settings["blocked_apps"] ?: "com.reddit.front,org.telegram.messenger,com.twitter.android,com.zhiliaoapp.musically"
                blockedAppsList = appsStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                
                val defaultKeywords = "porn,xxx,nsfw,adult video,hentai,sex cams,free porn,naked,webcam sex"
                val kwStr = settings["blocked_keywords"] ?: defaultKeywords
                blockedKeywordsList = kwStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            }
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Because the flag turns true only inside the collection started after repository is
        // assigned, this early return also keeps the block paths from reaching repository before
        // it is set.
        if (event == null || !isProtectionEnabled) return

        val packageName = event.packageName?.toString() ?: return
        
        // 1. App blocking check
        if (blockedAppsList.contains(packageName)) {
            triggerAppBlock(packageName)
            return
        }

        // 2. Browser URL / Content detection
        if (isBrowserPackage(packageName)) {
            // The active window's root can be null, for example while windows are changing, in
            // which case this event is skipped.
            val rootNode = rootInActiveWindow ?: return
            inspectNodeTree(rootNode, packageName)
        }
    }

    private fun isBrowserPackage(packageName: String): Boolean {
        val browsers = listOf(
            "com.android.chrome",
            "org.mozilla.firefox",
            "com.microsoft.emmx",
            "com.opera.browser",
            "com.sec.android.app.sbrowser",
            "com.brave.browser",
            "com.duckduckgo.mobile.android"
        )
        return browsers.contains(packageName)
    }

    /**
     * Depth-first walk. The text and content description are lowercased with the root locale,
     * while keywords are compared as stored. A return after a match ends only this node's visit;
     * the caller's loop still goes on to sibling nodes, so several matches in one tree can each
     * trigger a block.
     */
    private fun inspectNodeTree(node: AccessibilityNodeInfo?, browserPackage: String) {
        if (node == null) return

        // Check text or content description
        val text = node.text?.toString()?.lowercase(Locale.ROOT)
        val contentDescription = node.contentDescription?.toString()?.lowercase(Locale.ROOT)

        if (!text.isNullOrEmpty()) {
            for (keyword in blockedKeywordsList) {
                if (text.contains(keyword)) {
                    triggerContentBlock(text, browserPackage, "Blocked Keyword Detected: $keyword")
                    return
                }
            }
        }

        if (!contentDescription.isNullOrEmpty()) {
            for (keyword in blockedKeywordsList) {
                if (contentDescription.contains(keyword)) {
                    triggerContentBlock(contentDescription, browserPackage, "Blocked Keyword in Content: $keyword")
                    return
                }
            }
        }

        // Recur children
        for (i in 0 until node.childCount) {
            inspectNodeTree(node.getChild(i), browserPackage)
        }
    }

    private fun triggerAppBlock(packageName: String) {
        Log.d("PurityGuardAccessibility", "Blocking app: $packageName")
        // Logging runs on the IO scope and is not awaited, so the HOME action and launch below
        // happen right away.
        serviceScope.launch {
            repository.logEvent("APP", packageName, "Attempted to open blocked application.")
        }

        // Perform HOME action to immediately hide the application
        performGlobalAction(GLOBAL_ACTION_HOME)

        // Start BlockedActivity immediately
        val intent = Intent(this, BlockedActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("blocked_type", "APP")
            putExtra("blocked_target", packageName)
        }
        startActivity(intent)
    }

    private fun triggerContentBlock(text: String, browserPackage: String, reason: String) {
        Log.d("PurityGuardAccessibility", "Blocking content: $text ($reason)")
        serviceScope.launch {
            // Only the first 100 characters of the matched text are logged, and the same cut goes
            // into the intent extra below.
            repository.logEvent("WEBSITE", text.take(100), "Blocked content inside web browser.")
        }

        // Perform BACK button action to hide the explicit page
        performGlobalAction(GLOBAL_ACTION_BACK)

        // Start BlockedActivity immediately with custom reason
        val intent = Intent(this, BlockedActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("blocked_type", "WEBSITE")
            putExtra("blocked_target", text.take(100))
            putExtra("blocked_reason", reason)
        }
        startActivity(intent)
    }

    override fun onInterrupt() {
        // Only the feedback is interrupted: the service keeps running and blocking.
    }

    override fun onDestroy() {
        isRunning = false
        // Cancelling the scope stops the settings collection and any logEvent coroutines that have
        // not finished.
        serviceScope.cancel()
        super.onDestroy()
    }
}
