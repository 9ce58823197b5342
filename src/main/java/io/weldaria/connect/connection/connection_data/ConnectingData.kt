/*
 * Sealed set of connection parameters in which each subtype fixes its own ConnectionType.
 */
package io.weldaria.connect.connection.connection_data

sealed class ConnectingData(val connectionType: ConnectionType) {
    data class WebSocket(val hostIpv4Address: String, val hostPort: String) :
        ConnectingData(ConnectionType.WEB_SOCKET)
}
