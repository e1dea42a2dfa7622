package com.melrarix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.testing.StandInServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README: ./start): the stand-in server, then MainActivity under Robolectric with the
 * app's reserve entry setting pointed at the server, as a user would set it; the first screen is
 * written as a PNG to app/target/start-screen.png (or -Dmelrarix.screen). No Test suffix: the test
 * suite leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    private val server = StandInServer()
    private val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun start() {
        server.pointAppAt(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            val screen = File(System.getProperty("melrarix.screen", "target/start-screen.png")).absoluteFile
            screen.parentFile?.mkdirs()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                screen.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
            println("start: server ${server.baseUrl}, screen written to $screen")
        }
    }
}
