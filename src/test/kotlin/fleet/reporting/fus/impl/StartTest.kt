/*
 * Tests how the machinery starts: it polls the remote config, follows it with metadata, picks the
 * config version for the build, and applies the config's hourly limits. runTest runs on virtual
 * time, so delays of seconds or minutes only advance the test scheduler. The mock server runs on a
 * dispatcher of that same scheduler, so its answers arrive in virtual time as well. Everything
 * started in backgroundScope is cancelled when the test ends.
 */
package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.config.v4.ConfigurationVersion
import fleet.dock.connectors.fus.ProductCode
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class StartTest {
  @TempDir
  lateinit var dir: Path

  private val exampleConfig = Files.readString(documents.resolve("config/FLEET/FL.json"))

  private fun TestScope.server() = MockReportingServer(StandardTestDispatcher(testScheduler))

  /**
   * The { it } argument passes a URL through unchanged. The test at 134 swaps in a lambda that
   * breaks URLs to make downloads fail.
   */
  private fun TestScope.start(version: String, server: MockReportingServer) = backgroundScope.startFusMachinery(
    listOf(kind), version, ProductCode("FL"), dir, FusMachineryInstance.SHIP, { server.client }, { it }, CompletableDeferred("{}"), 1.hours)

  @Test
  fun `an accepted config defines the endpoint and brings the metadata`() = runTest {
    val server = server()
    val (machinery, provider) = start("1.45.3", server)
    // Read before the config arrives, so that it can be compared with the id given once the config
    // has arrived.
    val machineIdWithoutSalt = provider.getMachineId(kind)
    assertEquals(exampleMetadata, provider.getMetadata(kind).first { it != "{}" })
    assertNotEquals(machineIdWithoutSalt, provider.getMachineId(kind))
    machinery.recordEvent(kind, eventLine("editor"), "editor")
    (machinery as FusSendMachineryImpl).send()
    assertEquals(listOf("editor"), server.posts.flatten().map { it.at("group", "id") })
  }

  @Test
  fun `an unsupported version stays offline and still records`() = runTest {
    val server = server()
    val (machinery, _) = start("2.5", server)
    // Six virtual seconds are enough for the first config download, which lands between 4 and 6
    // seconds (see 136 and 138).
    delay(6.seconds)
    machinery.recordEvent(kind, eventLine("editor"), "editor")
    (machinery as FusSendMachineryImpl).send()
    assertEquals(emptyList(), server.posts)
    // The SHIP instance records under the ship subfolder; the event is kept even though nothing
    // was posted.
    assertEquals(1, recordedLines(dir.resolve("ship")).size)
  }

  @Test
  fun `the config's hourly limits replace the event that reaches one and drop the rest`() = runTest {
    val server = server().apply { status = null }
    val (machinery, _) = start("1.45.3", server)
    delay(6.seconds)
    repeat(51) { machinery.recordEvent(kind, eventLine("a"), "a") }
    repeat(10) { machinery.recordEvent(kind, eventLine("b"), "b") }
    // The key pairs the group id with the event id. Of 51 "a" events, 49 are kept, the 50th
    // becomes validation.too_many_events and the 51st is dropped, so the limit for "a" is 50. Of
    // 10 "b" events, 8 + 1 are kept, so the limit for "b" is 9.
    assertEquals(mapOf("a x" to 49, "a validation.too_many_events" to 1, "b x" to 8, "b validation.too_many_events" to 1),
                 recordedLines(dir.resolve("ship")).groupingBy { it.at("group", "id") + " " + it.at("event", "id") }.eachCount())
  }

  @Test
  fun `the config is polled, kept through a failed download and dropped in offline mode`() = runTest {
    val server = server()
    var broken = false
    // When broken is set, the URL gets ".missing" appended, so every later download fails.
    val config = backgroundScope.fusConfigFlow({ server.client }, { if (broken) "$it.missing" else it }, kind, "1.45.3", false, "FL")
    delay(4.seconds)
    assertNull(config.value)
    delay(2.seconds)
    assertEquals("https://fus.invalid/send", config.value?.sendUrl)
    assertEquals("example-salt", saltFromConfig(config.value!!))
    broken = true
    delay(10.minutes)
    // After ten minutes of failing polls, the last good config is still the current value.
    assertEquals("https://fus.invalid/send", config.value?.sendUrl)

    System.setProperty("fus.offline", "true")
    try {
      val offline = backgroundScope.fusConfigFlow({ server.client }, { it }, kind, "1.45.3", false, "FL")
      delay(6.seconds)
      assertNull(offline.value)
    }
    finally {
      // System properties are shared by the whole JVM, so the property is cleared even if an
      // assertion fails.
      System.clearProperty("fus.offline")
    }
  }

  @Test
  fun `metadata starts with the initial one and follows the config`() = runTest {
    val server = server()
    val config = MutableStateFlow<ConfigurationVersion?>(null)
    val metadata = backgroundScope.fusMetadataFlow({ server.client }, { it }, config, "FL", CompletableDeferred("{}"))
    // The initial value is emitted while the config is still null.
    assertEquals("{}", metadata.first())
    config.value = lenientJson.decodeFromString(exampleConfig)
    assertEquals(exampleMetadata, metadata.first { it != "{}" })
  }

  @Test
  fun `the last matching version of the product's document is chosen`() = runBlocking {
    // For build 1.45.3, the first entry ends at 1.40 and does not match, while both the second
    // (from 1.40, open above) and the third (1.45 to 1.50) do. The expected answer is the third,
    // the last match. The copy with product code XX must choose nothing.
    val document = """{"productCode":"FL","versions":[
      {"channelName":"c","sendUrl":"old","majorBuildVersionBorders":{"to":"1.40"}},
      {"channelName":"c","sendUrl":"first","majorBuildVersionBorders":{"from":"1.40"}},
      {"channelName":"c","sendUrl":"last","majorBuildVersionBorders":{"from":"1.45","to":"1.50"}}]}"""
    val chosen = mutableListOf<ConfigurationVersion>()
    val collector = FusConfigDeserializingCollector({ chosen += it }, kind, "FL", "1.45.3")
    flowOf(document, document.replace("\"FL\"", "\"XX\"")).collect(collector)
    assertEquals(listOf("last"), chosen.map { it.sendUrl })
  }

  @Test
  fun `the metadata at the config's address is emitted and a failed download emits nothing`() = runBlocking {
    val config = lenientJson.decodeFromString<ConfigurationVersion>(exampleConfig)
    val emitted = mutableListOf<String>()
    // Both product codes use the same config, but only the FL download succeeds, so exactly one
    // metadata document is expected.
    listOf("FL", "XX").forEach { code -> FusMetadataCollector({ emitted += it }, code, { it }, { MockReportingServer().client }).emit(config) }
    assertEquals(listOf(exampleMetadata), emitted)
  }
}
