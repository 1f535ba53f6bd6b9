/*
 * Hosts the app's Compose UI. It collects the view model's settings map and current screen name,
 * picks a dark or light Material theme from the stored dark-mode flag, and routes to the
 * onboarding PIN screen, the unlock PIN screen, the dashboard or a spinner. The dashboard reads
 * the blocked lists from the repository, reloads them when the settings map changes, and hands
 * every user action to the view model. Turning protection on goes through Android's VPN consent
 * dialog first. onResume refreshes the service status flows, so the status lines catch changes
 * made in system settings.
 */
package com.example

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.data.PurityGuardRepository
import com.example.ui.PurityGuardViewModel

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance outlives configuration changes and every
     * composable below reads the same state flows.
     */
    private val viewModel: PurityGuardViewModel by viewModels()

    // The switch turns protection on only once Android has the user's VPN consent.
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Any other result, such as the user dismissing the dialog, leaves protection as it was.
        // The launcher is registered while the activity is being constructed, which meets the rule
        // that registration happens before the activity is started.
        if (it.resultCode == RESULT_OK) viewModel.toggleProtection(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, which is why the dashboard and PIN columns apply
        // safeDrawingPadding.
        enableEdgeToEdge()
        setContent {
            val settings by viewModel.settingsState.collectAsState()
            val screen by viewModel.currentScreen.collectAsState()
            // Only the exact string "true" selects the dark scheme; a missing key or any other
            // value gives the light one.
            MaterialTheme(colorScheme = if (settings["dark_mode_enabled"] == "true") darkColorScheme() else lightColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    // Any screen name other than the three handled below shows a centred progress
                    // indicator.
                    when (screen) {
                        "onboarding" -> PinScreen(R.drawable.img_hero_shield, "Welcome to PurityGuard", "Choose a PIN", null) {
                            // The typed PIN goes to completeOnboarding; MainActivityTest expects
                            // it to be stored, first-launch settings to be recorded and the
                            // dashboard to follow.
                            viewModel.completeOnboarding(it)
                        }
                        "pin_unlock" -> {
                            // Nothing resets this flag, so after one wrong PIN the error stays
                            // visible until a right PIN navigates away.
                            var wrongPin by remember { mutableStateOf(false) }
                            PinScreen(R.drawable.img_app_icon, "PurityGuard is locked", "Unlock", "Wrong PIN".takeIf { wrongPin }) {
                                // authenticatePin takes a success and a failure callback. Success
                                // switches to the dashboard, while failure only raises the error
                                // flag and leaves the typed PIN in the field.
                                viewModel.authenticatePin(it, { viewModel.navigateTo("dashboard") }, { wrongPin = true })
                            }
                        }
                        "dashboard" -> Dashboard(settings)
                        else -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // After the user returns from the accessibility settings opened on the dashboard, this
        // refresh makes the running or not-enabled text reflect the change.
        viewModel.refreshServiceStatuses()
    }

    @Composable
    private fun Dashboard(settings: Map<String, String>) {
        // Looked up on every recomposition of the dashboard; the two lists below read from it
        // directly rather than through the view model.
        val repository = PurityGuardRepository.getInstance(this)
        // produceState starts with an empty list and reruns its loader each time the settings map
        // changes. The list stays empty until the first load ends, and later adds and removes
        // appear once settings emit again.
        val apps by produceState(emptyList(), settings) { value = repository.getBlockedApps() }
        val keywords by produceState(emptyList(), settings) { value = repository.getBlockedKeywords() }
        // With no stored provider, the first option shows as selected.
        val provider = settings["dns_provider"] ?: "Cloudflare Family"
        val vpnActive by viewModel.vpnServiceActive.collectAsState()
        val accessibilityActive by viewModel.accessibilityServiceActive.collectAsState()
        Column(Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Heading("Protection")
            // The switch mirrors the stored is_protection_enabled value, not the live VPN state;
            // the status text below reports the service itself.
            SwitchRow("Family DNS protection", settings["is_protection_enabled"] == "true") {
                // VpnService.prepare returns an intent when the user still has to grant VPN
                // consent and null when consent is already granted. The toggle therefore either
                // waits for the dialog result above or runs at once. The check runs when turning
                // off as well as on.
                val consent = VpnService.prepare(this@MainActivity)
                if (consent != null) vpnConsent.launch(consent) else viewModel.toggleProtection(this@MainActivity)
            }
            Text("VPN: " + if (vpnActive) "running" else "stopped")
            Text("Accessibility service: " + if (accessibilityActive) "running" else "not enabled")
            // Only the user can enable an accessibility service, so this button just opens the
            // system screen; onResume picks up the outcome.
            Button({ startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }) { Text("Open accessibility settings") }

            Heading("Streak")
            // Recomputed whenever the dashboard recomposes. With a stored start three days back,
            // the text reads 3 clean days.
            Text("${viewModel.getCleanDaysStreak()} clean days")
            Button({ viewModel.resetStreak() }) { Text("Reset streak") }

            Heading("DNS provider")
            // Selection is by exact string equality with the stored provider, so a stored name
            // outside these four leaves every button clear.
            for (option in listOf("Cloudflare Family", "AdGuard Family", "NextDNS", "CleanBrowsing")) {
                // The whole row is the click target and the RadioButton has no handler, so tapping
                // the label also selects. Tapping the already selected option calls
                // changeDnsProvider again.
                Row(Modifier.selectable(option == provider) { viewModel.changeDnsProvider(option) }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(option == provider, null)
                    Text(option)
                }
            }

            // Apps and keywords share one list widget. Normalising is left to the view model;
            // MainActivityTest expects keywords to be stored lowercased.
            RuleList("app", apps, viewModel::addBlockedApp, viewModel::removeBlockedApp)
            RuleList("keyword", keywords, viewModel::addBlockedKeyword, viewModel::removeBlockedKeyword)

            Heading("Journal")
            // Journal draft state lives in remember, so it survives recomposition but not activity
            // recreation; the rating starts at the middle value of 3.
            var rating by remember { mutableFloatStateOf(3f) }
            var reflection by remember { mutableStateOf("") }
            var triggerWarning by remember { mutableStateOf(false) }
            Text("Rating: ${rating.toInt()} of 5")
            // Three steps split 1..5 into four equal gaps, so the thumb snaps to 1, 2, 3, 4 or 5
            // and toInt never drops a fraction.
            Slider(rating, { rating = it }, valueRange = 1f..5f, steps = 3)
            OutlinedTextField(reflection, { reflection = it }, label = { Text("Reflection") })
            Row(Modifier.toggleable(triggerWarning) { triggerWarning = it }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(triggerWarning, null)
                Text("Trigger warning")
            }
            // Saves the rating as a whole number, then clears only the reflection text; the rating
            // and trigger-warning flag carry over to the next entry. The button stays disabled
            // until the text holds a non-whitespace character.
            Button({ viewModel.addJournalEntry(rating.toInt(), reflection, triggerWarning); reflection = "" }, enabled = reflection.isNotBlank()) {
                Text("Save reflection")
            }
            // Entries arrive newest first from the DAO ordering. Each one renders as rating/5, an
            // optional trigger-warning marker, then the text, e.g. 5/5 (trigger warning): Held
            // firm today.
            viewModel.journalsState.collectAsState().value.forEach {
                Text("${it.rating}/5${if (it.triggerWarning) " (trigger warning)" else ""}: ${it.content}")
            }

            Heading("Activity log")
            // MainActivityTest expects a single LOGS_CLEARED entry to remain after clearing.
            Button({ viewModel.clearLogs() }) { Text("Clear log") }
            viewModel.logsState.collectAsState().value.forEach { Text("${it.eventType} ${it.targetName}: ${it.description}") }

            Heading("Preferences")
            // toggleSetting flips the named key, and from an unset key both switches go to "true".
            // The dark-mode key also drives the theme choice at the top of setContent.
            SwitchRow("Notifications", settings["notifications_enabled"] == "true") { viewModel.toggleSetting("notifications_enabled") }
            SwitchRow("Dark mode", settings["dark_mode_enabled"] == "true") { viewModel.toggleSetting("dark_mode_enabled") }

            Heading("Change PIN")
            // Any non-empty text is accepted; the number keyboard only suggests digits and nothing
            // filters out other characters. The field clears right after the save call.
            var newPin by remember { mutableStateOf("") }
            PinField(newPin) { newPin = it }
            Button({ viewModel.changePin(newPin); newPin = "" }, enabled = newPin.isNotEmpty()) { Text("Save PIN") }
        }
    }
}

/**
 * Full-screen PIN entry shared by onboarding and unlock. The typed PIN lives in local state, the
 * submit button stays disabled while it is empty, and the error line appears only when error is
 * non-null. The field is never cleared here.
 */
@Composable
private fun PinScreen(image: Int, title: String, action: String, error: String?, onSubmit: (String) -> Unit) {
    // Each call site in the when gets its own remembered PIN, so text typed during onboarding does
    // not carry over to the unlock screen.
    var pin by remember { mutableStateOf("") }
    Column(
        Modifier.safeDrawingPadding().padding(24.dp).fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(image), null, Modifier.size(96.dp))
        Text(title, style = MaterialTheme.typography.headlineSmall)
        PinField(pin) { pin = it }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button({ onSubmit(pin) }, enabled = pin.isNotEmpty()) { Text(action) }
    }
}

@Composable
private fun PinField(pin: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        pin, onChange, label = { Text("PIN") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
    )
}

@Composable
private fun Heading(title: String) {
    Text(title, Modifier.padding(top = 24.dp, bottom = 8.dp), style = MaterialTheme.typography.titleLarge)
}

/**
 * The row carries the toggle and the Switch has no handler, so one tap anywhere runs onToggle
 * once. onToggle receives no new value: callers flip the stored setting, and the switch only moves
 * once that setting comes back through settingsState.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    Row(Modifier.toggleable(checked) { onToggle() }, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}

/** A blocked list as stored, a remove button per entry, and a field with an add button. */
@Composable
private fun RuleList(kind: String, entries: List<String>, onAdd: (String) -> Unit, onRemove: (String) -> Unit) {
    // Each RuleList call keeps its own draft text, so the app and keyword fields are independent.
    var entry by remember { mutableStateOf("") }
    Heading("Blocked ${kind}s")
    entries.forEach {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(it, Modifier.weight(1f))
            // The description is Remove followed by the entry, so each button has a distinct
            // accessible name; the tests use it to find the button.
            IconButton({ onRemove(it) }) { Icon(Icons.Filled.Delete, "Remove $it") }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(entry, { entry = it }, Modifier.weight(1f), label = { Text("New $kind") }, singleLine = true)
        // The entry is trimmed before onAdd, and the field clears at once, before any save
        // finishes.
        Button({ onAdd(entry.trim()); entry = "" }, enabled = entry.isNotBlank()) { Text("Block $kind") }
    }
}
