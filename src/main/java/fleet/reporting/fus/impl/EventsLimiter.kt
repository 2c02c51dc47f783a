package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.lion4.LogEventAction
import fleet.multiplatform.shims.AtomicRef
import fleet.util.addAndGet
import fleet.util.incrementAndGet
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap

internal class EventsLimiter {

  /**
   * Counters shared by all callers; each resets together when the hour period changes.
   */
  private class EventStats {
    val lastPeriod: AtomicRef<Long> = AtomicRef(0)
    val globalCount: AtomicRef<Int> = AtomicRef(0)
    val countPerGroup: ConcurrentHashMap<String, AtomicRef<Int>> = ConcurrentHashMap()
  }

  private val eventStats: EventStats = EventStats()

  suspend fun recordEvent(
    event: String,
    groupId: String,
    configOptions: Map<String, String>?,
    send: suspend (String) -> Unit
  ) {
    // Integer division gives an hour index, e.g. 7_200_000 ms / 3_600_000 = period 2.
    val currentPeriod = System.currentTimeMillis() / PERIOD_MS
    val globalCount: Int
    val localCount: Int
    // The reset and the counting share one lock, so a late reset can't wipe another caller's
    // counts in the new period.
    synchronized(eventStats) {
      // Counters are reset once a new period starts
      if (eventStats.lastPeriod.get() != currentPeriod) {
        eventStats.lastPeriod.set(currentPeriod)
        eventStats.globalCount.set(0)
        eventStats.countPerGroup.clear()
      }

      // Every call is counted, including dropped events, so counts keep rising past the thresholds.
      globalCount = eventStats.globalCount.incrementAndGet()
      localCount =  eventStats.countPerGroup.computeIfAbsent(groupId) { AtomicRef(0) }.addAndGet(1)
    }

    // Missing or non-numeric options fall back to the defaults; both are reread on every event.
    val globalThreshold = configOptions?.get("dataThreshold")?.toIntOrNull() ?: DEFAULT_GLOBAL_THRESHOLD
    val groupThreshold = configOptions?.get("groupDataThreshold")?.toIntOrNull() ?: DEFAULT_GROUP_THRESHOLD
    if (globalCount >= globalThreshold || localCount >= groupThreshold) {
      // Only the event that reaches a threshold is reported, replaced by a warning event
      if (globalCount == globalThreshold || localCount == groupThreshold) {
        FusApiImpl.logger.info { "Too many events reported, dropping FUS reporting" }

        // Keeps the original event's fields and swaps only its action for the limit warning.
        val original = Json.decodeFromString(LogEventSurrogate.serializer(), event)
        val replacementEvent = original.copy(
          event = LogEventAction("validation.too_many_events").createSurrogate()
        )
        val limitWarning = Json.encodeToString(LogEventSurrogate.serializer(), replacementEvent)
        send(limitWarning + "\n")
      }
    }
    else {
      send(event)
    }
  }
}
