/*
 * Test helpers for the reporting pipeline. A mock engine serves files from stubs/data and captures
 * the gzipped posts. logThroughFus starts the machinery as the product does, runs a body under
 * withFus and reads back the JSON lines written into the directory. event and eventLine build
 * single events and lines directly, without the logger, for tests of the merger and the send
 * machinery.
 */
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.ProductCode
import fleet.dock.connectors.fus.FusValue
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.api.LogEventId
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockEngineConfig
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.client.plugins.HttpTimeout
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

internal val kind = FusApiKind("FLEET", "https://fus.invalid/config")
internal val documents: Path = Path.of("stubs/data")
/**
 * This is read once at first use, so tests must run where stubs/data can be found.
 */
internal val exampleMetadata: String = Files.readString(documents.resolve("metadata/FL.json"))

/**
 * Serves the example's documents from stubs/data by path, and takes posts, keeping their events
 * and answering with status; a null status fails the request.
 */
internal class MockReportingServer(dispatcher: CoroutineDispatcher? = null) {
  // Setting this to null makes every post throw IOException, as if the connection were refused.
  // The server's state is not synchronised across threads.
  var status: HttpStatusCode? = HttpStatusCode.OK
  // Each post adds one list: the events array of its gzipped JSON body.
  val posts = mutableListOf<List<JsonObject>>()
  val client = HttpClient(MockEngine(MockEngineConfig().apply {
    dispatcher?.let { this.dispatcher = it }
    addHandler { request ->
      val file = documents.resolve(request.url.encodedPath.removePrefix("/"))
      when {
        // Posts are handled first, so a post is never answered with a document.
        request.method == HttpMethod.Post -> {
          val status = status ?: throw IOException("Connection refused")
          // The body must be ByteArrayContent holding gzip data.
          val text = GZIPInputStream((request.body as ByteArrayContent).bytes().inputStream()).readAllBytes().decodeToString()
          posts += Json.parseToJsonElement(text).jsonObject.getValue("events").jsonArray.map { it.jsonObject }
          respond("", status)
        }
        Files.isRegularFile(file) -> respond(Files.readString(file))
        else -> respondError(HttpStatusCode.NotFound)
      }
    }
  })) { install(HttpTimeout) }
}

/**
 * Starts the machinery as the product does, runs the body in withFus and gives the lines written.
 */
internal fun logThroughFus(dir: Path, rules: CustomRuleProducer? = null, body: suspend CoroutineScope.(FusApi) -> Unit): List<JsonObject> =
  runBlocking {
    // The Job has no parent, so runBlocking does not wait for the machinery's endless loops.
    // Cancelling this scope below stops them.
    val machineryScope = CoroutineScope(coroutineContext + Job())
    val server = MockReportingServer()
    val (machinery, provider) = machineryScope.startFusMachinery(
      listOf(kind), "1.45.3", ProductCode("FL"), dir, FusMachineryInstance.DOCK, { server.client }, { it }, CompletableDeferred(exampleMetadata))
    withFus(true, machinery, provider, kind, rules, body)
    machineryScope.cancel()
    // Lines are read only after cancellation, once writing has ended.
    recordedLines(dir)
  }

/**
 * Walks every file under dir, subfolders included, sorted by file name alone, and parses each line
 * as one JSON object.
 */
internal fun recordedLines(dir: Path): List<JsonObject> =
  dir.toFile().walk().filter { it.isFile }.sortedBy { it.name }.flatMap { it.readLines() }
    .map { Json.parseToJsonElement(it).jsonObject }.toList()

/**
 * Follows the keys through nested objects and returns the primitive's content. at("event",
 * "count") on {"event":{"count":2}} gives "2", and a string comes back without quotes.
 */
internal fun JsonObject.at(vararg path: String): String =
  path.fold<String, JsonElement>(this) { element, key -> element.jsonObject.getValue(key) }.jsonPrimitive.content

/**
 * This is lazy, so fusParams runs once, when the first event is built.
 */
private val params by lazy { fusParams("1.45.3", kind, ProductCode("FL")) }

/** An event as the pipeline makes it, before it is merged. */
internal fun event(groupId: String, time: Long = 0, data: Map<String, Any> = emptyMap()): LogEventSurrogate =
  createLogEvent(params, "machine", EventData(LogEventId(LogEventId.Group(groupId, 1), "x"), emptyMap(), data.mapValues { FusValue.from(it.value) }, time, time))
    .createSurrogate()

/** A line as the merger hands it to the send machinery. */
internal fun eventLine(groupId: String): String = Json.encodeToString(LogEventSurrogate.serializer(), event(groupId)) + "\n"
