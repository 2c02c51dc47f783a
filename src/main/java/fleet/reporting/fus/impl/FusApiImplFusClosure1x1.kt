/*
 * Sets up one FUS session for the given kind and runs the caller's body inside it. It wraps the
 * data provider for that kind, then creates a shared flow of serialized events and an unlimited
 * channel of EventData. It launches the processing job with the channel's receiving end, and
 * builds a FusApiImpl around the sending end. The job is launched before the body runs, so events
 * the body sends already have a consumer.
 */
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.async.Consumed
import fleet.util.channels.channels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

internal class FusApiImplFusClosure1x1(
  private val fusDataProvider: FusDataProvider,
  private val fusKind: FusApiKind,
  private val validationRuleProducer: CustomRuleProducer?,
  private val fusSendMachinery: FusSendMachinery,
  private val body: suspend (FusApiImpl) -> Consumed,
) : suspend (CoroutineScope, CoroutineScope) -> Consumed {
  override suspend operator fun invoke(parentScope: CoroutineScope, scope: CoroutineScope): Consumed {
    val localFusDataProvider = FusDataProviderForKind(fusDataProvider, fusKind)
    // Holds up to the last 1000 serialized events for late subscribers; once full, the oldest is
    // dropped instead of suspending the emitter.
    val broadcastSerializedEvents: MutableSharedFlow<String> = MutableSharedFlow(
        replay = 1000,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    // Unlimited capacity means sending through the API never suspends; the receiving half goes
    // only to the processing job.
    val (logEventsSender, logEvents) = channels<EventData>(Channel.UNLIMITED)
    // create the coroutine which contains the main Fus processing logic
    val fusJob = scope.launch(
      block = FusApiImplFusFusJobClosure1x1x1(fusKind, localFusDataProvider, validationRuleProducer, fusSendMachinery, logEvents, broadcastSerializedEvents)
    )

    // The third argument is started in the session scope as a deferred value, so it is computed
    // concurrently with the body.
    val fusApi = FusApiImpl(
      logEventsSender,
      localFusDataProvider.getLoggingAllowedState(),
      scope.async(block = FusApiImplFusFusApiClosure1x1x1(localFusDataProvider, scope)),
      broadcastSerializedEvents.asSharedFlow()
    )
    // Returns whatever the body closure yields, traced under a span named after the kind.
    return spannedScope(
      "withFusBody($fusKind)",
      body = FusApiImplFusClosure1x1x1(logEventsSender, body, fusApi, fusJob, fusKind)
    )
  }
}
