/*
 * Groups reporting state: a settable logging flag, FUS parameters awaited through a Deferred, and
 * machine id and metadata flows.
 */
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusParams
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal data class ForFusKind(
  val loggingState: MutableStateFlow<Boolean>,
  val params: Deferred<FusParams>,
  val machineIdState: StateFlow<String>,
  val metadataState: SharedFlow<String>,
)
