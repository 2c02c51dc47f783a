/*
 * Second stage after config selection. For each selected ConfigurationVersion it builds the
 * product's metadata address, downloads the text and forwards the body downstream. Download
 * failures drop just that item.
 */
package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.config.v4.ConfigurationVersion
import fleet.util.async.catching
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.FlowCollector

/**
 * The URL to fetch metadata from is provided by the config itself for the
 * product code, and is mapped to the region before downloading.
 */
class FusMetadataCollector(
  private val collector: FlowCollector<String>,
  private val productCode: String,
  private val regionUrlMapper: suspend (String) -> String,
  private val httpClientProvider: suspend () -> HttpClient,
) : FlowCollector<ConfigurationVersion> {
  override suspend fun emit(value: ConfigurationVersion) {
    // This call and the region mapping sit outside catching, so exceptions from them propagate to
    // the flow instead of being logged.
    val metadataUrl = value.provideMetadataProductUrl(productCode)
    val mappedUrl = regionUrlMapper(metadataUrl)
    // A failed download logs a generic warning without the exception. The URL and message go to
    // debug only, and the item is skipped because getOrNull yields null.
    val transformed =
      catching { FusTextDownloader(httpClientProvider, mappedUrl).download() }
        .onFailure { e ->
          if(FusApiImpl.logger.isWarnEnabled()) {
            FusApiImpl.logger.warn("Can't download FUS metadata. See debug log for details")
          }
          if(FusApiImpl.logger.isDebugEnabled()) {
            FusApiImpl.logger.debug("Failed to update fus metadata from $mappedUrl: ${e.message}")
          }
        }
        .getOrNull()
    if (transformed != null) {
      collector.emit(transformed)
    }
  }
}
