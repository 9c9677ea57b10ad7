package com.galrevik.dahadaha

import com.galrevik.dahadaha.helpers.DateJsonAdapter
import com.galrevik.dahadaha.models.BurnCodeRequest
import com.galrevik.dahadaha.models.BurnCodeResponse
import com.galrevik.dahadaha.models.CheckCodeRequest
import com.galrevik.dahadaha.models.CheckOtpRequest
import com.galrevik.dahadaha.models.DirectCollectRequest
import com.galrevik.dahadaha.models.MarkNotificationAsReadRequest
import com.galrevik.dahadaha.models.OtpDataResponse
import com.galrevik.dahadaha.models.OutletRequest
import com.galrevik.dahadaha.models.PrizeBuyRequest
import com.galrevik.dahadaha.models.PrizeRequest
import com.galrevik.dahadaha.models.PromotionDirectWinRequest
import com.galrevik.dahadaha.models.PromotionPrecheckRequest
import com.galrevik.dahadaha.models.ReceiptRequest
import com.galrevik.dahadaha.models.VerifyMsisdnRequest
import com.galrevik.dahadaha.models.VoucherData
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Date
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Response
import stubs.host.Host

/**
 * The app's own ApiClient and IApiClient against the replacement of the rewards API server
 * (stubs/api), with the consumer of stubs/api/rewards.json. Each test uses its own codes and
 * promotions, since the server keeps what they change.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiServerTest {

    companion object {
        // ApiClient.shared is pointed at the replacement once, on first use.
        @BeforeClass @JvmStatic fun servers() = Host.start()
    }

    private val api get() = ApiClient.shared
    private val consumer = "5f0c1b2a-7d3e-4c8f-9a61-2b4d6e8f0a13"
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).add(Date::class.java, DateJsonAdapter()).build()

    private fun errorOf(response: Response<*>): BurnCodeResponse? = moshi
        .adapter<List<BurnCodeResponse>>(Types.newParameterizedType(List::class.java, BurnCodeResponse::class.java))
        .fromJson(response.errorBody()!!.string())?.firstOrNull()

    @Test
    fun aCodeBurnsOnceForItsVoucher() {
        val check = CheckCodeRequest().apply { cdsuuid = consumer; pincode = "KOD10001" }
        val code = api.checkCode(check).execute().body()!!.first()
        assertEquals("101", code.promotionID)
        val burn = BurnCodeRequest().apply { cdsuuid = consumer; pincode = "KOD10001"; configurationID = code.configurationID }
        val won = api.burnCode(burn).execute().body()!!.first().winResult!!.first()
        assertEquals(VoucherData.PrizeType.Code, won.prizeType)
        assertTrue(api.getVoucherCodes(consumer).execute().body()!!
            .any { it.voucher == won.voucher && it.voucherStatus == VoucherData.VoucherStatus.Claimed })

        val again = api.burnCode(burn).execute()
        assertEquals(409, again.code())
        assertEquals("409", errorOf(again)?.errorCode)
        assertEquals("409", errorOf(api.checkCode(check).execute())?.errorCode)
    }

    @Test
    fun theSecondCapCompletesTheCollection() {
        val caps = { api.checkCapCollectionAmount(consumer, "CFG-103").execute().body()!!.amount }
        assertEquals(1, caps())
        val burn = BurnCodeRequest().apply { cdsuuid = consumer; pincode = "KAPAK001"; configurationID = "CFG-103" }
        assertEquals(VoucherData.PrizeType.QR, api.burnCode(burn).execute().body()!!.first().winResult!!.first().prizeType)
        assertEquals(0, caps())
    }

    @Test
    fun anSmsCodeIsAcceptedOnceAndUnlocksItsPromotion() {
        val log = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(log, true))
        try {
            api.verifyMsisdn(VerifyMsisdnRequest().apply { cdsuuid = consumer; msisdn = "5321234567"; promotionID = 108 }).execute()
        } finally {
            System.setOut(stdout)
        }
        val sms = Regex("SMS code (\\d{4})").find(log.toString())!!.groupValues[1]
        val win = PromotionDirectWinRequest().apply { cdsuuid = consumer; configurationID = "CFG-108" }
        assertEquals("401", errorOf(api.directWin(win).execute())?.errorCode)

        val wrong = CheckOtpRequest().apply { cdsuuid = consumer; pincode = if (sms == "0000") "1111" else "0000"; promotionID = 108 }
        val refused = api.checkOtp(wrong).execute().errorBody()!!.string()
        assertEquals("400", moshi.adapter(OtpDataResponse::class.java).fromJson(refused)?.errorCode)
        val right = CheckOtpRequest().apply { cdsuuid = consumer; pincode = sms; promotionID = 108 }
        win.token = api.checkOtp(right).execute().body()!!.token
        assertFalse(api.checkOtp(right).execute().isSuccessful)
        assertEquals(VoucherData.PrizeType.Code, api.directWin(win).execute().body()!!.first().winResult!!.first().prizeType)
    }

    @Test
    fun pointsBuyPrizesAndScantPointsAreRefused() {
        val prizes = api.getPrizes(PrizeRequest().apply { currencyID = "PUAN"; configurationID = "CFG-PUAN" }).execute().body()!!
        val buy = { id: String -> api.buyPrize(PrizeBuyRequest().apply { cdsuuid = consumer; prizeID = id; configurationID = "CFG-PUAN" }).execute() }
        val points = { api.getCollections(consumer).execute().body()!!.first().pointResult!!.first().amount!! }
        val before = points()
        assertTrue(prizes.first { it.prizeId == "S-BILET" }.amount!! > before)
        assertEquals("402", errorOf(buy("S-BILET"))?.errorCode)
        assertEquals("S-GB", buy("S-GB").body()!!.first().prizeId)
        assertEquals(before - prizes.first { it.prizeId == "S-GB" }.amount!!, points())
    }

    @Test
    fun aDailyLimitClosesThePromotionOnceJoined() {
        val precheck = PromotionPrecheckRequest().apply { cdsuuid = consumer; promotionID = 111 }
        assertTrue(api.promotionPrecheck(precheck).execute().body()!!.first().isAvailable)
        val collect = DirectCollectRequest().apply { cdsuuid = consumer; configurationID = "CFG-111"; currencyID = "PUAN" }
        assertEquals(10, api.directCollect(collect).execute().body()!!.first().collectionResult!!.first().amount)
        assertFalse(api.promotionPrecheck(precheck).execute().body()!!.first().isAvailable)
        assertEquals("429", errorOf(api.directCollect(collect).execute())?.errorCode)
    }

    @Test
    fun outletsComeByCountyOrWithinTheRadius() {
        val near = OutletRequest().apply { latitude = "40.9880"; longitude = "29.0260"; radius = 1; promotionID = 101 }
        assertEquals(listOf("Moda Kahve", "Çarşı Büfe"), api.getOutlets(near).execute().body()!!.map { it.outletName })
        val county = OutletRequest().apply { cityName = "İstanbul"; countyName = "Beşiktaş"; promotionID = 101 }
        assertEquals(listOf("İskele Kafe"), api.getOutlets(county).execute().body()!!.map { it.outletName })
        assertEquals(listOf("İstanbul", "İzmir"), api.getCities(103).execute().body()!!.map { it.cityName })
    }

    @Test
    fun anUploadedReceiptKeepsItsPagesAndIsNotified() {
        val text = { value: String -> value.toRequestBody("multipart/form-data".toMediaType()) }
        val page = { n: Int ->
            MultipartBody.Part.createFormData("ReceiptImage", "image_$n.png", byteArrayOf(n.toByte(), 7).toRequestBody("image/*".toMediaType()))
        }
        val unread = { api.getNotificationCount(consumer).execute().body()!!.first().unreadCount }
        val before = unread()!!
        val upload = api.uploadReceipt(mapOf("PromotionID" to text("106"), "CDSUUID" to text(consumer)), arrayOf(page(0), page(1)))
        assertEquals("Fişin bize ulaştı", upload.execute().body()!!.first().resultHeader)
        assertEquals(before + 1, unread())

        val notification = api.getNotifications(consumer).execute().body()!!.first()
        assertEquals(5, notification.notificationTypeID)
        val receipt = api.getReceipt(ReceiptRequest().apply { cdsuuid = consumer; receiptID = notification.parameter }).execute().body()!!.first()
        val image = OkHttpClient().newCall(Request.Builder().url(receipt.images!![1].imgUrl!!).build()).execute()
        assertArrayEquals(byteArrayOf(1, 7), image.body!!.bytes())

        api.markNotificationAsRead(MarkNotificationAsReadRequest().apply { cdsuuid = consumer; notificationID = notification.notificationID }).execute().body()?.close()
        assertEquals(before, unread())
    }
}
