/*
 * Maps upstream metadata strings to parsed descriptors, skipping strings that fail to parse, by
 * wrapping each collector in MetadataMapNotNullCollector.
 */
package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MetadataMapNotNullFlow(
  private val upstream: Flow<String>,
) : Flow<EventGroupRemoteDescriptors> {
  override suspend fun collect(collector: FlowCollector<EventGroupRemoteDescriptors>) {
    upstream.collect(MetadataMapNotNullCollector(collector))
  }
}
