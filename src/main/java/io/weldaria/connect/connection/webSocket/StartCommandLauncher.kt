/*
 * Launches a coroutine in the service scope that sends "busy" if a session exists, so invoke
 * returns without waiting.
 */
package io.weldaria.connect.connection.webSocket

import io.ktor.websocket.send
import kotlinx.coroutines.launch

internal object StartCommandLauncher : () -> Unit {
    override fun invoke() {
        WebSocketConnectService.scope.launch {
            WebSocketConnectService.defaultWebSession?.send("busy")
        }
    }
}
