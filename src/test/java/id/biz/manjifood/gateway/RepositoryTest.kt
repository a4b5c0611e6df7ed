/*
 * Exercises MerchantRepository, MerchantApi, SecureSession and the Room DAO directly, without
 * screens, against a fresh GatewayStub and an in-memory database for each test. The repository and
 * the API share one SecureSession, so a repository login is what authenticates a later raw API
 * request. close() shuts both the stub and the database after every test.
 */
package id.biz.manjifood.gateway

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import id.biz.manjifood.gateway.core.db.CachedMerchant
import id.biz.manjifood.gateway.core.db.QueuedSignal
import id.biz.manjifood.gateway.core.db.SignalDatabase
import id.biz.manjifood.gateway.core.di.AppModule
import id.biz.manjifood.gateway.core.network.MerchantApi
import id.biz.manjifood.gateway.core.security.SecureSession
import id.biz.manjifood.gateway.core.security.Session
import id.biz.manjifood.gateway.data.MerchantRepository
import id.biz.manjifood.gateway.stub.GatewayStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject

/** The repository's session rules and the API and database beneath it, on the app's own classes. */
@RunWith(AndroidJUnit4::class)
class RepositoryTest {
    private val stub = GatewayStub().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, SignalDatabase::class.java).build()
    private val sessions = SecureSession(context)
    private val repo = MerchantRepository(sessions, MerchantApi(sessions), db.signals())

    @After fun close() { stub.close(); db.close() }

    @Test
    fun signInOnAnotherEnvironmentWipesTheSessionAndLocalData() = runBlocking {
        stub.merchant("kasir@toko.test", ScreenTest.PASSWORD)
        repo.login(stub.origin, "kasir@toko.test", ScreenTest.PASSWORD, "sandbox")
        val dao = db.signals()
        dao.insert(QueuedSignal("s1", "m1", "d1", "id.dana", 15_000, "2026-12-12T08:00:00Z", "hash"))
        dao.saveSnapshot(CachedMerchant("key", "{}", 1))
        // The second login names a different environment from the first. The refusal still empties
        // the signal queue and the snapshot, and it leaves a session holding only the origin and
        // the requested environment.
        val refused = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repo.login(stub.origin, "kasir@toko.test", ScreenTest.PASSWORD, "production") }
        }
        assertEquals("Lingkungan server berbeda. Pilih secara eksplisit.", refused.message)
        assertEquals(0, dao.queueSize())
        assertNull(dao.snapshot("key"))
        assertEquals(Session(baseUrl = stub.origin, environment = "production"), sessions.read())
    }

    @Test
    fun aBodilessRequestKeepsItsMethod() = runBlocking {
        val merchant = stub.merchant("kasir@toko.test", ScreenTest.PASSWORD)
        repo.login(stub.origin, "kasir@toko.test", ScreenTest.PASSWORD, "sandbox")
        repo.select(merchant)
        // A DELETE with no body must still go out as DELETE. With no signals stored, the stub
        // reports 0 deleted.
        assertEquals(0, JSONObject(MerchantApi(sessions).request("/v1/privacy/signals", method = "DELETE")).getInt("deleted"))
    }

    @Test
    fun aSchemaVersionOneDatabaseFileIsRebuiltOnFirstUse() = runBlocking {
        // Writes a version-1 file with an old table under the app's database name. AppModule must
        // open that file and report an empty queue instead of failing on the old schema.
        context.openOrCreateDatabase("merchant_signals.db", Context.MODE_PRIVATE, null).use { it.execSQL("CREATE TABLE signal_queue (id TEXT PRIMARY KEY)"); it.version = 1 }
        val file = AppModule.database(context)
        assertEquals(0, AppModule.signals(file).queueSize())
        file.close()
    }
}
