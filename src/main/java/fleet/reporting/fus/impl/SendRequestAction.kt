/*
 * Gets the client from impl, then returns the result of posting the request to sendUrl; the scope
 * is unused.
 */
package fleet.reporting.fus.impl

import kotlinx.coroutines.CoroutineScope

internal class SendRequestAction(private val impl: FusSendMachineryImpl, private val sendUrl: String, private val request: String) : suspend (CoroutineScope) -> Boolean {
    override suspend operator fun invoke(scope: CoroutineScope): Boolean {
        val client = impl.httpClient()
        return impl.sendPostRequest(client, sendUrl, request)
    }
}
