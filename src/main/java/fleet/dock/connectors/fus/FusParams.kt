package fleet.dock.connectors.fus

/**
 * What every event of a kind carries besides its own data.
 */
data class FusParams(
  val recorder: FusRecorder,
  val bucket: Int,
  val deviceId: String,
  val clientData: FusClientData,
  val isInternal: Boolean,
  val product: ProductCode,
  val sessionId: String,
  val build: String,
) {
  /**
   * id and version of the recorder that every event names.
   */
  data class FusRecorder(val id: String, val version: Int)
}

/**
 * creationDates map names to dates, both as strings.
 */
data class FusClientData(val osKey: String, val creationDates: Map<String, String>)
