/*
 * Shows a full-screen notice for a blocked app or page, taking the blocked type, target and reason
 * from the launching intent's extras and using fixed defaults for any that are missing. Each of
 * its two exits starts another activity and then finishes this one, so the notice is not left on
 * the back stack.
 */
package com.example.service

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.MainActivity

class BlockedActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val type = intent.getStringExtra("blocked_type") ?: "WEBSITE"
        val target = intent.getStringExtra("blocked_target") ?: "Unknown"
        val reason = intent.getStringExtra("blocked_reason") ?: "PurityGuard Parental & Self Protection Rules"

        setContent {
            BlockedScreen(
                type = type,
                target = target,
                reason = reason,
                onOpenMain = {
                    // Open MainActivity in a fresh task
                    val launchIntent = Intent(this, MainActivity::class.java).apply {
                        // CLEAR_TASK takes effect only together with NEW_TASK; it wipes the task's
                        // existing activities so MainActivity becomes its root.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    startActivity(launchIntent)
                    finish()
                },
                onGoHome = {
                    // Navigate to home screen
                    val startMain = Intent(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_HOME)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(startMain)
                    finish()
                }
            )
        }
    }
}
