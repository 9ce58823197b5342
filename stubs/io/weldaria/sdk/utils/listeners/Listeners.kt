// Stand-in for the maker's payment SDK (not to be had here): the callbacks each call answers on.
package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.ReversalFailure

interface PurchaseListener {
    fun onPurchaseApproved(transactionReceipts: List<TransactionReceipt>?)
    fun onPurchaseFailed(purchaseFailure: PurchaseFailure)
}

interface RefundListener {
    fun onRefundApproved(transactionReceipts: List<TransactionReceipt>?)
    fun onRefundFailed(refundFailure: RefundFailure)
}

interface ReversalListener {
    fun onReversalFinished(transactionReceipts: List<TransactionReceipt>?)
    fun onReversalFailed(reversalFailure: ReversalFailure)
}

interface ReconcileListener {
    fun onReconcileFinished(reconciliationReceipt: ReconciliationReceipt?)
    fun onReconcileFailed(reconcileFailure: ReconcileFailure)
}
