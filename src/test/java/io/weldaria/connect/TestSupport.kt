/*
 * Scaffolding the Robolectric tests share. HostTest builds WeldariaConnect on the test Application
 * with the stub WeldaRia and a free port, plays Android's part by building each started service
 * and activity, and waits by idling the main looper. Client is a JDK websocket client whose frames
 * queue up for next(), and StatusEvents records the listener calls. connect is lateinit, so
 * create() must come before show(), state changes and session reads, and stopServer runs after
 * each test.
 */
package io.weldaria.connect

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.Navigation
import io.weldaria.connect.connection.ConnectionStatusListener
import io.weldaria.connect.connection.connection_data.ConnectionState
import io.weldaria.connect.connection.connection_data.ConnectionType
import io.weldaria.connect.connection.webSocket.WebSocketConnectService
import io.weldaria.connect.ui.ShowActivity
import io.weldaria.sdk.WeldaRia
import java.net.ServerSocket
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The PIN the stub WeldaRia is built with; refunds and reconciles must carry it to pass the stub's
 * check.
 */
const val ADMIN_PIN = "2468"
/** Records what a host's ConnectionStatusListener is told. */
class StatusEvents : ConnectionStatusListener {
    /**
     * A synchronized list, so additions and the test's reads may happen on different threads.
     */
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    override fun onPaired() { events += "paired" }
    override fun onUnpaired() { events += "unpaired" }
    override fun onConnected() { events += "connected" }
    override fun onDisconnected() { events += "disconnected" }
}

/**
 * ANA's metaData as JSON, the default a Client sends in its URL.
 */
const val ANA = """{"device_user":"ana","platform":"POS","os_version":"14"}"""

/**
 * What a host app and Android do around the library under Robolectric: the Application, a free
 * port, the service run from each intent the library starts, and the server stopped after a test
 * through the library's own DISABLE path.
 */
abstract class HostTest {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Binding port 0 gets a free port from the OS; it is closed again at once so the server can
     * bind it.
     */
    val port = ServerSocket(0).use { it.localPort }
    lateinit var connect: WeldariaConnect
    private val clients = mutableListOf<Client>()

    /**
     * Running the service intents right after construction lets a saved session start its server
     * at once.
     */
    fun create(): WeldariaConnect =
        WeldariaConnect(app, WeldaRia(ADMIN_PIN), port).also { connect = it; runServices() }

    /** Runs every service intent the library started, as Android would; gives the last service. */
    fun runServices(): WebSocketConnectService? {
        var service: WebSocketConnectService? = null
        // Drains every pending service intent, building and starting a fresh service for each;
        // gives null when none was pending.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return service
            service = Robolectric.buildService(WebSocketConnectService::class.java, intent).create()
                .startCommand(0, 1).get()
        }
    }

    /** Opens the connection screen as the host does, and Android starts it. */
    internal fun show(): ActivityController<ShowActivity> {
        // showConnection only starts the activity intent; Robolectric builds ShowActivity from it,
        // setup takes it through to resumed, and idling shows the first screen.
        connect.showConnection()
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(ShowActivity::class.java, intent).setup()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Null while the nav graph has no current destination.
     */
    internal fun ShowActivity.screen() = Navigation.findNavController(this, R.id.fragmentContainer)
        .currentDestination?.id

    internal fun ShowActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /** Clicks a button and runs the service intents it started; gives the last service. */
    internal fun ShowActivity.click(id: Int): WebSocketConnectService? {
        // performClick runs the click listener at once; then the service intents it started are
        // run.
        requireViewById<View>(id).performClick()
        return runServices()
    }

    internal fun ShowActivity.waitForScreen(id: Int) =
        waitUntil("screen ${resources.getResourceEntryName(id)}") { screen() == id }

    /** The state the connection screen follows. */
    fun state(): ConnectionState = ShowActivity.connectionState.value

    /**
     * Idles the main looper between checks so posted work such as navigation runs; polls every 20
     * ms, fails with the given text after 10 seconds, and idles once more after success.
     */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each client is remembered so stopServer can abort it.
     */
    fun client(metaData: String = ANA) = Client(port, metaData).also { clients += it }

    @After
    fun stopServer() {
        // Clients are aborted first; the server is stopped only when the test called create().
        clients.forEach { it.ws.abort() }
        if (::connect.isInitialized) {
            connect.showConnection()
            ShowActivity.stopConnection(ConnectionType.WEB_SOCKET)
            runServices()
        }
    }
}

/** A cash-register client on 127.0.0.1: frames arrive as "text:…" or "binary:…". */
class Client(port: Int, metaData: String) : WebSocket.Listener {
    val frames = LinkedBlockingQueue<String>()
    val closeReason = CompletableFuture<String>()
    /**
     * Blocks up to 10 seconds for the handshake; metaData is URL-encoded into the query.
     */
    val ws: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(
        URI("ws://127.0.0.1:$port/?metaData=" + URLEncoder.encode(metaData, Charsets.UTF_8)), this
    ).get(10, TimeUnit.SECONDS)

    override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        frames += "text:$data"
        // The JDK WebSocket delivers no further message until request is called, so each handler
        // asks for one more.
        ws.request(1)
        return null
    }

    override fun onBinary(ws: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
        // The binary payload is decoded as UTF-8 text.
        frames += "binary:" + Charsets.UTF_8.decode(data)
        ws.request(1)
        return null
    }

    override fun onClose(ws: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
        // Completes closeReason with the reason the server sent.
        closeReason.complete(reason)
        return null
    }

    fun send(json: String) {
        // Each command goes as one binary frame; get waits up to 5 seconds for the send.
        ws.sendBinary(ByteBuffer.wrap(json.toByteArray()), true).get(5, TimeUnit.SECONDS)
    }

    /**
     * Waits up to 10 seconds for the next frame, else fails the test.
     */
    fun next(): String = frames.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no frame came")

    fun close() {
        // A normal close with the reason "bye", so the server sees the client leave.
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(5, TimeUnit.SECONDS)
    }
}
