// Stand-in for an Android device: starts the gateway server stand-in on loopback, then launches
// MainActivity under Robolectric with the manifest's MerchantApplication, as Android would, saves
// the screen to target/start.png and prints the stand-in's origin. Run by the README's start
// command; it is not one of the tests.
package id.biz.manjifood.gateway

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import id.biz.manjifood.gateway.stub.GatewayStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        GatewayStub(System.getProperty("environment") ?: "sandbox").start().use { stub ->
            println("Gateway stand-in: ${stub.origin}")
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Masuk").fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            val screen = File("target/start.png")
            compose.activityRule.scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                screen.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screen: ${screen.absolutePath}")
        }
    }
}
