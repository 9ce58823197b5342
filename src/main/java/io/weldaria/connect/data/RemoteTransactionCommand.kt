/*
 * Names the four commands a client can send, each with the numeric id it carries over the wire.
 */
package io.weldaria.connect.data

enum class RemoteTransactionCommand(val id: Int) {
    PURCHASE(id = 1),
    REFUND(id = 2),
    RECONCILE(id = 3),
    REVERSAL(id = 4);

    companion object {
        /**
         * Maps an id back to its command; any other id, such as 0 or 9, gives null.
         */
        fun valueOf(id: Int): RemoteTransactionCommand? {
            return when (id) {
                1 -> PURCHASE
                2 -> REFUND
                3 -> RECONCILE
                4 -> REVERSAL
                else -> null
            }
        }
    }
}
