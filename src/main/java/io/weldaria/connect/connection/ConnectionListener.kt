/*
 * Callback contract for a connection's lifecycle, from start with connecting parameters through
 * pairing, connection, failure or loss, to stop.
 */
package io.weldaria.connect.connection

import io.weldaria.connect.connection.connection_data.ConnectingData
import io.weldaria.connect.connection.connection_data.ConnectionType
import io.weldaria.connect.connection.connection_data.SessionData
import io.weldaria.connect.data.MetaDataObject

interface ConnectionListener {
    fun onStarted(connectingData: ConnectingData)
    fun onPairingSucceed(sessionData: SessionData)
    fun onConnectionSucceed(sessionData: SessionData)
    fun onConnectionFailed(error: String)
    /**
     * Metadata may be null, matching the nullable metadata carried by SessionData and
     * ConnectionState.
     */
    fun onConnectionLost(connectionType: ConnectionType, metaData: MetaDataObject?)
    fun onStopped()
}
