/*
 * Bridges a remote controller to the WeldaRia payment SDK: a WebSocket service receives remote
 * transaction commands and hands them to operate, which runs the matching SDK call and waits until
 * a listener result becomes an OutcomeRemoteTransaction reply. The pairing session lives in
 * private shared preferences under three keys. They are written on pairing, read by
 * getConnectionSession (also handed to the service as a function reference) and erased by
 * unpairConnection. Connection events arrive through one ConnectionListener, which moves a
 * MutableStateFlow of ConnectionState and notifies an optional ConnectionStatusListener; the same
 * flow is handed to the connection UI. Activity lifecycle callbacks registered in init fire the
 * static companion hooks to stop the connection when the app leaves the foreground and restart it
 * on return, and a stored WebSocket session is re-enabled as soon as an instance is built.
 */
package io.weldaria.connect

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import io.weldaria.connect.connection.ConnectionListener
import io.weldaria.connect.connection.ConnectionStatusListener
import io.weldaria.connect.connection.connection_data.ConnectingData
import io.weldaria.connect.connection.connection_data.ConnectionJob
import io.weldaria.connect.connection.connection_data.ConnectionState
import io.weldaria.connect.connection.connection_data.ConnectionType
import io.weldaria.connect.connection.connection_data.SessionData
import io.weldaria.connect.connection.webSocket.WebSocketConnectService
import io.weldaria.connect.data.IncomePayload
import io.weldaria.connect.data.IncomeRemoteTransaction
import io.weldaria.connect.data.MetaDataObject
import io.weldaria.connect.data.OutComePayload
import io.weldaria.connect.data.OutcomeRemoteTransaction
import io.weldaria.connect.data.RemoteTransactionCommand
import io.weldaria.connect.data.RemoteTransactionCommandType
import io.weldaria.connect.ui.ShowActivity
import io.weldaria.connect.utils.isAppRunning
import io.weldaria.sdk.WeldaRia
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk.utils.listeners.ReconcileListener
import io.weldaria.sdk.utils.listeners.RefundListener
import io.weldaria.sdk.utils.listeners.ReversalListener
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * WeldariaConnect is the main class to manage payment card interactions and connection operations.
 * It provides functionality for purchase, refund, reconcile, and reversal operations,
 * as well as managing device connections and application lifecycle.
 *
 * @property context The application context used for connection operations
 * @property weldaRia The SDK instance used for payment operations
 * @param port The port number for the connection service
 */
