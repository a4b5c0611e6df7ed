package id.biz.manjifood.gateway

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnLoginWithoutSession() {
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Masuk").fetchSemanticsNodes().isNotEmpty() }
    }
}
