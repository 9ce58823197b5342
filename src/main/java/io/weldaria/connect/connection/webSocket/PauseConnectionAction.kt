/*
 * Sets the shared paused flag, then sends the given state text if a session exists.
 */
package io.weldaria.connect.connection.webSocket

import io.ktor.websocket.send

internal class PauseConnectionAction(private val state: String) {
    suspend operator fun invoke() {
        WebSocketConnectService.sessionIsPaused = true
        WebSocketConnectService.defaultWebSession?.send(state)
    }
}
