/*
 * Replacement of the rewards API server behind the app's IApiClient, which can't be had: the HTTP
 * side. It serves every endpoint of IApiClient on 127.0.0.1 with the paths, methods and JSON names
 * the app sends and reads; Rewards holds the rules and the data.
 *
 * Tests: RewardsServer.start() (port 0 = any free port), then point the app at server.baseUrl with
 * the system property dahadaha.api.url before ApiClient is first used.
 * Standalone: main [port] [data file], e.g. port 8080 and stubs/api/rewards.json.
 */
package stubs.api

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.buffer
import okio.source

class RewardsServer private constructor(private val http: HttpServer, private val dataFile: File) {

    val baseUrl = "http://127.0.0.1:${http.address.port}/"
    /** The rules and the data the server holds now; tests read what requests changed, or change the server's settings. */
    var rewards = Rewards(JsonParser.parseString(dataFile.readText()).asJsonObject, baseUrl)
        private set

    /** Starts again from the data file, forgetting what requests changed. */
    fun reset() {
        rewards = Rewards(JsonParser.parseString(dataFile.readText()).asJsonObject, baseUrl)
    }

    private class Request(val body: JsonObject, val id: String, val query: Map<String, String>,
                          val fields: Map<String, String>, val files: List<Image>)

    // "METHOD path"; {} stands for the last path segment. Error bodies are lists of
    // {error, errorCode, Header}, except for the calls whose answer is one object.
    private val routes: Map<String, (Request) -> Any> = mapOf(
        "POST api/burnCode" to { r -> rewards.burnCode(r.body) },
        "POST api/buyPrize" to { r -> rewards.buyPrize(r.body) },
        "GET api/CheckCapCollectionAmount" to { r -> rewards.capAmount(r.query["CDSUUID"], r.query["configurationId"]) },
        "POST api/checkCode" to { r -> rewards.checkCode(r.body) },
        "POST api/checkPincode" to { r -> rewards.checkPincode(r.body) },
        "POST api/checksplash" to { r -> rewards.checkSplash(r.body) },
        "POST api/directCollect" to { r -> rewards.directCollect(r.body) },
        "GET api/citiescounties/{}" to { r -> rewards.cities(r.id) },
        "GET api/collections/{}" to { r -> rewards.collections(r.id) },
        "GET api/feedbacktypes" to { _ -> rewards.feedbackTypes() },
        "GET api/notificationCount/{}" to { r -> rewards.notificationCount(r.id) },
        "GET api/notifications/{}" to { r -> rewards.notifications(r.id) },
        "POST api/outlets" to { r -> rewards.outlets(r.body) },
        "POST api/prizeList" to { r -> rewards.prizes(r.body) },
        "GET api/promotions/{}" to { r -> rewards.promotionById(r.id) },
        "GET api/promotions" to { _ -> rewards.promotions() },
        "POST api/ReceiptDetails" to { r -> rewards.receipt(r.body) },
        "GET api/survey/{}" to { r -> rewards.survey(r.id) },
        "GET api/voucherCodes/{}" to { r -> rewards.voucherCodes(r.id) },
        "POST api/LogDrawingTransactions" to { r -> rewards.logDrawing(r.body) },
        "POST api/notifications" to { r -> rewards.markRead(r.body) },
        "POST api/PromotionPrecheck" to { r -> rewards.promotionPrecheck(r.body) },
        "POST api/directWin" to { r -> rewards.directWin(r.body) },
        "POST api/consumer" to { r -> rewards.saveConsumer(r.body) },
        "POST api/feedback" to { r -> rewards.saveFeedback(r.body) },
        "POST api/PushToken" to { r -> rewards.pushToken(r.body) },
        "POST api/survey" to { r -> rewards.saveSurvey(r.body) },
        "POST api/SetCellularData" to { r -> rewards.setCellularData(r.body) },
        "POST api/UploadReceipts" to { r -> rewards.uploadReceipt(r.fields, r.files) },
        "POST api/verifyMsisdn" to { r -> rewards.verifyMsisdn(r.body) },
        "POST api/voucherPrecheck" to { r -> rewards.voucherPrecheck(r.body) },
        // Not in IApiClient: the uploaded receipt pages that ReceiptDetails links to.
        "GET api/receiptImages/{}" to { r -> rewards.image(r.id) },
    )
    private val singleObjectErrors = setOf("POST api/checkPincode", "POST api/verifyMsisdn", "GET api/CheckCapCollectionAmount")

    init {
        http.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val exact = "${exchange.requestMethod} $path"
        val key = if (exact in routes) exact else "${exchange.requestMethod} ${path.substringBeforeLast('/')}/{}"
        var status = 200
        val answer: Any = try {
            val route = routes[key] ?: throw Refusal(404, "Bulunamadı", "$exact diye bir istek yok.")
            route(read(exchange, path.substringAfterLast('/')))
        } catch (e: Exception) {
            val refusal = e as? Refusal ?: Refusal(400, "Geçersiz istek", e.toString())
            status = refusal.status
            if (key in singleObjectErrors) refusal.json() else listOf(refusal.json())
        }
        println("[rewards-api] $exact -> $status")
        val (type, bytes) = if (answer is Image) answer.type to answer.bytes
            else "application/json; charset=utf-8" to GSON.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun read(exchange: HttpExchange, id: String): Request {
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val fields = HashMap<String, String>()
        val files = ArrayList<Image>()
        var body = JsonObject()
        if (type.startsWith("multipart/")) {
            val reader = MultipartReader(exchange.requestBody.source().buffer(), type.toMediaType().parameter("boundary")!!)
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: ""
                val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
                val bytes = part.body.readByteArray()
                if ("filename=" in disposition) files += Image(part.headers["Content-Type"] ?: "application/octet-stream", bytes)
                else fields[name] = String(bytes)
            }
        } else {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            if (text.isNotBlank()) body = JsonParser.parseString(text).asJsonObject
        }
        return Request(body, id, query, fields, files)
    }

    companion object {
        fun start(port: Int = 0, dataFile: File = File("stubs/api/rewards.json")): RewardsServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            return RewardsServer(http, dataFile)
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.getOrNull(0)?.toInt() ?: 0, File(args.getOrNull(1) ?: "stubs/api/rewards.json"))
            println("[rewards-api] serving at ${server.baseUrl}; point the app at it with -Ddahadaha.api.url=${server.baseUrl}")
        }
    }
}
