// Stand-in for the maker's payment SDK (not to be had here): the receipt that closes a batch.
package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ReconciliationReceipt(
    val transactionCount: Int,
    val totalAmount: Long,
    val balanced: Boolean
) {
    fun is_balanced(): Lazy<Boolean> = lazyOf(balanced)
}
