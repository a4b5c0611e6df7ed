package id.biz.manjifood.gateway

import android.content.Intent
import android.graphics.Bitmap
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import id.biz.manjifood.gateway.data.Payment
import id.biz.manjifood.gateway.feature.TerminalState
import id.biz.manjifood.gateway.feature.TerminalViewModel
import id.biz.manjifood.gateway.updates.AppUpdates
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val navs = listOf(
    Nav("Beranda", Page.HOME, R.drawable.nav_home),
    Nav("Riwayat", Page.HISTORY, R.drawable.nav_payments),
    Nav("Listener", Page.LISTENER, R.drawable.nav_listener),
    Nav("Pengaturan", Page.SETTINGS, R.drawable.nav_settings),
)

@Composable
internal fun MerchantScreens(vm: TerminalViewModel, state: TerminalState) {
    var current by rememberSaveable { mutableIntStateOf(Page.HOME.ordinal) }
    val page = Page.entries[current]
    val go = { p: Page -> current = p.ordinal }
    val parent = when (page) {
        Page.CREATE -> Page.HOME
        Page.ENROLL -> Page.LISTENER
        Page.PROFILE, Page.INTEGRATION, Page.SECURITY, Page.SYNC, Page.INFO -> Page.SETTINGS
        else -> null
    }
    Scaffold(bottomBar = {
        NavigationBar {
            navs.forEach { n ->
                NavigationBarItem((parent ?: page) == n.page, { go(n.page) }, { Icon(painterResource(n.icon), null) }, label = { Text(n.title) })
            }
        }
    }) { pad ->
        key(page) {
            Column(
                Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Status(state)
                parent?.let { Act("Kembali", 2, always = true) { go(it) } }
                state.selected?.let { Opened(vm, it, state.qr) }
                when (page) {
                    Page.HOME -> Home(vm, state, go)
                    Page.CREATE -> Create(vm)
                    Page.HISTORY -> History(vm, state)
                    Page.LISTENER -> Listener(vm, state, go)
                    Page.ENROLL -> Enroll(vm, state)
                    Page.SETTINGS -> {
                        Head("Menu pengaturan")
                        listOf("Profil" to Page.PROFILE, "Integrasi API" to Page.INTEGRATION, "Keamanan" to Page.SECURITY,
                            "Sinkronisasi" to Page.SYNC, "Info aplikasi" to Page.INFO).forEach { (t, p) -> Act(t, 1, always = true) { go(p) } }
                        Act("Keluar") { vm.logout() }
                    }
                    Page.PROFILE -> Profile(vm, state)
                    Page.INTEGRATION -> Integration(vm, state)
                    Page.SECURITY -> Security(vm, state)
                    Page.SYNC -> Sync(vm, state)
                    Page.INFO -> {
                        AppUpdates()
                        Text("Versi ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

@Composable
private fun Home(vm: TerminalViewModel, state: TerminalState, go: (Page) -> Unit) {
    val s = state.snapshot
    if (s == null) Text("Data merchant belum dimuat.")
    else {
        Head(s.merchantName)
        Info("Peran", s.role); Info("Lingkungan", s.environment)
        Info("Total terverifikasi", rupiah(s.verifiedTotal))
        if (s.offline) Text("Offline · data tersimpan", color = MaterialTheme.colorScheme.error)
        Info("Sinkron terakhir", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(s.lastSync)))
    }
    Info("Sinyal antre", state.queue); Info("Sinyal server", s?.signalCount)
    Info("Realtime", state.realtime)
    AppUpdates(compact = true)
    Act("Buat pembayaran", always = true) { go(Page.CREATE) }
    Text("Pembayaran terbaru", style = MaterialTheme.typography.titleMedium)
    s?.payments?.forEach { p -> PaymentRow(p) { vm.open(p) } }
    Act("Muat ulang", 1) { vm.retry() }
}

@Composable
private fun Create(vm: TerminalViewModel) {
    val amount = rememberSaveable { mutableStateOf("") }
    val reference = rememberSaveable { mutableStateOf("") }
    Head("Pembayaran baru")
    Field("Nominal", amount, number = true); Field("Referensi (opsional)", reference)
    Act("Buat QRIS") { if (vm.filled("Nominal" to amount.value)) vm.create(amount.value.trim(), reference.value.trim()) }
}

@Composable
private fun History(vm: TerminalViewModel, state: TerminalState) {
    LaunchedEffect(Unit) { vm.loadHistory() }
    Head("Riwayat pembayaran")
    if (state.history.isEmpty()) Text("Belum ada pembayaran.")
    state.history.forEach { p -> PaymentRow(p) { vm.open(p) } }
    if (state.nextCursor != null) Act("Muat lebih banyak", 1) { vm.loadHistory(more = true) }
}

@Composable
private fun Listener(vm: TerminalViewModel, state: TerminalState, go: (Page) -> Unit) {
    val context = LocalContext.current
    val life by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val granted = remember(life) { NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName) }
    val s = state.session
    val enrolled = s.deviceId.isNotBlank()
    Head("Status listener")
    Info("Akses notifikasi", if (granted) "Diizinkan" else "Belum diizinkan")
    Act("Buka akses notifikasi", 1, always = true) {
        try { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) } catch (_: Exception) { vm.localError("Pengaturan akses notifikasi tidak tersedia") }
    }
    Info("Perangkat", if (enrolled) "Terdaftar" else "Belum terdaftar")
    if (enrolled) {
        Info("ID perangkat", s.deviceId); Info("Token berlaku sampai", s.deviceExpiresAt)
        Info("Aplikasi diizinkan", s.allowedPackages.joinToString())
        Info("Pemantauan", if (s.consent) "Aktif" else "Dijeda")
        Act(if (s.consent) "Jeda" else "Lanjutkan", 1) { vm.pause() }
    }
    Text("Format nominal notifikasi", style = MaterialTheme.typography.titleSmall)
    Choice(listOf("RP_INDONESIAN", "IDR_INTEGER"), s.parserFormat, enabled = !state.loading) { vm.parserFormat(it) }
    Info("Sinyal antre", state.queue)
    if (enrolled) {
        Act("Putar token", 1) { vm.rotate() }
        Act("Cabut perangkat", 1) { vm.revoke() }
    }
    Act("Daftarkan perangkat", always = true) { go(Page.ENROLL) }
}

@Composable
private fun Enroll(vm: TerminalViewModel, state: TerminalState) {
    val name = rememberSaveable { mutableStateOf("") }
    val key = remember { mutableStateOf("") }
    var packages by rememberSaveable { mutableStateOf(emptyList<String>()) }
    Head("Pendaftaran perangkat")
    Field("Nama perangkat", name)
    Text("Aplikasi sumber notifikasi", style = MaterialTheme.typography.titleSmall)
    val sources = state.snapshot?.allowedSources.orEmpty()
    if (sources.isEmpty()) Text("Server belum mengizinkan aplikasi sumber.", style = MaterialTheme.typography.bodySmall)
    sources.sorted().forEach { pkg ->
        val on = pkg in packages
        Row(
            Modifier.fillMaxWidth().toggleable(on, role = Role.Checkbox) { packages = if (it) packages + pkg else packages - pkg },
            verticalAlignment = Alignment.CenterVertically,
        ) { Checkbox(on, null); Text(pkg) }
    }
    Field("Kunci enrollment (opsional)", key, password = true)
    Act("Daftarkan") { if (vm.filled("Nama perangkat" to name.value)) vm.enroll(name.value.trim(), packages.toSet(), key.value.trim()) }
}

@Composable
private fun Profile(vm: TerminalViewModel, state: TerminalState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            try {
                val resolver = context.contentResolver
                val bytes = withContext(Dispatchers.IO) { resolver.openInputStream(uri)?.use { it.readBytes() } } ?: error("no stream")
                vm.upload(bytes, resolver.getType(uri) ?: "image/png")
            } catch (e: CancellationException) { throw e } catch (_: Exception) { vm.localError("Gambar QR tidak dapat dibaca") }
        }
    }
    val a = state.account
    val s = state.snapshot
    Head("Profil akun")
    Info("Nama", a?.name); Info("Email", a?.email); Info("Peran akun", a?.role)
    Text("Merchant", style = MaterialTheme.typography.titleMedium)
    Info("Nama merchant", s?.merchantName); Info("Identifier", s?.identifier)
    Info("Sumber diizinkan", s?.allowedSources?.sorted()?.joinToString())
    if ((a?.merchants?.size ?: 0) > 1) {
        Text("Ganti merchant", style = MaterialTheme.typography.titleSmall)
        a?.merchants?.forEach { m -> if (m.id != state.session.merchantId) Act(m.name, 1) { vm.selectMerchant(m.id) } }
    }
    Act("Unggah QR") { picker.launch("image/*") }
    Act("Pratinjau QR", 1) { vm.previewQr() }
    if (state.selected == null) state.qr?.let { Qr(it, "QR merchant") }
}

@Composable
private fun Integration(vm: TerminalViewModel, state: TerminalState) {
    LaunchedEffect(Unit) { vm.loadKeys() }
    val name = rememberSaveable { mutableStateOf("") }
    var layer by rememberSaveable { mutableStateOf("SANDBOX") }
    Head("Kunci API")
    state.oneTimeSecret?.let {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Salin secret ini sekarang; hanya ditampilkan sekali.", style = MaterialTheme.typography.titleSmall)
                SelectionContainer { Text(it) }
                Act("Sudah disalin", always = true) { vm.dismissSecret() }
            }
        }
    }
    if (state.keys.isEmpty()) Text("Belum ada kunci.")
    state.keys.forEach { k ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(k.name, style = MaterialTheme.typography.titleSmall)
                Info("ID publik", k.publicId); Info("Layer", k.layer); Info("Kedaluwarsa", k.expires)
                if (k.revoked) Text("Dicabut", color = MaterialTheme.colorScheme.error)
                else { Act("Putar", 1) { vm.rotateKey(k.id) }; Act("Cabut", 2) { vm.revokeKey(k.id) } }
            }
        }
    }
    Text("Kunci baru", style = MaterialTheme.typography.titleMedium)
    Field("Nama kunci", name)
    Choice(listOf("ENROLLMENT", "SANDBOX", "PRODUCTION"), layer) { layer = it }
    Act("Buat kunci") { if (vm.filled("Nama kunci" to name.value)) vm.createKey(name.value.trim(), layer) }
}

