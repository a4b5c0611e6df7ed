package id.biz.manjifood.gateway

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import javax.inject.Inject

/**
 * Hilt_MerchantApplication builds the committed component tree and injects this class once.
 */
class MerchantApplication : Hilt_MerchantApplication(), Configuration.Provider {
    @Inject lateinit var workerFactory: HiltWorkerFactory

    /**
     * WorkManager creates workers through Hilt's factory. The factory is injected into the
     * Application, so this must not be read before injection.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()
}
