/*
 * Room row in qr_cache storing raw bytes under one string cacheKey.
 */
package id.biz.manjifood.gateway.core.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "qr_cache")
data class CachedQr(
    @PrimaryKey val cacheKey: String,
    val bytes: ByteArray,
)
