/*
 * Checks the logging pipeline end to end through logThroughFus, then the merger and the params
 * helpers directly. The end-to-end tests cover validation, anonymisation, merging, custom rules
 * and the reporting switch. Each test gets a fresh temporary directory.
 */
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusValue
import fleet.dock.connectors.fus.ProductCode
import fleet.dock.connectors.fus.ValidationResult
import fleet.dock.connectors.fus.ValidationRule
import fleet.reporting.fus.api.LogEventId
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.io.TempDir

class LoggingTest {
  @TempDir
  lateinit var dir: Path

  private val editorOpened = LogEventId(LogEventId.Group("editor", 1), "file.opened")
  private val searchPerformed = LogEventId(LogEventId.Group("search", 1), "performed")

  /**
   * Accepts a plugin only when it is git. Every other rule id has no rules.
   */
  private val gitOnly = object : CustomRuleProducer {
    override fun rules(ruleId: String): Collection<ValidationRule> =
      if (ruleId != "plugin") emptyList()
      else listOf(ValidationRule { data, _ -> if (data == "git") ValidationResult.ACCEPTED else ValidationResult.REJECTED })
  }

  @Test
  fun `logged events reach the file validated, anonymized and merged`() {
    // This is set inside the body and checked after logThroughFus returns.
    var created = ""
    val lines = logThroughFus(dir, gitOnly) { fus ->
      val logger = (fus as FusApiImpl).eventLogger
      // Values are given as JSON text: strings in quotes, numbers bare. workspace_id ends up under
      // ids, not in data, as the assertions below check.
      val data = mapOf("workspace_id" to "42", "file_type" to "\"kotlin\"", "lines" to "12", "path" to "\"/home/a.kt\"", "plugin" to "\"git\"")
      // The two identical calls become one line with count 2.
      repeat(2) { logger.logEvent(editorOpened, data) }
      logger.logDirect(searchPerformed, null, mapOf("query_length" to FusValue.from(7)))
      // The serialised stream still holds the raw path, while the written line holds a hash of it.
      created = fus.fusEventsSerialized.first()
    }
    assertTrue("/home/a.kt" in created)
    assertEquals(listOf("editor", "search"), lines.map { it.at("group", "id") })
    val opened = lines[0]
    assertEquals("42", opened.at("ids", "workspace_id"))
    assertEquals(setOf("file_type", "lines", "path", "plugin"), opened.getValue("event").jsonObject.getValue("data").jsonObject.keys)
    assertEquals(listOf("kotlin", "12", "git", "2"), listOf(opened.at("event", "data", "file_type"), opened.at("event", "data", "lines"),
                                                         opened.at("event", "data", "plugin"), opened.at("event", "count")))
    // The path is stored as 64 lowercase hex characters, never as the raw text.
    assertTrue(Regex("[0-9a-f]{64}").matches(opened.at("event", "data", "path")))
    assertEquals("7", lines[1].at("event", "data", "query_length"))
  }

  @Test
  fun `metadata and custom rules decide what is kept`() {
    val lines = logThroughFus(dir, gitOnly) { fus ->
      val logger = fus.eventLogger
      // Three outcomes are checked here. cobol does not match the metadata. docker is rejected by
      // gitOnly. extra has no rule in the metadata, so it becomes validation.undefined_rule.
      logger.logDirect(editorOpened, null, mapOf("file_type" to "cobol", "plugin" to "docker", "extra" to 1).mapValues { FusValue.from(it.value) })
      // This line and the next two log an event unknown to the group, a group version of 0 and an
      // unknown group. single() below checks that none of them writes a line.
      logger.logDirect(LogEventId(editorOpened.group, "file.closed"), null, emptyMap())
      logger.logDirect(LogEventId(LogEventId.Group("editor", 0), "file.opened"), null, emptyMap())
      logger.logDirect(LogEventId(LogEventId.Group("telemetry", 1), "file.opened"), null, emptyMap())
    }
    val data = lines.single().getValue("event").jsonObject
    assertEquals(mapOf("file_type" to "validation.unmatched_rule", "plugin" to "validation.unmatched_rule", "extra" to "validation.undefined_rule"),
                 listOf("file_type", "plugin", "extra").associateWith { data.at("data", it) })

    val noRules = object : CustomRuleProducer {
      override fun rules(ruleId: String): Collection<ValidationRule> = emptyList()
    }
    // A subfolder keeps the first run's files out of this read, since recordedLines walks only the
    // folder it is given.
    val withoutRule = logThroughFus(dir.resolve("no-rules"), noRules) { fus ->
      fus.eventLogger.logDirect(editorOpened, null, mapOf("plugin" to FusValue.from("git")))
    }
    // An empty rule list gives the same marker as a rejection.
    assertEquals("validation.unmatched_rule", withoutRule.single().at("event", "data", "plugin"))
  }

  @Test
  fun `withFus follows the reporting switch and the logging state`() {
    runBlocking {
      // When reporting is off, the body receives NoOpFusApi, and the body here returns it.
      assertSame(NoOpFusApi, withFus(false, null, null, kind, null) { it })
      // Reporting is on but there is no machinery or provider, so withFus must throw.
      assertFailsWith<IllegalArgumentException> { withFus(true, null, null, kind, null) {} }
    }
    val lines = logThroughFus(dir) { fus ->
      (fus as FusApiImpl).eventLogger.setAllowed(false)
      fus.eventLogger.logDirect(searchPerformed, null, mapOf("query_length" to FusValue.from(7)))
    }
    assertEquals(emptyList(), lines)
  }

  @Test
  fun `repeats merge while each comes within 10 s of the last`() = runBlocking {
    val sent = mutableListOf<String>()
    // The lambda collects each line that the merger hands on.
    val merger = FusEventMerger { line, _ -> sent += line }
    // Here is the trace. Events at 0, 6,000 and 12,000 ms are each 6 s apart, so they merge into
    // count 3. The event at 30,000 ms comes 18 s after the last, so it starts a new line. The
    // event at 31,000 ms has different data, so it starts another line despite the 1 s gap. The
    // counts are 3, 1, 1.
    merger.issueEvent(listOf(event("editor", 0), event("editor", 6_000), event("editor", 12_000), event("editor", 30_000),
                             event("editor", 31_000, mapOf("lines" to 1))))
    // The merger holds the last event back, so without this flush the final line would be missing.
    merger.writeLastEvent()
    assertEquals(listOf("3", "1", "1"), sent.map { Json.parseToJsonElement(it).jsonObject.at("event", "count") })
    assertTrue(sent.all { it.endsWith("\n") })
  }

  @Test
  fun `params keep the device id across calls and start a new session`() {
    val first = fusParams("1.45.3", kind, ProductCode("FL"))
    val second = fusParams("1.45.3", kind, ProductCode("FL"))
    // The device id is stored in the user's preferences, so a second call reads back the same one.
    // The session id is new on each call.
    assertEquals(first.deviceId, second.deviceId)
    assertNotEquals(first.sessionId, second.sessionId)
    assertTrue(first.bucket in 0..255)
    // A host function that returns null gives unknown.
    assertEquals("unknown", generateMachineId({ _, _ -> null }, "FLEET", "salt"))
    // With a null salt, the host function's value is returned as is. The expected text fixes the
    // vendor and salt that generateMachineId passes in.
    assertEquals("ExampleVendorFLEET:", generateMachineId({ vendor, salt -> "$vendor:$salt" }, "FLEET", null))
  }
}
