/*
 * Uploads queued payment signals taken from notifications to the merchant API as a background job,
 * deleting each row once it is sent or refused for good. enqueue schedules one unique sync that
 * needs a network connection, and doWork snapshots the stored session, prunes old rows, then walks
 * a batch. Before each upload the session is read again, so a changed session or withdrawn consent
 * ends the run early.
 */
package id.biz.manjifood.gateway.workers

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import id.biz.manjifood.gateway.core.db.SignalDao
import id.biz.manjifood.gateway.core.network.ApiException
import id.biz.manjifood.gateway.core.network.MerchantApi
import id.biz.manjifood.gateway.core.security.SecureSession
import org.json.JSONObject
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

@HiltWorker
class SignalSyncWorker @AssistedInject constructor(@Assisted context: Context, @Assisted params: WorkerParameters, private val dao: SignalDao, private val sessions: SecureSession, private val api: MerchantApi) : CoroutineWorker(context, params) {
  override suspend fun doWork(): Result {
    val initial = sessions.read()
    // With no consent or no device token nothing may be sent, and returning success keeps
    // WorkManager from retrying.
    if (!initial.consent || initial.deviceToken.isEmpty()) return Result.success()
    // Drop queued signals older than one day
    dao.prune(System.currentTimeMillis() - 24 * 60 * 60 * 1000L)
    for (signal in dao.batch()) {
      // Stop quietly if the session changed or consent was withdrawn while syncing
      val current = sessions.read()
      if (!current.consent || current.baseUrl != initial.baseUrl || current.merchantId != initial.merchantId || current.deviceId != initial.deviceId || current.deviceToken != initial.deviceToken) return Result.success()
      // A signal recorded for another merchant or device does not match this session's
      // credentials, so it is deleted instead of sent or retried.
      if (signal.merchantId != initial.merchantId || signal.deviceId != initial.deviceId) {
        dao.delete(signal.id)
        continue
      }
      try {
        val body = JSONObject().put("signal_id", signal.id).put("device_id", signal.deviceId).put("source_package", signal.sourcePackage).put("amount_idr", signal.amountIdr ?: JSONObject.NULL).put("posted_at", signal.postedAt).put("dedup_hash", signal.dedupHash).put("source_type", "ANDROID_NOTIFICATION")
        api.request("/v1/devices/events", body, true, key = signal.id, boundSession = initial)
        // The row is deleted only after the request returns without throwing, so a failed upload
        // leaves it queued for the next run.
        dao.delete(signal.id)
      } catch (error: ApiException) {
        if (error.status == 401 || error.status == 403) {
          // Device credentials rejected: revoke them locally and drop the queue, unless the session was replaced meanwhile
          val latest = sessions.read()
          if (latest.baseUrl == initial.baseUrl && latest.deviceId == initial.deviceId && latest.deviceToken == initial.deviceToken) {
            // Saving an empty token with consent off makes later runs stop at the first check
            // until a new token is saved.
            sessions.save(latest.copy(deviceToken = "", consent = false))
            dao.clear()
          }
          return Result.failure()
        }
        // Requests the server will never accept are discarded; anything else is retried later
        if (error.status in listOf(400, 409, 413)) dao.delete(signal.id) else return Result.retry()
      } catch (cancel: CancellationException) { throw cancel } catch (error: Exception) { return Result.retry() }
    }
    // Rows still queued after this batch, whether not reached or added meanwhile, ask for a retry
    // so a later run drains them.
    return if (dao.queueSize() > 0) Result.retry() else Result.success()
  }
  /**
   * APPEND_OR_REPLACE chains this request after a sync that is still pending, and starts a new
   * chain if the previous one failed or was cancelled. Exponential backoff from 30 s spaces
   * retries at about 30, 60, 120 seconds and so on.
   */
  companion object { fun enqueue(context: Context) { val request = OneTimeWorkRequest.Builder(SignalSyncWorker::class.java).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build(); WorkManager.getInstance(context).enqueueUniqueWork("signal-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, request) } }
}
