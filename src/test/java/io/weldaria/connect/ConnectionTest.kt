/*
 * Exercises the connection screen and the saved session against a real websocket server on a free
 * local port. The tests cover starting, failing on a taken port, cancelling, pairing a client,
 * losing and regaining it, forgetting the device, and reading a saved session from
 * SharedPreferences. Each one drives ShowActivity through HostTest, waits for a navigation
 * destination, and checks ShowActivity's connection state, the texts shown, the listener events
 * and the session WeldariaConnect stores.
 */
package io.weldaria.connect

import android.content.Context
import android.os.Looper
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.weldaria.connect.connection.connection_data.ConnectionState
import io.weldaria.connect.connection.connection_data.ConnectionType
import io.weldaria.connect.connection.connection_data.SessionData
import io.weldaria.connect.data.MetaDataObject
import io.weldaria.connect.ui.ShowActivity
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionTest : HostTest() {

    /**
     * The same values as the ANA JSON that client() sends by default.
     */
    private val anaMetaData = MetaDataObject("ana", "POS", "14")

    /** Show, Connect and a client with ANA's metaData: the paired, connected screen. */
    private fun pairedScreen(events: StatusEvents = StatusEvents()): Pair<ShowActivity, Client> {
        // Waits for the connecting screen before the client connects, then for the session screen
        // once the client's metaData has paired it.
        create().connectionStatus(events)
        val activity = show().get()
        activity.click(R.id.connectBtn)
        activity.waitForScreen(R.id.connectingFragment)
        val client = client()
        activity.waitForScreen(R.id.sessionFragment)
        return activity to client
    }

    @Test
    fun createWithSavedSessionStartsServerAtOnceAndReconnects() {
        pairedScreen()
        val saved = connect.getConnectionSession()
        // stopServer stops the server but leaves the saved session, so the new WeldariaConnect
        // finds it and the screen opens in Reconnecting with ANA's metaData.
        stopServer()

        create()
        show()
        assertEquals(ConnectionState.Reconnecting(ConnectionType.WEB_SOCKET, anaMetaData), state())
        // The socket connecting without error shows that a server listens on the port again with
        // no click on Connect.
        Socket("127.0.0.1", port).close()
        assertEquals(saved, connect.getConnectionSession())
    }

    @Test
    fun showOpensExpandedSheetOnStartScreenAndDraggingDownCloses() {
        create()
        val activity = show().get()
        assertEquals(R.id.startConnectionFragment, activity.screen())
        // The bottom sheet shows the version text 2.1.25.
        assertEquals("2.1.25", activity.text(R.id.version))
        val sheet = BottomSheetBehavior.from(activity.requireViewById<View>(R.id.bottomContainer))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)

        // Hiding the sheet stands for dragging it down; idling the main looper for two seconds
        // runs pending main-thread work, after which the activity is finishing.
        sheet.state = BottomSheetBehavior.STATE_HIDDEN
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun connectFailsOnTakenPortThenTryAgainListens() {
        create()
        val activity = show().get()
        // Holding the port makes the server fail to bind, so Connect leads to the error screen;
        // the use block frees the port before Try again.
        ServerSocket(port).use {
            activity.click(R.id.connectBtn)
            activity.waitForScreen(R.id.ErrorFragment)
        }
        // Failed carries the error text, which must be non-empty and equal what errorText shows.
        val error = (state() as ConnectionState.Failed).error
        assertTrue(error, error.isNotEmpty())
        assertEquals(error, activity.text(R.id.errorText))

        activity.click(R.id.tryAgainBtn)
        activity.waitForScreen(R.id.connectingFragment)
        assertEquals(port.toString(), activity.text(R.id.portValue))
        // The address expected is the machine's first non-loopback IPv4 address, or empty when
        // there is none.
        assertEquals(machineIpv4Addresses().firstOrNull() ?: "", activity.text(R.id.ipAddressValue))
        Socket("127.0.0.1", port).close()
    }

    @Test
    fun cancelStopsServerAndGoesBackToStart() {
        create()
        val activity = show().get()
        activity.click(R.id.connectBtn)
        activity.waitForScreen(R.id.connectingFragment)

        // Cancel stops the server: the state is back to Idle, and binding the port again succeeds.
        activity.click(R.id.cancelBtn)
        activity.waitForScreen(R.id.startConnectionFragment)
        assertEquals(ConnectionState.Idle, state())
        ServerSocket(port).close()
    }

    @Test
    fun clientPairsAndShowsItsDevice() {
        val events = StatusEvents()
        val (activity, _) = pairedScreen(events)

        assertEquals("ana", activity.text(R.id.deviceUser))
        assertEquals("POS", activity.text(R.id.platform))
        assertEquals("14", activity.text(R.id.osVersion))
        // A first client is heard as paired before connected.
        assertEquals(listOf("paired", "connected"), events.events)
        val session = connect.getConnectionSession()!!
        // The sessionUUID is random, so only the type and metaData are compared against fixed
        // values.
        assertEquals(SessionData(ConnectionType.WEB_SOCKET, session.sessionUUID, anaMetaData), session)

        // Back on the session screen finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lostClientReconnectsWithoutNewPairing() {
        val events = StatusEvents()
        val (activity, client) = pairedScreen(events)
        val session = connect.getConnectionSession()

        // Losing the client keeps the pairing: the reconnecting screen shows the same device
        // texts, and a new client brings back the session screen with no second "paired" and the
        // same session.
        client.close()
        activity.waitForScreen(R.id.reconnectingFragment)
        assertEquals("ana", activity.text(R.id.deviceUser))
        assertEquals("POS", activity.text(R.id.platform))
        assertEquals("14", activity.text(R.id.osVersion))

        val client2 = client()
        activity.waitForScreen(R.id.sessionFragment)
        assertEquals(listOf("paired", "connected", "disconnected", "connected"), events.events)
        assertEquals(session, connect.getConnectionSession())

        // Unpaired while the client is away: back to waiting for a new pairing
        client2.close()
        activity.waitForScreen(R.id.reconnectingFragment)
        // unpairConnection gives true as a session was there to remove; running the intents it
        // started takes the screen back to connecting.
        assertTrue(connect.unpairConnection())
        runServices()
        activity.waitForScreen(R.id.connectingFragment)
    }

    @Test
    fun forgetDeviceUnpairsClosesClientAndWaitsForNewPairing() {
        val events = StatusEvents()
        val (activity, client) = pairedScreen(events)

        activity.click(R.id.forgetDeviceBtn)
        // Forget device closes the client with the reason "session removed"; the session is gone
        // afterwards, so a second unpairConnection gives false.
        assertEquals("session removed", client.closeReason.get(10, TimeUnit.SECONDS))
        activity.waitForScreen(R.id.connectingFragment)
        assertEquals(listOf("paired", "connected", "disconnected", "unpaired"), events.events)
        assertNull(connect.getConnectionSession())
        assertFalse(connect.unpairConnection())
    }

    @Test
    fun savedSessionThatDoesNotParse() {
        val preferences = app.getSharedPreferences("weldaria-connect", Context.MODE_PRIVATE)
        val uuid = UUID.randomUUID()
        preferences.edit().putString("savedUuid", "not-a-uuid").putInt("sessionType", 1).commit()
        // The session keys are written straight into the weldaria-connect preferences; a savedUuid
        // that is not a UUID gives no session.
        assertNull(create().getConnectionSession())

        // A valid UUID with the unknown sessionType 9 gives no session either; the read takes
        // effect without a new create().
        preferences.edit().putString("savedUuid", uuid.toString()).putInt("sessionType", 9).commit()
        assertNull(connect.getConnectionSession())

        // With sessionType 1, metaData that does not parse only drops to null and the WEB_SOCKET
        // session stays.
        preferences.edit().putInt("sessionType", 1).putString("metaData", "{broken").commit()
        assertEquals(SessionData(ConnectionType.WEB_SOCKET, uuid, null), connect.getConnectionSession())
    }

    /**
     * The machine's non-loopback IPv4 addresses in interface order, the value expected on the
     * connecting screen.
     */
    private fun machineIpv4Addresses() = NetworkInterface.getNetworkInterfaces().toList()
        .flatMap { it.inetAddresses.toList() }
        .filter { it is Inet4Address && !it.isLoopbackAddress }
        .map { it.hostAddress }
}
