/*
 * Runs the caller's body against the FUS API while it holds the event send channel, then waits a
 * bounded time for the FUS job to finish before returning the body's result.
 */
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.util.async.Consumed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.use
import kotlinx.coroutines.withTimeoutOrNull

internal class FusApiImplFusClosure1x1x1(
  private val send: SendChannel<EventData>,
  private val body: suspend (FusApiImpl) -> Consumed,
  private val fusApi: FusApiImpl,
  private val fusJob: Job,
  private val fusKind: FusApiKind,
) : suspend (CoroutineScope) -> Consumed {
  override suspend fun invoke(cs: CoroutineScope): Consumed {
    // Closing the channel after the body finishes ends the flow of events that the FUS job
    // consumes.
    val consumed = send.use {
      body(fusApi)
    }
    // Closing the channel lets the FUS job drain its events; give it a bounded time to finish.
    val timeoutMillis = 1000L
    // A null result means the join did not finish within 1000 ms, so the error is logged; consumed
    // is returned either way.
    withTimeoutOrNull(timeoutMillis, FusApiImplFusClosure1x1x1x2x1(fusJob))
      ?: FusApiImpl.logger.error { "FUS job ($fusKind) failed to join in ${timeoutMillis}ms, cancelling it forcefully" }
    return consumed
  }
}
