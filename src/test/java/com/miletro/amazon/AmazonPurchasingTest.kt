/*
 * Tests AmazonPurchasingListener and Purchasing by feeding hand-built SDK responses to the
 * listener and recording each callback as its name plus its string arguments, in call order. A
 * purchase-updates answer is read by its RequestId: an id announced through notifyOnInitRequest
 * becomes the init result, one announced through notifyOnFulfilmentRequest becomes a finish
 * result, and any other id becomes a resync. The tests that go through Purchasing run the main
 * looper with idle() so that posted work reaches the callback.
 */
package com.miletro.amazon

import android.os.Looper
import com.amazon.device.iap.internal.model.ProductBuilder
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder
import com.amazon.device.iap.internal.model.ReceiptBuilder
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.miletro.application.ApplicationActivity
import java.util.Collections
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The Amazon Appstore is absent. The SDK's classes carry no stack map frames, so Robolectric
 * instruments them (which rebuilds the frames) to let the JVM load them.
 */
@RunWith(RobolectricTestRunner::class)
class AmazonPurchasingTest {
    /**
     * Synchronized so that callbacks arriving from another thread do not race with the test's
     * reads. Each entry is the callback name and its arguments in order, so for two-argument
     * callbacks second.last() is the error JSON.
     */
    private val calls: MutableList<Pair<String, List<String>>> = Collections.synchronizedList(mutableListOf())
    private val callback = object : PurchasingCallback {
        override fun onFetchComplete(jsonResponse: String, jsonError: String) { calls += "fetch" to listOf(jsonResponse, jsonError) }
        override fun onPurchasingComplete(jsonResponse: String, jsonError: String) { calls += "purchase" to listOf(jsonResponse, jsonError) }
        override fun onInitComplete(jsonResponse: String) { calls += "init" to listOf(jsonResponse) }
        override fun onFinishComplete(jsonResponse: String) { calls += "finish" to listOf(jsonResponse) }
        override fun onResyncComplete(jsonResponse: String, jsonError: String) { calls += "resync" to listOf(jsonResponse, jsonError) }
    }
    /**
     * The listener is built directly, so most tests drive it without Purchasing or any store.
     */
    private val listener = AmazonPurchasingListener(callback)
    /**
     * The fetch test expects "EUR" as the currency once this user, with marketplace "DE", has been
     * seen through a purchase.
     */
    private val user = UserDataBuilder().setUserId("u1").setMarketplace("DE").build()

    /**
     * Runs every task queued on Robolectric's paused main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Receipts differ only by id, so tests tell the replayed purchases apart by receiptId.
     */
    private fun receipt(id: String): Receipt =
        ReceiptBuilder().setReceiptId(id).setSku("gold").setProductType(ProductType.CONSUMABLE).setPurchaseDate(Date(1700)).build()

    /**
     * A successful purchase answer carrying the given receipt; as the fetch test shows, passing
     * one also makes user the last seen user.
     */
    private fun purchased(id: String) = PurchaseResponseBuilder().setRequestId(RequestId())
        .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setUserData(user).setReceipt(receipt(id)).build()

    /**
     * A complete (hasMore false) and successful purchase-updates answer; only requestId decides
     * whether it is read as init, finish or resync.
     */
    private fun updates(requestId: RequestId, vararg receipts: Receipt, userData: UserData = user) =
        PurchaseUpdatesResponseBuilder().setRequestId(requestId).setUserData(userData).setHasMore(false)
            .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setReceipts(receipts.toList()).build()

    /**
     * Purchase JSON nests the receipt under "receipt".
     */
    private fun receiptIdOf(json: String) = JSONObject(json).getJSONObject("receipt").getString("receiptId")

    /**
     * Error JSON keeps its status under "requestStatus", unlike the "REQUEST_STATUS" key of the
     * init and resync results.
     */
    private fun errorStatus(json: String) = JSONObject(json).getString("requestStatus")

