package io.weldaria.connect.data

import kotlinx.serialization.Serializable

/**
 * A client's command as it comes over the wire; command is a RemoteTransactionCommand id.
 */
@Serializable
data class ReceivedRemoteTransaction(
    val jobId: String,
    val messageId: String,
    val command: Int,
    val metaData: MetaDataObject? = null,
    val incomePayload: IncomePayload
)
