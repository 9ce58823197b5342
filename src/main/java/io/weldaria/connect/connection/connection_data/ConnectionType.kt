/*
 * Transport kinds keyed by integer id; WEB_SOCKET, id 1, is the only one.
 */
package io.weldaria.connect.connection.connection_data

enum class ConnectionType(val id: Int) {
    WEB_SOCKET(id = 1);

    companion object {
        /**
         * Any id other than 1 maps to null.
         */
        fun valueOf(id: Int): ConnectionType? {
            return when (id) {
                1 -> WEB_SOCKET
                else -> null
            }
        }
    }
}
