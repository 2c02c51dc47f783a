package fleet.reporting.fus.api

import fleet.reporting.fus.impl.FusEventLoggerEx

/**
 * The feature-usage API that withFus hands to its body.
 */
interface FusApi {
  /**
   * NoOpFusApi's logger drops everything, so a body never has to check whether reporting is on.
   */
  val eventLogger: FusEventLoggerEx
}

/**
 * An event of a group; the group's version tells the metadata which rules apply.
 */
data class LogEventId(val group: Group, val eventId: String) {
  /**
   * The test shows that an event of a group version the metadata lacks, e.g. 0, is not written.
   */
  data class Group(val id: String, val version: Int, val isState: Boolean = false)
}
