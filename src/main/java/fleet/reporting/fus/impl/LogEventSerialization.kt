/*
 * Converts FUS log events to and from surrogate types, wrapping the client and action data values
 * in FusValue and encoding them as JSON elements. Going out, each nested part (recorder, group,
 * action, system data) is turned into a surrogate by its own createSurrogate, and fromSurrogate
 * rebuilds it on the way back. System data is a map on LogEvent but a typed surrogate, so it is
 * converted in both directions.
 */
package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.lion4.FusRecorder
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.model.lion4.LogEventAction
import com.jetbrains.fus.reporting.model.lion4.LogEventGroup
import com.jetbrains.fus.reporting.model.lion4.LogEventSystemData
import fleet.dock.connectors.fus.FusValue
import fleet.dock.connectors.fus.FusValueSerialization
import kotlinx.serialization.json.JsonElement

internal fun LogEvent.createSurrogate(): LogEventSurrogate =
  LogEventSurrogate(
    recorder.createSurrogate(),
    product,
    ids,
    internal,
    time,
    build,
    session,
    group.createSurrogate(),
    bucket,
    event.createSurrogate(),
    system_data?.toLogEventData()?.createSurrogate(),
    client_data?.let { data -> serializeMap(data.mapValues { FusValue.from(it.value) }) }
  )

internal fun FusRecorder.createSurrogate(): FusRecorderSurrogate =
  FusRecorderSurrogate(id, version)

internal fun LogEventGroup.createSurrogate(): LogEventGroupSurrogate =
  LogEventGroupSurrogate(id, version, state)

/**
 * The encoded map is copied into a mutable map, while id and count pass through unchanged.
 */
internal fun LogEventAction.createSurrogate(): LogEventActionSurrogate =
  LogEventActionSurrogate(
    id,
    serializeMap(data.mapValues { FusValue.from(it.value) }).toMutableMap(),
    count
  )

internal fun LogEventSystemData.createSurrogate(): LogEventSystemDataSurrogate =
  LogEventSystemDataSurrogate(system_event_id, created, last)

internal fun LogEventSurrogate.fromSurrogate(): LogEvent =
  LogEvent(
    recorder.fromSurrogate(),
    product,
    ids,
    internal,
    time,
    build,
    session,
    group.fromSurrogate(),
    bucket,
    event.fromSurrogate(),
    system_data?.fromSurrogate()?.toMap(),
    client_data?.let { deserializeMap(it) }
  )

/**
 * A missing key gives null, but a key that holds another type fails the cast with
 * ClassCastException; for example, created stored as an Int throws.
 */
private fun Map<String, Any?>.toLogEventData(): LogEventSystemData {
  return LogEventSystemData(
    (this["system_event_id"] as String?),
    (this["created"] as Long?),
    (this["last"] as Long?)
  )
}

internal fun FusRecorderSurrogate.fromSurrogate(): FusRecorder =
  FusRecorder(id, version)

internal fun LogEventGroupSurrogate.fromSurrogate(): LogEventGroup =
  LogEventGroup(id, version, state)

internal fun LogEventActionSurrogate.fromSurrogate(): LogEventAction =
  LogEventAction(id, deserializeMap(data).toMutableMap(), count)

internal fun LogEventSystemDataSurrogate.fromSurrogate(): LogEventSystemData =
  LogEventSystemData(system_event_id, created, last)

/**
 * Each value is encoded on its own and the keys are kept as they are.
 */
private fun serializeMap(data: Map<String, FusValue<*>>): Map<String, JsonElement> {
  return data.mapValues {
    FusValueSerialization.serializeValue(it.value)
  }
}

/**
 * Entries whose unpacked value is null are dropped, so the non-null assertion that follows cannot
 * fail.
 */
private fun deserializeMap(data: Map<String, JsonElement>): Map<String, Any> {
  return data.mapValues {
    FusValueSerialization.deserializeValue(it.value).unpack()
  }.filterValues { it != null }.mapValues { it.value!! }
}
