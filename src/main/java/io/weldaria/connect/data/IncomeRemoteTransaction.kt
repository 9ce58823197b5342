/*
 * Turns a command as received over the wire into one whose numeric command id is resolved to a
 * RemoteTransactionCommand, carrying the other fields over as they are.
 */
package io.weldaria.connect.data

data class IncomeRemoteTransaction(
    val jobId: String,
    val messageId: String,
    val command: RemoteTransactionCommand,
    val metaData: MetaDataObject?,
    val incomePayload: IncomePayload
) {
    /**
     * create is where the id gets checked: valueOf(Int) gives null for an id outside 1 to 4, such
     * as 9, and requireNotNull turns that null into the exception.
     */
    companion object {
        /** Throws IllegalArgumentException when the command id is unknown. */
        fun create(received: ReceivedRemoteTransaction) = IncomeRemoteTransaction(
            jobId = received.jobId,
            messageId = received.messageId,
            command = requireNotNull(RemoteTransactionCommand.valueOf(received.command)) {
                "Unknown command id ${received.command}"
            },
            metaData = received.metaData,
            incomePayload = received.incomePayload
        )
    }
}
