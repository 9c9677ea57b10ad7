/*
 * Replacement of the rewards API server behind the app's IApiClient, which can't be had: its rules.
 * Every answer is computed from the request and the data file (stubs/api/rewards.json), which is
 * read once at start; what a request changes (burnt codes, points, vouchers, caps, read flags,
 * receipts, answers) stays changed in memory while the server runs. RewardsServer does the HTTP.
 */
package stubs.api

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

val GSON = GsonBuilder().disableHtmlEscaping().create()!!

/** A refused request: its HTTP status doubles as the errorCode the app reads. */
class Refusal(val status: Int, val header: String, message: String) : RuntimeException(message) {
    fun json() = obj("error" to message, "errorCode" to status.toString(), "Header" to header)
}

fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> add(k, GSON.toJsonTree(v)) } }
fun JsonObject.s(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
fun JsonObject.i(key: String): Int? = get(key)?.takeUnless { it.isJsonNull }?.asString?.toIntOrNull()
fun JsonObject.b(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asBoolean ?: false
fun JsonObject.o(key: String): JsonObject = getAsJsonObject(key) ?: JsonObject().also { add(key, it) }
fun JsonObject.a(key: String): JsonArray = getAsJsonArray(key) ?: JsonArray().also { add(key, it) }
val JsonArray.objects get() = map { it.asJsonObject }

/** An entry as the app reads it: everything but its "rules". */
fun wire(o: JsonObject) = o.deepCopy().apply { remove("rules") }

class Image(val type: String, val bytes: ByteArray)

class Rewards(val data: JsonObject, private val baseUrl: String) {

    private val tokens = HashMap<String, String>()              // OTP token -> "cdsuuid|promotionID"
    private val smsCodes = HashMap<String, Pair<String, Int>>()  // cdsuuid -> (code, promotionID)
    private val drawingConfirmed = HashSet<String>()             // "cdsuuid|promotionID"
    private val joins = ArrayList<String>()                      // "cdsuuid|promotionID|day"
    private val redemptions = ArrayList<String>()                // "cdsuuid|prizeId|day"
    private val images = HashMap<String, Image>()                // "receiptID-n" -> image
    private var serial = 200000

    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US)
    private fun date(text: String?) = text?.let { format(DATE).parse(it) }
    private val today get() = format("yyyy-MM-dd").format(Date())

    // ---- lookups

    /** Blank means not signed in; an unknown id is a consumer signing in for the first time. */
    private fun consumer(id: String?): JsonObject {
        if (id.isNullOrBlank()) throw Refusal(403, "Giriş yapmalısın", "Bu işlem için giriş yapmalısın.")
        return data.a("consumers").objects.firstOrNull { it.s("CDSUUID") == id }
            ?: obj("CDSUUID" to id).also { data.a("consumers").add(it) }
    }

    private fun promotion(id: Int?) = data.a("promotions").objects.firstOrNull { it.i("PromotionID") == id }
    private fun promotionOf(configurationId: String?) =
        data.a("promotions").objects.firstOrNull { it.s("ConfigurationID") == configurationId }
            ?: throw Refusal(404, "Kampanya bulunamadı", "Bu kampanya bulunamadı.")
    private fun prize(id: String?) = data.a("prizes").objects.firstOrNull { it.s("prizeId") == id }
    private fun currency(id: String?) = data.a("currencies").objects.firstOrNull { it.s("currencyId") == id }
    private fun rules(o: JsonObject) = o.o("rules")
    private fun active(p: JsonObject) = p.i("Status") == 1 &&
        date(p.s("Startdate"))?.after(Date()) != true && date(p.s("Enddate"))?.before(Date()) != true

    // ---- what the app reads

    private fun promotionJson(p: JsonObject) = wire(p).apply {
        date(p.s("Enddate"))?.let { addProperty("RemainingDuration", "Son ${((it.time - System.currentTimeMillis()) / DAY + 1).coerceAtLeast(0)} gün") }
    }

    private fun voucherJson(v: JsonObject): JsonObject {
        val prize = prize(v.s("prizeId")) ?: JsonObject()
        val expires = date(v.s("expires"))
        val status = if (v.s("voucherStatus") == "claimed" && expires?.before(Date()) == true) "expired" else v.s("voucherStatus")
        val p = promotion(v.i("PromotionID"))
        return wire(prize).apply {
            v.entrySet().forEach { (k, e) -> if (k != "expires") add(k, e) }
            addProperty("voucherStatus", status)
            addProperty("Status", if (status == "claimed") 1 else 0)
            expires?.let { addProperty("RemainingDuration", format("dd.MM.yyyy").format(it)) }
            addProperty("PromotionName", p?.s("PromotionName") ?: currency(rules(prize).s("currencyId"))?.s("PromotionName"))
            p?.s("ConfigurationID")?.let { addProperty("ConfigurationID", it) }
        }
    }

    private fun pointsJson(c: JsonObject, cur: JsonObject): JsonObject {
        val balance = c.o("points").i(cur.s("currencyId")!!) ?: 0
        return wire(cur).apply {
            addProperty("CurrencyType", 2); addProperty("Status", 1)
            addProperty("amount", balance); addProperty("walletRollingTotal", balance)
            addProperty("totalAmount", "$balance ${cur.s("CurrencyName")}")
        }
    }

    private fun capsJson(c: JsonObject, p: JsonObject) = obj(
        "PromotionID" to p.i("PromotionID"), "PromotionName" to p.s("PromotionName"), "ConfigurationID" to p.s("ConfigurationID"),
        "currencyId" to p.s("CurrencyID"), "CurrencyType" to 1, "CollectionAmount" to p.i("CollectionAmount"),
        "amount" to (c.o("caps").i(p.i("PromotionID").toString()) ?: 0), "Status" to if (active(p)) 1 else 0,
        "imgUrl" to p.s("ImgUrl"), "shortDescription" to p.s("Title"), "description" to p.s("Title"))

    // ---- joining a promotion

    /** Why the consumer can't join now, or null. Receipt uploads and every kind of join count. */
    private fun joinRefusal(cdsuuid: String, p: JsonObject): String? = when {
        !active(p) -> "Bu kampanya sona erdi."
        joins.count { it == "$cdsuuid|${p.i("PromotionID")}|$today" } >= (rules(p).i("dailyLimit") ?: Int.MAX_VALUE) ->
            "Bu kampanyaya bugünkü katılım hakkını kullandın. Yarın yine bekleriz!"
        else -> null
    }

    /** Checks the join, records it and gives what the promotion gives, as a BurnCodeResponse. */
    private fun join(c: JsonObject, p: JsonObject, token: String?): JsonObject {
        val key = "${c.s("CDSUUID")}|${p.i("PromotionID")}"
        joinRefusal(c.s("CDSUUID")!!, p)?.let { throw Refusal(429, "Katılım hakkın doldu", it) }
        // A join after the drawing popup or the comment screen carries no token: the consumer's
        // passed check for this promotion stands for it.
        val check = token?.takeIf { it.isNotEmpty() } ?: tokens.entries.firstOrNull { it.value == key }?.key
        if (p.i("GSMVerificationRequired") == 1 && tokens[check ?: ""] != key)
            throw Refusal(401, "Telefon doğrulaması gerekli", "Devam etmek için telefon numaranı SMS koduyla doğrula.")
        if (p.b("IsDrawing") && key !in drawingConfirmed)
            throw Refusal(400, "Çekiliş onayı gerekli", "Çekilişe katılımını onaylaman gerekiyor.")
        tokens.remove(check); drawingConfirmed.remove(key)
        joins += "$key|$today"
        val won = ArrayList<JsonObject>()
        val collected = ArrayList<JsonObject>()
        val prizeId = rules(p).s("prizeId")
        if (p.i("CurrencyType") == 1) {
            val caps = c.o("caps"); val id = p.i("PromotionID").toString()
            val count = (caps.i(id) ?: 0) + 1
            val complete = count >= (p.i("CollectionAmount") ?: 2)
            caps.addProperty(id, if (complete) 0 else count)
            if (complete && prizeId != null) won += issue(c, prizeId, p.i("PromotionID"))
            collected += capsJson(c, p)
        } else {
            prizeId?.let { won += issue(c, it, p.i("PromotionID")) }
            rules(p).i("points")?.let { points ->
                val cur = currency(p.s("CurrencyID")) ?: throw Refusal(500, "Hata", "Kampanyanın puan birimi yok.")
                c.o("points").addProperty(cur.s("currencyId"), (c.o("points").i(cur.s("currencyId")!!) ?: 0) + points)
                collected += pointsJson(c, cur).apply {
                    addProperty("amount", points); addProperty("PromotionID", p.i("PromotionID")); addProperty("PromotionName", p.s("PromotionName"))
                }
            }
        }
        return obj("WonResult" to won, "CollectionResult" to collected)
    }

    private fun issue(c: JsonObject, prizeId: String, promotionId: Int?): JsonObject {
        val r = rules(prize(prizeId) ?: throw Refusal(500, "Hata", "Ödül $prizeId tanımlı değil."))
        val v = obj("voucher" to "${r.s("prefix") ?: "DD"}-${++serial}", "prizeId" to prizeId, "PromotionID" to promotionId,
            "voucherStatus" to "claimed", "expires" to format(DATE).format(Date(System.currentTimeMillis() + (r.i("validDays") ?: 30) * DAY)))
        c.a("vouchers").add(v)
        return voucherJson(v)
    }

    private fun normalizedCode(pincode: String?) = pincode?.trim()?.uppercase(Locale.US) ?: ""

    /** The promotion the code belongs to, or why it is refused. */
    private fun promotionOfCode(code: String, among: List<JsonObject> = data.a("promotions").objects): JsonObject {
        if (among.any { rules(it).a("burntCodes").contains(JsonPrimitive(code)) })
            throw Refusal(409, "Kod kullanılmış", "Bu kod daha önce kullanıldı.")
        return among.firstOrNull { rules(it).a("codes").contains(JsonPrimitive(code)) }
            ?: throw Refusal(404, "Geçersiz kod", "Girdiğin kod geçerli değil. Kontrol edip yeniden dene.")
    }

    fun checkCode(b: JsonObject): List<JsonObject> {
        consumer(b.s("CDSUUID"))
        val p = promotionOfCode(normalizedCode(b.s("Pincode")))
        if (!active(p)) throw Refusal(410, "Kampanya sona erdi", "Bu kodun kampanyası sona erdi.")
        return listOf(obj("ConsentRequired" to (p.i("ConsentRequired") == 1), "PromotionID" to p.i("PromotionID").toString(),
            "IsDrawing" to p.b("IsDrawing"), "ConfigurationID" to p.s("ConfigurationID"),
            "GSMVerificationRequired" to (p.i("GSMVerificationRequired") == 1), "DrawingText" to p.s("DrawingText"),
            "IsCapCollection" to (p.i("CurrencyType") == 1), "FlowLabel" to p.s("FlowLabel")))
    }

    fun burnCode(b: JsonObject): List<JsonObject> {
        val c = consumer(b.s("CDSUUID"))
        val p = promotionOf(b.s("configurationId"))
        val code = normalizedCode(b.s("Pincode"))
        promotionOfCode(code, listOf(p))
        val result = join(c, p, b.s("token"))
        rules(p).a("codes").remove(JsonPrimitive(code))
        rules(p).a("burntCodes").add(code)
        return listOf(result)
    }

    fun directWin(b: JsonObject): List<JsonObject> {
        val c = consumer(b.s("CDSUUID"))
        val p = promotionOf(b.s("configurationId"))
        if (p.i("PromotionTypeID") != 3) throw Refusal(400, "Geçersiz istek", "Bu kampanyada doğrudan kazanılmaz.")
        val comment = b.s("Comment")?.trim() ?: ""
        if (p.b("IsCommentWin") && comment.length !in 20..300)
            throw Refusal(400, "Yorumun eksik", "Yorumun 20 ile 300 karakter arasında olmalı.")
        val result = join(c, p, b.s("Token"))
        if (comment.isNotEmpty()) data.a("comments").add(obj("CDSUUID" to c.s("CDSUUID"), "PromotionID" to p.i("PromotionID"), "Comment" to comment))
        return listOf(result)
    }

    fun directCollect(b: JsonObject): List<JsonObject> {
        val c = consumer(b.s("CDSUUID"))
        val p = promotionOf(b.s("configurationId"))
        if (p.i("PromotionTypeID") != 4) throw Refusal(400, "Geçersiz istek", "Bu kampanyada doğrudan toplanmaz.")
        return listOf(join(c, p, b.s("Token")))
    }

    fun promotionPrecheck(b: JsonObject): List<JsonObject> {
        val c = consumer(b.s("CDSUUID"))
        val p = promotion(b.i("PromotionID")) ?: throw Refusal(404, "Kampanya bulunamadı", "Bu kampanya bulunamadı.")
        val reason = joinRefusal(c.s("CDSUUID")!!, p)
        return listOf(obj("isAvailable" to (reason == null), "Message" to reason))
    }

    fun logDrawing(b: JsonObject): JsonObject {
        val c = consumer(b.s("CDSUUID"))
        val p = promotion(b.i("PromotionID"))
        if (p == null || !p.b("IsDrawing")) throw Refusal(400, "Geçersiz istek", "Bu kampanyada çekiliş yok.")
        if (b.b("Confirmed")) drawingConfirmed += "${c.s("CDSUUID")}|${p.i("PromotionID")}"
        return JsonObject()
    }

    // ---- phone check

    fun verifyMsisdn(b: JsonObject): JsonObject {
        val c = consumer(b.s("CDSUUID"))
        val msisdn = (b.s("Msisdn") ?: "").filter { it.isDigit() }.removePrefix("90").removePrefix("0")
        if (!msisdn.matches(Regex("5\\d{9}"))) throw Refusal(400, "Numara geçersiz", "Profilinde geçerli bir cep telefonu numarası yok.")
        val code = "%04d".format(Random().nextInt(10000))
        smsCodes[c.s("CDSUUID")!!] = code to (b.i("PromotionID") ?: -1)
        c.addProperty("Msisdn", msisdn)
        println("[rewards-api] SMS code $code sent to $msisdn (promotion ${b.i("PromotionID")})")
        return obj("Message" to "Doğrulama kodu 0${msisdn.take(3)} *** ** ${msisdn.takeLast(2)} numarasına gönderildi.")
    }

    fun checkPincode(b: JsonObject): JsonObject {
        val c = consumer(b.s("CDSUUID"))
        val sent = smsCodes[c.s("CDSUUID")!!]
        if (sent == null || sent.first != b.s("Pincode")?.trim() || sent.second != (b.i("PromotionID") ?: -1))
            throw Refusal(400, "Kod hatalı", "Girdiğin doğrulama kodu hatalı ya da süresi geçmiş.")
        smsCodes.remove(c.s("CDSUUID")!!)
        val token = UUID.randomUUID().toString()
        tokens[token] = "${c.s("CDSUUID")}|${sent.second}"
        return obj("Message" to "Telefon numaran doğrulandı.", "Token" to token)
    }

    // ---- wallet, points and prizes

    fun voucherCodes(cdsuuid: String) = consumer(cdsuuid).a("vouchers").objects.map { voucherJson(it) }

    fun collections(cdsuuid: String): List<JsonObject> {
        val c = consumer(cdsuuid)
        val caps = c.o("caps").keySet().mapNotNull { promotion(it.toIntOrNull()) }.map { capsJson(c, it) }
        val points = data.a("currencies").objects.filter { c.o("points").has(it.s("currencyId")) }.map { pointsJson(c, it) }
        return listOf(obj("CapCollection" to caps, "PointCollection" to points))
    }

    fun capAmount(cdsuuid: String?, configurationId: String?): JsonObject {
        val c = consumer(cdsuuid)
        val p = promotionOf(configurationId)
        return obj("CurrencyName" to (currency(p.s("CurrencyID"))?.s("CurrencyName") ?: ""),
            "Amount" to (c.o("caps").i(p.i("PromotionID").toString()) ?: 0))
    }

    fun prizes(b: JsonObject) = data.a("prizes").objects.filter { rules(it).s("currencyId") == b.s("CurrencyID") }.map {
        val r = rules(it)
        obj("prizeId" to it.s("prizeId"), "stockStatus" to if ((r.i("stock") ?: 0) > 0) 1 else 0, "amount" to r.i("cost"),
            "currencyId" to r.s("currencyId"), "shortDescription" to it.s("shortDescription"), "description" to it.s("description"),
            "redeemDescription" to it.s("redeemDescription"), "name" to it.s("name"), "imgUrl" to it.s("imgUrl"),
            "prizePrice" to "${r.i("cost")} ${currency(r.s("currencyId"))?.s("CurrencyName")}")
    }

    fun buyPrize(b: JsonObject): List<JsonObject> {
        val c = consumer(b.s("CDSUUID"))
        val prize = prize(b.s("PrizeID"))?.takeIf { rules(it).i("cost") != null }
            ?: throw Refusal(404, "Ödül bulunamadı", "Bu ödül bulunamadı.")
        val r = rules(prize)
        val cur = r.s("currencyId")!!
        val balance = c.o("points").i(cur) ?: 0
        val cost = r.i("cost")!!
        if ((r.i("stock") ?: 0) <= 0) throw Refusal(410, "Ödül tükendi", "Bu ödül tükendi.")
        if (balance < cost) throw Refusal(402, "Puanın yetersiz",
            "Bu ödül için ${cost - balance} ${currency(cur)?.s("CurrencyName")} daha toplaman gerekiyor.")
        c.o("points").addProperty(cur, balance - cost)
        r.addProperty("stock", r.i("stock")!! - 1)
        val first = c.a("vouchers").objects.none { v -> rules(prize(v.s("prizeId")) ?: JsonObject()).has("cost") }
        val voucher = issue(c, prize.s("prizeId")!!, null).apply { addProperty("InAppRating", first) }
        notify(c, 3, "Ödül", "${prize.s("name")} ödülün cüzdanında.", null)
        return listOf(voucher)
    }

    private fun heldVoucher(c: JsonObject, code: String?, prizeId: String?) =
        c.a("vouchers").objects.firstOrNull { it.s("voucher") == code && (prizeId.isNullOrEmpty() || it.s("prizeId") == prizeId) }

    private fun usedToday(cdsuuid: String, prize: JsonObject) =
        redemptions.count { it == "$cdsuuid|${prize.s("prizeId")}|$today" } >= (rules(prize).i("dailyLimit") ?: Int.MAX_VALUE)

    fun voucherPrecheck(b: JsonObject): List<JsonObject> {
        val c = consumer(b.s("CDSUUID"))
        val prizeId = b.s("PrizeID") ?: ""
        // A collection carries no prize: its button leads to the prize list.
        if (prizeId.isEmpty()) return listOf(obj("isAvailable" to true))
        val prize = prize(prizeId) ?: return listOf(obj("isAvailable" to false, "Message" to "Bu ödül bulunamadı."))
        val held = c.a("vouchers").objects.any { it.s("prizeId") == prizeId && voucherJson(it).s("voucherStatus") == "claimed" }
        val message = when {
            !held -> "Kullanabileceğin bir ödülün yok."
            usedToday(c.s("CDSUUID")!!, prize) -> "Bu ödülü bugün kullandın. Yarın yeniden dene."
            else -> null
        }
        return listOf(obj("isAvailable" to (message == null), "Message" to message))
    }

    fun setCellularData(b: JsonObject): List<JsonObject> {
        val c = consumer(b.s("CDSUUID"))
        val v = heldVoucher(c, b.s("VoucherCode"), b.s("PrizeID")) ?: throw Refusal(404, "Ödül bulunamadı", "Bu ödül cüzdanında yok.")
        val prize = prize(v.s("prizeId"))!!
        val phone = b.s("PhoneNumber") ?: ""
        when {
            prize.s("PrizeType") != "Internet" -> throw Refusal(400, "Geçersiz istek", "Bu ödül hatta yüklenmez.")
            voucherJson(v).s("voucherStatus") == "redeemed" -> throw Refusal(409, "Ödül kullanılmış", "Bu ödülü daha önce kullandın.")
            voucherJson(v).s("voucherStatus") == "expired" -> throw Refusal(410, "Süresi doldu", "Bu ödülün süresi doldu.")
            !phone.matches(Regex("5\\d{9}")) -> throw Refusal(400, "Numara geçersiz", "Geçerli bir cep telefonu numarası gir.")
            usedToday(c.s("CDSUUID")!!, prize) -> throw Refusal(429, "Günlük hak doldu", "Bu ödülü bugün kullandın. Yarın yeniden dene.")
        }
        v.addProperty("voucherStatus", "redeemed")
        v.addProperty("PhoneNumber", phone)
        redemptions += "${c.s("CDSUUID")}|${prize.s("prizeId")}|$today"
        val first = redemptions.count { it.startsWith("${c.s("CDSUUID")}|") } == 1
        return listOf(obj("Message" to "${prize.s("name")} 0$phone numarasına tanımlandı.", "InAppRating" to first))
    }

    // ---- notifications, surveys, feedback

    private fun notify(c: JsonObject, type: Int, typeName: String, message: String, parameter: Int?) {
        val id = (data.a("notifications").objects.mapNotNull { it.i("NotificationID") }.maxOrNull() ?: 0) + 1
        data.a("notifications").add(obj("NotificationID" to id, "CDSUUID" to c.s("CDSUUID"), "NotificationTypeID" to type,
            "NotificationType" to typeName, "Message" to message, "Parameter" to parameter,
            "NotificationDate" to format("dd.MM.yyyy HH:mm").format(Date()), "IsRead" to 0))
    }

    fun notifications(cdsuuid: String): List<JsonObject> {
        val id = consumer(cdsuuid).s("CDSUUID")
        return data.a("notifications").objects.filter { it.s("CDSUUID") == id }.sortedByDescending { it.i("NotificationID") }
    }

    fun notificationCount(cdsuuid: String) = listOf(obj("UnreadNotificationCount" to notifications(cdsuuid).count { it.i("IsRead") == 0 }))

    fun markRead(b: JsonObject): JsonObject {
        val n = notifications(b.s("CDSUUID") ?: "").firstOrNull { it.i("NotificationID") == b.i("NotificationID") }
            ?: throw Refusal(404, "Bildirim bulunamadı", "Bu bildirim bulunamadı.")
        n.addProperty("IsRead", 1)
        return JsonObject()
    }

    fun survey(id: String) = data.a("surveys").objects.filter { it.s("SurveyID") == id }

    fun saveSurvey(b: JsonObject): JsonObject {
        val c = consumer(b.s("CDSUUID"))
        val survey = survey(b.s("SurveyID") ?: "").firstOrNull() ?: throw Refusal(404, "Anket bulunamadı", "Bu anket bulunamadı.")
        val answers = b.a("Questions").objects
        val valid = answers.isNotEmpty() && answers.all { a ->
            val q = survey.a("Questions").objects.firstOrNull { it.i("QuestionID") == a.i("QuestionID") }
            when (q?.i("QuestionTypeID")) {
                1 -> q.a("Brands").objects.any { it.i("BrandID") == a.i("BrandID") }
                2 -> (a.i("Rating") ?: 0) in 1..(q.i("RatingNumber") ?: 5)
                else -> false
            }
        }
        if (!valid) throw Refusal(400, "Yanıt eksik", "Anket yanıtların geçersiz.")
        val mine = data.a("surveyAnswers").objects.filter { it.s("CDSUUID") == c.s("CDSUUID") }
        if (mine.any { it.s("SurveyID") == b.s("SurveyID") && it.s("TransactionID") == b.s("TransactionID") })
            throw Refusal(409, "Anket yanıtlandı", "Bu anketi zaten yanıtladın.")
        data.a("surveyAnswers").add(b)
        println("[rewards-api] survey answer saved: $b")
        return JsonObject()
    }

    fun feedbackTypes() = data.a("feedbackTypes").objects

    fun saveFeedback(b: JsonObject): JsonObject {
        if (feedbackTypes().none { it.i("FeedbackTypeID") == b.i("FeedbackTypeID") } || b.s("Description").isNullOrBlank())
            throw Refusal(400, "Form eksik", "Konu ve açıklama gerekli.")
        data.a("feedback").add(b)
        println("[rewards-api] feedback saved: $b")
        return JsonObject()
    }

    // ---- places

    private fun outletsOf(promotionId: Int?) =
        data.a("outlets").objects.filter { promotionId == null || rules(it).a("promotions").contains(JsonPrimitive(promotionId)) }

    fun cities(promotionId: String): List<JsonObject> {
        val outlets = outletsOf(promotionId.toIntOrNull() ?: -1)
        return data.a("cities").objects.filter { c -> outlets.any { it.i("CityID") == c.i("CityID") } }.map { city ->
            wire(city).apply { add("Counties", GSON.toJsonTree(city.a("Counties").objects.filter { c -> outlets.any { it.i("CountyID") == c.i("CountyID") } })) }
        }
    }

    fun outlets(b: JsonObject): List<JsonObject> {
        val cities = data.a("cities").objects
        val counties = cities.flatMap { it.a("Counties").objects }
        var found = outletsOf(b.i("PromotionID"))
        val lat = b.s("Lat")?.toDoubleOrNull()
        val long = b.s("Long")?.toDoubleOrNull()
        if (lat != null && long != null) {
            val km = { o: JsonObject -> distanceKm(lat, long, o.s("Lat")!!.toDouble(), o.s("Long")!!.toDouble()) }
            found = found.filter { it.s("Lat") != null && it.s("Long") != null && km(it) <= (b.i("Radius") ?: 1) }.sortedBy(km)
        } else {
            b.s("CityName")?.let { name -> found = found.filter { o -> cities.any { it.i("CityID") == o.i("CityID") && it.s("CityName").equals(name, true) } } }
            b.s("CountyName")?.let { name -> found = found.filter { o -> counties.any { it.i("CountyID") == o.i("CountyID") && it.s("CountyName").equals(name, true) } } }
        }
        return found.map { o ->
            wire(o).apply {
                addProperty("CityName", cities.firstOrNull { it.i("CityID") == o.i("CityID") }?.s("CityName"))
                addProperty("CountyName", counties.firstOrNull { it.i("CountyID") == o.i("CountyID") }?.s("CountyName"))
            }
        }
    }

    private fun distanceKm(lat1: Double, long1: Double, lat2: Double, long2: Double): Double {
        val r = Math.PI / 180
        val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((long2 - long1) * r / 2).pow(2)
        return 2 * 6371 * asin(sqrt(h))
    }

    // ---- receipts

    fun uploadReceipt(fields: Map<String, String>, files: List<Image>): List<JsonObject> {
        val c = consumer(fields["CDSUUID"])
        val p = promotion(fields["PromotionID"]?.toIntOrNull())?.takeIf { it.i("PromotionTypeID") == 2 }
            ?: throw Refusal(400, "Kampanya seçilmedi", "Fişin hangi kampanya için olduğu belli değil.")
        if (files.size !in 1..4) throw Refusal(400, "Fiş eksik", "Fişin 1 ile 4 sayfası gerekli.")
        joinRefusal(c.s("CDSUUID")!!, p)?.let { throw Refusal(429, "Katılım hakkın doldu", it) }
        joins += "${c.s("CDSUUID")}|${p.i("PromotionID")}|$today"
        val id = (data.a("receipts").objects.mapNotNull { it.i("ReceiptID") }.maxOrNull() ?: 0) + 1
        files.forEachIndexed { n, image -> images["$id-${n + 1}"] = image }
        data.a("receipts").add(obj("ReceiptID" to id, "CDSUUID" to c.s("CDSUUID"), "PromotionID" to p.i("PromotionID"),
            "ReceiptNo" to "F-%06d".format(id), "ReceiptStatusID" to 0, "ReceiptStatus" to "İnceleniyor",
            "Images" to files.indices.map { mapOf("ImgUrl" to "${baseUrl}api/receiptImages/$id-${it + 1}") }))
        notify(c, 5, "Fiş", "Fişin bize ulaştı, inceleniyor.", id)
        return listOf(obj("resultHeader" to "Fişin bize ulaştı", "result" to "Fişin incelemeye alındı. Sonucu bildirimlerinden takip edebilirsin."))
    }

    fun receipt(b: JsonObject): List<JsonObject> {
        val id = consumer(b.s("CDSUUID")).s("CDSUUID")
        return listOf(data.a("receipts").objects.firstOrNull { it.i("ReceiptID") == b.i("ReceiptID") && it.s("CDSUUID") == id }
            ?: throw Refusal(404, "Fiş bulunamadı", "Bu fiş bulunamadı."))
    }

    fun image(id: String) = images[id] ?: throw Refusal(404, "Bulunamadı", "Görsel bulunamadı.")

    // ---- start, push, consumer

    fun promotions() = data.a("promotions").objects.filter { active(it) }.map { promotionJson(it) }
    fun promotionById(id: String) = listOfNotNull(promotion(id.toIntOrNull())?.let { promotionJson(it) })

    /** The splash shows for app versions below minVersion; Redirect forces a logout when RedirectLogin is set. */
    fun checkSplash(b: JsonObject): List<JsonObject> {
        val splash = data.o("splash")
        val version = { v: String? -> (v ?: "").split('.').map { it.toIntOrNull() ?: 0 } + listOf(0, 0, 0) }
        val display = version(b.s("Version")).zip(version(splash.s("minVersion"))).firstOrNull { it.first != it.second }
            ?.let { it.first < it.second } ?: false
        return listOf(obj("DisplaySplash" to display,
            "SplashScreen" to if (display) obj("Content" to splash.s("Content"), "ButtonEnabled" to splash.b("ButtonEnabled")) else null,
            "Redirect" to obj("CDSVersion" to splash.s("CDSVersion"), "RedirectLogin" to splash.b("RedirectLogin"))))
    }

    fun pushToken(b: JsonObject): JsonObject {
        if (b.s("PushToken").isNullOrBlank()) throw Refusal(400, "Geçersiz istek", "Push token boş.")
        data.o("pushTokens").addProperty(b.s("CDSUUID") ?: "", b.s("PushToken"))
        return JsonObject()
    }

    fun saveConsumer(b: JsonObject): JsonObject {
        val c = consumer(b.s("CDSUUID"))
        b.entrySet().forEach { (k, v) -> if (k != "CDSUUID") c.add(k, v) }
        return JsonObject()
    }

    companion object {
        const val DATE = "yyyy-MM-dd'T'HH:mm:ss"
        const val DAY = 24L * 60 * 60 * 1000
    }
}
