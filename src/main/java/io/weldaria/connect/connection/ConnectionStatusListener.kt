/*
 * Parameterless callbacks for pairing and connection status changes, each paired with its
 * opposite.
 */
package io.weldaria.connect.connection

interface ConnectionStatusListener {
    fun onPaired()
    fun onUnpaired()
    fun onConnected()
    fun onDisconnected()

}
