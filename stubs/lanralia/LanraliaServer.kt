/*
 * Replacement of the feedback component's server (co.lanralia.feedback), which can't be had.
 * It answers what the component calls: the SDK detail (app id and access key checked), the
 * trigger (the flows of the data file), the event URL (the flow an event triggers) and the widget
 * page the feedback screen loads. Everything is computed from the request and lanralia.json, which
 * is read again on every request, so edits apply at once. Runs on 127.0.0.1.
 */
package stubs.lanralia

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Collections

object LanraliaServer {
    private class Data(val apps: List<App>?)
    private class App(
        val id: String?, val app_id: String?, val access_key: String?, val node_id: String?, val radius: Int?,
        val is_full_screen: Boolean?, val channel: Channel?, val flows: List<Flow>?
    )
    private class Channel(val id: String?, val type: String?, val name: String?, val flow_id: String?)
    private class Flow(val id: String?, val events: List<String>?, val question: String?, val has_chat: Boolean?, val once: Boolean?)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var dataFile = File("stubs/lanralia/lanralia.json")

    /** Feedback sent from the widget page: flow_id, customer_id and answer. */
    val answers: MutableList<Map<*, *>> = Collections.synchronizedList(mutableListOf())
    var apiUrl = ""; private set
    var feedbackUrl = ""; private set
    var eventUrl = ""; private set

    fun start(port: Int = 0, dataFile: File = File("stubs/lanralia/lanralia.json")): LanraliaServer {
        stop()
        this.dataFile = dataFile
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/public/v1/mobile_sdks/code/detail") { answer(it, "GET") { query, _ -> detail(query) } }
        http.createContext("/public/v1/mobile_sdks/code/trigger") { answer(it, "POST") { query, body -> trigger(query, body) } }
        http.createContext("/public/v1/mobile_sdks/code/event") { answer(it, "POST") { _, body -> event(body) } }
        http.createContext("/widget/answers") { answer(it, "POST") { _, body -> answers.add(gson.fromJson(body, Map::class.java)); 200 to mapOf("saved" to answers.size) } }
        http.createContext("/widget") { send(it, 200, WIDGET_PAGE, "text/html") }
        http.start()
        server = http
        val base = "http://127.0.0.1:${http.address.port}"
        apiUrl = "$base/"
        feedbackUrl = "$base/widget"
        eventUrl = "$base/public/v1/mobile_sdks/code/event"
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun apps() = gson.fromJson(dataFile.readText(), Data::class.java).apps.orEmpty()

    private fun app(query: Map<String, String>) =
        apps().firstOrNull { it.app_id == query["app_id"] && !it.access_key.isNullOrEmpty() && it.access_key == query["access_key"] }

    private val denied = 401 to mapOf("message" to "unknown app id or access key")

    private fun detail(query: Map<String, String>): Pair<Int, Any> {
        val app = app(query) ?: return denied
        return 200 to mapOf(
            "id" to app.id, "app_id" to app.app_id, "access_key" to app.access_key, "node_id" to app.node_id,
            "radius" to app.radius, "is_full_screen" to (app.is_full_screen ?: true),
            "mobile_channel" to app.channel?.let { mapOf("id" to it.id, "type" to it.type, "flow_id" to it.flow_id, "name" to it.name) }
        )
    }

    // With no flow_id the channel's flow is shown. A flow marked once is hidden from a customer
    // who has already answered it.
    private fun trigger(query: Map<String, String>, body: JsonObject): Pair<Int, Any> {
        val app = app(query) ?: return denied
        val flowId = query["flow_id"] ?: app.channel?.flow_id
        val flow = app.flows.orEmpty().firstOrNull { it.id == flowId } ?: return 404 to mapOf("message" to "no flow $flowId")
        val customerId = body.getAsJsonObject("customer")?.get("external_id")?.takeIf { it.isJsonPrimitive }?.asString
        val answered = customerId != null && answers.any { it["flow_id"] == flow.id && it["customer_id"] == customerId }
        val widget = mapOf(
            "flow_id" to flow.id, "question" to flow.question, "has_chat" to (flow.has_chat ?: false),
            "channel_id" to app.channel?.id, "channel_name" to app.channel?.name,
            "is_full_screen" to (app.is_full_screen ?: true), "customer_id" to customerId, "payload" to body.get("payload")
        )
        return 200 to mapOf(
            "flow_id" to flow.id, "customer_id" to customerId, "hide_widget" to (flow.once == true && answered),
            "payload" to Base64.getEncoder().encodeToString(gson.toJson(widget).toByteArray())
        )
    }

    // The first flow, of any app, that lists the event; none gives an answer without flowId.
    private fun event(body: JsonObject): Pair<Int, Any> {
        val name = body.get("event")?.asString
        val flow = apps().flatMap { it.flows.orEmpty() }.firstOrNull { name in it.events.orEmpty() }
            ?: return 200 to mapOf("action" to "none")
        val customer = body.getAsJsonObject("customer")?.get("external_id")?.takeIf { it.isJsonPrimitive }?.asString
        return 200 to mapOf("action" to "trigger", "flowId" to flow.id, "customer" to customer)
    }

    private fun answer(exchange: HttpExchange, method: String, handle: (Map<String, String>, JsonObject) -> Pair<Int, Any>) {
        if (exchange.requestMethod != method) return send(exchange, 405, gson.toJson(mapOf("message" to "use $method")))
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, body) = try {
            handle(query, gson.fromJson(text.ifBlank { "{}" }, JsonObject::class.java))
        } catch (e: Exception) {
            500 to mapOf("message" to e.toString())
        }
        send(exchange, code, gson.toJson(body))
    }

