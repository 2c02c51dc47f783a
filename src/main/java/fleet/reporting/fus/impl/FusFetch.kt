package fleet.reporting.fus.impl

import fleet.reporting.fus.impl.FusApiImpl.Companion.logger
import fleet.util.async.catching
import io.ktor.client.HttpClient

/**
 * Where a product's metadata lies: the config's channel address and the product's metadata id.
 */
data class MetadataProductConfig(val channelName: String, val versionIdName: String?)

/**
 * Unlike fetchFusMetadata, this catches nothing, so a failed download reaches the caller.
 */
internal suspend fun fetchFusConfig(httpClient: suspend () -> HttpClient, url: String): String =
  FusTextDownloader(httpClient, url).download()

/**
 * A failed download, or a product without a metadata id, yields null, so the polling goes on.
 */
internal suspend fun fetchFusMetadata(
  httpClient: suspend () -> HttpClient,
  regionUrlMapper: suspend (String) -> String,
  regionConfig: MetadataProductConfig,
): String? =
  catching {
    /**
     * A missing id throws inside catching, so it ends as a warning and null.
     */
    val versionIdName = requireNotNull(regionConfig.versionIdName) { "No metadata id in the config" }
    /**
     * The address is "<channel>/<id>" sent through regionUrlMapper, which the example uses to
     * point at the stub server.
     */
    FusTextDownloader(httpClient, regionUrlMapper("${regionConfig.channelName}/$versionIdName")).download()
  }.onFailure { e ->
    logger.warn { "Can't download FUS metadata of ${regionConfig.channelName}: ${e.message}" }
  }.getOrNull()
