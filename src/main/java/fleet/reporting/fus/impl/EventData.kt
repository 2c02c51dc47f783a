package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusValue
import fleet.reporting.fus.api.LogEventId

/**
 * One logged event as it waits in the channel; position is its number in the logger's order.
 */
data class EventData(
  val event: LogEventId,
  val annotations: Map<String, String>,
  val eventData: Map<String, FusValue<*>>,
  val loggedAt: Long,
  val position: Long,
)
