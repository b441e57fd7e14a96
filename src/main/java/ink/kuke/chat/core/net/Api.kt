/*
 * Wraps an OkHttp client for JSON REST calls. The verb methods turn a JsonElement into a request
 * body and pass it to send, which runs on the IO dispatcher, adds proof and bearer headers, awaits
 * the call through Call.await and hands the response to parse. An interceptor adds device headers
 * to API-host requests and feeds any issued device identity back into device. Login and register
 * requests first wait up to three seconds for a shared device fetch from primeDevice, which itself
 * goes through send without auth. parse returns the JSON on success; otherwise it reports bans and
 * 401s to the constructor hooks, then throws ApiException.
 */
package ink.kuke.chat.core.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response


// Kuke API 的 REST 客户端。
class Api(
    private val tokenProvider: () -> String?,
    // 账号封禁（403 account_suspended）应答的钩子。
    private val onSuspended: (Suspension) -> Unit,
    private val onUnauthorized: () -> Unit,
    val device: DeviceIdentity,
    // 设备封禁（403 device_banned）应答的钩子。
    private val onDeviceBanned: (DeviceBan) -> Unit = {},
) {
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .pingInterval(0, TimeUnit.SECONDS)
        // 只给自身的 API 主机挂设备头，外站请求不带。
        .addInterceptor { chain ->
            val request = chain.request()
            // This is a plain prefix match on the full URL string, so any request outside
            // Endpoints.api passes through without device headers.
            if (!request.url.toString().startsWith(Endpoints.api)) {
                chain.proceed(request)
            } else {
                val headers = request.newBuilder()
                // Device headers only fill gaps, so a header the request already carries wins.
                device.headers().forEach { (name, value) ->
                    if (request.header(name) == null) headers.header(name, value)
                }
                // The issued identity is read before parse runs, so error responses can update
                // device too.
                val response = chain.proceed(headers.build())
                // 服务端下发的设备身份在传输层统一吸收。
                response.header("X-Kuke-Device-Issue")?.let { device.accept(it) }
                response
            }
        }
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    suspend fun get(path: String): JsonElement = send("GET", path, null)

    // OkHttp requires a body for POST, so a missing body becomes an empty one with no media type.
    suspend fun post(path: String, body: JsonElement? = null): JsonElement =
        send("POST", path, body?.toString()?.toRequestBody(jsonType) ?: ByteArray(0).toRequestBody(null))

    suspend fun put(path: String, body: JsonElement): JsonElement =
        send("PUT", path, body.toString().toRequestBody(jsonType))

    suspend fun patch(path: String, body: JsonElement): JsonElement =
        send("PATCH", path, body.toString().toRequestBody(jsonType))

    suspend fun delete(path: String): JsonElement = send("DELETE", path, null)

    suspend fun upload(path: String, body: RequestBody): JsonElement = send("POST", path, body)

    private suspend fun send(
        method: String, path: String, body: RequestBody?, auth: Boolean = true,
    ): JsonElement = withContext(Dispatchers.IO) {
        // 登录/注册前先有界等待设备预取（最多 3 秒），超时照常发出请求。
        if (path.startsWith("/auth/login") || path.startsWith("/auth/register")) {
            // On timeout only this wait is dropped; the shared fetch keeps running in deviceScope
            // and the request goes out without it.
            withTimeoutOrNull(3_000) { primeDevice().await() }
        }
        // The path is concatenated directly onto Endpoints.api, so it carries its own leading
        // slash and query.
        val builder = Request.Builder().url(Endpoints.api + path).method(method, body)
        // 客户端证明头。
        ClientProof.headers(method, path).forEach { (name, value) -> builder.header(name, value) }
        // With no token the request simply goes out without Authorization; auth is false only for
        // the device fetch.
        if (auth) tokenProvider()?.let { builder.header("Authorization", "Bearer $it") }
        // use closes the response once parse has read the body.
        http.newCall(builder.build()).await().use { return@withContext parse(it) }
    }

    // 设备身份预取：已有令牌则直接完成；进行中的预取复用同一个任务，
    // 完成后（含失败）下次调用再取。
    private val deviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val deviceLock = Any()
    private var deviceJob: Deferred<Unit>? = null

    fun primeDevice(): Deferred<Unit> = synchronized(deviceLock) {
        // An unfinished job is shared by concurrent callers; a completed one, even a failed one,
        // is ignored, so the next call fetches again.
        deviceJob?.takeUnless { it.isCompleted }?.let { return it }
        // Holding a token means no network call, just an already-completed result.
        if (device.token() != null) return CompletableDeferred(Unit)
        deviceScope.async {
            // Failures, including ApiException from parse, are swallowed, so waiters in send never
            // fail because of this fetch.
            runCatching {
                // /auth/device is not a login or register path, so this send does not wait on its
                // own job.
                val body = send("GET", "/auth/device", null, auth = false)
                // When the body has no primitive "device" field, accept receives null.
                device.accept(((body as? JsonObject)?.get("device") as? JsonPrimitive)?.contentOrNull)
            }
            Unit
        }.also { deviceJob = it }
    }

    private fun parse(resp: Response): JsonElement {
        val text = resp.body?.string().orEmpty()
        // Blank bodies become an empty object, and non-JSON text becomes a string primitive, so a
        // successful call can return a primitive.
        val json = if (text.isBlank()) JsonObject(emptyMap())
        else runCatching { kcJson.parseToJsonElement(text) }.getOrElse { JsonPrimitive(text) }
        if (resp.isSuccessful) return json
        // {"detail":{"code":"device_banned","message":"m"}} gives code device_banned and message
        // m; {"detail":"gone"} with 404 gives a null code and message gone; no detail with 500
        // gives the status fallback.
        val detail = (json as? JsonObject)?.get("detail")
        val code = (detail as? JsonObject)?.get("code")?.jsonPrimitive?.contentOrNull
        val message = when (detail) {
            is JsonObject -> detail["message"]?.jsonPrimitive?.contentOrNull
            is JsonPrimitive -> detail.contentOrNull
            else -> null
        } ?: "请求失败（${resp.code}）"
        // The hooks run on the IO thread before the throw.
        val exception = ApiException(resp.code, code, message, detail)
        // 封禁类应答在抛出前先上报。
        exception.suspension?.let(onSuspended)
        exception.deviceBan?.let(onDeviceBanned)
        // 401 triggers onUnauthorized whatever the body holds.
        if (resp.code == 401) onUnauthorized()
        throw exception
    }
}


