package id.biz.manjifood.gateway.core.di

import android.content.Context

import androidx.room.Room

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import id.biz.manjifood.gateway.core.db.SignalDao
import id.biz.manjifood.gateway.core.db.SignalDatabase

import javax.inject.Singleton

// Hilt bindings for the Room signal queue (SignalDao): the database is a
// Singleton, the DAO derives from it.
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * One database per process; a second Room instance on the same file would give separate
     * invalidation tracking.
     */
    @Provides @Singleton
    fun database(@ApplicationContext context: Context): SignalDatabase =
        Room.databaseBuilder(context, SignalDatabase::class.java, "merchant_signals.db").fallbackToDestructiveMigrationFrom(true, 1).build()

    /**
     * Unscoped, but every DAO comes from the singleton database.
     */
    @Provides
    fun signals(db: SignalDatabase): SignalDao = db.signals()
}
