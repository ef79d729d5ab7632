/*
 * Tests Purchasing against Play Billing with no store. Every test starts from a Purchasing whose
 * init has already answered 104. Tests either call its public methods or reach its private
 * collaborators by reflection and hand them billing answers built here. Each answer is appended to
 * calls as a method name plus its JSON arguments, in order, so tests assert the sequence of names
 * and then parse the JSON. Calls that reach the billing client are answered on another thread and
 * are awaited. Answers built by the test arrive synchronously.
 */
package com.miletro.android.purchasing

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsResult
import com.miletro.android.purchasing.fetch.FetchFinishedListener
import com.miletro.android.purchasing.fetch.FetchRequest
import com.miletro.android.purchasing.finish.BatchConsumeRequest
import com.miletro.android.purchasing.finish.SingleConsumeRequest
import com.miletro.android.purchasing.inventories.ProductInventory
import com.miletro.android.purchasing.inventories.PurchaseInventory
import com.miletro.android.purchasing.purchase.PurchaseFlow
import com.miletro.android.purchasing.purchase.PurchaseUpdatedListener
import com.miletro.android.purchasing.resync.ResyncFinishedListener
import com.miletro.android.purchasing.resync.ResyncRequest
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The Play Store is absent under Robolectric: Play Billing's own client reports it unavailable.
 * Answers of the store are built by the test and handed to the listeners that Purchasing wired.
 */
@RunWith(RobolectricTestRunner::class)
class PurchasingTest {
    /**
     * Synchronized because the billing client adds answers from its own thread.
     */
    private val calls: MutableList<Pair<String, List<String>>> = Collections.synchronizedList(mutableListOf())
    /**
     * The error JSON is always last in each list, which is why tests read it with last().
     */
    private val callback = object : PurchasingCallback {
        override fun initComplete(jsonError: String) { calls += "init" to listOf(jsonError) }
        override fun fetchComplete(jsonProducts: String, jsonError: String) { calls += "fetch" to listOf(jsonProducts, jsonError) }
        override fun purchaseComplete(jsonPayment: String, jsonError: String) { calls += "purchase" to listOf(jsonPayment, jsonError) }
        override fun finishComplete(jsonError: String) { calls += "finish" to listOf(jsonError) }
        override fun batchFinishComplete(jsonError: String) { calls += "batch" to listOf(jsonError) }
        override fun resyncComplete(jsonPayments: String, jsonError: String) { calls += "resync" to listOf(jsonPayments, jsonError) }
    }
    private lateinit var purchasing: Purchasing

