/*
 * Serves per-kind FUS data from a fixed map: params, metadata, logging state and machine id come
 * from the kind's ForFusKind entry, while the salt is read or generated from preferences keyed by
 * the kind's recorder id.
 */
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusParams
import fleet.util.async.firstNotNull

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

internal class FusDataProviderImpl(
  private val data: Map<FusApiKind, ForFusKind>
) : FusDataProvider {
  override fun getParams(fusKind: FusApiKind): Deferred<FusParams> {
    // A kind absent from the map makes this and each other lookup throw NullPointerException.
    return data[fusKind]!!.params
  }

  override fun getMetadata(fusKind: FusApiKind): SharedFlow<String> {
    return data[fusKind]!!.metadataState
  }

  override suspend fun getMachineId(fusKind: FusApiKind): String {
    return data[fusKind]!!.machineIdState.firstNotNull()
  }

  override fun getLoggingAllowedState(fusKind: FusApiKind): MutableStateFlow<Boolean> {
    return data[fusKind]!!.loggingState
  }

  override fun getLocalSalt(fusKind: FusApiKind): ByteArray {
    return getOrGenerateSaltFromPrefs(fusKind.recorderId)
  }
}