/**
 * Lenient decoding used by parse: missing nullable fields read as null, and invalid values fall
 * back to defaults.
 */
val kcJson = Json {
    ignoreUnknownKeys = true // 容忍后端新增字段
    explicitNulls = false
    coerceInputValues = true
    isLenient = true
}

/** OkHttp Call 的 coroutine 适配。 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // After cancellation the coroutine has already finished, so a late failure is dropped.
            if (!cont.isCancelled) cont.resumeWithException(e)
        }
        override fun onResponse(call: Call, response: Response) {
            // If the coroutine is cancelled as the response arrives, the response is closed
            // instead of leaking.
            cont.resume(response) { response.close() }
        }
    })
    // Cancelling the coroutine cancels the OkHttp call.
    cont.invokeOnCancellation { runCatching { cancel() } }
}

/** 面向用户的错误文案。 */
fun Throwable.userMessage(): String = when (this) {
    is ApiException -> message
    is java.io.IOException -> "网络不太好，稍后再试"
    else -> message ?: "出了点问题"
}

/**
 * Throws IllegalArgumentException for non-objects, such as the string primitive parse returns for
 * non-JSON text.
 */
fun JsonElement.obj(): JsonObject = jsonObject

/** [userMessage] for callers that pass the error. */
@JvmName("userMessageOf")
fun userMessage(e: Throwable): String = e.userMessage()