    @Before
    fun initAgainstAbsentStore() {
        purchasing = Purchasing(RuntimeEnvironment.getApplication(), callback)
        purchasing.init()
        // init's answer is only delivered once the main looper runs.
        idle()
        assertEquals(listOf("init"), calls.map { it.first })
        // Removing the init answer leaves calls holding only the answers of the test itself.
        assertCode(104, calls.removeAt(0).second[0])
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The billing client answers a disconnected call on its own thread. */
    private fun awaitCalls(count: Int) {
        // Waits up to 50 rounds of 100 ms, about 5 seconds. It returns without failing when fewer
        // calls arrive and leaves that to the assertions.
        repeat(50) { if (calls.size < count) { Thread.sleep(100); idle() } }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> part(name: String): T =
        Purchasing::class.java.getDeclaredField(name).apply { isAccessible = true }.get(purchasing) as T

    private fun assertCode(code: Int, json: String) = assertEquals(code, JSONObject(json).getInt("responseCode"))

    /**
     * debugMessage is "m" plus the code, for example "m8" for code 8.
     */
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).setDebugMessage("m$code").build()

    /**
     * By default, purchase("t1") has order id GPA.t1, signature sig-t1 and raw state 0. A null
     * orderId leaves the purchase findable only by its token.
     */
    private fun purchase(token: String, orderId: String? = "GPA.$token", state: Int = 0) = Purchase(
        JSONObject().put("orderId", orderId).put("packageName", "com.miletro.fafafagold")
            .put("productId", "gold").put("purchaseTime", 1700L).put("purchaseState", state)
            .put("purchaseToken", token).toString(), "sig-$token"
    )

    /**
     * ProductDetails has no public constructor, so its JSON constructor is called by reflection.
     * 990000 micros is 0.99 in EUR.
     */
    private fun product(id: String): ProductDetails =
        ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
            .newInstance(
                JSONObject().put("productId", id).put("type", "inapp").put("title", "Gold (Game)")
                    .put("name", "Gold").put("description", "A bag").put(
                        "oneTimePurchaseOfferDetails", JSONObject().put("priceAmountMicros", 990000)
                            .put("priceCurrencyCode", "EUR").put("formattedPrice", "0,99 €")
                    ).toString()
            )

    @Test
    fun everyOperationAgainstAbsentStore_answersClientNotReadyThroughItsOwnCallback() {
        ShadowLog.clear()
        // Debug level makes the "Resyncing" line appear. The finally block sets the level back
        // even if a call throws.
        purchasing.setLogLevel(0) // DEBUG
        try {
            purchasing.fetch(arrayOf("gold"))
            purchasing.purchase(null, "gold")
            purchasing.finish("GPA.1")
            purchasing.batchFinish(arrayOf("GPA.1"))
            purchasing.resync()
            idle()
        } finally { purchasing.setLogLevel(5) }
        assertTrue(ShadowLog.getLogsForTag("GoogleIAB").any { it.msg == "Resyncing" })
        assertEquals(listOf("fetch", "purchase", "finish", "batch", "resync"), calls.map { it.first })
        // Every operation answers through its own callback with 104, and the failed fetch reports
        // its products as "{}".
        calls.forEach { assertCode(104, it.second.last()) }
        assertEquals("{}", calls[0].second[0])
    }

    @Test
    fun requestsOfAReadyClient_reachTheAbsentStore_andItsAnswersComeBackThroughTheListeners() {
        // The collaborators are called directly so their requests reach the billing client rather
        // than getting the 104 answer of the public methods. gold is added first so purchaseFlow
        // finds it.
        part<ProductInventory>("productInventory").addProducts(listOf(product("gold")))
        part<FetchRequest>("fetchRequest").send(arrayOf("silver"))
        part<ResyncRequest>("resyncRequest").send()
        part<PurchaseFlow>("purchaseFlow").purchase(Robolectric.buildActivity(Activity::class.java).setup().get(), "gold")
        awaitCalls(3)
        // Compared as a set because the three answers come from separate requests in no fixed
        // order. Each carries -1.
        assertEquals(setOf("fetch", "resync", "purchase"), calls.map { it.first }.toSet())
        calls.forEach { assertCode(-1, it.second.last()) }
    }

    @Test
    fun fetchAnswer_mapsProductFieldsAndFillsInventory() {
        // A successful details answer is mapped field by field into a JSON array, and the product
        // is kept in the inventory.
        part<FetchFinishedListener>("fetchFinishedListener")
            .onProductDetailsResponse(result(0), QueryProductDetailsResult.create(listOf(product("gold")), emptyList()))

        val (name, args) = calls.single()
        assertEquals("fetch", name)
        assertEquals("{}", args[1])
        val json = JSONArray(args[0]).getJSONObject(0)
        assertEquals("gold", json.getString("productId"))
        assertEquals("inapp", json.getString("type"))
        assertEquals("Gold (Game)", json.getString("title"))
        assertEquals("Gold", json.getString("name"))
        assertEquals("A bag", json.getString("description"))
        assertEquals("0,99 €", json.getString("formattedPrice"))
        assertEquals(990000L, json.getLong("priceAmountMicros"))
        assertEquals("EUR", json.getString("priceCurrencyCode"))
        assertEquals("gold", part<ProductInventory>("productInventory").getProductWithId("gold")?.productId)
    }

    @Test
    fun purchaseAnswer_mapsPurchaseFieldsAndStoresIt() {
        // A successful update gives one purchase answer and stores the purchase under its order
        // id.
        part<PurchaseUpdatedListener>("purchaseUpdatedListener").onPurchasesUpdated(result(0), listOf(purchase("t1")))

        val (name, args) = calls.single()
        assertEquals("purchase", name)
        assertEquals("{}", args[1])
        val json = JSONObject(args[0])
        assertEquals("GPA.t1", json.getString("orderId"))
        assertEquals("t1", json.getString("purchaseToken"))
        assertEquals("sig-t1", json.getString("signature"))
        assertEquals("com.miletro.fafafagold", json.getString("packageName"))
        // The raw state 0 in the built JSON comes out as the PURCHASED constant.
        assertEquals(Purchase.PurchaseState.PURCHASED, json.getInt("purchaseState"))
        assertEquals(1700L, json.getLong("purchaseTime"))
        assertEquals("gold", json.getJSONArray("productIds").getString(0))
        assertEquals(purchase("t1").originalJson, json.getString("originalJson"))
        assertEquals("t1", part<PurchaseInventory>("purchaseInventory").findPurchase("GPA.t1")?.purchaseToken)
    }

    @Test
    fun purchaseFlow_unknownProductIsReported_andMissingActivityBecomesCancelledResync() {
        val flow = part<PurchaseFlow>("purchaseFlow")
        // An unknown product is answered at once with 101 in the error slot.
        flow.purchase(null, "unknown")
        assertCode(101, calls.removeAt(0).second[1])

        part<ProductInventory>("productInventory").addProducts(listOf(product("gold")))
        // A known product with a null activity is answered as a cancel with code 1. A resync
        // follows, and it returns no payments.
        flow.purchase(null, "gold")
        awaitCalls(2)
        // The cancel goes through a resync: the absent store returns no purchases.
        assertEquals(listOf("purchase", "resync"), calls.map { it.first })
        calls.forEach { assertCode(1, it.second[1]) }
        assertEquals("{}", calls[0].second[0])
        assertEquals("[]", calls[1].second[0])
    }

    @Test
    fun finishAnswer_unknownOrderIsNotFound_tokenKeyedPurchaseReachesTheClient() {
        val consume = part<SingleConsumeRequest>("consumeRequest")
        // With no purchase for that order id, the store is not called. The answer is 102, with the
        // order id in debugMessage.
        consume.send("GPA.none")
        val error = JSONObject(calls.removeAt(0).second[0])
        assertEquals(102, error.getInt("responseCode"))
        assertEquals("Unable to find purchase with order id: GPA.none", error.getString("debugMessage"))

        // Purchases without an order id are found by their token and go to the (absent) store.
        purchasing.addPurchaseToInventory(purchase("tok", orderId = null))
        // The purchase is found by its token and sent to the billing client, which answers -1.
        consume.send("tok")
        awaitCalls(1)
        val (name, args) = calls.single()
        assertEquals("finish", name)
        assertEquals(-1, JSONObject(args[0]).getInt("responseCode"))
    }

    @Test
    fun batchFinish_reportsOnceWithOnlyTheFailures() {
        // Both ids are unknown, so each fails with 102. They arrive in a single batch answer,
        // keyed by id.
        part<BatchConsumeRequest>("batchConsumeRequest").send(arrayOf("a", "b"))
        val (name, args) = calls.single()
        assertEquals("batch", name)
        val errors = JSONObject(args[0])
        assertEquals(setOf("a", "b"), errors.keys().asSequence().toSet())
        assertCode(102, errors.getJSONObject("a").toString())

        calls.clear()
        // Only results with a non-zero code go into the error map: "ok" with 0 is dropped and
        // "bad" with 8 is kept. The payload stays "{}".
        val json = JsonResponseHandler().toJsonBillingResultContainer(mapOf("ok" to result(0), "bad" to result(8)))
        assertEquals("{}", json.payload)
        assertEquals(setOf("bad"), JSONObject(json.error).keys().asSequence().toSet())
    }

    @Test
    fun resyncAnswer_reportsVanishedPendingAsFailed_thenReplacesInventory() {
        // Raw state 4 marks p1 as pending. It is absent from the resync answer below.
        val pending = purchase("p1", state = 4)
        val kept = purchase("k1")
        purchasing.addPurchasesToInventory(listOf(pending, kept))

        // The store returns only k1. p1 is reported as a failed purchase with 103 and k1 as a
        // successful one, then one resync answer lists k1, and the inventory is replaced by that
        // list.
        part<ResyncFinishedListener>("resyncFinishedListener").onResyncPurchasesFinished(result(0), listOf(kept))

        assertEquals(listOf("purchase", "purchase", "resync"), calls.map { it.first })
        assertEquals("p1", JSONObject(calls[0].second[0]).getString("purchaseToken"))
        assertCode(103, calls[0].second[1])
        assertEquals("k1", JSONObject(calls[1].second[0]).getString("purchaseToken"))
        assertEquals("{}", calls[1].second[1])
        assertEquals("k1", JSONArray(calls[2].second[0]).getJSONObject(0).getString("purchaseToken"))
        val inventory = part<PurchaseInventory>("purchaseInventory")
        assertNull(inventory.findPurchase("GPA.p1"))
        assertEquals(listOf("k1"), inventory.purchases.map { it.purchaseToken })
    }
}
