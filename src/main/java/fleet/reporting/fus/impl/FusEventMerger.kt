/*
 * Merges runs of similar log events into one by counting repeats, and sends each finished event as
 * one JSON line with its group id. issueEvent and writeLastEvent share one pending event and the
 * time of its latest merge, so the final pending event is only sent when writeLastEvent is called.
 */
package fleet.reporting.fus.impl

import fleet.util.logging.KLoggers
import kotlinx.serialization.json.Json

internal class FusEventMerger(private val send: suspend (data: String, groupId: String) -> Unit) {
  companion object {
    val logger = KLoggers.logger(FusEventMerger::class)
    private const val eventMergeTimeoutMs = 10000L
  }

  /**
   * The setter also resets lastEventTime, so each new pending event starts its merge window at its
   * own time.
   */
  private var lastEvent: LogEventSurrogate? = null
    set(value) {
      field = value
      lastEventTime = value?.time ?: 0L
    }
  private var lastEventTime: Long = 0L


  suspend fun issueEvent(events: List<LogEventSurrogate>) {
    events.forEach { newEvent ->
      val lastEvent = lastEvent
      if (lastEvent == null) {
        this.lastEvent = newEvent
        return@forEach
      }
      // The window runs from the last merged event, so events at 0, 8000 and 16000 ms all merge.
      if (newEvent.time - lastEventTime <= eventMergeTimeoutMs &&
        LogEventMergeStrategy.shouldMerge(lastEvent, newEvent)
      ) {
        lastEvent.event.increment()
        lastEventTime = newEvent.time
      }
      else {
        writeLastEvent()
        this.lastEvent = newEvent
      }
    }
  }


  suspend fun writeLastEvent() {
    val lastEvent = lastEvent
    this.lastEvent = null

    if (lastEvent == null) return

    send(
      Json.encodeToString(LogEventSurrogate.serializer(), lastEvent) + "\n",
      lastEvent.group.id
    )
  }
}
