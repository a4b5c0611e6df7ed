/*
 * Keeps a Supabase Realtime subscription open for one merchant's table changes over an OkHttp
 * WebSocket and reports progress through caller callbacks. The watch loop fetches configuration,
 * runs one session at a time and retries with doubling delays. Each session joins a Phoenix
 * channel, sends heartbeats and periodic token refreshes, and ends when a shared
 * CompletableDeferred completes. Each session call runs to its end before the loop waits and
 * retries, so at most one socket is open per watch call.
 */
package id.biz.manjifood.gateway.core.network

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

internal class GatewayRealtime {
    /**
     * One client is reused by every session that this instance opens.
     */
    private val client = OkHttpClient.Builder().build()

    /**
     * Maintains one Realtime WebSocket at a time, reconnecting with a growing
     * delay until the caller cancels it.
     */
    suspend fun watch(
        configuration: suspend () -> JSONObject,
        state: (String) -> Unit,
        changed: () -> Unit,
    ): Unit = coroutineScope {
        var delayMs = 5_000L
        while (isActive) {
            // A failed fetch gives null, which skips the session and counts as an unclean attempt.
            val config = try {
                configuration()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                null
            }
            // When Realtime is disabled, the loop suspends here until cancelled and never
            // reconnects.
            if (config != null && !config.optBoolean("enabled")) {
                state("Sandbox · sinkronisasi berkala")
                awaitCancellation()
            }
            val clean = config?.let { session(it, configuration, state, changed) } ?: false
            if (clean) delayMs = 5_000L else state("Realtime belum tersedia — mencoba ulang")
            // Backoff trace: failures wait 5 s, 10 s, 20 s, 40 s, then 60 s from there on; a clean
            // session resets the next wait to 5 s.
            delay(delayMs)
            delayMs = (delayMs * 2).coerceAtMost(60_000L)
        }
    }

    /**
     * Returns true once the session ends through any listener or refresher completion, and false
     * if setup or the wait throws a non-cancellation exception.
     */
    private suspend fun CoroutineScope.session(
        config: JSONObject,
        configuration: suspend () -> JSONObject,
        state: (String) -> Unit,
        changed: () -> Unit,
    ): Boolean {
        val done = CompletableDeferred<Unit>()
        // Starts at 1 because the join message uses ref "1", so heartbeats and refreshes count up
        // from 2.
        val ref = AtomicInteger(1)
        val socket = try {
            val origin = config.getString("url").toHttpUrl()
            // A non-HTTPS origin throws here and is caught below as a failed setup.
            require(origin.isHttps)
            val url = origin.newBuilder()
                .encodedPath("/realtime/v1/websocket")
                .addQueryParameter("apikey", config.getString("anon_key"))
                .addQueryParameter("vsn", "1.0.0")
                .build().toString().replaceFirst("https:", "wss:")
            val merchant = config.getString("merchant_id")
            val topic = "realtime:merchant:$merchant"
            client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    val change = JSONObject().put("event", "*").put("schema", config.getString("schema"))
                        .put("table", config.getString("table"))
                        .put("filter", "merchant_id=eq.$merchant")
                    val payload = JSONObject()
                        .put("config", JSONObject()
                            .put("broadcast", JSONObject().put("ack", false).put("self", false))
                            .put("presence", JSONObject().put("enabled", false))
                            .put("postgres_changes", JSONArray().put(change)).put("private", false))
                        .put("access_token", config.getString("access_token"))
                    webSocket.send(JSONObject().put("topic", topic).put("event", "phx_join")
                        .put("ref", "1").put("join_ref", "1")
                        .put("payload", payload).toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Frames longer than 64 KiB are dropped unread.
                    if (text.length > 64 * 1024) return
                    // Malformed JSON, or a reply without a payload object, is swallowed so one bad
                    // frame cannot end the session.
                    runCatching {
                        val message = JSONObject(text)
                        when (message.optString("event")) {
                            "postgres_changes" -> changed()
                            "phx_reply" -> if (message.optString("ref") == "1") {
                                val status = message.getJSONObject("payload").optString("status")
                                if (status == "ok") {
                                    state("Supabase Realtime terhubung")
                                } else {
                                    state("Realtime ditolak — periksa sesi/RLS")
                                    // Completing again later has no effect, so whichever ending
                                    // signal arrives first decides the session's end.
                                    done.complete(Unit)
                                }
                            }
                            "phx_error" -> {
                                state("Realtime terputus")
                                done.complete(Unit)
                            }
                        }
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    state("Realtime terputus — mencoba ulang")
                    done.complete(Unit)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    done.complete(Unit)
                }
            })
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            return false
        }
        // Runs as a child of the caller's scope, so it must be cancelled in the finally block or
        // the scope would never finish.
        val heartbeat = launch {
            while (isActive) {
                delay(25_000)
                socket.send(JSONObject().put("topic", "phoenix").put("event", "heartbeat")
                    .put("payload", JSONObject()).put("ref", ref.incrementAndGet().toString()).toString())
            }
        }
        val refresher = launch {
            while (isActive) {
                // Every 240 s a freshly fetched token is pushed on the joined topic.
                delay(240_000)
                try {
                    val refreshed = configuration()
                    socket.send(JSONObject().put("topic", "realtime:merchant:${config.getString("merchant_id")}")
                        .put("event", "access_token").put("join_ref", "1")
                        .put("ref", ref.incrementAndGet().toString())
                        .put("payload", JSONObject().put("access_token", refreshed.getString("access_token"))).toString())
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    // A refresh failure ends the session; it still returns true, so the next retry
                    // waits only 5 s.
                    done.complete(Unit)
                }
            }
        }
        try {
            done.await()
            return true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            return false
        } finally {
            heartbeat.cancel()
            refresher.cancel()
            // A normal close is requested first, then cancel drops the socket outright.
            socket.close(1000, "Lifecycle paused")
            socket.cancel()
        }
    }
}
