/*
 * Turns usage events into EventData records and hands them to a send channel without suspending,
 * stamping each with wall-clock time and a sequence number. String-valued input is parsed as JSON
 * into FusValue first, and its "workspace_id" entry becomes an annotation rather than event data.
 * The logger's allowed flag is written into the MutableStateFlow given as loggingState. Metadata
 * is read by blocking until a deferred state flow is ready.
 */
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusValue
import fleet.dock.connectors.fus.FusValueSerialization
import fleet.multiplatform.shims.AtomicRef
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.api.LogEventId
import fleet.util.channels.isFull
import fleet.util.getAndIncrement
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

class FusApiImpl(
  sendChannel: SendChannel<EventData>,
  loggingState: MutableStateFlow<Boolean>,
  private val metadataState: Deferred<StateFlow<String>>,
  val fusEventsSerialized: SharedFlow<String>, // Serialized FUS events
) : FusApi {

  class FusEventLoggerImpl(
    private val sendChannel: SendChannel<EventData>,
    private val loggingAllowedState: MutableStateFlow<Boolean>,
  ) : FusEventLoggerEx {
    /**
     * Each event takes the current value and then increments it, so the first logged event gets
     * position 0 and the second gets 1.
     */
    private val eventCount = AtomicRef(0L)

    fun setAllowed(allowed: Boolean) {
      loggingAllowedState.value = allowed
    }

    override fun logDirect(event: LogEventId, workspaceId: String?, data: Map<String, FusValue<*>>) {
      val result = sendChannel.trySend(
        EventData(
          event = event,
          annotations = workspaceId?.let { mapOf("workspace_id" to it) } ?: emptyMap(),
          eventData = data,
          loggedAt = System.currentTimeMillis(),
          position = eventCount.getAndIncrement(),
        )
      )
      when {
        result.isSuccess -> Unit
        // trySend never suspends. A full buffer throws IllegalStateException, while a closed or
        // failed channel only logs a warning and the event is dropped.
        result.isFull -> error("should be impossible because of UNLIMITED buffer")
        else -> logger.warn(result.exceptionOrNull()) { "Failed to log event" }
      }
    }

    fun logEvent(event: LogEventId, data: Map<String, String>) {
      // For example, {"workspace_id": "w1", "k": "\"x\""} sends w1 as the annotation and k parsed
      // as JSON. A value that isn't valid JSON makes parseToJsonElement throw before anything is
      // sent.
      val deserializedData = data
        .filterKeys { it != "workspace_id" }.mapValues { (_, description) ->
          FusValueSerialization.deserializeValue(Json.parseToJsonElement(description))
        }
      logDirect(
        event = event,
        workspaceId = data["workspace_id"],
        data = deserializedData
      )
    }
  }

  override val eventLogger: FusEventLoggerImpl = FusEventLoggerImpl(sendChannel, loggingState)

  /**
   * Every read blocks the calling thread via runBlocking until metadataState completes.
   */
  val fusMetadata: StateFlow<String> get() = runBlocking {
    metadataState.await()
  }

  companion object {
    internal val logger: KLogger = KLoggers.logger(FusApiImpl::class)
  }
}
