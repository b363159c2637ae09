/**
 * STAND-IN for the SDK's verification backend, which can't be had here: a small working server on
 * loopback for tests and runs, not the real service. It checks the SDK key and secret it was started
 * with and answers the sdkConfig it was given; takes image uploads and answers a new file key;
 * stores each submitted verification under a new id and returns it by that id; answers the IP
 * look-up with the caller's own address. Requests other than auth and the IP look-up must carry the
 * SDK key in the sdk-key header.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.BackendStandInKt \
 *        -Dexec.args="<sdk key> <secret> [nfc] [face] [ocr] [mrz] [instructions] [skippable] [retries=N]"
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import rentabex.verify.sdk.model.AuthResponse

class BackendStandIn(
    private val sdkKey: String,
    private val sdkSecret: String,
    private val sdkConfig: AuthResponse.SdkConfig,
    port: Int = PORT
) {
    /** What was uploaded, by file key. */
    val uploads = ConcurrentHashMap<String, ByteArray>()
    /** What was submitted, by verification id. */
    val verifications = ConcurrentHashMap<String, JsonObject>()
    private val counter = AtomicInteger()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/auth") { exchange ->
            val request = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
            if (request.get("sdkKey")?.asString == sdkKey && request.get("sdkSecret")?.asString == sdkSecret) {
                answer(exchange, 200, AuthResponse("SDK initialized", AuthResponse.AuthData(sdkConfig)))
            } else {
                answer(exchange, 401, mapOf("message" to "Invalid SDK key or secret"))
            }
        }
        server.createContext("/upload") { exchange ->
            if (!authorized(exchange)) return@createContext
            val type = exchange.requestURI.query.orEmpty().substringAfter("type=").substringBefore('&')
            val fileKey = "file-${counter.incrementAndGet()}-$type"
            uploads[fileKey] = exchange.requestBody.readBytes()
            answer(exchange, 200, mapOf("fileKey" to fileKey, "artifactType" to type))
        }
        server.createContext("/verifications") { exchange ->
            if (!authorized(exchange)) return@createContext
            if (exchange.requestMethod == "POST") {
                val id = "ver-${counter.incrementAndGet()}"
                verifications[id] = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
                answer(exchange, 200, mapOf("result" to true, "message" to "Verification submitted", "data" to id))
            } else {
                val id = exchange.requestURI.path.substringAfterLast('/')
                val stored = verifications[id]
                    ?: return@createContext answer(exchange, 404, mapOf("message" to "Verification $id not found"))
                answer(exchange, 200, mapOf("result" to true, "message" to "Verification found", "data" to mapOf("id" to id, "verification" to stored)))
            }
        }
        server.createContext("/ip") { exchange ->
            answer(exchange, 200, mapOf("ip" to exchange.remoteAddress.address.hostAddress))
        }
    }

    fun start(): BackendStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    private fun authorized(exchange: HttpExchange): Boolean {
        if (exchange.requestHeaders.getFirst("sdk-key") == sdkKey) return true
        answer(exchange, 401, mapOf("message" to "Unknown SDK key"))
        return false
    }

    private fun answer(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The port of the backend address in src/main/res/values/environment.xml. */
        const val PORT = 8089
    }
}

fun main(args: Array<String>) {
    require(args.size >= 2) { "usage: <sdk key> <secret> [nfc] [face] [ocr] [mrz] [instructions] [skippable] [retries=N]" }
    val flags = args.drop(2)
    val config = AuthResponse.SdkConfig(
        isNfcScanningEnabled = "nfc" in flags,
        isFaceMatchingEnabled = "face" in flags,
        isOcrEnabled = "ocr" in flags,
        isMrzEnabled = "mrz" in flags,
        showInstructions = "instructions" in flags,
        isNfcSkippable = "skippable" in flags,
        nfcMaximumRetries = flags.firstOrNull { it.startsWith("retries=") }?.substringAfter('=')?.toInt()
    )
    BackendStandIn(args[0], args[1], config).start()
    println("Backend stand-in on http://127.0.0.1:${BackendStandIn.PORT}/ with $config")
}
