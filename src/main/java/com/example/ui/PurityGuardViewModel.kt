/*
 * Drives the app's screen navigation, security PIN, protection switch and blocking rules on top of
 * a shared repository. On creation it chooses the first screen from stored settings and the PIN,
 * and it republishes the repository's settings, log and journal flows as StateFlows for the UI.
 * Protection is switched by sending start or stop intents to the VPN service, then re-reading the
 * services' static running flags after a short delay. Rule and setting edits each read the stored
 * value, change it, write it back and add an activity log entry.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ActivityLog
import com.example.data.JournalEntry
import com.example.data.PurityGuardRepository
import com.example.service.PurityGuardAccessibilityService
import com.example.vpn.PurityGuardVpnService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PurityGuardViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PurityGuardRepository.getInstance(application)
    /**
     * Used by changeDnsProvider; the start, stop and toggle methods use the context passed in
     * instead.
     */
    private val context = application.applicationContext

    // Navigation State
    private val _currentScreen = MutableStateFlow("checking") // "checking", "onboarding", "pin_unlock", "dashboard"
    /**
     * The screen is a plain string, and navigateTo sets whatever it is given without checking it
     * against the values listed above.
     */
    val currentScreen: StateFlow<String> = _currentScreen.asStateFlow()

    // Flow collectors cached as StateFlows
    val settingsState: StateFlow<Map<String, String>> = repository.allSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /**
     * WhileSubscribed(5000) keeps collecting the repository for 5 seconds after the last
     * subscriber leaves; until the first emission the value is the empty list.
     */
    val logsState: StateFlow<List<ActivityLog>> = repository.allLogs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val journalsState: StateFlow<List<JournalEntry>> = repository.allJournals
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Real-Time Service Tracking
    private val _vpnServiceActive = MutableStateFlow(false)
    /**
     * Not a live stream: it changes only when refreshServiceStatuses runs.
     */
    val vpnServiceActive: StateFlow<Boolean> = _vpnServiceActive.asStateFlow()

    private val _accessibilityServiceActive = MutableStateFlow(false)
    val accessibilityServiceActive: StateFlow<Boolean> = _accessibilityServiceActive.asStateFlow()

    /**
     * Because checkInitialFlowState only launches a coroutine, the screen stays "checking" until
     * the repository reads finish.
     */
    init {
        checkInitialFlowState()
        refreshServiceStatuses()
    }

    fun checkInitialFlowState() {
        viewModelScope.launch {
            // A missing key defaults to "true", so a fresh install opens onboarding; any stored
            // value other than "true" counts as already set up.
            val isFirstLaunch = repository.getSetting("is_first_launch", "true") == "true"
            val hasPin = repository.getPin() != null

            if (isFirstLaunch) {
                _currentScreen.value = "onboarding"
            } else {
                // Return to PIN Unlock if secured, or straight to dashboard
                if (hasPin) {
                    _currentScreen.value = "pin_unlock"
                } else {
                    _currentScreen.value = "dashboard"
                }
            }
        }
    }

    /**
     * Reads the services' static state once; nothing here listens for later changes, so call it
     * again to pick up a service that stopped on its own.
     */
    fun refreshServiceStatuses() {
        _vpnServiceActive.value = PurityGuardVpnService.isRunning()
        _accessibilityServiceActive.value = PurityGuardAccessibilityService.isRunning
    }

    fun navigateTo(screen: String) {
        _currentScreen.value = screen
    }

    // Accountability & Settings Utilities
    fun completeOnboarding(pin: String) {
        viewModelScope.launch {
            // The PIN is stored before is_first_launch is cleared, so if the coroutine is
            // cancelled between these writes, the next launch still shows onboarding.
            repository.setPin(pin)
            repository.saveSetting("is_first_launch", "false")
            repository.saveSetting("is_protection_enabled", "false") // Protection starts disabled
            repository.saveSetting("notifications_enabled", "true")
            repository.saveSetting("dark_mode_enabled", "true")
            repository.resetStreak()
            repository.logEvent("SYSTEM", "INITIALIZE", "PurityGuard initial setup complete.")
            // The dashboard is shown only after every write above has finished.
            _currentScreen.value = "dashboard"
        }
    }

    fun authenticatePin(enteredPin: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
        viewModelScope.launch {
            val correctPin = repository.getPin()
            // If no PIN is stored, correctPin is null and never equals the non-null entry, so
            // every attempt fails and logs a TAMPER event.
            if (correctPin == enteredPin) {
                onSuccess()
            } else {
                repository.logEvent("SYSTEM", "TAMPER", "Unauthorized attempt to bypass or configure settings.")
                onFailure()
            }
        }
    }

    fun changePin(newPin: String) {
        viewModelScope.launch {
            repository.setPin(newPin)
            repository.logEvent("SYSTEM", "PIN_CHANGE", "Protection security PIN updated.")
        }
    }

    // Protection Toggle & Service Control
    fun toggleProtection(context: Context) {
        viewModelScope.launch {
            // The choice comes from the stored flag, not from whether the service is running.
            val currentEnabled = repository.isProtectionEnabled()
            if (currentEnabled) {
                stopVpnService(context)
            } else {
                startVpnService(context)
            }
        }
    }

    fun startVpnService(context: Context) {
        viewModelScope.launch {
            val intent = Intent(context, PurityGuardVpnService::class.java).apply {
                action = PurityGuardVpnService.ACTION_START
            }
            // From Android O a service started from the background must be started with
            // startForegroundService and must then call startForeground itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            // The flag is set as soon as the intent is sent, whether or not the service actually
            // starts.
            repository.setProtectionEnabled(true)
            // The service may not have updated its running state yet, so the status is read again
            // after the wait.
            delay(200) // Short wait before re-reading the service state
            refreshServiceStatuses()
        }
    }

    fun stopVpnService(context: Context) {
        viewModelScope.launch {
            val intent = Intent(context, PurityGuardVpnService::class.java).apply {
                action = PurityGuardVpnService.ACTION_STOP
            }
            // Stopping sends ACTION_STOP through startService rather than calling stopService, so
            // the service handles its own shutdown.
            context.startService(intent)
            repository.setProtectionEnabled(false)
            delay(200)
            refreshServiceStatuses()
        }
    }

    fun changeDnsProvider(provider: String) {
        viewModelScope.launch {
            repository.setDnsProvider(provider)
            repository.logEvent("SYSTEM", "DNS_CHANGE", "Secure DNS provider changed to $provider.")
            // Restart the running service so the new provider is applied.
            if (vpnServiceActive.value) {
                val intentStop = Intent(context, PurityGuardVpnService::class.java).apply {
                    action = PurityGuardVpnService.ACTION_STOP
                }
                context.startService(intentStop)
                // Leaves 300 ms for the stop to take effect before the start intent is sent.
                delay(300)
                val intentStart = Intent(context, PurityGuardVpnService::class.java).apply {
                    action = PurityGuardVpnService.ACTION_START
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intentStart)
                } else {
                    context.startService(intentStart)
                }
            }
        }
    }

    fun addBlockedApp(packageName: String) {
        viewModelScope.launch {
            val current = repository.getBlockedApps().toMutableList()
            // A package already in the list is skipped, and nothing is saved or logged for it.
            if (!current.contains(packageName)) {
                current.add(packageName)
                repository.setBlockedApps(current)
                repository.logEvent("SYSTEM", "APP_RULE_ADDED", "Blocked package added: $packageName")
            }
        }
    }

    fun removeBlockedApp(packageName: String) {
        viewModelScope.launch {
            val current = repository.getBlockedApps().toMutableList()
            // remove returns false when the package is absent, so nothing is saved or logged then.
            if (current.remove(packageName)) {
                repository.setBlockedApps(current)
                repository.logEvent("SYSTEM", "APP_RULE_REMOVED", "Blocked package removed: $packageName")
            }
        }
    }

    fun addBlockedKeyword(keyword: String) {
        viewModelScope.launch {
            val current = repository.getBlockedKeywords().toMutableList()
            // Keywords are stored lowercased, so "Foo" and "foo" count as the same keyword; the
            // log keeps the text as entered.
            if (!current.contains(keyword.lowercase())) {
                current.add(keyword.lowercase())
                repository.setBlockedKeywords(current)
                repository.logEvent("SYSTEM", "KEYWORD_RULE_ADDED", "Blocked keyword added: '$keyword'")
            }
        }
    }

    fun removeBlockedKeyword(keyword: String) {
        viewModelScope.launch {
            val current = repository.getBlockedKeywords().toMutableList()
            // Matches on the lowercased form, so any casing of a stored keyword removes it.
            if (current.remove(keyword.lowercase())) {
                repository.setBlockedKeywords(current)
                repository.logEvent("SYSTEM", "KEYWORD_RULE_REMOVED", "Blocked keyword removed: '$keyword'")
            }
        }
    }

    fun getCleanDaysStreak(): Int {
        // Reads the cached settings, which are an empty map until the flow has emitted, so an
        // early call returns 0.
        val startDateStr = settingsState.value["streak_start_date"] ?: return 0
        val startDate = startDateStr.toLongOrNull() ?: return 0
        val diffMs = System.currentTimeMillis() - startDate
        // toDays truncates: a start 3 days and 5 hours ago gives 3. A start time in the future
        // gives a negative count, which is raised to 0.
        return TimeUnit.MILLISECONDS.toDays(diffMs).toInt().coerceAtLeast(0)
    }

    fun resetStreak() {
        viewModelScope.launch {
            repository.resetStreak()
            repository.logEvent("SYSTEM", "STREAK_RESET", "Accountability streak restarted.")
        }
    }

    fun addJournalEntry(rating: Int, content: String, triggerWarning: Boolean) {
        viewModelScope.launch {
            repository.addJournal(rating, content, triggerWarning)
            repository.logEvent("SYSTEM", "JOURNAL_ADD", "Reflection entry saved.")
        }
    }

    fun clearLogs() {
        viewModelScope.launch {
            repository.clearLogs()
            // The clear runs first, so right after it the log holds only this entry.
            repository.logEvent("SYSTEM", "LOGS_CLEARED", "Activity log archives cleared.")
        }
    }

    fun toggleSetting(key: String, defaultValue: String = "false") {
        viewModelScope.launch {
            val current = repository.getSetting(key, defaultValue)
            // Any value other than "true" flips to "true"; with the default "false", a missing key
            // becomes "true".
            val next = if (current == "true") "false" else "true"
            repository.saveSetting(key, next)
            repository.logEvent("SYSTEM", "SETTING_TOGGLE", "Preference changed: $key to $next")
        }
    }
}
