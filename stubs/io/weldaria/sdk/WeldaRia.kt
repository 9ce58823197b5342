// Stand-in for the maker's payment SDK, which drives a card terminal and is not to be had here.
// No terminal, screen or network: each call computes its answer from its input and the open
// batch, and calls the listener before it returns.
package io.weldaria.sdk

import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk.utils.listeners.ReconcileListener
import io.weldaria.sdk.utils.listeners.RefundListener
import io.weldaria.sdk.utils.listeners.ReversalListener
import java.util.UUID

class WeldaRia(private val adminPin: String) {

    /** An approved purchase of the open batch, with the amount not yet refunded. */
    private class Purchase(val receipt: TransactionReceipt, var refundable: Long)

    /** The open batch's approved purchases by transaction id; a reversal takes one out. */
    private val batch = LinkedHashMap<String, Purchase>()

    @Synchronized
    fun purchase(
        amount: Long,
        customerReferenceNumber: String,
        enableReceiptUi: Boolean,
        enableReversal: Boolean,
        finishTimeOut: Long,
        transactionId: UUID,
        listener: PurchaseListener
    ) {
        if (amount <= 0) {
            return listener.onPurchaseFailed(
                PurchaseFailure.PurchaseRejected("Amount must be above zero")
            )
        }
        val receipt = TransactionReceipt(transactionId.toString(), amount, customerReferenceNumber)
        batch[receipt.transactionId] = Purchase(receipt, amount)
        listener.onPurchaseApproved(listOf(receipt))
    }

    @Synchronized
    fun refund(
        amount: Long,
        transactionUuid: String,
        customerReferenceNumber: String,
        enableReceiptUi: Boolean,
        enableReversal: Boolean,
        enableEditableRefundAmountUi: Boolean,
        finishTimeOut: Long,
        transactionId: UUID,
        adminPin: String?,
        listener: RefundListener
    ) {
        val purchase = batch[transactionUuid]
        when {
            adminPin != this.adminPin -> listener.onRefundFailed(RefundFailure.InvalidAdminPin)
            purchase == null -> listener.onRefundFailed(
                RefundFailure.RefundRejected("Unknown transaction $transactionUuid")
            )

            amount > purchase.refundable -> listener.onRefundFailed(RefundFailure.RefundDeclined(null))
            else -> {
                purchase.refundable -= amount
                listener.onRefundApproved(
                    listOf(TransactionReceipt(transactionId.toString(), amount, customerReferenceNumber))
                )
            }
        }
    }

    @Synchronized
    fun reverse(
        transactionUuid: String,
        enableReceiptUi: Boolean,
        finishTimeOut: Long,
        listener: ReversalListener
    ) {
        val purchase = batch.remove(transactionUuid)
            ?: return listener.onReversalFailed(
                ReversalFailure.FailureMessage("Unknown or already reversed transaction $transactionUuid")
            )
        listener.onReversalFinished(listOf(purchase.receipt))
    }

    @Synchronized
    fun reconcile(
        enableReceiptUi: Boolean,
        adminPin: String?,
        finishTimeOut: Long,
        listener: ReconcileListener
    ) {
        if (adminPin != this.adminPin) {
            return listener.onReconcileFailed(ReconcileFailure.InvalidAdminPin)
        }
        val receipt = ReconciliationReceipt(
            batch.size, batch.values.sumOf { it.receipt.amount }, balanced = true
        )
        batch.clear()
        listener.onReconcileFinished(receipt)
    }
}
