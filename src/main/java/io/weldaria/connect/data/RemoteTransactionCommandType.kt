/*
 * Kinds of reply to a command; only OUTCOME exists, with id 1.
 */
package io.weldaria.connect.data

enum class RemoteTransactionCommandType(val id: Int) {
    OUTCOME(id = 1)
}
