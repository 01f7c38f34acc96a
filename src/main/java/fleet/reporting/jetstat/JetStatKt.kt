/*
 * Sends a daily HEAD request to a region-mapped update URL, carrying an anonymized machine id, an
 * installation id, the build and the OS. schedulePingJetStat exits at once unless reporting is
 * enabled in the coroutine context. Otherwise it waits 30 seconds and then loops forever, calling
 * pingJetStat once a day. pingJetStat needs an HttpClientApi element in that same coroutine
 * context.
 */
package fleet.reporting.jetstat

import fleet.dock.connectors.fus.reportingEnabled
import fleet.net.HttpClientApi
import fleet.reporting.anonymization.PermanentInstallationID
import fleet.util.os.Os
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

suspend fun schedulePingJetStat(
    anonymizedMachineIdFn : (bucketName : String, userId : String) -> String,
    regionUrlMapper: suspend (url: String) -> String,
    version : suspend () -> String
) {
    // A missing reportingEnabled element counts as disabled, so the loop never starts.
    val reportingEnabled = coroutineContext[reportingEnabled]?.value ?: false
    if (reportingEnabled.not()) {
        return
    }

    // wait 30 seconds before the initial ping
    delay(30.seconds)

    while(true) {
        // The version is read again on each pass, so a changed version shows up in the next ping.
        val fleetVersion = version()
        try {
            // Only IOException is caught; any other exception ends the loop and reaches the
            // caller.
            pingJetStat(fleetVersion, regionUrlMapper, anonymizedMachineIdFn)
        } catch (e: IOException) {
            // The next ping goes a day later.
        }
        delay(1.days)
    }
}

private suspend fun pingJetStat(fleetVersion: String, regionUrlMapper : suspend (url: String) -> String, anonymizedMachineIdFn : (bucketName : String, userId : String) -> String) {
    // Snapshot builds send nothing, but the loop still waits a full day.
    if(fleetVersion.endsWith("SNAPSHOT")) {
        return
    }

    val anonymizedMachineId = anonymizedMachineIdFn("JetBrainsUpdates", "")

    // A missing HttpClientApi raises IllegalStateException, which the caller's IOException handler
    // does not catch.
    val httpClient: HttpClient = coroutineContext[HttpClientApi]
        ?.httpClient()
        ?: error("must have an HttpClientApi in coroutine context")

    val url = regionUrlMapper(updatesUrl)
    val request = HttpRequestBuilder().apply {
        url(url)
        parameter(MACHINE_ID_PARAMETER, anonymizedMachineId)
        parameter("build", "FL-$fleetVersion")
        parameter("uid", PermanentInstallationID.get())
        parameter("os", "${Os.name} ${Os.version.lowercase()}")
        timeout { requestTimeoutMillis = 30.seconds.inWholeMilliseconds }
        // A HEAD request returns no body, and the response below is never examined.
        method = HttpMethod.Head
    }

    HttpStatement(request, httpClient).execute()
}

private const val MACHINE_ID_PARAMETER = "mid"
private const val updatesUrl = "https://www.jetbrains.com/updates/updates.xml"
