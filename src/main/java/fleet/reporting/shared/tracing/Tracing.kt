package fleet.reporting.shared.tracing

import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Exists only to name the logger.
 */
private object Tracing

private val logger = KLoggers.logger(Tracing::class)

/**
 * Runs the body in a coroutine named after the span; no tracing system records it.
 */
suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T {
  logger.debug { "span $name" }
  // Only the name is added, so the caller's dispatcher and job stay the same.
  return withContext(CoroutineName(name), body)
}

/**
 * A plain call; the name is only logged at debug level.
 */
fun <T> span(name: String, body: () -> T): T {
  logger.debug { "span $name" }
  return body()
}