    @Test
    fun initAgainstAbsentAppstore_reportsTheFailedUpdates() {
        val purchasing = Purchasing(RuntimeEnvironment.getApplication(), callback)
        // With no Appstore present, init can only end in a FAILED answer, reported through
        // onInitComplete.
        purchasing.init()
        // The SDK retries binding the Appstore's service for several seconds before it gives up.
        repeat(300) { if (calls.isEmpty()) { Thread.sleep(100); idle() } }

        // single() also checks that init is reported exactly once and that no purchase is
        // replayed.
        val (name, args) = calls.single()
        assertEquals("init", name)
        assertEquals("FAILED", JSONObject(args[0]).getString("REQUEST_STATUS"))
    }

    @Test
    fun illegalArguments_areAnsweredWithoutTheStore() {
        val purchasing = Purchasing(RuntimeEnvironment.getApplication(), callback)
        // An empty sku array, a null one, a null purchase and an empty receipt id are all refused
        // before the SDK is reached.
        purchasing.fetch(arrayOf())
        purchasing.fetch(null)
        purchasing.purchase(null)
        purchasing.finish("")
        // Clearing the log means only lines written while idle() runs are checked.
        ShadowLog.clear()
        // Level 5 turns off the "AmazonIAP" log, so the empty log list below shows that the level
        // is honoured; the finally restores level 0 even if idle() throws.
        purchasing.setLogLevel(5) // NONE
        try { idle() } finally { purchasing.setLogLevel(0) }
        assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag("AmazonIAP"))
        assertEquals(listOf("fetch", "fetch", "purchase", "finish"), calls.map { it.first })
        calls.forEach { assertEquals("ILLEGAL_ARGUMENT", errorStatus(it.second.last())) }
        // A refused fetch still sends an empty JSON object as its response.
        assertEquals("{}", calls[0].second[0])
    }

    @Test
    fun initAnswer_completesInit_thenReplaysReceiptsAsPurchases() {
        val initId = RequestId()
        // Announcing initId makes its next updates answer the init result instead of a resync.
        listener.notifyOnInitRequest(initId)
        listener.onPurchaseUpdatesResponse(updates(initId, receipt("r1")))

        // Init completes first with an empty response, then each receipt is replayed as a purchase
        // with an empty error.
        assertEquals(listOf("init", "purchase"), calls.map { it.first })
        assertEquals("{}", calls[0].second[0])
        assertEquals("r1", receiptIdOf(calls[1].second[0]))
        assertEquals("{}", calls[1].second[1])

        // The init id is used once; the same id again is a resync.
        listener.onPurchaseUpdatesResponse(updates(initId))
        assertEquals("resync", calls.last().first)
    }

    @Test
    fun fetchAnswer_carriesProductsAndTheLastUsersCurrency() {
        val product = ProductBuilder().setSku("gold").setProductType(ProductType.CONSUMABLE)
            .setTitle("Gold").setDescription("A bag").setPrice("€0.99").setSmallIconUrl("").build()
        val response = ProductDataResponseBuilder().setRequestId(RequestId()).setUnavailableSkus(setOf("silver"))
            .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(mapOf("gold" to product)).build()

        // Before any purchase no user is known, so userData and isoCurrencyCode come out as empty
        // strings rather than missing keys.
        listener.onProductDataResponse(response)
        val first = JSONObject(calls.single().second[0])
        assertEquals("", first.getString("userData"))
        assertEquals("", first.getString("isoCurrencyCode"))
        assertEquals("{}", calls.single().second[1])

        // The purchase makes "u1" in "DE" the last user, so the next fetch reports that user and
        // currency "EUR", and the product's price text passes through.
        listener.onPurchaseResponse(purchased("r1"))
        listener.onProductDataResponse(response)
        val json = JSONObject(calls.last().second[0])
        assertEquals("EUR", json.getString("isoCurrencyCode"))
        assertEquals("u1", json.getJSONObject("userData").getString("userId"))
        assertTrue(json.toString().contains("€0.99"))
    }

    @Test
    fun purchaseAnswer_successAndFailureGoToTheirSides() {
        listener.onPurchaseResponse(purchased("r1"))
        // A FAILED purchase answer carries no receipt and no user.
        listener.onPurchaseResponse(
            PurchaseResponseBuilder().setRequestId(RequestId()).setRequestStatus(PurchaseResponse.RequestStatus.FAILED).build()
        )

        // Success puts the receipt in the response and "{}" in the error; failure does the
        // reverse, with status FAILED.
        assertEquals("r1", receiptIdOf(calls[0].second[0]))
        assertEquals("{}", calls[0].second[1])
        assertEquals("{}", calls[1].second[0])
        assertEquals("FAILED", errorStatus(calls[1].second[1]))
    }

    @Test
    fun finishAnswer_isUnfulfilledWhileTheReceiptIsListed_thenDone() {
        listener.onPurchaseResponse(purchased("r1"))
        val finishId = RequestId()
        // Ties finishId to receipt "r1", so answers with that id are read as checks of whether
        // "r1" was fulfilled.
        listener.notifyOnFulfilmentRequest(finishId, "r1")

        // "r1" is still listed for this user, so the finish reports UNFULFILLED_PURCHASE.
        listener.onPurchaseUpdatesResponse(updates(finishId, receipt("r1")))
        // Another user's updates do not tell whether this user's receipt was fulfilled.
        listener.onPurchaseUpdatesResponse(updates(finishId, userData = UserDataBuilder().setUserId("u2").setMarketplace("DE").build()))
        // This user's list no longer holds "r1", so the finish completes with an empty JSON
        // object.
        listener.onPurchaseUpdatesResponse(updates(finishId))
        // Once finished, the request id is forgotten: its next response is a resync.
        listener.onPurchaseUpdatesResponse(updates(finishId))

        // Traced: the purchase, then "r1" listed (unfulfilled), the other user's answer
        // (unfulfilled), the empty list (done), and the forgotten id (resync).
        assertEquals(listOf("purchase", "finish", "finish", "finish", "resync"), calls.map { it.first })
        assertEquals("UNFULFILLED_PURCHASE", errorStatus(calls[1].second[0]))
        assertEquals("UNFULFILLED_PURCHASE", errorStatus(calls[2].second[0]))
        assertEquals("{}", calls[3].second[0])
    }

    @Test
    fun resyncAnswer_replaysReceiptsBeforeTheResyncResult() {
        // A fresh RequestId was never announced, so the answer is read as a resync.
        listener.onPurchaseUpdatesResponse(updates(RequestId(), receipt("r1"), receipt("r2")))

        assertEquals(listOf("purchase", "purchase", "resync"), calls.map { it.first })
        assertEquals(listOf("r1", "r2"), calls.take(2).map { receiptIdOf(it.second[0]) })
        // The resync result carries status SUCCESSFUL and all receipts under "RECEIPTS", after
        // each one has been replayed as a purchase.
        val json = JSONObject(calls[2].second[0])
        assertEquals("SUCCESSFUL", json.getString("REQUEST_STATUS"))
        assertEquals(2, json.getJSONArray("RECEIPTS").length())
        assertEquals("{}", calls[2].second[1])
    }

    @Test
    fun emptyListenerSubscriber_registersWhenTheGamesActivityIsCreated() {
        // Clearing the log leaves only the lines written while the activity is created.
        ShadowLog.clear()
        // The manifest names the subscriber; the activity creates it and calls onPostCreate through its adapter.
        Robolectric.buildActivity(ApplicationActivity::class.java).setup()

        // A line under "AmazonIAP" naming PurchasingService.registerListener is taken as proof
        // that registration took place.
        assertTrue(ShadowLog.getLogsForTag("AmazonIAP").any { it.msg.contains("PurchasingService.registerListener") })
    }
}
