/*
 * Consumes one kind's events from a channel inside a tracing span and logs them with a metadata
 * storage. The logged events pass through an event merger, and the merger's output is recorded
 * through fusSendMachinery.
 */
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.preferences.isFleetDistributionMode
import fleet.preferences.isFleetUnpublishedBuild
import fleet.reporting.shared.tracing.spannedScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.consumeAsFlow

internal class FusApiImplFusFusJobClosure1x1x1(
  private val fusKind: FusApiKind,
  private val providerWithKind: FusDataProviderForKind,
  private val validationRuleProducer: CustomRuleProducer?,
  private val fusSendMachinery: FusSendMachinery,
  private val receive: ReceiveChannel<EventData>,
  private val fusEventsSerialized: MutableSharedFlow<String>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(cs: CoroutineScope) {
    spannedScope("FUS Events ($fusKind)") {
      // Each event the merger emits is recorded under this kind and its group id.
      val fusEventMerger = FusEventMerger { event, groupId ->
        fusSendMachinery.recordEvent(fusKind, event, groupId)
      }
      metadataStorage(providerWithKind, validationRuleProducer).use { metadataStorage ->
        val eventsFlow = receive.consumeAsFlow()
        // Validation runs on unpublished builds or outside distribution mode, so published
        // distribution builds skip it.
        val validateEvents = isFleetUnpublishedBuild || !isFleetDistributionMode()
        logEvents(
          fusEventMerger,
          eventsFlow,
          providerWithKind,
          metadataStorage,
          fusEventsSerialized,
          validateEvents
        )
        // This runs only after logEvents returns normally, so the merger's last event is written
        // while the storage is still open.
        fusEventMerger.writeLastEvent()
      }
    }
  }
}
