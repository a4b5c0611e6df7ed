/*
 * Turns notification text into a rupiah amount, or null whenever the source, age, wording or match
 * count is doubtful. It also builds a hex SHA-256 digest of a signal's fields, and a log string
 * that leaves the body out.
 */
package id.biz.manjifood.gateway.listener

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.text.Regex

object NotificationParser {
    private val amount = Regex("(?i)(?<![\\w])Rp\\s*(\\d{1,3}(?:\\.\\d{3})+|\\d{1,8})(?:,00)?(?![\\d.,])")
    private val idr = Regex("(?i)(?<![\\w])IDR\\s+(\\d{1,8})(?![\\d.,])")
    private val sensitive = Regex("(?i)\\b(otp|pin|password|kata sandi|kode verifikasi|verification code)\\b")
    fun parse(source: String, allowed: Set<String>, text: String, postedAt: Long, now: Long, format: String = "RP_INDONESIAN"): Long? {
        // The post must be at most 30 s in the future and at most 24 h old, and the text at most
        // 2048 chars.
        if (source !in allowed || text.length > 2048 || postedAt > now + 30_000 || postedAt < now - 86_400_000) return null
        // Any OTP, PIN or password wording rejects the whole text.
        if (sensitive.containsMatchIn(text)) return null
        val regex = when (format) { "IDR_INTEGER" -> idr; "RP_INDONESIAN" -> amount; else -> return null }
        // Exactly one match is needed, so "Rp 5.000 and Rp 7.000" gives null.
        val matches = regex.findAll(text).toList(); if (matches.size != 1) return null
        // Dots are removed, so "Rp 1.250.000" gives 1250000, and a trailing ",00" is not part of
        // the group.
        val value = matches.single().groupValues[1].replace(".", "").toLongOrNull() ?: return null
        return value.takeIf { it in 1..10_000_000 }
    }
    @Throws(NoSuchAlgorithmException::class)
    fun digest(source: String, notificationKey: String, postedAt: Long, amount: Long): String =
        MessageDigest.getInstance("SHA-256").digest("$source|$notificationKey|$postedAt|$amount".toByteArray()).joinToString("") { "%02x".format(it) }
    fun masked(source: String, amount: Long?) = "UNTRUSTED source=$source amount=${amount ?: "unknown"} body=[discarded]"
}
