/*
 * Drives each payment command end to end: a websocket client sends hand-built JSON commands,
 * carrying ANA's metaData, as binary frames to the running service, which runs them against the
 * WeldaRia stub with the PIN 2468. Every valid command yields a text frame "busy" and a binary
 * JSON outcome; the helpers pick status, message and receipts out of that outcome. Statuses
 * asserted: 1 for approved or finished, 2 for a declined refund or failed reversal, 3 for
 * rejected, 6 for a wrong PIN or a jobId that is no UUID. A new stub per test means each test
 * starts with an empty batch.
 */
package io.weldaria.connect

import io.weldaria.connect.connection.connection_data.ConnectionType
import io.weldaria.connect.ui.ShowActivity
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandTest : HostTest() {

    private lateinit var client: Client

    @Before
    fun connectClient() {
        // No activity is built: the connection is started through ShowActivity's companion and the
        // started service intent is run, so the server listens before client() connects.
        create().showConnection()
        ShowActivity.startConnection(ConnectionType.WEB_SOCKET)
        runServices()
        client = client()
    }

    /**
     * The "type" key carries the payload's full class name, the form kotlinx.serialization's
     * polymorphic JSON uses; jobId defaults to a fresh UUID.
     */
    private fun command(id: Int, payload: String, jobId: String = UUID.randomUUID().toString()) =
        """{"jobId":"$jobId","messageId":"m-1","command":$id,"metaData":$ANA,"incomePayload":$payload}"""

    private fun purchase(amount: Long, jobId: String = UUID.randomUUID().toString()) = command(
        1, """{"type":"io.weldaria.connect.data.IncomePayload.PurchasePayload","amount":$amount,"customerReferenceNumber":"R-1"}""", jobId
    )

    /**
     * adminPin defaults to the PIN the stub was built with, so a test passes another only to
     * provoke InvalidAdminPin.
     */
    private fun refund(transaction: String, amount: Long, adminPin: String = ADMIN_PIN) = command(
        2, """{"type":"io.weldaria.connect.data.IncomePayload.RefundPayload","transactionUUID":"$transaction","amount":$amount,"adminPin":"$adminPin"}"""
    )

    private fun reconcile(adminPin: String = ADMIN_PIN) = command(
        3, """{"type":"io.weldaria.connect.data.IncomePayload.ReconcilePayload","adminPin":"$adminPin"}"""
    )

    private fun reversal(transaction: String) = command(
        4, """{"type":"io.weldaria.connect.data.IncomePayload.ReversalPayload","transactionUUID":"$transaction"}"""
    )

    /** Sends a command: the client gets "busy" as it starts, and its outcome. */
    private fun outcome(command: String): JsonObject {
        client.send(command)
        // The two frames may come in either order, so they are sorted: "binary:…" sorts before
        // "text:busy", putting the outcome at 0 and busy at 1.
        val frames = listOf(client.next(), client.next()).sorted()
        assertEquals("text:busy", frames[1])
        return Json.parseToJsonElement(frames[0].removePrefix("binary:")).jsonObject
    }

    private val JsonObject.payload get() = getValue("outComePayload").jsonObject
    private val JsonObject.status get() = payload.getValue("status").jsonPrimitive.int
    private val JsonObject.message get() = payload.getValue("message").jsonPrimitive.content

    /**
     * The receipt's transactionId equals the jobId (checked in purchaseIsApprovedWithItsReceipt),
     * so the returned UUID names the purchase in later refunds and reversals.
     */
    private fun approvedPurchase(amount: Long) = UUID.randomUUID().toString()
        .also { assertEquals(1, outcome(purchase(amount, it)).status) }

    @Test
    fun purchaseIsApprovedWithItsReceipt() {
        val jobId = UUID.randomUUID().toString()
        val approved = outcome(purchase(1500, jobId))
        // The outcome echoes jobId, messageId and metaData, and sets outcomeCommand to the command
        // id 1 and outcomeCommandType to OUTCOME's id 1.
        assertEquals(jobId, approved.getValue("jobId").jsonPrimitive.content)
        assertEquals("m-1", approved.getValue("messageId").jsonPrimitive.content)
        assertEquals(1, approved.getValue("outcomeCommand").jsonPrimitive.int)
        assertEquals(1, approved.getValue("outcomeCommandType").jsonPrimitive.int)
        assertEquals(Json.parseToJsonElement(ANA), approved.getValue("metaData"))
        assertEquals(
            "io.weldaria.connect.data.OutComePayload.PurchasePayload",
            approved.payload.getValue("type").jsonPrimitive.content
        )
        assertEquals(1, approved.status)
        val receipt = approved.payload.getValue("transactionReceipts").jsonArray.single().jsonObject
        assertEquals(1500, receipt.getValue("amount").jsonPrimitive.long)
        assertEquals(jobId, receipt.getValue("transactionId").jsonPrimitive.content)

        // A jobId that is no UUID cannot become the transaction id; the outcome gives status 6 and
        // null receipts instead of a purchase.
        val notUuid = outcome(purchase(1500, jobId = "job-1"))
        assertEquals(6, notUuid.status)
        assertEquals(JsonNull, notUuid.payload.getValue("transactionReceipts"))
    }

    @Test
    fun refundOfPartOfAPurchaseIsApproved() {
        val purchase = approvedPurchase(1500)
        // Refunding 500 of a 1500 purchase leaves 1000 refundable in the stub.
        assertEquals(1, outcome(refund(purchase, 500)).status)

        // The stub checks the PIN before it looks the transaction up, so a wrong PIN gives 6 even
        // for a known purchase.
        val wrongPin = outcome(refund(purchase, 500, adminPin = "0000"))
        assertEquals(6, wrongPin.status)
        assertEquals("InvalidAdminPin", wrongPin.message)

        val unknown = UUID.randomUUID().toString()
        // An unknown transaction is rejected with status 3, and the stub's message reaches the
        // outcome unchanged.
        val rejected = outcome(refund(unknown, 500))
        assertEquals(3, rejected.status)
        assertEquals("Unknown transaction $unknown", rejected.message)
    }

    @Test
    fun reversalFinishesOnce() {
        val purchase = approvedPurchase(1500)
        // A reversal takes the purchase out of the stub's batch, so the second reversal of the
        // same id fails with status 2.
        val finished = outcome(reversal(purchase))
        assertEquals(1, finished.status)
        assertEquals(4, finished.getValue("outcomeCommand").jsonPrimitive.int)

        val again = outcome(reversal(purchase))
        assertEquals(2, again.status)
        assertEquals("Unknown or already reversed transaction $purchase", again.message)
    }

    @Test
    fun reconcileIsBalancedWithTheBatchReceipt() {
        // Two approved purchases, 1500 and 700, give transactionCount 2 and totalAmount 2200 in
        // the batch receipt.
        approvedPurchase(1500)
        approvedPurchase(700)
        val balanced = outcome(reconcile())
        assertEquals(1, balanced.status)
        val receipt = balanced.payload.getValue("reconcileReceipt").jsonObject
        assertEquals(2, receipt.getValue("transactionCount").jsonPrimitive.int)
        assertEquals(2200, receipt.getValue("totalAmount").jsonPrimitive.long)
    }

    @Test
    fun frameThatIsNoCommandGetsErrorAndSessionStaysOpen() {
        // Text that is no JSON and the unknown command id 9 each get one binary "error" frame; the
        // purchase afterwards shows the session stayed open.
        client.send("not json")
        assertEquals("binary:error", client.next())
        client.send(command(9, """{"type":"io.weldaria.connect.data.IncomePayload.ReconcilePayload"}"""))
        assertEquals("binary:error", client.next())

        assertEquals(1, outcome(purchase(1500)).status)
    }

    @Test
    fun failuresMapToTheirStatuses() {
        // An amount of 0 fails the stub's check for a positive amount, giving status 3 and its
        // message.
        val rejected = outcome(purchase(0))
        assertEquals(3, rejected.status)
        assertEquals("Amount must be above zero", rejected.message)

        val purchase = approvedPurchase(1500)
        // After 1000 of 1500 is refunded, 500 is left, so 501 is declined with status 2.
        assertEquals(1, outcome(refund(purchase, 1000)).status)
        assertEquals(2, outcome(refund(purchase, 501)).status)

        // A wrong PIN on reconcile also maps to 6 and InvalidAdminPin.
        val wrongPin = outcome(reconcile(adminPin = "0000"))
        assertEquals(6, wrongPin.status)
        assertEquals("InvalidAdminPin", wrongPin.message)
    }
}
