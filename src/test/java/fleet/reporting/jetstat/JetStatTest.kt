/*
 * Drives schedulePingJetStat through context elements, where ReportingEnabled gates it and
 * HttpClientApi supplies the client. Tests run on virtual time against a mock engine, so days pass
 * instantly and the sent requests can be inspected; main sends one real ping.
 */
package fleet.reporting.jetstat

import fleet.dock.connectors.fus.ReportingEnabled
import fleet.net.HttpClientApi
import fleet.reporting.anonymization.PermanentInstallationID
import fleet.util.os.Os
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.*
import io.ktor.client.utils.HttpResponseReceived
import io.ktor.http.Url
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlin.test.*
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.*
import kotlinx.coroutines.test.*

// The README's example: one ping with the version args[0].
fun main(args: Array<String>) = runBlocking {
    // The updates.url system property overrides the local default.
    val baseUrl = System.getProperty("updates.url", "http://localhost:8080")
    HttpClient().use { client ->
        val ping = launch(ReportingEnabled(true) + HttpClientApi(client)) {
            schedulePingJetStat({ _, _ -> PermanentInstallationID.get() }, { baseUrl + Url(it).encodedPath }, { args[0] })
        }
        // The first received response cancels the ping, so main stops after one request.
        client.monitor.subscribe(HttpResponseReceived) { ping.cancel() }
        ping.join()
    }
}

class JetStatTest {
    /**
     * Bucket-name lambda returns its first argument; all requests go to host local.
     */
    private suspend fun ping(context: CoroutineContext, version: () -> String = { "1.2" }) =
        withContext(context) { schedulePingJetStat({ bucketName, _ -> bucketName }, { "http://local" }, version) }

    @Test
    fun pingsDaily() = runTest {
        // The handlers answer successive requests in order: the first with 200 OK, the next by
        // throwing IOException.
        val engine = MockEngine(MockEngineConfig().apply {
            // Keeps the engine on virtual time.
            dispatcher = StandardTestDispatcher(testScheduler)
            addHandler { respondOk() }
            addHandler { throw IOException() }
        })
        // Each version call takes the next entry; a fifth call would throw NoSuchElementException.
        val versions = listOf("1.2", "1.3-SNAPSHOT", "1.4", "1.5").iterator()
        // backgroundScope is cancelled when the test ends, so the ping need not return.
        backgroundScope.launch { ping(ReportingEnabled(true) + HttpClientApi(HttpClient(engine)), versions::next) }
        advanceTimeBy(30.seconds)
        assertEquals(0, engine.requestHistory.size)
        advanceTimeBy(3.days + 1.seconds)
        assertEquals(listOf("FL-1.2", "FL-1.5"), engine.requestHistory.map { it.url.parameters["build"] })
        with(engine.requestHistory[0]) {
            assertEquals("HEAD", method.value)
            assertEquals("local", url.host)
            assertEquals("JetBrainsUpdates", url.parameters["mid"])
            assertEquals(PermanentInstallationID.get(), url.parameters["uid"])
            assertEquals("${Os.name} ${Os.version.lowercase()}", url.parameters["os"])
        }
    }

    @Test
    fun returnsAtOnceWhenReportingIsOffOrUnset() = runTest {
        ping(ReportingEnabled(false))
        // runTest's own context has no ReportingEnabled, covering the unset case.
        ping(coroutineContext)
        // Zero virtual time means neither call waited.
        assertEquals(0, currentTime)
    }

    @Test
    fun failsWithoutHttpClientApi() = runTest {
        assertFailsWith<IllegalStateException> { ping(ReportingEnabled(true)) }
    }
}