class WeldariaConnect(
    private val context: Application,
    private val weldaRia: WeldaRia,
    port: Int
) {

    /**
     * The three hooks live in the companion, so every instance shares them, and each is a no-op
     * until assigned from outside. The lifecycle callbacks in init call onStopConnection and
     * onStartConnection, and unpairConnection calls onUnpairConnection, so nothing reaches a
     * connection through them unless the host app sets them.
     */
    companion object {
        /** Callback invoked when connection should be stopped */
        var onStopConnection: () -> Unit = {}

        /** Callback invoked when connection should be started */
        var onStartConnection: () -> Unit = {}

        /** Callback invoked when connection should be unpaired */
        var onUnpairConnection: () -> Unit = {}
    }

    /** Shared preferences for storing connection-related data */
    private val connectionSharedPreferences = context.getSharedPreferences(
        "weldaria-connect", Context.MODE_PRIVATE
    )

    /** State flow for managing connection status */
    private val connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Idle)

    /** Listener for connection status changes */
    private var connectionStatusListener: ConnectionStatusListener? = null

    /**
     * Handles connection state changes and updates the connection state accordingly.
     * Manages connection lifecycle events like starting, pairing, connecting, and disconnecting.
     */
    private val connectionListener = object : ConnectionListener {
        // First event of a start: the state moves to Connecting and carries the ConnectingData,
        // which the connection UI can read from the shared flow; no status listener call is made
        // here.
        override fun onStarted(connectingData: ConnectingData) {
            connectionState.value = ConnectionState.Connecting(connectingData)
        }

        override fun onPairingSucceed(sessionData: SessionData) {
            // onPaired is sent before anything is written, so the listener hears of the pairing
            // even if persisting the session then fails.
            connectionStatusListener?.onPaired()

            // commit writes synchronously and returns whether the write succeeded, which the
            // branch below depends on. The three keys must match those read by
            // getConnectionSession and removed by unpairConnection, and the metadata is stored as
            // a JSON string that getConnectionSession parses back with MetaDataObject.valueOf.
            val isSessionSaved = connectionSharedPreferences.edit()
                .putString("savedUuid", sessionData.sessionUUID.toString())
                .putInt("sessionType", sessionData.connectionType.id)
                .putString("metaData", MetaDataObject.toJsonString(sessionData.metaData))
                .commit()

            // Both branches end in onConnected plus a Connected state with the same type and
            // metadata. The difference is that after a failed write the session is not in
            // preferences, so a later getConnectionSession returns null and init will not
            // re-enable the connection at the next construction.
            if (isSessionSaved) {
                connectionStatusListener?.onConnected()
                connectionState.value =
                    ConnectionState.Connected(sessionData.connectionType, sessionData.metaData)
            } else {
                // Delegating to onConnectionSucceed gives the same notification and state change
                // as the saved branch without writing them out twice.
                onConnectionSucceed(sessionData)
            }
        }

        // Nothing is written to preferences here; only the status listener and the state flow
        // change.
        override fun onConnectionSucceed(sessionData: SessionData) {
            connectionStatusListener?.onConnected()
            connectionState.value =
                ConnectionState.Connected(sessionData.connectionType, sessionData.metaData)
        }

        // The error text is kept in the Failed state for observers of the flow; the status
        // listener is not told about failures.
        override fun onConnectionFailed(error: String) {
            connectionState.value = ConnectionState.Failed(error)
        }

        // Idle is the flow's initial value, so a stop puts the state back to where a new instance
        // starts.
        override fun onStopped() {
            connectionState.value = ConnectionState.Idle
        }

        // A dropped link becomes Reconnecting with the lost type and metadata, and the status
        // listener gets onDisconnected; the stored session in preferences is left untouched.
        override fun onConnectionLost(connectionType: ConnectionType, metaData: MetaDataObject?) {
            connectionState.value = ConnectionState.Reconnecting(connectionType, metaData)
            connectionStatusListener?.onDisconnected()
        }
    }

    /** Function to handle WebSocket connection service */
    private val webSocketConnection = { job: ConnectionJob ->
        WebSocketConnectService.startService(
            context.applicationContext,
            job,
            connectionListener,
            this::getConnectionSession,
            this::operate
        )
    }

    /** Counter for the number of created activities */
    private var createdActivityCount = 0

    /** Whether the connection was stopped after the app left the foreground */
    private var isConnectionStopped = false

    /** Flag to track if the app is in foreground state */
    private var isForeground = false

    /**
     * Registers callbacks to handle activity lifecycle events for connection management.
     * Controls connection state based on activity visibility.
     */
    init {
        // The callbacks are registered on the Application, so they see every activity of the app.
        // They are never unregistered in this class, so each constructed instance adds its own
        // set.
        context.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                createdActivityCount++
            }

            // Restarts only after a prior stop: isConnectionStopped is set solely by
            // onActivityStopped, so the first start after launch does nothing here.
            override fun onActivityStarted(activity: Activity) {
                if (isConnectionStopped) {
                    isConnectionStopped = false
                    // The flag is cleared before the hook runs, so onStartConnection fires at most
                    // once per stop.
                    onStartConnection()
                }
            }

            // isForeground is true from a resume to the next pause, which lets onActivityStopped
            // tell a switch between activities from leaving the app.
            override fun onActivityResumed(activity: Activity) {
                isForeground = true;
            }

            override fun onActivityPaused(activity: Activity) {
                isForeground = false;
            }

            // Worked order: moving from activity A to B runs A paused (false), B started and
            // resumed (true), then A stopped, which sees true and keeps the connection. Pressing
            // Home runs A paused, then A stopped with false, so the connection is stopped once,
            // and the flag blocks a second stop until onActivityStarted clears it.
            override fun onActivityStopped(activity: Activity) {
                if (!isForeground && !isConnectionStopped) {
                    isConnectionStopped = true
                    onStopConnection()
                }
            }

            // Saved instance state plays no part in connection handling.
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            // Runs for every destroyed activity, including ones recreated on configuration
            // changes, so the check below decides whether the service should end.
            override fun onActivityDestroyed(activity: Activity) {
                // Terminate the service once the app is no longer running
                if (!isAppRunning(context)) {
                    WebSocketConnectService.terminateService()
                }
            }
        })

        // Set the port for the connection service
        WebSocketConnectService.PORT = port

        // Initialize connection based on saved session
        getConnectionSession()?.takeIf { sessionData ->
            when (sessionData.connectionType) {
                // A stored WEB_SOCKET session is re-enabled at construction, before any UI is
                // shown, using the port assigned just above. Other connection types fall through
                // and start nothing.
                ConnectionType.WEB_SOCKET -> {
                    webSocketConnection(ConnectionJob.ENABLE)
                }

                else -> Unit
            }
            // The block always yields true, so takeIf never filters anything. It only runs the
            // branch when a session was found, and its result is discarded.
            true
        }
    }

    /**
     * Registers a listener to receive connection status updates.
     *
     * @param listener The listener to register
     */
    fun connectionStatus(listener: ConnectionStatusListener) {
        // Only one listener is held: a second call replaces the first, and events raised before
        // any registration are not replayed to it.
        this.connectionStatusListener = listener
    }

    /**
     * Displays the connection selection UI.
     * Allows user to choose and manage connection types.
     */
    fun showConnection() {
        // The UI gets the live connectionState flow plus three callbacks: the first enables the
        // chosen type, the second unpairs, and the third disables it. Only WEB_SOCKET maps to a
        // service job, so other types are ignored in both directions.
        ShowActivity.showConnection(
            context.applicationContext,
            connectionState,
            { connectionType ->
                when (connectionType) {
                    ConnectionType.WEB_SOCKET -> {
                        // ENABLE is the same job init sends for a stored session, so choosing
                        // WebSocket in the UI and relaunching with a saved session start the
                        // service the same way.
                        webSocketConnection(ConnectionJob.ENABLE)
                    }

                    else -> Unit
                }
            },
            {
                // The Boolean result of unpairConnection is dropped here, so the UI callback does
                // not learn whether a session was removed.
                unpairConnection()
            },
            { connectionType ->
                when (connectionType) {
                    ConnectionType.WEB_SOCKET -> {
                        // DISABLE leaves the stored session in preferences; only unpairConnection
                        // removes it, so a disabled WebSocket session is re-enabled by init at the
                        // next construction.
                        webSocketConnection(ConnectionJob.DISABLE)
                    }

                    else -> Unit
                }
            }
        )
    }

    /**
     * Removes the current connection session and updates the connection service.
     *
     * @return `true` if session was successfully removed, `false` otherwise
     */
    fun unpairConnection(): Boolean {
        // The session is read before removal because its connection type is needed afterwards to
        // pick the service job.
        val sessionData = getConnectionSession()
        // With no stored session nothing is removed and the result is false; otherwise the result
        // is whatever commit reports.
        val isSessionRemoved = if (sessionData == null) {
            false
        } else {
            // The removed keys match those written in onPairingSucceed; a failed commit leaves
            // them in place and yields false.
            connectionSharedPreferences.edit()
                .remove("savedUuid")
                .remove("sessionType")
                .remove("metaData")
                .commit()
        }

        // Update connection service if needed
        sessionData?.connectionType?.let { connectionType ->
            when (connectionType) {
                ConnectionType.WEB_SOCKET -> {
                    // UPDATE goes out whenever a WEB_SOCKET session was found, even if the commit
                    // above failed, so the service is told about the change either way.
                    webSocketConnection(ConnectionJob.UPDATE)
                }

                else -> Unit
            }
        }

        // The static onUnpairConnection hook runs on every call, even when there was no session to
        // remove.
        onUnpairConnection()

        // The status listener hears onDisconnected and then onUnpaired only when the preferences
        // were actually cleared; a false result sends neither.
        if (isSessionRemoved) {
            connectionStatusListener?.onDisconnected()
            connectionStatusListener?.onUnpaired()
        }

        return isSessionRemoved
    }

    /**
     * Retrieves the current connection session data.
     *
     * @return SessionData if a valid session exists, null otherwise
     */
    fun getConnectionSession(): SessionData? {
        // Builds the session in three steps, each of which can end in null. The saved string must
        // parse as a UUID, and runCatching turns the IllegalArgumentException for text such as
        // "abc" into null. The stored type id, read as -1 when absent, must map through
        // ConnectionType.valueOf to a non-null type. Missing metadata does not void the session;
        // it just gives SessionData a null metaData.
        return connectionSharedPreferences.getString("savedUuid", null)
            ?.let { commID -> runCatching { UUID.fromString(commID) }.getOrNull() }
            ?.let { uuid ->
                ConnectionType.valueOf(
                    connectionSharedPreferences.getInt("sessionType", -1)
                )?.let { connectionType ->
                    SessionData(
                        connectionType,
                        uuid,
                        connectionSharedPreferences.getString("metaData", null)
                            ?.let { metaDataString -> MetaDataObject.valueOf(metaDataString) }
                    )
                }
            }
    }

    /**
     * Processes incoming remote transaction commands.
     * Routes the command to the appropriate transaction handler.
     *
     * @param incomeRemoteTransaction The incoming transaction command
     * @return The transaction result
     */
    private fun operate(incomeRemoteTransaction: IncomeRemoteTransaction) = runBlocking {
        // runBlocking keeps the calling thread waiting until the chosen handler's flow receives a
        // result, so the caller gets a finished OutcomeRemoteTransaction rather than a suspended
        // call. The when has no else branch, so as an expression it must cover every command
        // value, and its value is the return value.
        when (incomeRemoteTransaction.command) {
            // Each handler casts the payload to its own subtype, so a PURCHASE command carrying
            // another payload kind throws ClassCastException out of operate.
            RemoteTransactionCommand.PURCHASE -> purchase(incomeRemoteTransaction = incomeRemoteTransaction)
            RemoteTransactionCommand.REFUND -> refund(incomeRemoteTransaction = incomeRemoteTransaction)
            // reconcile and reversal have inferred return types, but each builds only
            // OutcomeRemoteTransaction values, so all four branches yield the same type.
            RemoteTransactionCommand.RECONCILE -> reconcile(incomeRemoteTransaction = incomeRemoteTransaction)
            RemoteTransactionCommand.REVERSAL -> reversal(incomeRemoteTransaction = incomeRemoteTransaction)
        }
    }


    /**
     * Processes a purchase transaction.
     *
     * @param incomeRemoteTransaction The incoming purchase transaction data
     * @return The transaction result
     */
    private suspend fun purchase(incomeRemoteTransaction: IncomeRemoteTransaction): OutcomeRemoteTransaction =
        (incomeRemoteTransaction.incomePayload as IncomePayload.PurchasePayload)
            .run {
                // A nullable StateFlow starting at null acts as a one-shot slot: a listener
                // callback writes the outcome, and the filterNotNull().first() at the end suspends
                // until that happens. Because a StateFlow keeps its latest value, a callback that
                // fires before collection starts is still seen.
                val outComeRemoteTransactionPurchaseStateFlow =
                    MutableStateFlow<OutcomeRemoteTransaction?>(null)

                // The jobId doubles as the SDK transaction id, so it must be a UUID string.
                val transactionId = runCatching {
                    UUID.fromString(incomeRemoteTransaction.jobId)
                }.getOrElse {
                    // This return leaves purchase itself, not just the lambda, because getOrElse
                    // and run are inline. For example, a jobId of "job-1" fails to parse, and the
                    // caller gets a GENERAL outcome at once without weldaRia.purchase ever being
                    // called.
                    return OutcomeRemoteTransaction(
                        jobId = incomeRemoteTransaction.jobId,
                        messageId = incomeRemoteTransaction.messageId,
                        outcomeCommand = incomeRemoteTransaction.command.id,
                        outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                        metaData = incomeRemoteTransaction.metaData,
                        outComePayload = OutComePayload.PurchasePayload(
                            purchaseStatus = OutComePayload.PurchasePayload.PurchaseStatus.GENERAL.id,
                            receiptList = null,
                            message = null
                        )
                    )
                }
                // Arguments are positional and come from the purchase payload through run. Their
                // order must match WeldaRia.purchase, and several of them share a type, so a swap
                // would still compile.
                weldaRia.purchase(
                    amount,
                    customerReferenceNumber,
                    enableReceiptUi,
                    enableReversal,
                    finishTimeOut,
                    transactionId,
                    object : PurchaseListener {

                        // Every outcome built in this class echoes jobId, messageId, command id
                        // and metaData from the request and sets the OUTCOME type, so the reply
                        // can be matched to what was sent; only the payload differs from case to
                        // case.
                        override fun onPurchaseApproved(transactionReceipts: List<TransactionReceipt>?) {
                            outComeRemoteTransactionPurchaseStateFlow.value =
                                OutcomeRemoteTransaction(
                                    jobId = incomeRemoteTransaction.jobId,
                                    messageId = incomeRemoteTransaction.messageId,
                                    outcomeCommand = incomeRemoteTransaction.command.id,
                                    outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                    metaData = incomeRemoteTransaction.metaData,
                                    outComePayload = OutComePayload.PurchasePayload(
                                        purchaseStatus = OutComePayload.PurchasePayload.PurchaseStatus.APPROVED.id,
                                        receiptList = transactionReceipts,
                                        message = null
                                    )
                                )
                        }

                        // AuthenticationFailed and PurchaseRejected keep the SDK message,
                        // InvalidStatus sends the status as text, and PurchaseDeclined keeps its
                        // receipts. GeneralFailure and any subtype not listed fall to GENERAL with
                        // neither message nor receipts.
                        override fun onPurchaseFailed(purchaseFailure: PurchaseFailure) {
                            outComeRemoteTransactionPurchaseStateFlow.value =
                                when (purchaseFailure) {
                                    is PurchaseFailure.AuthenticationFailed -> {
                                        OutcomeRemoteTransaction(
                                            jobId = incomeRemoteTransaction.jobId,
                                            messageId = incomeRemoteTransaction.messageId,
                                            outcomeCommand = incomeRemoteTransaction.command.id,
                                            outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                            metaData = incomeRemoteTransaction.metaData,
                                            outComePayload = OutComePayload.PurchasePayload(
                                                purchaseStatus = OutComePayload.PurchasePayload.PurchaseStatus.AUTHENTICATION_FAILED.id,
                                                receiptList = null,
                                                message = purchaseFailure.message
                                            )
                                        )
                                    }

                                    is PurchaseFailure.GeneralFailure -> {
                                        // GeneralFailure carries nothing forward: status GENERAL,
                                        // no receipts, no message, the same reply as the
                                        // unparsable-jobId path above.
                                        OutcomeRemoteTransaction(
                                            jobId = incomeRemoteTransaction.jobId,
                                            messageId = incomeRemoteTransaction.messageId,
                                            outcomeCommand = incomeRemoteTransaction.command.id,
                                            outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                            metaData = incomeRemoteTransaction.metaData,
                                            outComePayload = OutComePayload.PurchasePayload(
                                                purchaseStatus = OutComePayload.PurchasePayload.PurchaseStatus.GENERAL.id,
                                                receiptList = null,
                                                message = null
                                            )
                                        )
                                    }

                                    is PurchaseFailure.InvalidStatus -> {
                                        // The message is status.toString(), so the text the remote
                                        // side sees depends on how that status type renders
                                        // itself.
                                        OutcomeRemoteTransaction(
                                            jobId = incomeRemoteTransaction.jobId,
                                            messageId = incomeRemoteTransaction.messageId,
                                            outcomeCommand = incomeRemoteTransaction.command.id,
                                            outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                            metaData = incomeRemoteTransaction.metaData,
                                            outComePayload = OutComePayload.PurchasePayload(
                                                purchaseStatus = OutComePayload.PurchasePayload.PurchaseStatus.INVALID_DEVICE_STATUS.id,
                                                receiptList = null,
                                                message = purchaseFailure.status.toString()
                                            )
                                        )
                                    }

                                    is PurchaseFailure.PurchaseDeclined -> {
                                        // Declined is the only purchase failure that forwards
                                        // receipts.
                                        OutcomeRemoteTransaction(
                                            jobId = incomeRemoteTransaction.jobId,
                                            messageId = incomeRemoteTransaction.messageId,
                                            outcomeCommand = incomeRemoteTransaction.command.id,
                                            outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                            metaData = incomeRemoteTransaction.metaData,
                                            outComePayload = OutComePayload.PurchasePayload(
                                                purchaseStatus = OutComePayload.PurchasePayload.PurchaseStatus.DECLINED.id,
                                                receiptList = purchaseFailure.receipts,
                                                message = null
                                            )
                                        )
                                    }

                                    is PurchaseFailure.PurchaseRejected -> {
                                        // Rejected keeps the SDK message but sends no receipts.
                                        OutcomeRemoteTransaction(
                                            jobId = incomeRemoteTransaction.jobId,
                                            messageId = incomeRemoteTransaction.messageId,
                                            outcomeCommand = incomeRemoteTransaction.command.id,
                                            outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                            metaData = incomeRemoteTransaction.metaData,
                                            outComePayload = OutComePayload.PurchasePayload(
                                                purchaseStatus = OutComePayload.PurchasePayload.PurchaseStatus.REJECTED.id,
                                                receiptList = null,
                                                message = purchaseFailure.message
                                            )
                                        )
                                    }

                                    else -> {
                                        // Catches any PurchaseFailure subtype not named above and
                                        // reports it the same way as GeneralFailure.
                                        OutcomeRemoteTransaction(
                                            jobId = incomeRemoteTransaction.jobId,
                                            messageId = incomeRemoteTransaction.messageId,
                                            outcomeCommand = incomeRemoteTransaction.command.id,
                                            outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                            metaData = incomeRemoteTransaction.metaData,
                                            outComePayload = OutComePayload.PurchasePayload(
                                                purchaseStatus = OutComePayload.PurchasePayload.PurchaseStatus.GENERAL.id,
                                                receiptList = null,
                                                message = null
                                            )
                                        )
                                    }
                                }
                        }
                    }
                )
                // Suspends until a callback has stored a non-null outcome and returns that first
                // value; a later callback would not change what was returned. If no callback ever
                // fires, this call and the runBlocking in operate keep waiting.
                outComeRemoteTransactionPurchaseStateFlow
                    .filterNotNull()
                    .first()
            }

    /**
     * Processes a refund transaction.
     *
     * @param incomeRemoteTransaction The incoming refund transaction data
     * @return The transaction result
     */
    private suspend fun refund(incomeRemoteTransaction: IncomeRemoteTransaction): OutcomeRemoteTransaction =
        (incomeRemoteTransaction.incomePayload as IncomePayload.RefundPayload)
            .run {
                // Same one-shot slot as in purchase: the refund listener fills it, and the end of
                // the block waits for it.
                val outComeRemoteTransactionRefundStateFlow =
                    MutableStateFlow<OutcomeRemoteTransaction?>(null)

                // As in purchase, the jobId becomes the SDK transaction id and must parse as a
                // UUID; transactionUuid from the payload is a separate argument and is not checked
                // here.
                val transactionId = runCatching {
                    UUID.fromString(incomeRemoteTransaction.jobId)
                }.getOrElse {
                    // Non-local return out of refund with a GENERAL refund status when jobId is
                    // not a UUID; weldaRia.refund is not called.
                    return OutcomeRemoteTransaction(
                        jobId = incomeRemoteTransaction.jobId,
                        messageId = incomeRemoteTransaction.messageId,
                        outcomeCommand = incomeRemoteTransaction.command.id,
                        outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                        metaData = incomeRemoteTransaction.metaData,
                        outComePayload = OutComePayload.RefundPayload(
                            refundStatus = OutComePayload.RefundPayload.RefundStatus.GENERAL.id,
                            receiptList = null,
                            message = null
                        )
                    )
                }

                // Positional arguments from the refund payload. The order must match
                // WeldaRia.refund, and adminPin goes in second to last, before the listener.
                weldaRia.refund(
                    amount,
                    transactionUuid,
                    customerReferenceNumber,
                    enableReceiptUi,
                    enableReversal,
                    enableEditableRefundAmountUi,
                    finishTimeOut,
                    transactionId,
                    adminPin,
                    object : RefundListener {
                        // Approval forwards the SDK receipts unchanged, which may be null because
                        // the parameter is nullable.
                        override fun onRefundApproved(transactionReceipts: List<TransactionReceipt>?) {
                            outComeRemoteTransactionRefundStateFlow.value =
                                OutcomeRemoteTransaction(
                                    jobId = incomeRemoteTransaction.jobId,
                                    messageId = incomeRemoteTransaction.messageId,
                                    outcomeCommand = incomeRemoteTransaction.command.id,
                                    outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                    metaData = incomeRemoteTransaction.metaData,
                                    outComePayload = OutComePayload.RefundPayload(
                                        refundStatus = OutComePayload.RefundPayload.RefundStatus.APPROVED.id,
                                        receiptList = transactionReceipts,
                                        message = null
                                    )
                                )
                        }

                        // Refund failures map much as purchase failures do, with two differences:
                        // AuthenticationFailed sends no message here, and InvalidAdminPin is
                        // reported as GENERAL with the failure class name as its message.
                        override fun onRefundFailed(refundFailure: RefundFailure) {
                            outComeRemoteTransactionRefundStateFlow.value = when (refundFailure) {
                                is RefundFailure.AuthenticationFailed -> {
                                    // Unlike the purchase mapping, the authentication failure
                                    // message is not forwarded for refunds.
                                    OutcomeRemoteTransaction(
                                        jobId = incomeRemoteTransaction.jobId,
                                        messageId = incomeRemoteTransaction.messageId,
                                        outcomeCommand = incomeRemoteTransaction.command.id,
                                        outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                        metaData = incomeRemoteTransaction.metaData,
                                        outComePayload = OutComePayload.RefundPayload(
                                            refundStatus = OutComePayload.RefundPayload.RefundStatus.AUTHENTICATION_FAILED.id,
                                            receiptList = null,
                                            message = null
                                        )
                                    )
                                }

                                is RefundFailure.GeneralFailure -> {
                                    OutcomeRemoteTransaction(
                                        jobId = incomeRemoteTransaction.jobId,
                                        messageId = incomeRemoteTransaction.messageId,
                                        outcomeCommand = incomeRemoteTransaction.command.id,
                                        outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                        metaData = incomeRemoteTransaction.metaData,
                                        outComePayload = OutComePayload.RefundPayload(
                                            refundStatus = OutComePayload.RefundPayload.RefundStatus.GENERAL.id,
                                            receiptList = null,
                                            message = null
                                        )
                                    )
                                }

                                is RefundFailure.InvalidStatus -> {
                                    // The status text comes from toString() of the reported
                                    // status, as in purchase.
                                    OutcomeRemoteTransaction(
                                        jobId = incomeRemoteTransaction.jobId,
                                        messageId = incomeRemoteTransaction.messageId,
                                        outcomeCommand = incomeRemoteTransaction.command.id,
                                        outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                        metaData = incomeRemoteTransaction.metaData,
                                        outComePayload = OutComePayload.RefundPayload(
                                            refundStatus = OutComePayload.RefundPayload.RefundStatus.INVALID_DEVICE_STATUS.id,
                                            receiptList = null,
                                            message = refundFailure.status.toString()
                                        )
                                    )
                                }

                                is RefundFailure.RefundDeclined -> {
                                    // Declined refunds forward their receipts, as declined
                                    // purchases do.
                                    OutcomeRemoteTransaction(
                                        jobId = incomeRemoteTransaction.jobId,
                                        messageId = incomeRemoteTransaction.messageId,
                                        outcomeCommand = incomeRemoteTransaction.command.id,
                                        outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                        metaData = incomeRemoteTransaction.metaData,
                                        outComePayload = OutComePayload.RefundPayload(
                                            refundStatus = OutComePayload.RefundPayload.RefundStatus.DECLINED.id,
                                            receiptList = refundFailure.receipts,
                                            message = null
                                        )
                                    )
                                }

                                is RefundFailure.RefundRejected -> {
                                    // Rejected keeps the SDK message and sends no receipts.
                                    OutcomeRemoteTransaction(
                                        jobId = incomeRemoteTransaction.jobId,
                                        messageId = incomeRemoteTransaction.messageId,
                                        outcomeCommand = incomeRemoteTransaction.command.id,
                                        outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                        metaData = incomeRemoteTransaction.metaData,
                                        outComePayload = OutComePayload.RefundPayload(
                                            refundStatus = OutComePayload.RefundPayload.RefundStatus.REJECTED.id,
                                            receiptList = null,
                                            message = refundFailure.message
                                        )
                                    )
                                }

                                is RefundFailure.InvalidAdminPin -> {
                                    // simpleName of a nested class gives only its own name, e.g.
                                    // "InvalidAdminPin" without the RefundFailure prefix. The
                                    // status stays GENERAL, so only this message tells the case
                                    // apart from a general failure.
                                    OutcomeRemoteTransaction(
                                        jobId = incomeRemoteTransaction.jobId,
                                        messageId = incomeRemoteTransaction.messageId,
                                        outcomeCommand = incomeRemoteTransaction.command.id,
                                        outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                        metaData = incomeRemoteTransaction.metaData,
                                        outComePayload = OutComePayload.RefundPayload(
                                            refundStatus = OutComePayload.RefundPayload.RefundStatus.GENERAL.id,
                                            receiptList = null,
                                            message = refundFailure::class.java.simpleName
                                        )
                                    )
                                }

                                else -> {
                                    // Catches any RefundFailure subtype not named above and
                                    // reports plain GENERAL.
                                    OutcomeRemoteTransaction(
                                        jobId = incomeRemoteTransaction.jobId,
                                        messageId = incomeRemoteTransaction.messageId,
                                        outcomeCommand = incomeRemoteTransaction.command.id,
                                        outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                        metaData = incomeRemoteTransaction.metaData,
                                        outComePayload = OutComePayload.RefundPayload(
                                            refundStatus = OutComePayload.RefundPayload.RefundStatus.GENERAL.id,
                                            receiptList = null,
                                            message = null
                                        )
                                    )
                                }
                            }
                        }
                    }
                )
                // Waits for the first non-null refund outcome, exactly as the end of purchase
                // does.
                outComeRemoteTransactionRefundStateFlow
                    .filterNotNull()
                    .first()
            }

    /**
     * Processes a reconcile transaction.
     *
     * @param incomeRemoteTransaction The incoming reconcile transaction data
     * @return The transaction result
     */
    private suspend fun reconcile(incomeRemoteTransaction: IncomeRemoteTransaction) =
        (incomeRemoteTransaction.incomePayload as IncomePayload.ReconcilePayload)
            .run {
                // Reconcile takes no transaction id, so unlike purchase and refund there is no
                // jobId parsing and no early return; any jobId is echoed back as is.
                val outComeRemoteTransactionReconcileStateFlow =
                    MutableStateFlow<OutcomeRemoteTransaction?>(null)
                // Positional arguments come from the reconcile payload through run and must follow
                // the order of WeldaRia.reconcile.
                weldaRia.reconcile(
                    enableReceiptUi,
                    adminPin,
                    finishTimeOut,
                    object : ReconcileListener {
                        override fun onReconcileFinished(reconciliationReceipt: ReconciliationReceipt?) {

                            // Null anywhere in the chain counts as not balanced. A null receipt
                            // yields NOT_BALANCED with reconcileReceipt null, while an
                            // is_balanced() value of true yields BALANCED.
                            val isBalanced = reconciliationReceipt
                                ?.is_balanced()
                                ?.value ?: false

                            // The receipt goes back whatever the balance, so a NOT_BALANCED reply
                            // still carries it when the SDK supplied one.
                            outComeRemoteTransactionReconcileStateFlow.value =
                                OutcomeRemoteTransaction(
                                    jobId = incomeRemoteTransaction.jobId,
                                    messageId = incomeRemoteTransaction.messageId,
                                    outcomeCommand = incomeRemoteTransaction.command.id,
                                    outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                    metaData = incomeRemoteTransaction.metaData,
                                    outComePayload = OutComePayload.ReconcilePayload(
                                        reconcileStatus = if (isBalanced) {
                                            OutComePayload.ReconcilePayload.ReconcileStatus.BALANCED
                                        } else {
                                            OutComePayload.ReconcilePayload.ReconcileStatus.NOT_BALANCED
                                        }.id,
                                        reconcileReceipt = reconciliationReceipt,
                                        message = null
                                    )
                                )
                        }

                        // FailureMessage maps to REJECTED and keeps its message,
                        // AuthenticationFailed also keeps its message, InvalidStatus sends the
                        // status text, and InvalidAdminPin sends its class name under GENERAL.
                        override fun onReconcileFailed(reconcileFailure: ReconcileFailure) {
                            outComeRemoteTransactionReconcileStateFlow.value = when (reconcileFailure) {
                                is ReconcileFailure.AuthenticationFailed -> {
                                    OutcomeRemoteTransaction(
                                        jobId = incomeRemoteTransaction.jobId,
                                        messageId = incomeRemoteTransaction.messageId,
                                        outcomeCommand = incomeRemoteTransaction.command.id,
                                        outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                        metaData = incomeRemoteTransaction.metaData,
                                        outComePayload = OutComePayload.ReconcilePayload(
                                            reconcileStatus = OutComePayload.ReconcilePayload.ReconcileStatus.AUTHENTICATION_FAILED.id,
                                            reconcileReceipt = null,
                                            message = reconcileFailure.message
                                        )
                                    )
                                }

                                is ReconcileFailure.FailureMessage -> {
                                    // FailureMessage is reported as REJECTED with the SDK's
                                    // message text.
                                    OutcomeRemoteTransaction(
                                        jobId = incomeRemoteTransaction.jobId,
                                        messageId = incomeRemoteTransaction.messageId,
                                        outcomeCommand = incomeRemoteTransaction.command.id,
                                        outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                        metaData = incomeRemoteTransaction.metaData,
                                        outComePayload = OutComePayload.ReconcilePayload(
                                            reconcileStatus = OutComePayload.ReconcilePayload.ReconcileStatus.REJECTED.id,
                                            reconcileReceipt = null,
                                            message = reconcileFailure.message
                                        )
                                    )
                                }

                                is ReconcileFailure.GeneralFailure -> {
                                    OutcomeRemoteTransaction(
                                        jobId = incomeRemoteTransaction.jobId,
                                        messageId = incomeRemoteTransaction.messageId,
                                        outcomeCommand = incomeRemoteTransaction.command.id,
                                        outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                        metaData = incomeRemoteTransaction.metaData,
                                        outComePayload = OutComePayload.ReconcilePayload(
                                            reconcileStatus = OutComePayload.ReconcilePayload.ReconcileStatus.GENERAL.id,
                                            reconcileReceipt = null,
                                            message = null
                                        )
                                    )
                                }

                                is ReconcileFailure.InvalidStatus -> {
                                    // The status text again comes from toString() of the reported
                                    // status.
                                    OutcomeRemoteTransaction(
                                        jobId = incomeRemoteTransaction.jobId,
                                        messageId = incomeRemoteTransaction.messageId,
                                        outcomeCommand = incomeRemoteTransaction.command.id,
                                        outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                        metaData = incomeRemoteTransaction.metaData,
                                        outComePayload = OutComePayload.ReconcilePayload(
                                            reconcileStatus = OutComePayload.ReconcilePayload.ReconcileStatus.INVALID_DEVICE_STATUS.id,
                                            reconcileReceipt = null,
                                            message = reconcileFailure.status.toString()
                                        )
                                    )
                                }

                                is ReconcileFailure.InvalidAdminPin -> {
                                    // javaClass.simpleName gives the same text as the
                                    // ::class.java.simpleName used in refund, so both report the
                                    // admin-PIN case alike.
                                    OutcomeRemoteTransaction(
                                        jobId = incomeRemoteTransaction.jobId,
                                        messageId = incomeRemoteTransaction.messageId,
                                        outcomeCommand = incomeRemoteTransaction.command.id,
                                        outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                        metaData = incomeRemoteTransaction.metaData,
                                        outComePayload = OutComePayload.ReconcilePayload(
                                            reconcileStatus = OutComePayload.ReconcilePayload.ReconcileStatus.GENERAL.id,
                                            reconcileReceipt = null,
                                            message = reconcileFailure.javaClass.simpleName
                                        )
                                    )
                                }

                                else -> {
                                    // Catches any ReconcileFailure subtype not named above and
                                    // reports plain GENERAL.
                                    OutcomeRemoteTransaction(
                                        jobId = incomeRemoteTransaction.jobId,
                                        messageId = incomeRemoteTransaction.messageId,
                                        outcomeCommand = incomeRemoteTransaction.command.id,
                                        outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                        metaData = incomeRemoteTransaction.metaData,
                                        outComePayload = OutComePayload.ReconcilePayload(
                                            reconcileStatus = OutComePayload.ReconcilePayload.ReconcileStatus.GENERAL.id,
                                            reconcileReceipt = null,
                                            message = null
                                        )
                                    )
                                }
                            }
                        }

                    }
                )
                // Returns the first non-null reconcile outcome once one of the two callbacks has
                // run.
                outComeRemoteTransactionReconcileStateFlow
                    .filterNotNull()
                    .first()
            }

    /**
     * Processes a reversal transaction.
     *
     * @param incomeRemoteTransaction The incoming reversal transaction data
     * @return The transaction result
     */
    private suspend fun reversal(incomeRemoteTransaction: IncomeRemoteTransaction) =
        (incomeRemoteTransaction.incomePayload as IncomePayload.ReversalPayload)
            .run {
                // Reversal also skips the jobId check; the SDK gets transactionUuid from the
                // payload and no id derived from jobId.
                val outComeRemoteTransactionReversalStateFlow =
                    MutableStateFlow<OutcomeRemoteTransaction?>(null)

                weldaRia.reverse(
                    transactionUuid,
                    enableReceiptUi,
                    finishTimeOut,
                    object : ReversalListener {
                        // Success reports FINISHED rather than APPROVED and forwards whatever
                        // receipts the SDK gave, possibly null.
                        override fun onReversalFinished(transactionReceipts: List<TransactionReceipt>?) {
                            outComeRemoteTransactionReversalStateFlow.value = OutcomeRemoteTransaction(
                                jobId = incomeRemoteTransaction.jobId,
                                messageId = incomeRemoteTransaction.messageId,
                                outcomeCommand = incomeRemoteTransaction.command.id,
                                outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                metaData = incomeRemoteTransaction.metaData,
                                outComePayload = OutComePayload.ReversalPayload(
                                    reversalStatus = OutComePayload.ReversalPayload.ReversalStatus.FINISHED.id,
                                    receiptList = transactionReceipts,
                                    message = null
                                )
                            )
                        }

                        // Mapping follows reconcile: FailureMessage becomes REJECTED,
                        // AuthenticationFailed and FailureMessage keep their message,
                        // InvalidStatus sends the status text, and the rest is GENERAL. There is
                        // no admin-PIN branch, since reverse is given no PIN.
                        override fun onReversalFailed(reversalFailure: ReversalFailure) {
                            outComeRemoteTransactionReversalStateFlow.value =
                                when (reversalFailure) {
                                    is ReversalFailure.AuthenticationFailed -> {
                                        OutcomeRemoteTransaction(
                                            jobId = incomeRemoteTransaction.jobId,
                                            messageId = incomeRemoteTransaction.messageId,
                                            outcomeCommand = incomeRemoteTransaction.command.id,
                                            outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                            metaData = incomeRemoteTransaction.metaData,
                                            outComePayload = OutComePayload.ReversalPayload(
                                                reversalStatus = OutComePayload.ReversalPayload.ReversalStatus.AUTHENTICATION_FAILED.id,
                                                receiptList = null,
                                                message = reversalFailure.message
                                            )
                                        )
                                    }

                                    is ReversalFailure.FailureMessage -> {
                                        // As in reconcile, a FailureMessage maps to REJECTED
                                        // carrying its text.
                                        OutcomeRemoteTransaction(
                                            jobId = incomeRemoteTransaction.jobId,
                                            messageId = incomeRemoteTransaction.messageId,
                                            outcomeCommand = incomeRemoteTransaction.command.id,
                                            outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                            metaData = incomeRemoteTransaction.metaData,
                                            outComePayload = OutComePayload.ReversalPayload(
                                                reversalStatus = OutComePayload.ReversalPayload.ReversalStatus.REJECTED.id,
                                                receiptList = null,
                                                message = reversalFailure.message
                                            )
                                        )
                                    }

                                    is ReversalFailure.GeneralFailure -> {
                                        OutcomeRemoteTransaction(
                                            jobId = incomeRemoteTransaction.jobId,
                                            messageId = incomeRemoteTransaction.messageId,
                                            outcomeCommand = incomeRemoteTransaction.command.id,
                                            outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                            metaData = incomeRemoteTransaction.metaData,
                                            outComePayload = OutComePayload.ReversalPayload(
                                                reversalStatus = OutComePayload.ReversalPayload.ReversalStatus.GENERAL.id,
                                                receiptList = null,
                                                message = null
                                            )
                                        )
                                    }

                                    is ReversalFailure.InvalidStatus -> {
                                        OutcomeRemoteTransaction(
                                            jobId = incomeRemoteTransaction.jobId,
                                            messageId = incomeRemoteTransaction.messageId,
                                            outcomeCommand = incomeRemoteTransaction.command.id,
                                            outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                            metaData = incomeRemoteTransaction.metaData,
                                            outComePayload = OutComePayload.ReversalPayload(
                                                reversalStatus = OutComePayload.ReversalPayload.ReversalStatus.INVALID_DEVICE_STATUS.id,
                                                receiptList = null,
                                                message = reversalFailure.status.toString()
                                            )
                                        )
                                    }

                                    else -> {
                                        // Catches any ReversalFailure subtype not named above and
                                        // reports plain GENERAL.
                                        OutcomeRemoteTransaction(
                                            jobId = incomeRemoteTransaction.jobId,
                                            messageId = incomeRemoteTransaction.messageId,
                                            outcomeCommand = incomeRemoteTransaction.command.id,
                                            outcomeCommandType = RemoteTransactionCommandType.OUTCOME.id,
                                            metaData = incomeRemoteTransaction.metaData,
                                            outComePayload = OutComePayload.ReversalPayload(
                                                reversalStatus = OutComePayload.ReversalPayload.ReversalStatus.GENERAL.id,
                                                receiptList = null,
                                                message = null
                                            )
                                        )
                                    }
                                }
                        }
                    }
                )
                // The reversal result reaches operate only after one of the two callbacks above
                // has stored it.
                outComeRemoteTransactionReversalStateFlow
                    .filterNotNull()
                    .first()
            }
}
