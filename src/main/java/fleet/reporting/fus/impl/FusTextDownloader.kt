/*
 * Performs one GET request and returns the response body as text. It asks the provider for a
 * client on every call rather than holding one.
 */
package fleet.reporting.fus.impl

import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

internal class FusTextDownloader(private val httpClient: suspend () -> HttpClient, private val url: String) {
  suspend fun download(): String {
    val client = httpClient()
    val response =
      HttpStatement(
          builder = HttpRequestBuilder()
            .apply { url(this@FusTextDownloader.url) }
            .apply { expectSuccess = true }
            .apply { method = HttpMethod.Get },
          client = client,
        )
        .execute()
    // The body is read as a nullable String, so a null body fails the cast and throws.
    return response.call.bodyNullable(TypeInfo(String::class, typeOf<String>())) as String
  }
}
