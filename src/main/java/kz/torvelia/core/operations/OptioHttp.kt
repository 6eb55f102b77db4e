/*
 * The one HTTP helper behind OptioAuthApi and OptioOperationsApi: a shared Ktor client with JSON,
 * the backend address read on every call and the current access token as bearer. A 2xx answer is
 * decoded, a 401 becomes OptioSessionExpiredException (also emitted on OptioSessionEvents), any
 * other status fails with the backend's {"error": ...} text, and an unreachable backend fails with
 * a localized message.
 */
package kz.torvelia.core.operations

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kz.torvelia.auth.api.OptioAccessContextHolder
import kz.torvelia.core.i18n.localizedUiText
import kz.torvelia.core.platformBackendBaseUrl

internal object OptioHttp {
    /** The JSON settings shared by the client and the local JSON files. */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private val client = HttpClient(CIO) {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            connectTimeoutMillis = 10_000
            requestTimeoutMillis = 30_000
        }
    }

    /**
     * Sends one request to `platformBackendBaseUrl() + path` with [token] as bearer (none when null)
     * and decodes a 2xx body as [type]; [configure] adds the body or query parameters.
     */
    suspend fun <T> call(
        method: HttpMethod,
        path: String,
        type: TypeInfo,
        token: String?,
        configure: HttpRequestBuilder.() -> Unit,
    ): Result<T> {
        val response = try {
            client.request(urlString = platformBackendBaseUrl() + path) {
                this.method = method
                token?.let { bearerAuth(token = it) }
                contentType(type = ContentType.Application.Json)
                configure()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return Result.failure(
                Exception(
                    localizedUiText(
                        ru = "Сервер недоступен. Проверьте подключение и попробуйте снова.",
                        kk = "Сервер қолжетімсіз. Қосылымды тексеріп, қайталап көріңіз.",
                        en = "The server is unreachable. Check the connection and try again.",
                        tr = "Sunucuya ulaşılamıyor. Bağlantıyı kontrol edip tekrar deneyin.",
                    ),
                    error,
                ),
            )
        }
        return when {
            response.status.isSuccess() -> runCatching { response.body<T>(typeInfo = type) }
            response.status == HttpStatusCode.Unauthorized -> Result.failure(
                OptioSessionExpiredException(token = token).also(OptioSessionEvents::emit),
            )
            else -> Result.failure(Exception(errorMessage(response = response)))
        }
    }

    /** The `error` text of a failed answer, or a generic text when the body has none. */
    private suspend fun errorMessage(response: HttpResponse): String =
        runCatching { json.parseToJsonElement(response.bodyAsText()).jsonObject["error"]?.jsonPrimitive?.content }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: localizedUiText(
                ru = "Сервер не смог выполнить запрос (код {code}).",
                kk = "Сервер сұрауды орындай алмады (код {code}).",
                en = "The server could not complete the request (code {code}).",
                tr = "Sunucu isteği tamamlayamadı (kod {code}).",
                "code" to response.status.value.toString(),
            )
}

/** Calls [OptioHttp.call] decoding the answer as [T]; the token defaults to the current session's. */
internal suspend inline fun <reified T> optioRequest(
    method: HttpMethod,
    path: String,
    token: String? = OptioAccessContextHolder.current.value?.token,
    noinline configure: HttpRequestBuilder.() -> Unit = {},
): Result<T> = OptioHttp.call(method = method, path = path, type = typeInfo<T>(), token = token, configure = configure)
