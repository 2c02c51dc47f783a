package fleet.dock.connectors.fus

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Per-kind data that the event pipeline needs from the running product.
 */
interface FusDataProvider {
  /**
   * Deferred, so callers can wait until the kind's params are computed.
   */
  fun getParams(fusKind: FusApiKind): Deferred<FusParams>

  /**
   * Each emission is a whole metadata document.
   */
  fun getMetadata(fusKind: FusApiKind): SharedFlow<String>

  suspend fun getMachineId(fusKind: FusApiKind): String

  /**
   * The send machinery reads this state's value before every write; with false, nothing is
   * written.
   */
  fun getLoggingAllowedState(fusKind: FusApiKind): MutableStateFlow<Boolean>

  fun getLocalSalt(fusKind: FusApiKind): ByteArray
}

/**
 * Takes finished events, one JSON line each, for storage and sending.
 */
interface FusSendMachinery {
  /**
   * groupId is given apart from the JSON so the event need not be parsed.
   */
  suspend fun recordEvent(fusKind: FusApiKind, event: String, groupId: String)
}
