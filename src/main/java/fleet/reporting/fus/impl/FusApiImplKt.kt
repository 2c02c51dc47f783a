/*
 * Builds the FUS reporting API as a scoped resource and turns event data into `LogEvent` records.
 * `fus` runs its setup closure under a supervisor and names the coroutine "fus". `withFus` either
 * opens that resource around the caller's body or passes `NoOpFusApi` when reporting is off.
 * `logEvents` feeds an event flow through a closure that shares the provider, the metadata
 * storage, the merger and a shared flow of serialized events. `createLogEvent` and
 * `metadataFromText` are standalone conversion helpers.
 */
package fleet.reporting.fus.impl

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.model.config.v4.ConfigurationVersion
import com.jetbrains.fus.reporting.model.lion4.FusRecorder
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.model.lion4.LogEventAction
import com.jetbrains.fus.reporting.model.lion4.LogEventGroup
import com.jetbrains.fus.reporting.model.lion4.LogEventSystemData
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.serialization.serializable.metadata.EventGroupRemoteDescriptorsSerializable
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusParams
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.reporting.fus.api.FusApi
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.async.Resource
import fleet.util.async.onContext
import fleet.util.async.resource
import fleet.util.async.withCoroutineScope
import fleet.util.async.withSupervisor
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.Json

/**
 * The storage is produced inside `withCoroutineScope` by a closure that receives `yield`, so the
 * closure decides when the storage is handed to the resource's user.
 */
fun metadataStorage(provider: FusDataProviderForKind, validationRuleProducer: CustomRuleProducer?): Resource<CompositeMetadataStorage<EventLogBuild>> =
  resource { yield ->
    withCoroutineScope(FusApiImplMetadataStorageClosure1x1(provider, validationRuleProducer, yield))
  }

fun fus(
  fusSendMachinery: FusSendMachinery,
  fusDataProvider: FusDataProvider,
  fusKind: FusApiKind,
  validationRuleProducer: CustomRuleProducer?,
): Resource<FusApi> {
  // `onContext` adds the coroutine name "fus" to the context the resource's closure runs in.
  return resource { yield ->
    withSupervisor(FusApiImplFusClosure1x1(fusDataProvider, fusKind, validationRuleProducer, fusSendMachinery, yield))
  }.onContext(CoroutineName("fus"))
}


suspend fun <T> withFus(reportingEnabled: Boolean,
                        fusSendMachinery: FusSendMachinery?,
                        fusDataProvider: FusDataProvider?,
                        fusKind: FusApiKind,
                        validationRuleProducer: CustomRuleProducer?,
                        body: suspend CoroutineScope.(FusApi) -> T): T =
  spannedScope("withFus") {
    // When reporting is off, neither the machinery nor the data provider is checked, so both may
    // be null.
    if (reportingEnabled) {
      // `requireNotNull` throws `IllegalArgumentException` with the given message if the value is
      // null.
      val fusSendMachinery = requireNotNull(fusSendMachinery) {
        "FUS machinery must be present in context"
      }
      val fusDataProvider = requireNotNull(fusDataProvider) {
        "FUS data provider must be present in context"
      }
      // The `FusApi` resource is open only while the body runs through `use`.
      fus(fusSendMachinery, fusDataProvider, fusKind, validationRuleProducer).use(FusApiImplWithFusClosure2x3(body))
    }
    else {
      // The body still runs when reporting is off, but with a no-op API in place of a live one.
      body(NoOpFusApi)
    }
  }

fun saltFromConfig(config: ConfigurationVersion): String {
  // A null options map and a missing "id_salt" key both give an empty string.
  return config.options?.get("id_salt") ?: ""
}

internal suspend fun logEvents(
  fusEventMerger: FusEventMerger,
  events: Flow<EventData>,
  fusDataProvider: FusDataProviderForKind,
  metadataStorage: CompositeMetadataStorage<EventLogBuild>,
  broadcastSerializedEvents: MutableSharedFlow<String>,
  logExceptionsAsErrors: Boolean,
) {
  // `collect` suspends until the flow completes, and each event goes through the closure in
  // emission order.
  events.collect(FusApiImplLogEventsClosure2(fusDataProvider, broadcastSerializedEvents, metadataStorage, fusEventMerger, logExceptionsAsErrors))
}

fun createLogEvent(fusParams: FusParams, machineId: String, eventData: EventData): LogEvent {
  val event = eventData.event
  // Every payload value is unpacked before nulls are filtered out further down.
  val data = eventData.eventData.mapValues { (_, v) -> v.unpack() }
  // `plus` on a map replaces an existing key, so "device_id" and "machine_id" always override
  // annotations of the same name.
  return LogEvent(
    fusParams.recorder.let { FusRecorder(it.id, it.version) },
    fusParams.product.value,
    eventData.annotations.plus("device_id" to fusParams.deviceId).plus("machine_id" to machineId),
    fusParams.isInternal,
    eventData.loggedAt,
    fusParams.build,
    fusParams.sessionId,
    event.group.run { LogEventGroup(id, version, isState) },
    fusParams.bucket,
    // null values are dropped from the event payload
    LogEventAction(event.eventId, data.filterValues { it != null }.mapValues { (_, v) -> v!! }.toMutableMap()),
    LogEventSystemData(eventData.position.toString()).toMap(),
    mapOf(
      "os" to fusParams.clientData.osKey,
      "creation_dates" to fusParams.clientData.creationDates,
    )
  )
}

fun metadataFromText(text: String): EventGroupRemoteDescriptors {
  // Malformed text makes `decodeFromString` throw, and `unwrap` converts the serializable form
  // into the model type.
  return Json.decodeFromString(EventGroupRemoteDescriptorsSerializable.serializer(), text).unwrap()
}
