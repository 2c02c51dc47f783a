/*
 * Keeps the metadata storage in step with a state flow of remote descriptors. Each non-null value
 * is applied through update, and null values are skipped. Because a StateFlow never completes,
 * collection runs until the calling coroutine is cancelled.
 */
package fleet.reporting.fus.impl

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull

internal class FusApiImplMetadataStorageClosure1x1x1(
  private val metadataFlow: StateFlow<EventGroupRemoteDescriptors?>,
  private val metadataStorage: CompositeMetadataStorage<EventLogBuild>
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    metadataFlow.filterNotNull().collect { metadata ->
      metadataStorage.update(metadata)
    }
  }
}
