/*
 * Room queries for the signal queue and the merchant and QR caches. Signals go in once per id,
 * come out in postedAt order, and leave by id or by age, while cache rows are replaced per key.
 */
package id.biz.manjifood.gateway.core.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SignalDao {
    /**
     * IGNORE keeps the existing row, so a second insert with the same id is dropped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(signal: QueuedSignal)

    /**
     * postedAt is a String, so rows are sorted by text order.
     */
    @Query("SELECT * FROM signal_queue ORDER BY postedAt ASC")
    suspend fun batch(): List<QueuedSignal>

    @Query("SELECT COUNT(*) FROM signal_queue")
    suspend fun queueSize(): Int

    @Query("DELETE FROM signal_queue WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Strict less-than, so a row queued exactly at before stays.
     */
    @Query("DELETE FROM signal_queue WHERE queuedAt < :before")
    suspend fun prune(before: Long)

    @Query("SELECT COUNT(*) FROM signal_queue")
    fun count(): Flow<Int>

    @Query("DELETE FROM signal_queue")
    suspend fun clear()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSnapshot(cache: CachedMerchant)

    @Query("SELECT * FROM merchant_cache WHERE cacheKey = :key")
    suspend fun snapshot(key: String): CachedMerchant?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveQr(cache: CachedQr)

    @Query("SELECT * FROM qr_cache WHERE cacheKey = :key")
    suspend fun qr(key: String): CachedQr?

    @Query("DELETE FROM merchant_cache")
    suspend fun clearSnapshots()

    @Query("DELETE FROM qr_cache")
    suspend fun clearQr()
}