@Composable
private fun Security(vm: TerminalViewModel, state: TerminalState) {
    LaunchedEffect(Unit) { vm.loadSecurity() }
    val pw = remember { mutableStateOf("") }
    Head("Sesi aktif")
    state.activeSessions.forEach { x ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(x.name + if (x.id == state.account?.currentSessionId) " · perangkat ini" else "", style = MaterialTheme.typography.titleSmall)
                Info("Terakhir aktif", x.lastSeen); Info("Kedaluwarsa", x.expires)
                if (x.revoked) Text("Dicabut", color = MaterialTheme.colorScheme.error) else Act("Cabut", 2) { vm.revokeSession(x.id) }
            }
        }
    }
    Text("Ubah password", style = MaterialTheme.typography.titleMedium)
    Field("Password baru", pw, password = true)
    Act("Ganti password") { vm.newPassword(pw.value) }
}

@Composable
private fun Sync(vm: TerminalViewModel, state: TerminalState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var exported by remember { mutableStateOf(false) }
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch {
            try {
                val data = vm.export()
                withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)?.use { it.write(data.toByteArray()) } } ?: error("no stream")
                exported = true
            } catch (e: CancellationException) { throw e } catch (_: Exception) { vm.localError("Ekspor data gagal") }
        }
    }
    Head("Sinkronisasi data")
    Info("Realtime", state.realtime); Info("Sinyal antre", state.queue)
    Act("Sinkronkan") { vm.retry() }
    Act("Hapus sinyal server", 1) { vm.clearSignals() }
    Act("Ekspor data", 1) { exported = false; saver.launch("manji-gateway-export.json") }
    if (exported) Text("Data diekspor.", color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun Opened(vm: TerminalViewModel, p: Payment, qr: Bitmap?) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(p.reference, style = MaterialTheme.typography.titleMedium)
        Info("Jumlah", rupiah(p.amount)); Info("Status", p.status); Info("Berlaku sampai", p.expires)
        Info("Sumber verifikasi", p.verifiedSource); Info("Waktu verifikasi", p.verifiedAt); Info("ID transaksi", p.transactionId)
        p.timeline.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        qr?.let { Qr(it, "QRIS ${p.reference}") }
        if (p.status == "PENDING") Act("Batalkan", 1) { vm.cancel() }
        Act("Tutup", 2) { vm.close() }
    }
}

@Composable
private fun Qr(bitmap: Bitmap, description: String) =
    Image(bitmap.asImageBitmap(), description, Modifier.fillMaxWidth().height(240.dp))

@Composable
private fun PaymentRow(p: Payment, open: () -> Unit) = Card(Modifier.fillMaxWidth()) {
    Row(Modifier.fillMaxWidth().clickable(enabled = !LocalBusy.current, onClick = open).padding(12.dp)) {
        Column(Modifier.weight(1f)) {
            Text(p.reference, style = MaterialTheme.typography.titleSmall)
            if (p.createdAt.isNotBlank()) Text(p.createdAt, style = MaterialTheme.typography.bodySmall)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(rupiah(p.amount), style = MaterialTheme.typography.bodyMedium)
            Text(p.status, style = MaterialTheme.typography.bodySmall)
        }
    }
}
