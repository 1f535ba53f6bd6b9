package com.example

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.PurityGuardRepository
import com.example.service.PurityGuardAccessibilityService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The repository keeps one instance per process: each test gets a new one on an empty database. */
fun freshRepository(): PurityGuardRepository {
    val context = ApplicationProvider.getApplicationContext<Context>()
    PurityGuardRepository::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    context.deleteDatabase("purityguard_database")
    return PurityGuardRepository.getInstance(context)
}

/** Runs the main looper, its clock included, until check holds. */
fun waitFor(check: suspend () -> Boolean) {
    repeat(100) {
        if (runBlocking { check() }) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
    fail("condition not met in 10 s")
}

/** Starts the accessibility service as Android does once the user enables it. */
fun connectAccessibilityService(): PurityGuardAccessibilityService =
    Robolectric.setupService(PurityGuardAccessibilityService::class.java).also {
        PurityGuardAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
    }

suspend fun PurityGuardRepository.loggedTargets() = allLogs.first().map { it.targetName }
