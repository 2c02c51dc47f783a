/*
 * Sets a ten-second request timeout on a Ktor HTTP timeout configuration.
 */
package fleet.reporting.fus.impl

import io.ktor.client.plugins.HttpTimeoutConfig

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Ten seconds, computed once as 10000 milliseconds.
 */
private val REQUEST_TIMEOUT_MS = 10.toDuration(DurationUnit.SECONDS).inWholeMilliseconds

object RequestTimeoutConfigurer : (HttpTimeoutConfig) -> Unit {
    override fun invoke(timeout: HttpTimeoutConfig) {
        timeout.requestTimeoutMillis = REQUEST_TIMEOUT_MS
    }
}
