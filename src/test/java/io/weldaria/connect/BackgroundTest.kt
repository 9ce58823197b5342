/*
 * Checks under Robolectric how the websocket service follows the connection screen's lifecycle. A
 * connected client is told by text frames when the screen pauses and resumes, destroying the last
 * activity makes the service stop itself and free the port, and the app can connect again
 * afterwards in the same process.
 */
package io.weldaria.connect

import android.app.Service
import io.weldaria.connect.connection.webSocket.WebSocketConnectService
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest : HostTest() {

    @Test
    fun backgroundPausesForegroundResumesAndLastActivityEndsService() {
        create()
        val screen = show()
        val activity = screen.get()
        // The service click gives back must be non-null, as Connect has to start one.
        val service = activity.click(R.id.connectBtn)!!
        val client = client()
        activity.waitForScreen(R.id.sessionFragment)

        screen.pause().stop()
        assertEquals("text:Paused", client.next())
        screen.start().resume()
        assertEquals("text:Resume", client.next())

        // Going to the background only pauses the session; destroying the activity is what makes
        // the service stop itself.
        assertFalse(shadowOf(service).isStoppedBySelf)
        screen.pause().stop().destroy()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Binding a new ServerSocket to the port throws if the stopped service still held it, so
        // this checks the port was freed.
        ServerSocket(port).close()

        // The app comes back in the same process and connects again
        val again = show()
        again.get().click(R.id.connectBtn)
        val client2 = client()
        again.get().waitForScreen(R.id.sessionFragment)
        again.pause().stop()
        assertEquals("text:Paused", client2.next())
    }

    @Test
    fun systemRestartsStickyServiceWithNoIntent() {
        val service: Service = Robolectric.buildService(WebSocketConnectService::class.java).create().get()
        // A null intent is what Android passes when it restarts a sticky service; the service must
        // still answer START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
    }
}
