/*
 * Turns the provider's raw metadata text into a state flow of parsed descriptors hosted in the
 * second scope, suspends until the first parsed value arrives, and builds a composite metadata
 * storage from it. A job built from the flow and the storage is then launched in that scope
 * without being awaited, and the caller's body runs with the storage; its result is what invoke
 * returns.
 */
package fleet.reporting.fus.impl

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.connection.metadata.EventLogBuildParser
import com.intellij.internal.statistic.eventLog.validator.rules.utils.ValidationSimpleRuleFactory
import com.jetbrains.fus.reporting.client.CompositeMetadataStorage

import fleet.util.async.Consumed
import fleet.util.async.firstNotNull

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

internal class FusApiImplMetadataStorageClosure1x1(
  private val provider: FusDataProviderForKind,
  private val validationRuleProducer: CustomRuleProducer?,
  private val body: suspend (metadataStorage: CompositeMetadataStorage<EventLogBuild>) -> Consumed,
) : suspend (CoroutineScope, CoroutineScope) -> Consumed {
  // only the second scope is used; it hosts the metadata collection
  override suspend fun invoke(receiver: CoroutineScope, scope: CoroutineScope): Consumed {
    // eagerly collect metadata, and cache the newest state
    val metadataFlow = MetadataMapNotNullFlow(provider.getMetadata()).stateIn(scope, SharingStarted.Eagerly, null)

    // wait for the first state to init the storage
    val descriptors = metadataFlow.firstNotNull()

    // The rule producer wraps the custom producer when one was given and otherwise falls back to
    // REJECTING_UTIL_URL_PRODUCER; "machine_id" is passed as the only entry of the set.
    val metadataStorage = CompositeMetadataStorage(
      descriptors,
      EventLogBuildParser(EventLogBuild::fromString),
      null,
      validationRuleProducer?.let { FleetRuleProducer(it) } ?: ValidationSimpleRuleFactory.REJECTING_UTIL_URL_PRODUCER,
      hashSetOf("machine_id")
    )

    scope.launch(block = FusApiImplMetadataStorageClosure1x1x1(metadataFlow, metadataStorage))
    return body(metadataStorage)
  }
}
