/*
 * Defines the four outcome results, for purchase, refund, reversal and reconcile, as serializable
 * subclasses of one sealed type. Each keeps a raw integer under the "status" key, plus an optional
 * message and optional receipt data. Each nested enum pairs status names with those integers, so
 * reading a status means matching on id.
 */
package io.weldaria.connect.data

import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.TransactionReceipt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class OutComePayload {

    @Serializable
    data class PurchasePayload(
        @SerialName("status") val purchaseStatus: Int,
        @SerialName("transactionReceipts") val receiptList: List<TransactionReceipt>?,
        @SerialName("message") val message: String?
    ) : OutComePayload(){
        /**
         * The ids here match purchaseStatus, but the field is a plain Int, so numbers outside 1 to
         * 6 still decode.
         */
        enum class PurchaseStatus(val id: Int) {
            APPROVED(1),
            DECLINED(2),
            REJECTED(3),
            AUTHENTICATION_FAILED(4),
            INVALID_DEVICE_STATUS(5),
            GENERAL(6),
        }
    }

    @Serializable
    data class RefundPayload(
        @SerialName("status") val refundStatus: Int,
        @SerialName("transactionReceipts") val receiptList: List<TransactionReceipt>?,
        @SerialName("message") val message: String?
    ) : OutComePayload() {
        /**
         * These use the same numbering as PurchaseStatus, so 1 means approved in both.
         */
        enum class RefundStatus(val id: Int) {
            APPROVED(1),
            DECLINED(2),
            REJECTED(3),
            AUTHENTICATION_FAILED(4),
            INVALID_DEVICE_STATUS(5),
            GENERAL(6),
        }
    }
    @Serializable
    data class ReversalPayload(
        @SerialName("status") val reversalStatus: Int,
        @SerialName("transactionReceipts") val receiptList: List<TransactionReceipt>?,
        @SerialName("message") val message: String?
    ) : OutComePayload() {
        /**
         * This numbering is shifted: REJECTED is 2 here but 3 in the other enums.
         */
        enum class ReversalStatus(val id: Int) {
            FINISHED(1),
            REJECTED(2),
            AUTHENTICATION_FAILED(3),
            INVALID_DEVICE_STATUS(4),
            GENERAL(5),
        }
    }
    /**
     * This holds one reconciliation receipt under "reconcileReceipt" rather than a receipt list.
     */
    @Serializable
    data class ReconcilePayload(
        @SerialName("status") val reconcileStatus: Int,
        @SerialName("reconcileReceipt") val reconcileReceipt: ReconciliationReceipt?,
        @SerialName("message") val message: String?
    ) : OutComePayload() {
        enum class ReconcileStatus(val id: Int) {
            BALANCED(1),
            NOT_BALANCED(2),
            REJECTED(3),
            AUTHENTICATION_FAILED(4),
            INVALID_DEVICE_STATUS(5),
            GENERAL(6),
        }
    }
}
