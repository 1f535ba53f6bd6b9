/*
 * Full-screen notice for a blocked app or website, always in the dark scheme whatever the app's
 * theme setting. It shows the target and the reason, and leaves the actions of both buttons to the
 * caller, who can open the app or leave to the home screen.
 */
package com.example.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BlockedScreen(type: String, target: String, reason: String, onOpenMain: () -> Unit, onGoHome: () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.safeDrawingPadding().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only the exact type APP gives the app title; every other value reads as a
                // website block, which is what the screen shows when no type is supplied.
                Text(if (type == "APP") "App blocked" else "Website blocked", style = MaterialTheme.typography.headlineMedium)
                Text(target, style = MaterialTheme.typography.titleMedium)
                Text(reason)
                Button(onClick = onOpenMain) { Text("Open PurityGuard") }
                OutlinedButton(onClick = onGoHome) { Text("Go to home screen") }
            }
        }
    }
}
