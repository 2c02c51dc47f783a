/*
 * Parses each metadata text into event group descriptors and passes them downstream; text that
 * fails to parse is logged as a warning with its content and dropped, so collection continues.
 */
package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors

import fleet.util.async.catching

import kotlinx.coroutines.flow.FlowCollector

internal class MetadataMapNotNullCollector(
  private val downstream: FlowCollector<EventGroupRemoteDescriptors>,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    catching { metadataFromText(value) }.fold(
      onSuccess = { downstream.emit(it) },
      onFailure = {
        FusApiImpl.logger.warn(it) {
          "Failed to parse FUS metadata:\n$value"
        }
      },
    )
  }
}
