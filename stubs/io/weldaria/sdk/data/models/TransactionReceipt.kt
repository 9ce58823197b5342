// Stand-in for the maker's payment SDK (not to be had here): the receipt of one card transaction.
package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class TransactionReceipt(
    val transactionId: String,
    val amount: Long,
    val customerReferenceNumber: String
)
