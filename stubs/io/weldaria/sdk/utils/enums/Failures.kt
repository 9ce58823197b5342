// Stand-in for the maker's payment SDK (not to be had here): the ways each call can fail, with
// only the subtypes and members that WeldariaConnect reads.
package io.weldaria.sdk.utils.enums

import io.weldaria.sdk.data.models.TransactionReceipt

sealed class PurchaseFailure {
    data class AuthenticationFailed(val message: String) : PurchaseFailure()
    object GeneralFailure : PurchaseFailure()
    data class InvalidStatus(val status: Int) : PurchaseFailure()
    data class PurchaseDeclined(val receipts: List<TransactionReceipt>?) : PurchaseFailure()
    data class PurchaseRejected(val message: String) : PurchaseFailure()
}

sealed class RefundFailure {
    object AuthenticationFailed : RefundFailure()
    object GeneralFailure : RefundFailure()
    data class InvalidStatus(val status: Int) : RefundFailure()
    data class RefundDeclined(val receipts: List<TransactionReceipt>?) : RefundFailure()
    data class RefundRejected(val message: String) : RefundFailure()
    object InvalidAdminPin : RefundFailure()
}

sealed class ReconcileFailure {
    data class AuthenticationFailed(val message: String) : ReconcileFailure()
    data class FailureMessage(val message: String) : ReconcileFailure()
    object GeneralFailure : ReconcileFailure()
    data class InvalidStatus(val status: Int) : ReconcileFailure()
    object InvalidAdminPin : ReconcileFailure()
}

sealed class ReversalFailure {
    data class AuthenticationFailed(val message: String) : ReversalFailure()
    data class FailureMessage(val message: String) : ReversalFailure()
    object GeneralFailure : ReversalFailure()
    data class InvalidStatus(val status: Int) : ReversalFailure()
}
