/*
 * Clears the shared paused flag, then sends "Resume" if a session exists.
 */
package io.weldaria.connect.connection.webSocket

import io.ktor.websocket.send

internal class ResumeConnectionAction {
    suspend operator fun invoke() {
        WebSocketConnectService.sessionIsPaused = false
        WebSocketConnectService.defaultWebSession?.send("Resume")
    }
}
