// Stand-in for the reporting server, which can't be had here: on 127.0.0.1 only, it serves the
// config and metadata documents from files under documents/ and takes the gzip JSON posts of events.
package fleet.reporting.fus.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class ReportingServer(documents: Path) : AutoCloseable {
  private val documents = documents.toAbsolutePath().normalize()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  /** Every event of every accepted post, in the order received. */
  val received: MutableList<JsonObject> = CopyOnWriteArrayList()

  val url: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange -> exchange.use(::handle) }
    server.start()
  }

  private fun handle(exchange: HttpExchange) {
    val (status, answer) = when (exchange.requestMethod) {
      "POST" -> (if (takeEvents(exchange)) 200 else 400) to null
      else -> documents.resolve(exchange.requestURI.path.removePrefix("/")).normalize()
        .takeIf { it.startsWith(documents) && Files.isRegularFile(it) }?.let { 200 to Files.readAllBytes(it) } ?: (404 to null)
    }
    exchange.sendResponseHeaders(status, answer?.size?.toLong() ?: -1)
    answer?.let(exchange.responseBody::write)
  }

  /** A well-formed post is gzip JSON of the form {"events":[{...},...]}. */
  private fun takeEvents(exchange: HttpExchange): Boolean = runCatching {
    val text = GZIPInputStream(exchange.requestBody).readAllBytes().decodeToString()
    received += Json.parseToJsonElement(text).jsonObject.getValue("events").jsonArray.map { it.jsonObject }
  }.isSuccess

  override fun close() = server.stop(0)
}
