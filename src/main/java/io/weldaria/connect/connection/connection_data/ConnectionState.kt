/*
 * Sealed set of connection states: Idle, Connecting with its parameters, Connected or Reconnecting
 * with type and optional metadata, and Failed with an error message.
 */
package io.weldaria.connect.connection.connection_data

import io.weldaria.connect.data.MetaDataObject

sealed class ConnectionState {
    /**
     * A singleton object, so it can be matched by identity.
     */
    object Idle : ConnectionState()
    data class Connecting(val connectingData: ConnectingData) : ConnectionState()
    data class Connected(val connectionType: ConnectionType, val metaData: MetaDataObject?) :
        ConnectionState()

    data class Reconnecting(val connectionType: ConnectionType, val metaData: MetaDataObject?) :
        ConnectionState()

    data class Failed(val error: String) : ConnectionState()


}
