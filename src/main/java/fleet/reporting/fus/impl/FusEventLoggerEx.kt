package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusValue
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.api.LogEventId

interface FusEventLoggerEx {
  fun logDirect(event: LogEventId, workspaceId: String?, data: Map<String, FusValue<*>>)
}

/**
 * Handed to withFus bodies when reporting is off: every event is dropped.
 */
object NoOpFusApi : FusApi {
  /**
   * withFus hands this back when reporting is off, even with no machinery given.
   */
  override val eventLogger: FusEventLoggerEx = object : FusEventLoggerEx {
    override fun logDirect(event: LogEventId, workspaceId: String?, data: Map<String, FusValue<*>>) = Unit
  }
}
