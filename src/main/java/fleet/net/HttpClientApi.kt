/*
 * Carries a Ktor HttpClient in the coroutine context, keyed by its companion, so coroutines can
 * take the client from there.
 */
package fleet.net

import io.ktor.client.HttpClient
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class HttpClientApi(private val client: HttpClient) : AbstractCoroutineContextElement(HttpClientApi) {
    fun httpClient(): HttpClient = client

    companion object : CoroutineContext.Key<HttpClientApi>
}
