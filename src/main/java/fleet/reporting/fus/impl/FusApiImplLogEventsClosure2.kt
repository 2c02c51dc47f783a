/*
 * Handles one EventData at a time as it is collected. Each event is built from the awaited params
 * and the machine id. Its JSON form is broadcast, and the event is then anonymized with the local
 * salt and checked by the sensitive-data validator against the metadata storage. Whatever survives
 * is passed to the merger. A failure in one event is logged and does not end the collection of
 * later events.
 */
package fleet.reporting.fus.impl

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.validator.SensitiveDataValidator
import com.jetbrains.fus.reporting.anonymization.EventLogAnonymizer
import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.model.lion4.FusReport
import fleet.preferences.FleetFromSourcesPaths
import fleet.util.DoOnce
import fleet.util.async.catching
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.Json

internal class FusApiImplLogEventsClosure2(
  private val fusDataProvider: FusDataProviderForKind,
  private val broadcastSerializedEvents: MutableSharedFlow<String>,
  private val metadataStorage: CompositeMetadataStorage<EventLogBuild>,
  private val fusEventMerger: FusEventMerger,
  private val logExceptionsAsErrors: Boolean,
) : FlowCollector<EventData> {

  /**
   * The failure is logged at error or info level depending on logExceptionsAsErrors; the exception
   * is not rethrown.
   */
  override suspend fun emit(eventData: EventData) {
    catching {
      logEventsBody(eventData)
    }.exceptionOrNull()?.let { exception ->
      if (logExceptionsAsErrors) FusApiImpl.logger.error(exception) { "Error during processing request $eventData" }
      else FusApiImpl.logger.info(exception) { "Error during processing request $eventData" }
    }
  }

  private suspend fun logEventsBody(eventData: EventData) {
    val params = fusDataProvider.getParams().await()
    val event = createLogEvent(params, fusDataProvider.getMachineId(), eventData)
    val serializedEvent = Json.encodeToString(LogEventSurrogate.serializer(), event.createSurrogate())
    // Broadcasting happens before anonymization and validation, so subscribers see the raw event
    // even if validation later drops it.
    broadcastSerializedEvents.emit(serializedEvent)
    val events = FusReport(listOf(event))
    val anonymizer = EventLogAnonymizer(metadataStorage, fusDataProvider.getLocalSalt())
    val anonymizedEvent = anonymizer.anonymize(events)
    val validatedEvent = SensitiveDataValidator(metadataStorage).validateReport(anonymizedEvent)
    // Only when running from sources, and at most once for the "FUS Validation" key, a difference
    // between the anonymized and the validated report is logged as a warning.
    if (FleetFromSourcesPaths.isRunningFromSources() && validatedEvent != anonymizedEvent) {
      DoOnce.doOnce("FUS Validation") {
        if (FusApiImpl.logger.isWarnEnabled()) FusApiImpl.logger.warn("Validated FUS data is not the same as provided.\n" +
            "Provided: $anonymizedEvent\n" +
            "Validated: $validatedEvent"
        )
      }
    }
    // A null validation result means nothing reaches the merger for this event.
    if (validatedEvent != null) {
      fusEventMerger.issueEvent(validatedEvent.events.map { it.createSurrogate() })
    }
  }
}
