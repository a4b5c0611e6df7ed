/*
 * Runs an in-app update flow: check fetches a release description from the update server, download
 * saves the matching APK into a private directory, and installerIntent hands that file to the
 * system installer. All three share one MutableStateFlow of AppUpdateState, which the UI reads
 * through state. The checking and downloading flags stop runs from overlapping. The expected order
 * is check, then download once a release is set, then installerIntent after ready turns true.
 * validate runs after the download and again before install.
 */
package id.biz.manjifood.gateway.updates

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import id.biz.manjifood.gateway.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

@HiltViewModel
class AppUpdateViewModel @Inject constructor(application: Application) : AndroidViewModel(application) {
    /**
     * Every method changes state through copy, so fields it does not name keep their values; only
     * a successful check replaces the whole state.
     */
    private val mutable = MutableStateFlow(AppUpdateState())
    val state: StateFlow<AppUpdateState> = mutable.asStateFlow()
    /**
     * Redirects are off so download can handle a 307 itself. callTimeout caps each whole request,
     * body included, at three minutes, while readTimeout applies to each read.
     */
    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).callTimeout(3, TimeUnit.MINUTES).followRedirects(false).followSslRedirects(false).build()
    /**
     * Lives under the app's filesDir. download empties it before each attempt, and files in it are
     * named by the release SHA-256.
     */
    private val directory = File(application.filesDir, "updates")
    /**
     * Epoch milliseconds of the last successful check. It starts at zero, so the first unforced
     * call passes the time limit. It is kept only in memory, so a new ViewModel checks again.
     */
    private var lastCheck = 0L

    fun check(force: Boolean = false) {
        // Because && binds tighter than ||, an unforced call is also skipped within six hours of
        // lastCheck. force bypasses only that time limit, never the busy flags.
        if (mutable.value.checking || mutable.value.downloading || !force && System.currentTimeMillis() - lastCheck < 6 * 60 * 60 * 1000L) return
        viewModelScope.launch {
            mutable.value = mutable.value.copy(checking = true, error = null)
            try {
                val release = withContext(Dispatchers.IO) {
                    val url = UpdatePolicy.officialUrl("https://api.service.example", "/v1/app/version?channel=stable&history_limit=0")
                    client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        require(response.isSuccessful)
                        val body = response.body ?: error("empty")
                        // contentLength is -1 when the length is unknown, which is allowed; the
                        // read loop below enforces the same 256 KiB cap while streaming.
                        require(body.contentLength() in -1..256 * 1024)
                        val text = body.byteStream().use { input ->
                            val output = ByteArrayOutputStream(); val data = ByteArray(4096); var total = 0
                            while (true) {
                                val read = input.read(data); if (read < 0) break
                                // Counting bytes as they arrive stops an oversized body
                                // mid-stream. The IllegalArgumentException from require lands in
                                // the generic catch.
                                total += read; require(total <= 256 * 1024); output.write(data, 0, read)
                            }
                            output.toString("UTF-8")
                        }
                        val root = JSONObject(text)
                        // return@use null leaves the use block with null, so release is null and
                        // the state records a finished check with no update.
                        if (!root.getBoolean("available")) return@use null
                        val item = root.getJSONObject("release")
                        val environment = root.getString("distribution_environment")
                        val application = item.getString("application_id")
                        // A mismatch throws, so a response for another environment or app shows as
                        // a failed check rather than as no update.
                        require(environment == "production" && application == "id.biz.manjifood.gateway")
                        val code = item.getLong("version_code"); val size = item.getLong("size_bytes")
                        val sha = item.getString("sha256"); val signer = item.getString("signer_sha256")
                        val minSdk = item.getInt("min_sdk")
                        // size must be 1 byte to 80 MiB, and both hashes must be 64 lowercase hex
                        // characters, the form that validate compares against later.
                        require(size in 1..80L * 1024 * 1024 && sha.matches(Regex("[a-f0-9]{64}")) && signer.matches(Regex("[a-f0-9]{64}")))
                        // A release that isn't newer than the installed build or needs a higher SDK than the device
                        // yields null, meaning no update is offered.
                        if (!UpdatePolicy.isNewer(BuildConfig.VERSION_CODE.toLong(), code) || minSdk > Build.VERSION.SDK_INT) null
                        else {
                            val notesJson = item.getJSONArray("notes"); val id = item.getString("id")
                            val name = item.getString("version_name"); val download = UpdatePolicy.officialUrl("https://api.service.example", item.getString("download_path"))
                            val notes = (0 until notesJson.length()).map { notesJson.getString(it) }
                            AppRelease(id, name, code, size, minSdk, sha, signer, download, notes)
                        }
                    }
                }
                // lastCheck moves only on success, so after a failure the next unforced call is
                // not held back by the six-hour limit.
                lastCheck = System.currentTimeMillis()
                mutable.value = AppUpdateState(checked = true, release = release)
            } catch (error: CancellationException) { throw error } catch (_: Exception) {
                // copy keeps any release from an earlier successful check alongside the new error.
                mutable.value = mutable.value.copy(error = "Versi terbaru belum dapat diperiksa. Periksa koneksi atau coba lagi.")
            } finally { mutable.value = mutable.value.copy(checking = false) }
        }
    }

    /**
     * Turns signer certificates into digests via UpdatePolicy.digest. API 28+ reads signingInfo's
     * current signers; older devices use the deprecated signatures array. A null array yields an
     * empty set.
     */
    private fun signatures(info: PackageInfo): Set<String> {
        val arrays = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
        return arrays?.map { UpdatePolicy.digest(it.toByteArray()) }?.toSet() ?: emptySet()
    }

    /**
     * Returns normally only when every test passes and throws otherwise; callers rely on the
     * exception, not on a return value.
     */
    private fun validate(file: File, release: AppRelease) {
        // The cheap length test comes first, so a truncated file fails before it is hashed.
        require(file.length() == release.size)
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val buffer = ByteArray(32768); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        // Gives two lowercase hex digits per byte, so byte 0x0A becomes "0a", matching the
        // lowercase form enforced in check.
        val sha = digest.digest().joinToString("") { "%02x".format(it) }
        require(sha == release.sha256)

        val manager = getApplication<Application>().packageManager
        val signatureFlag = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        // getPackageArchiveInfo parses the APK without installing it; null means the file is not a
        // readable package.
        @Suppress("DEPRECATION") val archive = manager.getPackageArchiveInfo(file.absolutePath, signatureFlag) ?: error("invalid APK")
        @Suppress("DEPRECATION") val installed = manager.getPackageInfo("id.biz.manjifood.gateway", signatureFlag)
        val code = if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode else archive.versionCode.toLong()
        // The archive must match every field the server announced, and its version must also be
        // newer than the installed build, so a release that passes check cannot be swapped for an older build.
        require(code == release.code && UpdatePolicy.isNewer(BuildConfig.VERSION_CODE.toLong(), code) && archive.versionName == release.name && archive.applicationInfo!!.minSdkVersion == release.minSdk)
        // UpdatePolicy.validIdentity receives the package names, the debuggable flag, both signer
        // sets and the announced signer; a false result fails require.
        require(UpdatePolicy.validIdentity(archive.packageName, "id.biz.manjifood.gateway", archive.applicationInfo!!.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0, signatures(installed), signatures(archive), release.signer))
    }

    fun download() {
        // Without a release there is nothing to fetch, and a call made while a download is running
        // is ignored.
        val release = mutable.value.release ?: return
        if (mutable.value.downloading) return
        viewModelScope.launch {
            // ready is reset so an install is not offered for an earlier file while this download
            // runs.
            mutable.value = mutable.value.copy(downloading = true, progress = 0, ready = false, error = null)
            try {
                withContext(Dispatchers.IO) {
                    // Deletes every earlier file, a finished APK included, so only this release's
                    // files remain.
                    directory.mkdirs(); directory.listFiles()?.forEach(File::delete)
                    val partial = File(directory, "${release.sha256}.part")
                    val final = File(directory, "${release.sha256}.apk")
                    try {
                        var url = release.download; var ready = false
                        // repeat cannot break, hence the ready check. Each 307 uses one of the
                        // three requests, so at most two redirects are followed. A third redirect
                        // leaves ready false, and the require after the loop fails.
                        repeat(3) {
                            if (ready) return@repeat
                            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                                // The client does not follow redirects; each target goes through officialUrl.
                                if (response.code == 307) {
                                    val target = response.header("Location") ?: error("redirect")
                                    url = UpdatePolicy.officialUrl("https://api.service.example", target)
                                } else {
                                    val mime = response.header("Content-Type")?.substringBefore(';')
                                    // Only a 200 with the APK media type passes; other redirect
                                    // codes such as 302 fail here.
                                    require(response.code == 200 && mime == "application/vnd.android.package-archive")
                                    val body = response.body ?: error("empty")
                                    // The body must state its exact length, so an unknown length
                                    // of -1 fails here, unlike in check.
                                    require(body.contentLength() == release.size)
                                    var total = 0L; var shown = -1
                                    body.byteStream().use { input -> partial.outputStream().use { output ->
                                        val buffer = ByteArray(32768)
                                        while (true) {
                                            // ensureActive lets cancellation stop the blocking
                                            // copy between reads.
                                            ensureActive(); val read = input.read(buffer); if (read < 0) break
                                            total += read; require(total <= release.size); output.write(buffer, 0, read)
                                            // For example, 5,000,000 of 20,000,000 bytes gives 25.
                                            // The state changes only when the whole percent
                                            // changes, so there are at most 101 updates.
                                            val percent = (total * 100 / release.size).toInt()
                                            if (percent != shown) { shown = percent; mutable.value = mutable.value.copy(progress = percent) }
                                        }
                                    } }
                                    // The .part file is validated before the rename, so a .apk
                                    // file appears only after it passes. The finally below deletes
                                    // the partial file on any failure.
                                    validate(partial, release); require(partial.renameTo(final)); ready = true
                                }
                            }
                        }
                        require(ready)
                    } finally { partial.delete() }
                }
                mutable.value = mutable.value.copy(ready = true)
            } catch (error: CancellationException) { throw error } catch (_: Exception) {
                mutable.value = mutable.value.copy(error = "APK belum siap dipasang. Periksa koneksi, integritas, dan kesesuaian signature dengan aplikasi yang terpasang.")
            } finally { mutable.value = mutable.value.copy(downloading = false) }
        }
    }

    /**
     * Validates the stored APK again, because the file on disk may have changed since download. It
     * then exposes the file through FileProvider with read permission. The intent is pinned to the
     * first system-only activity that opens APKs. It throws when no such activity exists or when
     * validation fails.
     */
    suspend fun installerIntent(): Intent = withContext(Dispatchers.IO) {
        val release = mutable.value.release ?: error("no release")
        val file = File(directory, "${release.sha256}.apk"); validate(file, release)
        val authority = "id.biz.manjifood.gateway.updates"
        // getUriForFile throws if no provider with this authority covers the file.
        val uri = FileProvider.getUriForFile(getApplication(), authority, file)
        Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, "application/vnd.android.package-archive"); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }.also {
            val handlers = getApplication<Application>().packageManager.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY)
            val component = handlers.firstOrNull()?.activityInfo ?: error("System installer unavailable")
            it.component = ComponentName(component.packageName, component.name)
        }
    }

    /**
     * Records only an error, leaving release and ready as they are, so installerIntent can be
     * tried again.
     */
    fun installFailed() { mutable.value = mutable.value.copy(error = "Installer Android belum dapat dibuka. Periksa izin pemasangan atau gunakan pusat unduhan resmi.") }
}
