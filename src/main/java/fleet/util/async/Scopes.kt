package fleet.util.async

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job

/**
 * The body gets a child scope for its background work; whatever still runs there is cancelled
 * once the body returns.
 */
suspend fun <T> withCoroutineScope(body: suspend CoroutineScope.(CoroutineScope) -> T): T =
  withChildScope(body) { Job(it) }

/**
 * Like withCoroutineScope, but a failing child of the second scope does not cancel its siblings or
 * the body.
 */
suspend fun <T> withSupervisor(body: suspend CoroutineScope.(CoroutineScope) -> T): T =
  withChildScope(body) { SupervisorJob(it) }

private suspend fun <T> withChildScope(body: suspend CoroutineScope.(CoroutineScope) -> T, job: (Job) -> Job): T =
  coroutineScope {
    // The child Job has coroutineScope's job as parent, so cancelling the caller cancels the child
    // too.
    val child = CoroutineScope(coroutineContext + job(coroutineContext.job))
    try {
      body(child)
    }
    finally {
      // A Job made this way never completes on its own, and coroutineScope waits for it, so
      // without the cancel this would hang.
      child.coroutineContext.job.cancel()
    }
  }

/**
 * Failures become a Result; cancellation still propagates.
 */
suspend fun <T> catching(body: suspend CoroutineScope.() -> T): Result<T> =
  try {
    // coroutineScope makes failures of the body's children land here too.
    Result.success(coroutineScope(body))
  }
  catch (e: CancellationException) {
    // A timeout cancellation thrown by the body is rethrown as well, not turned into a failure.
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }

/**
 * Suspends until the first non-null value; throws NoSuchElementException if the flow ends without
 * one.
 */
suspend fun <T : Any> Flow<T?>.firstNotNull(): T = filterNotNull().first()
