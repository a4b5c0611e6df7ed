/*
 * Room row in merchant_cache holding a string snapshot per cacheKey, with a savedAt timestamp.
 */
package id.biz.manjifood.gateway.core.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "merchant_cache")
data class CachedMerchant(
    @PrimaryKey val cacheKey: String,
    val snapshot: String,
    val savedAt: Long,
)
