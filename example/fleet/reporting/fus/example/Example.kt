/*
 * Runs the reporting pipeline end to end against a local server that serves the documents under
 * stubs/data. It then prints the events that reached that server. The config URL of the kind
 * starts with fus.invalid, and regionUrlMapper rewrites that prefix to the server's own url, so
 * every download and send goes to the local server. The machinery starts in the runBlocking scope.
 * Events are logged through withFus. The loop then waits until the server has received something,
 * and cancelChildren stops the machinery's endless loops so that main can return.
 */
package fleet.reporting.fus.example

import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusValue
import fleet.dock.connectors.fus.ProductCode
import fleet.dock.connectors.fus.ValidationResult
import fleet.dock.connectors.fus.ValidationRule
import fleet.reporting.fus.api.LogEventId
import fleet.reporting.fus.impl.CustomRuleProducer
import fleet.reporting.fus.impl.FusMachineryInstance
import fleet.reporting.fus.impl.startFusMachinery
import fleet.reporting.fus.impl.withFus
import fleet.reporting.fus.stubs.ReportingServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

private val editorOpened = LogEventId(LogEventId.Group("editor", 1), "file.opened")
private val searchPerformed = LogEventId(LogEventId.Group("search", 1), "performed")
/**
 * No group or event of this kind is kept under the example metadata: in LoggingTest a telemetry
 * event yields no line.
 */
private val unknownEvent = LogEventId(LogEventId.Group("telemetry", 1), "anything")

/** The product's own rule for {util#plugin}: only bundled plugins are reported by name. */
private val rules = object : CustomRuleProducer {
  // Only the id plugin gets a rule. Any other id gets an empty list, and LoggingTest shows that an
  // empty list leaves the value as validation.unmatched_rule.
  override fun rules(ruleId: String): Collection<ValidationRule> = when (ruleId) {
    "plugin" -> listOf(ValidationRule { data, _ -> if (data in setOf("git", "docker")) ValidationResult.ACCEPTED else ValidationResult.REJECTED })
    else -> emptyList()
  }
}

/**
 * Logs a few events through withFus against the stand-in reporting server in stubs/ and prints what
 * the server received.
 */
fun main(): Unit = runBlocking {
  // The path is relative, so this must run from the directory that holds stubs/data.
  val documents = Path.of("stubs/data")
  val client = HttpClient(Java) { install(HttpTimeout) }
  ReportingServer(documents).use { server ->
    val kind = FusApiKind("FLEET", "https://fus.invalid/config")
    // The machinery launches its config collectors and its send loop in this scope, which is why
    // cancelChildren is needed below. sendEvery of one second replaces the default minute.
    val (sendMachinery, dataProvider) = startFusMachinery(
      listOf(kind), "1.45.3", ProductCode("FL"), Files.createTempDirectory("fus-example"), FusMachineryInstance.DOCK,
      httpClient = { client },
      regionUrlMapper = { it.replace("https://fus.invalid", server.url) },
      initialMetadata = CompletableDeferred(Files.readString(documents.resolve("metadata/FL.json"))),
      sendEvery = 1.seconds,
    )
    withFus(true, sendMachinery, dataProvider, kind, rules) { fus ->
      val opened = mapOf("file_type" to "kotlin", "lines" to 120, "path" to "/home/user/Main.kt", "plugin" to "git")
      // The three calls are identical and come at once. LoggingTest shows such repeats merging
      // into one line whose count grows, here to 3.
      repeat(3) { fus.eventLogger.logDirect(editorOpened, "workspace-1", opened.mapValues { FusValue.from(it.value) }) }
      // Under the example metadata, cobol does not match. my-plugin is rejected by the rule above,
      // so both values are replaced by validation markers.
      fus.eventLogger.logDirect(editorOpened, null, mapOf("file_type" to FusValue.from("cobol"), "plugin" to FusValue.from("my-plugin")))
      fus.eventLogger.logDirect(searchPerformed, null, mapOf("query_length" to FusValue.from(7)))
      fus.eventLogger.logDirect(unknownEvent, null, emptyMap())
    }
    // Until a config is accepted, the kind stays offline: events are recorded but not sent, so the
    // wait below covers that time.
    println("Events recorded; waiting for the config (5 s) and the next send...")
    // This polls every 200 ms. If nothing arrives within 30 s, withTimeout throws and main fails.
    withTimeout(30.seconds) { while (server.received.isEmpty()) delay(200) }
    server.received.forEach { event -> println("received: $event") }
    // The send loop is while (true), so without this cancellation runBlocking would never finish.
    coroutineContext.cancelChildren()
  }
  client.close()
}
