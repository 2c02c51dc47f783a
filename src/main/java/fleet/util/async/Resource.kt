package fleet.util.async

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * What a resource's yield returns: proof that the consumer ran, so a producer cannot end without it.
 */
object Consumed

/**
 * A value that exists only while its producer runs: the producer hands it to yield, the consumer's
 * body runs inside that call, and the producer's cleanup follows when yield returns.
 */
class Resource<out T>(internal val producer: suspend (yield: suspend (T) -> Consumed) -> Consumed) {
  suspend fun <R> use(body: suspend CoroutineScope.(T) -> R): R {
    var result: Result<R>? = null
    // The producer must call yield exactly once. With no call, checkNotNull throws; with two, the
    // body runs twice and the last result wins.
    producer { value ->
      result = Result.success(coroutineScope { body(value) })
      Consumed
    }
    // result is always a success here; a body that throws fails through the producer instead.
    return checkNotNull(result) { "Resource ended without yielding a value" }.getOrThrow()
  }
}

/**
 * The producer, and so the consumer's body, run in context.
 */
fun <T> Resource<T>.onContext(context: CoroutineContext): Resource<T> =
  Resource { yield -> withContext(context) { producer(yield) } }

fun <T> resource(producer: suspend (yield: suspend (T) -> Consumed) -> Consumed): Resource<T> = Resource(producer)
