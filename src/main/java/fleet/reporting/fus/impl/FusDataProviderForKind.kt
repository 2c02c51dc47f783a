/*
 * Binds a global FUS data provider to one API kind, so each getter forwards to the matching
 * provider method with that kind and returns its result unchanged.
 */
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusParams

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

class FusDataProviderForKind(
  private val globalProvider: FusDataProvider,
  private val fusKind: FusApiKind,
) {
  fun getParams(): Deferred<FusParams> = globalProvider.getParams(fusKind)

  fun getMetadata(): SharedFlow<String> = globalProvider.getMetadata(fusKind)

  /**
   * Suspends for as long as the global provider's getMachineId does.
   */
  suspend fun getMachineId() = globalProvider.getMachineId(fusKind)

  fun getLoggingAllowedState(): MutableStateFlow<Boolean> = globalProvider.getLoggingAllowedState(fusKind)

  fun getLocalSalt(): ByteArray = globalProvider.getLocalSalt(fusKind)
}
