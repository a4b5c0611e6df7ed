package id.biz.manjifood.gateway.core.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// The outbound signal queue: rows leave either by id (delete) or by age
// through queuedAt (prune).
@Entity(tableName = "signal_queue")
data class QueuedSignal(
    @PrimaryKey val id: String,
    val merchantId: String,
    val deviceId: String,
    val sourcePackage: String,
    val amountIdr: Long?,
    val postedAt: String,
    val dedupHash: String,
    val queuedAt: Long = System.currentTimeMillis(),
)
