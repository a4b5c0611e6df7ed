/*
 * Base for the Compose screen tests. Each test instance starts a GatewayStub for its environment,
 * launches MainActivity through the Compose rule and closes the stub after the test. The helpers
 * wait up to 15 seconds for text, type into fields found by their label, and click nodes only once
 * they are enabled. signIn and merchantHome seed an account and fill the login form with the
 * stub's origin and environment.
 */
package id.biz.manjifood.gateway

import android.graphics.Bitmap
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import id.biz.manjifood.gateway.stub.GatewayStub
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.Config

/** Drives the real screens of MainActivity against the server stand-in, as a merchant would. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
abstract class ScreenTest(environment: String = "sandbox") {
    /**
     * Started as the instance is built, so origin and environment are ready before any test signs
     * in.
     */
    val stub = GatewayStub(environment).start()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun stopStub() = stub.close()

    /**
     * Matches substrings, so "Rp 25.000" is also found inside longer texts.
     */
    fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun see(text: String, timeout: Long = 15_000) = compose.waitUntil(timeout) { shown(text) }
    fun gone(text: String, timeout: Long = 15_000) = compose.waitUntil(timeout) { !shown(text) }

    /**
     * Waits for the label, then takes the single node with exactly that text. Scrolling is
     * attempted and its failure ignored, and clearing first makes a repeated call replace the text
     * rather than append to it.
     */
    fun type(label: String, value: String) = see(label).let { compose.onNodeWithText(label) }.run {
        runCatching { performScrollTo() }
        performTextClearance()
        performTextInput(value)
    }

    /** Waits until a node with exactly this text is enabled (actions are disabled while loading), then clicks it. */
    fun tap(text: String) {
        val enabled = hasText(text) and isEnabled()
        compose.waitUntil(15_000) { compose.onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
        // When several enabled nodes share the text, the first one is clicked.
        compose.onAllNodes(enabled)[0].run { runCatching { performScrollTo() }; performClick() }
    }

    fun signIn(email: String, password: String = PASSWORD) {
        see("Masuk ke akun merchant")
        type("Server", stub.origin)
        // The environment choice on the login screen is labelled with the environment's own name.
        tap(stub.environment)
        type("Email", email)
        type("Password", password)
        tap("Masuk")
    }

    /** Signs in a seeded merchant and waits for the home page. */
    fun merchantHome(email: String = "kasir@toko.test", vararg names: String = arrayOf("Toko Uji")): String {
        // With several names, the first is awaited after sign-in. On the merchant chooser, that
        // name is one of the listed entries.
        val id = stub.merchant(email, PASSWORD, *names)
        signIn(email)
        see(names.first())
        return id
    }

    companion object {
        const val PASSWORD = "rahasia-kuat-123"

        /** A real PNG, for the merchant's QR source. */
        fun png(): ByteArray = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}
