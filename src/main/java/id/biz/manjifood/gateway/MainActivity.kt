/*
 * Hosts the app's single Compose screen: the activity draws edge to edge and shows ManjiGatewayApp
 * inside ManjiTheme.
 */
package id.biz.manjifood.gateway

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dagger.hilt.android.AndroidEntryPoint
import id.biz.manjifood.gateway.core.design.ManjiTheme

/**
 * Hilt generates Hilt_MainActivity on top of ComponentActivity, and fields are injected during
 * super.onCreate.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { ManjiTheme { ManjiGatewayApp() } }
    }
}
