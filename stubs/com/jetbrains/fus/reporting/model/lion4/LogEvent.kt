// Stand-in for the statistics library's event model (not fetched): only what this project calls.
package com.jetbrains.fus.reporting.model.lion4

data class FusRecorder(val id: String, val version: Int)

data class LogEventGroup(val id: String, val version: Int, val state: Boolean)

data class LogEventAction(val id: String, val data: MutableMap<String, Any> = mutableMapOf(), var count: Int = 1)

data class LogEventSystemData(val system_event_id: String?, val created: Long? = null, val last: Long? = null) {
  fun toMap(): Map<String, Any?> = mapOf("system_event_id" to system_event_id, "created" to created, "last" to last)
}

data class LogEvent(
  val recorder: FusRecorder,
  val product: String,
  val ids: Map<String, String>,
  val internal: Boolean,
  val time: Long,
  val build: String,
  val session: String,
  val group: LogEventGroup,
  val bucket: Int,
  val event: LogEventAction,
  val system_data: Map<String, Any?>?,
  val client_data: Map<String, Any>?,
)

data class FusReport(val events: List<LogEvent>)
