/*
 * Shows an app-update card driven by AppUpdateViewModel, taking the user from checking to
 * downloading to installing. The view model's state is collected with lifecycle awareness, and
 * each time the screen returns to STARTED the install permission is read again and check() runs.
 * The download button calls download(). Once the state is ready, the install button either opens
 * the unknown-sources settings screen or starts the intent from installerIntent(), and reports
 * failures through installFailed(). In compact mode the card draws nothing until a release exists,
 * and it leaves out the release notes and the manual buttons.
 */
package id.biz.manjifood.gateway.updates

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import id.biz.manjifood.gateway.BuildConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
internal fun AppUpdates(
    compact: Boolean = false,
    model: AppUpdateViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background show up on the next start.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // remember keeps only the first value. It is refreshed solely by the lifecycle loop below, so
    // after the user grants the permission in settings, the button label updates when the app
    // comes back to the foreground.
    var installAllowed by remember {
        mutableStateOf(context.packageManager.canRequestPackageInstalls())
    }
    // The effect is keyed on the lifecycle owner. repeatOnLifecycle cancels the block on STOP and
    // runs it again on every START, so the permission read and check() both repeat on each return.
    LaunchedEffect(owner) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            installAllowed = context.packageManager.canRequestPackageInstalls()
            // Refresh whenever the app returns to the foreground.
            model.check()
        }
    }
    val release = state.release
    // Returning before the Surface means compact mode draws nothing at all, not an empty card.
    if (compact && release == null) return

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = if (release != null) "Pembaruan NUSA Gateway tersedia" else "Pembaruan aplikasi",
                style = MaterialTheme.typography.titleMedium,
            )
            // Size is in bytes, and dividing by 1,048,576 gives mebibytes to one decimal. For
            // example, 15,728,640 becomes "15.0". format uses the default locale, so the separator
            // may be a comma.
            Text(
                text = release?.let { "Versi ${it.name} · ${"%.1f".format(it.size / 1_048_576.0)} MB" }
                    ?: "Versi terpasang ${BuildConfig.VERSION_NAME} · ${BuildConfig.RELEASE_CHANNEL}",
                style = MaterialTheme.typography.bodySmall,
            )
            if (release != null) {
                if (!compact) release.notes.forEach { note -> Text(note, style = MaterialTheme.typography.bodySmall) }
                // Only one of these shows at a time: the progress bar while downloading, otherwise
                // the download button unless ready. Progress is read as 0 to 100, so 45 becomes
                // 0.45 for the indicator.
                if (state.downloading) {
                    LinearProgressIndicator(progress = { state.progress / 100f }, Modifier.fillMaxWidth())
                    // A polite live region lets screen readers announce each new percentage
                    // without interrupting other speech.
                    Text(
                        "Mengunduh ${state.progress}%",
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                } else if (!state.ready) {
                    Button(onClick = model::download) { Text("Unduh dan verifikasi") }
                }
                if (state.ready) {
                    Text(
                        "Checksum dan signature cocok dengan aplikasi terpasang. " +
                            "Android tetap meminta konfirmasi pemasangan.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Button(
                        onClick = {
                            scope.launch {
                                try {
                                    // The permission is checked again at click time instead of
                                    // trusting installAllowed, which may be stale.
                                    if (!context.packageManager.canRequestPackageInstalls()) {
                                        context.startActivity(
                                            Intent(
                                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:${context.packageName}"),
                                            ),
                                        )
                                        // After the settings screen opens, the install does not
                                        // continue on its own. The user must come back and tap
                                        // again, as the text below says.
                                        return@launch
                                    }
                                    context.startActivity(model.installerIntent())
                                } catch (exception: CancellationException) {
                                    throw exception
                                } catch (_: Exception) {
                                    model.installFailed()
                                }
                            }
                        },
                    ) {
                        Text(
                            if (installAllowed) "Buka installer Android"
                            else "Izinkan pemasangan dari NUSA",
                        )
                    }
                    Text(
                        "Jika izin diminta, kembali ke aplikasi lalu tekan " +
                            "tombol pemasangan lagi. Tidak ada pemasangan otomatis.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else if (state.checked) {
                Text(
                    "Belum ada pembaruan resmi yang lebih baru untuk perangkat ini.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Errors appear whether or not a release is present.
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            if (!compact) {
                // force = true asks for a fresh check. The button is disabled while checking or
                // downloading so requests don't overlap.
                OutlinedButton(
                    onClick = { model.check(force = true) },
                    enabled = !state.checking && !state.downloading,
                ) {
                    Text(if (state.checking) "Memeriksa…" else "Periksa versi terbaru")
                }
                // This opens the external download page through ACTION_VIEW, outside the in-app
                // verification flow.
                TextButton(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://updates.example/download"),
                            ),
                        )
                    },
                ) { Text("Download / update APK langsung") }
            }
        }
    }
}
