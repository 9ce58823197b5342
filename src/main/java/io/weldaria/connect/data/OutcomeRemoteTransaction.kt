package io.weldaria.connect.data

import kotlinx.serialization.Serializable

/**
 * The answer to a client's command: outcomeCommand is the command's id, outcomeCommandType a
 * RemoteTransactionCommandType id.
 */
@Serializable
data class OutcomeRemoteTransaction(
    val jobId: String,
    val messageId: String,
    val outcomeCommand: Int,
    val outcomeCommandType: Int,
    val metaData: MetaDataObject?,
    val outComePayload: OutComePayload
)
