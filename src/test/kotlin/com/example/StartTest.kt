/*
 * The repository is reset before the rule launches the activity, the test waits up to 10 s for the
 * onboarding text, and then the window is drawn off-screen and written out.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start: launches MainActivity as Android does and saves its first screen as target/screenshots/start.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * Init blocks and property initializers run in source order, so this runs before the rule is
     * created and the first launch finds an empty database.
     */
    init {
        freshRepository()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstLaunchShowsOnboarding() {
        // Fails after 10 000 ms if no node with this text has appeared yet.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Welcome to PurityGuard").fetchSemanticsNodes().isNotEmpty() }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread, and the NATIVE graphics mode makes the bitmap get real
        // pixels.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // mkdirs creates target/screenshots when it is missing, and PNG ignores the quality value
        // of 100.
        File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }.outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
