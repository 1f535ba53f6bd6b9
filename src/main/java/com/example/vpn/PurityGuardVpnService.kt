/*
 * Runs a VPN whose tunnel carries the chosen provider's DNS servers and keeps it alive as a
 * foreground service. onStartCommand posts the notification, then startVpn starts a worker thread
 * that runs runVpn, which builds and establishes the interface and reads from it until stopped. A
 * volatile flag in the companion object links the threads: startVpn sets it, stopVpn clears it,
 * and the read loop watches it. Repository writes go to a coroutine scope without being awaited.
 */
package com.example.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.MainActivity
import com.example.data.PurityGuardRepository
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class PurityGuardVpnService : VpnService() {

    /**
     * Set after the thread starts; stopVpn drops the reference without joining the thread.
     */
    private var vpnThread: Thread? = null
    /**
     * Written by the worker thread and closed by stopVpn on whichever thread calls it.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Fire-and-forget scope for repository writes, so their order relative to shutdown is not
     * awaited.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())

    // Repository to resolve data
    private lateinit var repository: PurityGuardRepository

    override fun onCreate() {
        super.onCreate()
        // Must be ready before onStartCommand, because startVpn and runVpn both use it.
        repository = PurityGuardRepository.getInstance(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // Any other action, or the null intent of a sticky restart, falls through to starting.
        if (action == ACTION_STOP) {
            stopVpn()
            stopSelf()
            return START_NOT_STICKY
        }

        // Start foreground notification immediately
        startForegroundService()

        // Start VPN tunnel
        startVpn()

        // Sticky, so the system may recreate the service and deliver a null intent, which restarts
        // the tunnel.
        return START_STICKY
    }

    private fun startForegroundService() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "PurityGuard Protection Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Keeps the background accountability and filtering service active."
            }
            notificationManager.createNotificationChannel(channel)
        }

        val notificationIntent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingIntentFlags)

        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("PurityGuard Protection Active")
            .setContentText("Your device is shielded. Accountability is enabled.")
            .setSmallIcon(android.R.drawable.ic_lock_lock) // Using standard android lock icon
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()

        // Use startForeground to declare the service as running in foreground
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun startVpn() {
        // A repeated start command finds the flag set and spawns no second thread.
        if (isRunning) return
        isRunning = true

        // Update DB status
        serviceScope.launch {
            repository.setProtectionEnabled(true)
            repository.logEvent("SYSTEM", "VPN_START", "PurityGuard VPN protection started successfully.")
        }

        // The finally block runs stopVpn on every exit from runVpn: a failed establish, an
        // exception or the loop ending. The guard in stopVpn then makes the later call from
        // onDestroy do nothing.
        val thread = Thread({
            try {
                runVpn()
            } catch (e: Exception) {
                Log.e("PurityGuardVpnService", "Error running VPN thread", e)
                serviceScope.launch {
                    repository.logEvent("SYSTEM", "VPN_ERROR", "VPN encountered an error: ${e.message}")
                }
            } finally {
                stopVpn()
            }
        }, "PurityGuardVpnThread")

        thread.start()
        vpnThread = thread
    }

    /**
     * Runs on the worker thread, and runBlocking holds that thread until the repository returns
     * the provider name.
     */
    private fun runVpn() {
        val dnsServers = mutableListOf<String>()

        // Load the selected provider before it is used, falling back to Cloudflare Family
        val selectedProvider = runBlocking { repository.getDnsProvider() }

        // Maps the provider name to two server addresses. A null or unknown name gets the same
        // pair as Cloudflare Family.
        when (selectedProvider) {
            "Cloudflare Family" -> {
                dnsServers.add("1.1.1.3")
                dnsServers.add("1.0.0.3")
            }
            "AdGuard Family" -> {
                dnsServers.add("94.140.14.15")
                dnsServers.add("94.140.15.15")
            }
            "NextDNS" -> {
                dnsServers.add("45.90.28.0")
                dnsServers.add("45.90.30.0")
            }
            "CleanBrowsing" -> {
                dnsServers.add("185.228.168.168")
                dnsServers.add("185.228.169.168")
            }
            else -> {
                dnsServers.add("1.1.1.3")
                dnsServers.add("1.0.0.3")
            }
        }

        // Build VPN interface
        val builder = Builder()
            .setSession("PurityGuard DNS Shield")
            .setMtu(1500)

        // Standard VPNs assign a private IP address
        builder.addAddress("10.8.0.2", 32)

        // Set DNS servers
        for (dns in dnsServers) {
            builder.addDnsServer(dns)
        }

        // Route only the tunnel's own subnet
        builder.addRoute("10.8.0.0", 24)

        // Establish the interface
        vpnInterface = builder.establish()
        // A stop that came while the interface was being set up found nothing to close.
        if (!isRunning) vpnInterface?.close()

        // establish returns null when the app is not prepared as a VPN or its consent was revoked.
        // Returning here still reaches stopVpn through the finally block.
        if (vpnInterface == null) {
            Log.e("PurityGuardVpnService", "Failed to establish VPN interface.")
            return
        }

        // Reader to maintain interface access
        val inputStream = FileInputStream(vpnInterface!!.fileDescriptor)

        // read fills the backing array directly, so the buffer's position never moves.
        val packetBuffer = ByteBuffer.allocate(32767)

        // Only stopVpn ends the loop. Closing the descriptor makes a blocked read throw, and the
        // check in the catch block then exits.
        while (isRunning) {
            try {
                // Read incoming packets from the device on the virtual card
                val length = inputStream.read(packetBuffer.array())
                // A result of 0 or -1 skips straight to the sleep, so the loop keeps polling every
                // 50 ms.
                if (length > 0) {
                    // Packets are read and discarded
                    packetBuffer.clear()
                }
            } catch (e: IOException) {
                if (!isRunning) break
                Log.e("PurityGuardVpnService", "Error reading packet", e)
            }

            // Pause briefly between reads
            Thread.sleep(50)
        }
    }

    /**
     * Called from the worker's finally block, from a stop command and from onDestroy, and only the
     * first call does anything. The flag is cleared before closing, so the reader treats the
     * resulting IOException as shutdown.
     */
    private fun stopVpn() {
        if (!isRunning) return
        isRunning = false

        serviceScope.launch {
            repository.setProtectionEnabled(false)
            repository.logEvent("SYSTEM", "VPN_STOP", "PurityGuard VPN protection was stopped.")
        }

        try {
            vpnInterface?.close()
        } catch (e: Exception) {
            Log.e("PurityGuardVpnService", "Error closing interface", e)
        }
        vpnInterface = null
        vpnThread = null
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "purity_guard_vpn_channel"
        const val NOTIFICATION_ID = 4582
        const val ACTION_START = "com.example.vpn.START"
        const val ACTION_STOP = "com.example.vpn.STOP"

        /**
         * Shared by every instance and read elsewhere through isRunning(). Volatile makes a write
         * on one thread visible to the others.
         */
        @Volatile
        private var isRunning = false

        fun isRunning(): Boolean {
            return isRunning
        }
    }
}
