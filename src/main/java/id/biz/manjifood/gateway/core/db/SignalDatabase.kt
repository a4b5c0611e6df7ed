/*
 * Room database at version 2 holding the signal queue and both cache tables, all reached through
 * SignalDao.
 */
package id.biz.manjifood.gateway.core.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [QueuedSignal::class, CachedMerchant::class, CachedQr::class],
    version = 2,
    exportSchema = false,
)
abstract class SignalDatabase : RoomDatabase() {
    abstract fun signals(): SignalDao
}