    private fun send(exchange: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Starts the server on its own: [port] [data file]. */
fun main(args: Array<String>) {
    val server = LanraliaServer.start(args.getOrNull(0)?.toInt() ?: 0, File(args.getOrNull(1) ?: "stubs/lanralia/lanralia.json"))
    println("lanralia.api.url=${server.apiUrl}\nlanralia.feedback.url=${server.feedbackUrl}\nlanralia.event.url=${server.eventUrl}")
}

// The widget: shows the flow's question, sends the answer back here, and talks to the feedback
// screen's bridge ("Android", WebAppInterface): receiveMessage takes the event as a quoted JSON
// string, resize a height in CSS pixels.
private const val WIDGET_PAGE = """<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<style>body{font-family:sans-serif;margin:0;padding:16px;background:#fff}textarea{width:100%;height:6em}</style>
</head><body>
<p><b id="question"></b> <button id="close" style="float:right">&times;</button></p>
<textarea id="answer"></textarea>
<p><button id="send">Send</button> <span id="thanks" hidden>Thank you!</span></p>
<script>
var params = new URLSearchParams(location.search);
var flow = JSON.parse(decodeURIComponent(escape(atob(params.get('payload') || 'e30='))));
document.documentElement.lang = params.get('lang') || '';
document.getElementById('question').textContent = flow.question || '';
function tell(type) {
  var event = {type: type, channel_id: flow.channel_id, channel_name: flow.channel_name, has_chat: !!flow.has_chat};
  if (window.Android) Android.receiveMessage(JSON.stringify(JSON.stringify(event)));
}
document.getElementById('close').onclick = function () { tell('PSN_WEB_WIDGET_CLOSED'); };
document.getElementById('send').onclick = function () {
  var request = new XMLHttpRequest();
  request.open('POST', '/widget/answers');
  request.setRequestHeader('Content-Type', 'application/json');
  request.onload = function () { document.getElementById('thanks').hidden = false; tell('PSN_FEEDBACK_SUBMITTED'); };
  request.send(JSON.stringify({flow_id: flow.flow_id, customer_id: flow.customer_id, answer: document.getElementById('answer').value}));
};
if (window.Android && !flow.is_full_screen) Android.resize(String(document.body.scrollHeight));
</script>
</body></html>
"""
