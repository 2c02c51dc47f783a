package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.fus.ProductCode
import fleet.preferences.isFleetInternalDefaultValue
import io.ktor.client.HttpClient
import java.net.InetAddress
import java.nio.file.Path
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Starts FUS reporting of the given kinds in this scope and hands back what withFus takes. Each kind
 * polls its config and metadata; while no config is accepted it stays offline: events are still
 * recorded, but nothing is sent. Files lie in a folder of the instance under dir, and are sent and
 * cleaned up every sendEvery.
 */
fun CoroutineScope.startFusMachinery(
  fusKinds: List<FusApiKind>,
  version: String,
  productCode: ProductCode,
  dir: Path,
  instance: FusMachineryInstance,
  httpClient: suspend () -> HttpClient,
  regionUrlMapper: suspend (String) -> String,
  initialMetadata: Deferred<String>,
  sendEvery: Duration = 1.minutes,
): Pair<FusSendMachinery, FusDataProvider> {
  // The internal flag is read once here; changing it later has no effect on running kinds.
  val configs = fusKinds.associateWith { kind ->
    fusConfigFlow(httpClient, regionUrlMapper, kind, version, isFleetInternalDefaultValue(), kind.productCode(productCode).value)
  }
  val kinds = configs.mapValues { (kind, config) ->
    // Until a config brings its salt, the machine id is made without one, so events recorded
    // offline still carry an id.
    val machineIdWithoutSalt = generateMachineId(::hostMachineId, kind.recorderId, null)
    // Logging starts allowed; the state can be switched off later.
    ForFusKind(
      loggingState = MutableStateFlow(true),
      params = async { fusParams(version, kind, productCode) },
      machineIdState = config
        .map { generateMachineId(::hostMachineId, kind.recorderId, it?.let(::saltFromConfig)) }
        .stateIn(this, SharingStarted.Eagerly, machineIdWithoutSalt),
      metadataState = fusMetadataFlow(httpClient, regionUrlMapper, config, kind.productCode(productCode).value, initialMetadata),
    )
  }
  // Files go under a folder named for the instance, e.g. DOCK gives dir/dock. Both lambdas read
  // the current state on each call, and options are empty while no config is accepted.
  val machinery = FusSendMachineryImpl(
    productCode,
    httpClient,
    dir.resolve(instance.name.lowercase()),
    isAllowedToWrite = { kinds.getValue(it).loggingState.value },
    optionsGetter = { configs.getValue(it).value?.options ?: emptyMap() },
  )
  for ((kind, config) in configs) {
    launch {
      // A null config sets a null endpoint, which keeps the kind offline; an accepted config's
      // send address goes through regionUrlMapper.
      config.collect { machinery.defineEndpoint(kind, it?.let { accepted -> regionUrlMapper(accepted.sendUrl) }) }
    }
  }
  // The first send comes only after one sendEvery, never at start. The loop ends only when the
  // scope is cancelled.
  launch {
    while (true) {
      delay(sendEvery)
      machinery.send()
      // Old files are cleaned up only after sending, so a send gets to see them first.
      machinery.cleanUpOldFiles()
    }
  }
  return machinery to FusDataProviderImpl(kinds)
}

/**
 * Read once: every kind and every config change makes its machine id from the same host name.
 */
private val hostName: String? by lazy { runCatching { InetAddress.getLocalHost().hostName }.getOrNull() }

/**
 * The same id for the same host, vendor and salt; null where the host name can't be read.
 */
private fun hostMachineId(vendor: String, salt: String): String? =
  hostName?.let { host -> UUID.nameUUIDFromBytes("$vendor:$salt:$host".toByteArray()).toString() }
