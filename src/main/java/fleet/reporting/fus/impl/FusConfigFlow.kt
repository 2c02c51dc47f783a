/*
 * Polls a remote FUS configuration on a timer and publishes the latest accepted one as a
 * StateFlow, which then drives metadata downloads shared with a replay of one. fusConfigFlow
 * fetches config text every ten minutes, starting after five seconds. It drops failed fetches and
 * unchanged text, parses the rest leniently and checks it. Any rejection emits nothing, so the
 * state keeps its previous value, which starts as null. fusMetadataFlow emits the initial metadata
 * first, then fetches again whenever a non-null config arrives or its own ten-minute timer ticks.
 */
package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.config.v4.ConfigurationVersion
import fleet.dock.connectors.fus.FusApiKind
import fleet.preferences.TracingConfigProperties
import fleet.reporting.fus.impl.FusApiImpl.Companion.logger
import fleet.util.async.catching
import io.ktor.client.HttpClient
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.time.delay
import kotlinx.serialization.json.Json

/**
 * Unknown keys and loosely formatted JSON are tolerated, so extra fields in the remote config
 * don't make decoding fail.
 */
internal val lenientJson by lazy {
  Json {
    ignoreUnknownKeys = true
    isLenient = true
  }
}

fun CoroutineScope.fusConfigFlow(
  httpClient: suspend () -> HttpClient,
  regionUrlMapper: suspend (String) -> String,
  fusKind: FusApiKind,
  fleetVersion: String,
  isInternal: Boolean,
  productCode: String
): StateFlow<ConfigurationVersion?> =
  interval(Duration.ofSeconds(5), Duration.ofMinutes(10))
    .mapNotNull {
      // Internal builds use the test endpoint; either URL is passed through regionUrlMapper before
      // fetching.
      val url = regionUrlMapper(
        if (isInternal) {
          fusKind.testUrl(productCode)
        }
        else {
          fusKind.url(productCode)
        }
      )
      // A failed fetch is logged and becomes null, so that tick emits nothing and polling
      // continues on the next one.
      catching { fetchFusConfig(
        httpClient = httpClient,
        url = url
      ) }.onFailure { e ->
        logger.warn {
          "Can't download FUS config from ${url}. See debug log for details"
        }
        logger.debug { "Failed to obtain FUS config from ${url}: ${e.message}" }
      }.getOrNull()
    }
    .distinctUntilChanged()
    .mapNotNull { configText ->
      val config = runCatching { lenientJson.decodeFromString<ConfigurationVersion>(configText) }.getOrNull()
      if (config == null) {
        logger.warn { "No config available, FUS will work in OFFLINE mode" }
        return@mapNotNull null
      }
      // Only config text that differs from the previous text reaches this check, so setting the
      // property takes effect only on the next changed config.
      if (System.getProperty("fus.offline", "false").toBoolean()) {
        logger.info { "Offline mode forced by JVM property: fus.offline, FUS will work in OFFLINE mode"  }
        return@mapNotNull null
      }

      // Two gates must both accept fleetVersion: the global software version resolver, then the
      // accepted versions of the active product config.
      val acceptedSoftwareVersion = config.softwareVersionResolver.accept(
        versionString = fleetVersion
      )
      if (!acceptedSoftwareVersion) {
        logger.warn {
          "Version $fleetVersion is not supported by remote config, FUS will work in OFFLINE mode"
        }
        return@mapNotNull null
      }

      val acceptedProductVersions = config
        .findActiveProductConfig(productCode)
        ?.acceptedVersions

      if (acceptedProductVersions == null) {
        logger.warn {
          "No config for $productCode found, FUS will work in OFFLINE mode"
        }
        return@mapNotNull null
      }

      val acceptedVersion = acceptedProductVersions.resolver.accept(
        versionString = fleetVersion
      )

      when (acceptedVersion) {
        true -> {
          logger.info {
            "Version $fleetVersion of $productCode is supported by remote config with assigned tags: ${acceptedProductVersions.tagExpansionRules}"
          }
          config
        }
        else -> {
          logger.warn {
            "Version $fleetVersion of $productCode is not supported by remote config, FUS will work in OFFLINE mode"
          }
          null
        }
      }
    }.stateIn(
      scope = this,
      started = SharingStarted.Eagerly,
      initialValue = null
    )

/**
 * Desired behaviour:
 * - Start immediately with the initial metadata
 * - Pull policy-fabrique resource on every `config` update
 * - Pull policy-fabrique resource every 10 minutes
 * - In FUS testing mode nothing is emitted
 */
fun CoroutineScope.fusMetadataFlow(
  httpClientProvider: suspend () -> HttpClient,
  regionUrlMapper: suspend (String) -> String,
  fusConfig: StateFlow<ConfigurationVersion?>,
  productCode: String,
  initialMetadata: Deferred<String>
): SharedFlow<String> =
  if (TracingConfigProperties.fusTestingMode) {
    // With replay sharing over an empty flow, subscribers never receive a value.
    emptyFlow()
  } else {
    // combine starts only after both sources have emitted, and the interval's first tick is
    // immediate. After that it re-emits the current config on every tick and on every config
    // change, so metadata is fetched in both cases.
    fusConfig
      .filterNotNull()
      .combine(interval(repeatEvery = Duration.ofMinutes(10))) { config, _ -> config }
      .mapNotNull { configVersion ->
        val regionConfig = MetadataProductConfig(
          channelName = configVersion.channelName,
          versionIdName = configVersion.findActiveProductConfig(productCode)?.metadataConfig?.versionIdName
        )
        val metadata = fetchFusMetadata(
          httpClient = httpClientProvider,
          regionUrlMapper = regionUrlMapper,
          regionConfig = regionConfig
        )
        logger.debug { "Fetched FUS metadata from ${regionConfig.channelName}: $metadata" }
        metadata
      }
      .onStart {
        // The whole chain waits for this await before upstream collection starts, so no fetched
        // metadata can come before the initial value.
        emit(initialMetadata.await())
      }
  }.shareIn(
    scope = this,
    started = SharingStarted.Eagerly,
    replay = 1
  )

/**
 * A cold, endless flow that stops only when cancelled. With after = 5s and repeatEvery = 10min it
 * ticks at about 5s, 10m5s and 20m5s, plus the time the collector spends per emission, because
 * emit suspends until downstream finishes.
 */
fun interval(
  after: Duration? = null,
  repeatEvery: Duration
): Flow<Instant> =
  flow {
    after?.let { delay(it) }
    while (true) {
      emit(Instant.now())
      delay(repeatEvery)
    }
  }
