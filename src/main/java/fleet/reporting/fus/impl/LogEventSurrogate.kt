package fleet.reporting.fus.impl

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The JSON form of an event, one line of a FUS file.
 */
@Serializable data class LogEventSurrogate(
  val recorder: FusRecorderSurrogate,
  val product: String,
  val ids: Map<String, String>,
  val internal: Boolean,
  val time: Long,
  val build: String,
  val session: String,
  val group: LogEventGroupSurrogate,
  val bucket: Int,
  val event: LogEventActionSurrogate,
  val system_data: LogEventSystemDataSurrogate?,
  val client_data: Map<String, JsonElement>?,
)

@Serializable data class LogEventGroupSurrogate(val id: String, val version: Int, val state: Boolean)

/**
 * count grows as repeats of the event are merged into it.
 */
@Serializable data class LogEventActionSurrogate(val id: String, val data: MutableMap<String, JsonElement>, var count: Int) {
  /**
   * count is a var and part of equals, so merging changes the event's equality.
   */
  fun increment() {
    count++
  }
}

/**
 * All three fields may be null.
 */
@Serializable data class LogEventSystemDataSurrogate(val system_event_id: String?, val created: Long?, val last: Long?)

/**
 * shouldMerge copies time, count and system data from new onto last and compares the rest. The
 * same group, event and data merge; a different data map does not, and the 10 s window is left to
 * the merger.
 */
internal object LogEventMergeStrategy {
  /**
   * Two events merge when they differ only in time, count and system data, which tells the
   * repeats apart.
   */
  fun shouldMerge(last: LogEventSurrogate, new: LogEventSurrogate): Boolean =
    last.copy(time = new.time, event = last.event.copy(count = new.event.count), system_data = new.system_data) == new
}
