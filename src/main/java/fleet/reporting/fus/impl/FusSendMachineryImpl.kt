/*
 * Buffers usage-statistics events per API kind in files on disk, then uploads them to a URL
 * defined for each kind as gzipped JSON batches. recordEvent passes each event through an
 * EventsLimiter and writes accepted lines through a FusFileAccessor, created on first use in its
 * own subdirectory. defineEndpoint sets or clears a kind's URL. send goes over the accessors that
 * have a URL, reads each prepared file, posts its lines in windows, and then may delete the file.
 * Kinds with no URL keep their files on disk.
 */
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.fus.ProductCode
import fleet.preferences.TracingConfigProperties
import fleet.util.DoOnce
import fleet.util.async.catching
import fleet.util.logging.KLoggers
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPOutputStream
import kotlin.io.path.createDirectories
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class FusSendMachineryImpl(private val productCode: ProductCode,
                                    internal val httpClient: suspend () -> HttpClient,
                                    private val dir: Path,
                                    private val isAllowedToWrite: (FusApiKind) -> Boolean,
                                    private val optionsGetter: (FusApiKind) -> Map<String, String>) : FusSendMachinery {

  /**
   * Holds one accessor per kind, created only when an event is first written, so send and
   * cleanUpOldFiles never see kinds that recorded nothing.
   */
  private val accessors = ConcurrentHashMap<FusApiKind, FusFileAccessor>()
  /**
   * A kind with no entry here is skipped by send.
   */
  private val endpoints = ConcurrentHashMap<FusApiKind, String>()
  private val eventsLimiter = EventsLimiter()

  suspend fun send() {
    for ((fusKind, accessor) in accessors) {
      val sendUrl = endpoints[fusKind] ?: continue
      accessor.prepareFilesForSend { files ->
        for (file in files) {
          val readResult = runCatching {
            val suitableLines = mutableListOf<String>()
            Files.newBufferedReader(file, Charsets.UTF_8).use { reader ->
              for (line in reader.lineSequence()) {
                // A line over 1,000,000 characters is logged by its first 1,000 characters and
                // dropped rather than sent.
                if (line.length > 1_000_000) {
                  logger.warn { "Too big reported item " + line.take(1_000) }
                  continue
                }
                suitableLines.add(line)
              }
            }
            suitableLines
          }
          val readError = readResult.exceptionOrNull()
          // A file that can't be read is skipped without being deleted.
          if (readError != null) {
            logger.warn(readError) { "Unable to read FUS data" }
            continue
          }
          val lines: MutableList<String> = readResult.getOrThrow()
          var noProblems = true
          for (linesToSend in lines.windowsOfSize(maxCount = 500, maxTotalLength = 1_000_000)) {
            // Each line is mapped by RequestLineText and joined, so one window becomes one JSON
            // object of the form {"events":[a,b]}.
            val requestBody = linesToSend.joinToString(prefix = "{\"events\":[", postfix = "]}", separator = ",",
                                                       transform = RequestLineText)
            logger.debug {
              "Sending file $file events ${linesToSend.size}/${lines.size}"
            }
            // catching turns a thrown request error into a failed result, and that counts as not
            // sent. DoOnce keeps the connection-problem log to one entry for its key.
            val isOk = catching(SendRequestAction(this, sendUrl, requestBody))
            isOk.onFailure {
              DoOnce.doOnce("FUS Sender Connection Problem", LogSendFailureAction(it, sendUrl))
            }
            val success = isOk.getOrDefault(false)
            logger.debug {
              "End sending file $file events ${linesToSend.size}/${lines.size} success=$success"
            }
            // This is true only when the whole file fit in a single window.
            val isWholeFile = linesToSend.size == lines.size
            // A window that fits the whole file yields its own success. For a split file, a failed
            // window has its lines handed to WriteLogFileAction and yields false. Each window
            // overwrites the value, and the value left after the loop decides deletion.
            noProblems = when {
              success && isWholeFile -> {
                true
              }
              !success && isWholeFile -> {
                false
              }
              success && !isWholeFile -> {
                true
              }
              else -> {
                runInterruptible(Dispatchers.IO, WriteLogFileAction(file, sendUrl, linesToSend))
                false
              }
            }
          }
          // In testing mode files are kept, and sendPostRequest skips the network.
          if (noProblems && !TracingConfigProperties.fusTestingMode) {
            runInterruptible(Dispatchers.IO, DeleteFileAction(file))
          }
        }
      }
    }
  }

  /**
   * expectSuccess is false, so error statuses come back as a response rather than an exception.
   * Status 200 and status 400 both return true, so the caller treats either one as sent.
   */
  internal suspend fun sendPostRequest(httpClient: HttpClient,
                                       url: String,
                                       requestBody: String): Boolean {
    logger.trace { "Sending to $url: body=$requestBody" }
    if (TracingConfigProperties.fusTestingMode) return true
    // use closes the gzip stream before toByteArray, which writes the gzip trailer, so the byte
    // array holds a complete compressed body.
    val compressedRequestBodyStream = ByteArrayOutputStream().also { baos ->
      GZIPOutputStream(baos).use { gzip ->
        requestBody.byteInputStream().transferTo(gzip)
      }
    }
    val response = httpClient.post(url) {
      expectSuccess = false
      header("Content-Encoding", "gzip")
      setBody(ByteArrayContent(compressedRequestBodyStream.toByteArray(), ContentType.Application.Json))
      timeout(RequestTimeoutConfigurer)
    }
    logger.debug {
      val code = response.status
      val content = response.bodyAsText(Charsets.UTF_8)
      "Response from $url: code=$code, body=$content"
    }
    return response.status == HttpStatusCode.OK || response.status == HttpStatusCode.BadRequest
  }

  /**
   * Starts the helper overload with an empty list sized for maxCount and a running length of zero.
   */
  private fun Iterable<String>.windowsOfSize(maxCount: Int, maxTotalLength: Int): Iterator<List<String>> {
    val currentList = ArrayList<String>(maxCount)
    return windowsOfSize(maxTotalLength, currentList, maxCount, sumLength = 0).iterator()
  }

  /**
   * Events for kinds that may not write are dropped. The limiter decides, using the kind's
   * options, whether the event reaches the callback, and only the callback creates an accessor.
   */
  override suspend fun recordEvent(fusKind: FusApiKind, event: String, groupId: String) {
    if (isAllowedToWrite(fusKind)) {
      eventsLimiter.recordEvent(event, groupId, optionsGetter(fusKind)) { line ->
        ensureAccessorCreated(fusKind).writeEvent(line)
      }
    }
  }

  /**
   * The directory name is the kind's product code value, a hyphen, then its recorder id.
   * createDirectories is harmless if the directory already exists.
   */
  fun ensureAccessorCreated(fusKind: FusApiKind): FusFileAccessor {
    return accessors.getOrPut(fusKind) {
      val dirName = fusKind.productCode(productCode).value + "-" + fusKind.recorderId

      FusFileAccessor(
        dir.resolve(dirName).createDirectories(),
      )
    }
  }

  /**
   * A null endpoint stops uploads for the kind, while its events keep being written to disk.
   */
  fun defineEndpoint(fusKind: FusApiKind, endpoint: String?) {
    if (endpoint != null) {
      endpoints[fusKind] = endpoint
    }
    else {
      endpoints.remove(fusKind)
    }
  }

  suspend fun cleanUpOldFiles() {
    for (accessor in this.accessors.values) {
      accessor.cleanupOldFiles()
    }
  }

  companion object {
    val logger = KLoggers.logger(FusSendMachineryImpl::class)
  }
}
