/*
 * Runs an embedded Jetty WebSocket server inside an Android Service, so that a remote client can
 * pair or reconnect and exchange JSON transactions. startService stores the shared callbacks in
 * the companion, then sends a job id in an Intent, and onStartCommand maps that id to starting,
 * stopping or updating the server. The server, the current session, the listener and a swappable
 * updateAction all live in the companion, so this state is shared across start commands. Binary
 * frames are decoded, passed to the registered action, and its result is sent back as a binary
 * frame. When the client leaves, the service reports its waiting state again through connecting.
 */
package io.weldaria.connect.connection.webSocket

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.jetty.Jetty
import io.ktor.server.jetty.JettyApplicationEngine
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.weldaria.connect.WeldariaConnect
import io.weldaria.connect.R
import io.weldaria.connect.connection.ConnectionListener
import io.weldaria.connect.connection.connection_data.ConnectingData
import io.weldaria.connect.connection.connection_data.ConnectionJob
import io.weldaria.connect.connection.connection_data.ConnectionType
import io.weldaria.connect.connection.connection_data.SessionData
import io.weldaria.connect.data.IncomeRemoteTransaction
import io.weldaria.connect.data.MetaDataObject
import io.weldaria.connect.data.OutcomeRemoteTransaction
import io.weldaria.connect.data.ReceivedRemoteTransaction
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class WebSocketConnectService : Service() {
    /**
     * ignoreUnknownKeys lets incoming JSON carry fields that ReceivedRemoteTransaction lacks
     * without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    init {
        // Set on construction so that terminateService can reach the service; only the most
        // recently created instance is held.
        instance = this
    }

    companion object {
        private const val JOB = "job"

        /**
         * The same port is used to bind the server and is reported to the listener in
         * ConnectingData.
         */
        internal var PORT = 8080
        private var instance: WebSocketConnectService? = null
        private var embeddedServer: JettyApplicationEngine? = null
        internal var defaultWebSession: DefaultWebSocketServerSession? = null
        internal var sessionIsPaused: Boolean = false
        /**
         * terminateService cancels only this job's children, so the job stays active and scope can
         * still launch work afterwards.
         */
        private val job = Job()
        internal val scope = CoroutineScope(job + Dispatchers.IO)
        internal var connectionListener: ConnectionListener? = null
        internal var queryCurrentSession: (() -> SessionData?)? = null
        private var weldariaAction: ((IncomeRemoteTransaction) -> OutcomeRemoteTransaction?)? =
            null
        /**
         * Its behaviour depends on state: before a client connects it clears itself and calls
         * connecting once, and while a client is connected it closes that session.
         */
        internal var updateAction: (() -> Unit)? = null

        fun startService(
            context: Context,
            job: ConnectionJob,
            listener: ConnectionListener,
            getCurrentSession: () -> SessionData?,
            action: (IncomeRemoteTransaction) -> OutcomeRemoteTransaction?
        ) {
            // The callbacks are stored before the intent is sent, because onStartCommand and the
            // server read them.
            connectionListener = listener
            queryCurrentSession = getCurrentSession
            weldariaAction = action
            val bundle = Bundle().apply { putInt(JOB, job.id) }
            val intent = Intent(context, WebSocketConnectService::class.java)
            intent.putExtras(bundle)
            context.startService(intent)
        }

        fun terminateService() {
            instance?.stopServer()
            job.cancelChildren()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val bundle: Bundle? = intent?.extras
        // A missing intent or extra yields -1, and when valueOf gives null, nothing is started,
        // stopped or updated.
        when (ConnectionJob.valueOf(bundle?.getInt(JOB, -1) ?: -1)) {
            ConnectionJob.ENABLE -> startServer()
            ConnectionJob.DISABLE -> stopServer()
            ConnectionJob.UPDATE -> updateAction?.invoke()
            null -> {}
        }

        // These hooks are reassigned on every start command and point at this instance.
        WeldariaConnect.onUnpairConnection = { updateAction?.invoke() }
        WeldariaConnect.onStopConnection = { pauseConnection("Paused") }
        WeldariaConnect.onStartConnection = { resumeConnection() }

        return super.onStartCommand(intent, flags, startId)
    }

    private fun resumeConnection() {
        scope.launch {
            ResumeConnectionAction()()
        }
    }

    internal fun pauseConnection(state: String) {
        scope.launch {
            PauseConnectionAction(state)()
        }
    }

    /**
     * With no saved session it offers pairing by reporting the host IPv4 address, or an empty
     * string if none is found, plus the port; with a saved session it reports the connection as
     * lost, so the known client can return.
     */
    internal fun connecting() {
        val currentSession = queryCurrentSession?.invoke()
        if (currentSession == null) {
            val connectionData = ConnectingData.WebSocket(
                getIpv4HostAddress() ?: "", PORT.toString()
            )

            connectionListener?.onStarted(connectionData)
        } else {
            connectionListener?.onConnectionLost(
                currentSession.connectionType, currentSession.metaData
            )
        }
    }

    private fun startServer() {
        // If a server is already running, the state is only reported again and no second server is
        // created.
        if (embeddedServer != null) return connecting()

        try {
            connectToServer()
        } catch (throwable: Throwable) {
            connectionListener?.onConnectionFailed(
                throwable.message ?: getString(R.string.start_server_error)
            )
        }
    }

    private fun connectToServer() {
        embeddedServer =
            embeddedServer(Jetty, PORT) {
                install(WebSockets)
                // Runs while the module is set up, so the listener gets the address as the server
                // starts.
                connecting()

                updateAction = { updateAction = null; connecting() }

                routing {
                    webSocket {
                        // Each new connection replaces the stored session.
                        defaultWebSession = this
                        // An update while a client is connected closes its session
                        updateAction = {
                            scope.launch {
                                close(CloseReason(CloseReason.Codes.NORMAL, "session removed"))
                            }
                        }
                        val savedSession = queryCurrentSession?.invoke()
                        if (savedSession == null) {
                            // The optional metaData query parameter is parsed by
                            // MetaDataObject.valueOf; when it is absent, the metadata is null.
                            val metaData = call.request.queryParameters["metaData"]
                                ?.let { MetaDataObject.valueOf(it) }
                            // A new pairing gets a fresh random UUID as its session id.
                            connectionListener?.onPairingSucceed(
                                SessionData(ConnectionType.WEB_SOCKET, UUID.randomUUID(), metaData)
                            )
                        } else {
                            connectionListener?.onConnectionSucceed(savedSession)
                        }
                        try {
                            for (frame in incoming) {
                                // Both callbacks send a binary frame of the string's UTF-8 bytes,
                                // so a reply and the error text differ only by content.
                                handleFrame(
                                    frame,
                                    { send(Frame.Binary(true, it.toByteArray())) },
                                    { send(Frame.Binary(true, it.toByteArray())) }
                                )
                            }
                        } finally {
                            // The client is gone: back to waiting for it, or for a new pairing
                            defaultWebSession = null
                            // Restores the one-shot update behaviour used before a client
                            // connects.
                            updateAction = { updateAction = null; connecting() }
                            connecting()
                        }
                    }
                }
            }.start(wait = false)

    }

    /**
     * Only binary frames are handled and all other frame types are dropped. StartCommandLauncher
     * runs after a successful decode and before the action is invoked.
     */
    internal suspend fun handleFrame(
        frame: Frame, successAction: suspend (data: String) -> Unit,
        errorAction: suspend (data: String) -> Unit
    ) {
        when (frame) {
            is Frame.Binary -> {
                val dataReceived = frame.data.toString(Charsets.UTF_8)
                val remoteTransaction = runCatching {
                    val mainTransaction =
                        json.decodeFromString<ReceivedRemoteTransaction>(dataReceived)
                    IncomeRemoteTransaction.create(mainTransaction)
                }.getOrNull() ?: return errorAction("error")
                StartCommandLauncher()
                // If no action is registered or the action returns null, no reply is sent.
                val result = weldariaAction?.invoke(remoteTransaction) ?: return
                successAction(
                    json.encodeToString(result)
                )
            }

            else -> {}
        }
    }

    /**
     * The return inside map exits at the first interface that has a non-loopback IPv4 address, so
     * interface order decides which address is used; null means none was found.
     */
    private fun getIpv4HostAddress(): String? {
        NetworkInterface.getNetworkInterfaces()?.toList()?.map { networkInterface ->
            networkInterface.inetAddresses?.toList()?.find {
                !it.isLoopbackAddress && it is Inet4Address
            }?.hostAddress?.let { return it }
        }
        return null
    }

    private fun stopServer() {
        updateAction = null
        // Waits up to 500 ms grace and 500 ms timeout for the server to stop.
        embeddedServer?.stop(500, 500)
        embeddedServer = null
        // onStopped is called before the listener is cleared, so later events are lost until
        // startService sets a new listener.
        connectionListener?.onStopped()
        connectionListener = null
        stopSelf()
    }
}
