/*
 * Holds the serializable request payloads, one subclass per operation, under a sealed parent so a
 * decoder can only yield these four types; every field has a default, so a field missing from the
 * input takes that default.
 */
package io.weldaria.connect.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class IncomePayload {

    @Serializable
    data class PurchasePayload(
        val customerReferenceNumber: String = "",
        val amount: Long = 0L,
        val enableReceiptUi: Boolean = true,
        val enableReversal: Boolean = true,
        val finishTimeOut: Long = 10000L
    ) : IncomePayload()

    @Serializable
    data class RefundPayload(
        @SerialName("transactionUUID")
        val transactionUuid: String = "",
        val customerReferenceNumber: String = "",
        val amount: Long = 0L,
        val enableReceiptUi: Boolean = true,
        val enableReversal: Boolean = true,
        val enableEditableRefundAmountUi: Boolean = true,
        val finishTimeOut: Long = 10000L,
        val adminPin: String? = null
    ) : IncomePayload()

    @Serializable
    data class ReversalPayload(
        @SerialName("transactionUUID")
        val transactionUuid: String = "",
        val enableReceiptUi: Boolean = true,
        val finishTimeOut: Long = 30L
    ) : IncomePayload()

    @Serializable
    data class ReconcilePayload(
        val enableReceiptUi: Boolean = true,
        val finishTimeOut: Long = 10000L,
        val adminPin: String? = null
    ) : IncomePayload()
}
