/*
 * Tests that FusSendMachineryImpl posts recorded event files to a MockReportingServer, deletes or
 * keeps each file depending on the answer, and removes old files. Each test gets a fresh server
 * and a fresh temporary directory.
 */
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.ProductCode
import io.ktor.http.HttpStatusCode
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.io.path.listDirectoryEntries
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class SendTest {
  @TempDir
  lateinit var dir: Path

  private val server = MockReportingServer()
  private val machinery by lazy { FusSendMachineryImpl(ProductCode("FL"), { server.client }, dir, { true }, { emptyMap() }) }
  private val sendUrl = "https://fus.invalid/send"

  @Test
  fun `files go out as gzip batches of at most 500 events`() = runBlocking {
    machinery.defineEndpoint(kind, sendUrl)
    repeat(501) { machinery.recordEvent(kind, eventLine("editor"), "editor") }
    machinery.send()
    // 501 recorded events are expected as two posts: a full batch of 500, then the single event
    // left over.
    assertEquals(listOf(500, 1), server.posts.map { it.size })
    assertEquals("editor", server.posts[1].single().at("group", "id"))
    // Once every batch has been accepted, no recorded line may remain on disk.
    assertEquals(emptyList(), recordedLines(dir))
  }

  @Test
  fun `a file is deleted after 200 or 400 and kept after another answer, a failure or without endpoint`() = runBlocking {
    // Each pair is a server status and an endpoint; a null status stands for a failed request and
    // a null endpoint for none defined.
    val cases = listOf(HttpStatusCode.OK to sendUrl, HttpStatusCode.BadRequest to sendUrl, HttpStatusCode.InternalServerError to sendUrl,
                       null to sendUrl, HttpStatusCode.OK to null)
    val kept = cases.map { (status, endpoint) ->
      server.status = status
      machinery.defineEndpoint(kind, endpoint)
      machinery.recordEvent(kind, eventLine("editor"), "editor")
      machinery.send()
      // Counts the lines left after the send, then deletes every file so that the next case starts
      // from an empty directory.
      recordedLines(dir).size.also { dir.toFile().walk().filter { it.isFile }.forEach { it.delete() } }
    }
    // 200 and 400 leave 0 lines; 500, a failure and a missing endpoint each leave the 1 recorded
    // line.
    assertEquals(listOf(0, 0, 1, 1, 1), kept)
  }

  @Test
  fun `clean-up removes files older than seven days but not the one being written`() = runBlocking {
    machinery.recordEvent(kind, eventLine("editor"), "editor")
    val current = dir.resolve("FL-FLEET").listDirectoryEntries().single()
    val old = Files.createFile(current.resolveSibling("old.json.log"))
    val eightDaysAgo = FileTime.fromMillis(System.currentTimeMillis() - 8.days.inWholeMilliseconds)
    // Both files get the same age of eight days, so only the fact that current is still being
    // written can keep it.
    listOf(current, old).forEach { Files.setLastModifiedTime(it, eightDaysAgo) }
    machinery.cleanUpOldFiles()
    assertEquals(listOf(current), dir.resolve("FL-FLEET").listDirectoryEntries())
  }
}
