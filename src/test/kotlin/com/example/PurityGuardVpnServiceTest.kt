/*
 * Robolectric tests of PurityGuardVpnService driven through a ServiceController. deliver hands
 * start and stop intents to one service instance and destroys it once it stops itself. tunnel
 * waits for ShadowVpnBuilder to record an established tunnel, whose addresses, routes and DNS
 * servers the tests compare. The checks also cover the foreground notification, the static running
 * flag, the VPN_START and VPN_STOP log entries and the stored protection setting.
 */
package com.example

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.PurityGuardRepository
import com.example.stubs.ShadowVpnBuilder
import com.example.ui.PurityGuardViewModel
import com.example.vpn.PurityGuardVpnService
import com.example.vpn.PurityGuardVpnService.Companion.ACTION_START
import com.example.vpn.PurityGuardVpnService.Companion.ACTION_STOP
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class PurityGuardVpnServiceTest {
    private lateinit var repository: PurityGuardRepository
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var controller: ServiceController<PurityGuardVpnService>? = null

    @Before
    fun setUp() {
        repository = freshRepository()
        // Cleared so tunnel() waits for a tunnel opened in the current test.
        ShadowVpnBuilder.established = null
    }

    @After
    fun tearDown() {
        // Destroys a service that a test left running; a service that stopped itself has already
        // been destroyed, and its controller is null.
        controller?.destroy()
    }

    /** Hands the intent to the running service, creating it first and destroying it once it stops itself, as Android does. */
    private fun deliver(intent: Intent) {
        // Reusing the controller sends a later intent to the same instance, as a repeated
        // startService would; startCommand passes flags 0 and start id 1.
        val service = controller ?: Robolectric.buildService(PurityGuardVpnService::class.java).create().also { controller = it }
        service.withIntent(intent).startCommand(0, 1)
        if (shadowOf(service.get()).isStoppedBySelf) {
            service.destroy()
            controller = null
        }
    }

    private fun intent(action: String) = Intent(app, PurityGuardVpnService::class.java).setAction(action)

    private fun tunnel(): ShadowVpnBuilder {
        // The tunnel may be opened after startCommand returns, so it is polled for.
        waitFor { ShadowVpnBuilder.established != null }
        return ShadowVpnBuilder.established!!
    }

    @Test
    fun startRaisesNotificationAndOpensTunnelWithDefaultProvider() {
        deliver(intent(ACTION_START))
        val service = shadowOf(controller!!.get())
        assertEquals(PurityGuardVpnService.NOTIFICATION_ID, service.lastForegroundNotificationId)
        val opens = shadowOf(service.lastForegroundNotification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        val tunnel = tunnel()
        assertEquals(listOf("10.8.0.2/32"), tunnel.addresses)
        assertEquals(listOf("10.8.0.0/24"), tunnel.routes)
        assertEquals(listOf("1.1.1.3", "1.0.0.3"), tunnel.dnsServers)
        assertTrue(PurityGuardVpnService.isRunning())
        waitFor { "VPN_START" in repository.loggedTargets() && repository.isProtectionEnabled() }
    }

    @Test
    fun startUsesStoredProvider() {
        runBlocking { repository.setDnsProvider("CleanBrowsing") }
        deliver(intent(ACTION_START))
        assertEquals(listOf("185.228.168.168", "185.228.169.168"), tunnel().dnsServers)
    }

    @Test
    fun stopClosesTunnelLogsAndStoresProtectionOff() {
        deliver(intent(ACTION_START))
        val tunnel = tunnel().tunnel!!
        waitFor { repository.isProtectionEnabled() }
        deliver(intent(ACTION_STOP))
        assertFalse(PurityGuardVpnService.isRunning())
        assertFalse(tunnel.fileDescriptor.valid())
        waitFor { "VPN_STOP" in repository.loggedTargets() && !repository.isProtectionEnabled() }
    }

    @Test
    fun providerChangeRestartsRunningVpnWithNewServers() {
        deliver(intent(ACTION_START))
        tunnel()
        ShadowVpnBuilder.established = null
        PurityGuardViewModel(app).changeDnsProvider("AdGuard Family")
        for (action in listOf(ACTION_STOP, ACTION_START)) {
            waitFor { shadowOf(app).peekNextStartedService()?.action == action }
            deliver(shadowOf(app).nextStartedService)
        }
        assertEquals(listOf("94.140.14.15", "94.140.15.15"), tunnel().dnsServers)
    }
}
