/*
 * Keeps one authenticated WebSocket to the server, turns each incoming JSON event into a typed
 * WsMessage published on a shared flow, and sends JSON events for calls, read receipts, avatar
 * changes and deletions. connect() opens the socket with a bearer token, and its listener updates
 * the connection flags and schedules delayed reconnects after a failure or an abnormal close. A
 * generation counter turns callbacks from replaced sockets into no-ops. Text frames pass through
 * handleIncomingMessage, which dispatches on the "type" field. The send methods do nothing unless
 * isConnected is true, and disconnect() resets all state.
 */
package ru.solsato.graphit

import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

object WebSocketManager {
    private const val TAG = "WebSocket"
    private var webSocket: WebSocket? = null
    /**
     * A read timeout of zero lets an idle socket stay open however long the server is silent. The
     * 30-second ping interval makes OkHttp probe the link, so a dead connection shows up as
     * onFailure instead of hanging.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()

    /**
     * With default arguments the flow has no replay and no buffer. emit suspends until every
     * current subscriber has taken the value, and an event emitted while nobody collects is lost.
     */
    internal val _messages = MutableSharedFlow<WsMessage>()
    val messages: SharedFlow<WsMessage> = _messages.asSharedFlow()

    /**
     * Set only by onOpen of the current socket generation. Cleared by failure, by close and by
     * disconnect(); every send method checks it first.
     */
    var isConnected = false
        private set

    /**
     * True from the start of connect() until the socket opens or fails. Together with isConnected
     * it turns repeated connect() calls into no-ops.
     */
    private var isConnecting = false

    /**
     * Counts reconnects since the last successful open. onOpen and disconnect() reset it, and it
     * feeds the backoff delay.
     */
    private var reconnectAttempts = 0
    private const val maxReconnectAttempts = 10

    /**
     * Grows with each connect() and disconnect(), so callbacks and retries of an older socket see
     * another value and do nothing.
     */
    @Volatile private var connection = 0

    /**
     * Receives callId, from and fromName in that order. It is called on the OkHttp listener
     * thread, not on the main thread.
     */
    var onIncomingCall: ((String, String, String) -> Unit)? = null

    /**
     * Synchronized on the object, so it cannot interleave with disconnect() or with another
     * connect() started by a retry thread.
     */
    @Synchronized
    fun connect() {
        if (isConnecting || isConnected) return
        // Without a token the method returns before setting isConnecting and schedules no retry.
        // Nothing reconnects until connect() is called again.
        val token = ApiService.getToken() ?: run {
            Log.e(TAG, "❌ No token available")
            return
        }
        isConnecting = true
        // Each socket's listener captures its own generation number and compares it with
        // connection before touching shared state.
        val id = ++connection
        Log.d(TAG, "🔌 Connecting...")

        val request = Request.Builder()
            .url(ServerConfig.wsUrl)
            .addHeader("Authorization", "Bearer $token")
            .build()
        // newWebSocket returns at once. The handshake runs in the background, and its outcome
        // arrives only through the listener callbacks below.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {

            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "✅ WebSocket connected")
                // The log line runs even for a superseded socket; only the state change is
                // skipped.
                if (id != connection) return
                isConnected = true
                isConnecting = false
                reconnectAttempts = 0
            }

            // There is no generation check here, so a frame that reaches this listener is parsed
            // and emitted even after a newer connect() or a disconnect().
            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d(TAG, "📨 Message: $text")
                handleIncomingMessage(text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "❌ WS failure: ${t.message}", t)
                if (id != connection) return
                isConnected = false
                isConnecting = false
                if (reconnectAttempts < maxReconnectAttempts) {
                    val capped = maxOf(1, reconnectAttempts)
                    // Worked delays: attempts 0 and 1 give 2 s, 2 gives 4 s, 3 gives 8 s, 4 gives
                    // 16 s, and from 5 on the value is capped at 32 s. After ten failures in a row
                    // no retry is scheduled until connect() is called from outside.
                    val delay = minOf(1L shl capped, 32L) * 1000L
                    reconnectAttempts++
                    Log.d(TAG, "⏱️ Retry #${reconnectAttempts} in ${delay / 1000}s...")
                    // The retry runs on its own thread after the delay, unless disconnect() or
                    // connect() came in between. connect() is synchronized and returns at once if
                    // another path has already started connecting or is connected, so
                    // overlapping retries cannot open a second socket.
                    Thread { Thread.sleep(delay); if (id == connection) connect() }.start()
                } else {
                    Log.e(TAG, "❌ Max retries reached, giving up")
                }
            }

            // Only logs. Flags are updated when onClosed arrives.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "🔌 WS closing: $code $reason")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "❌ WS closed: $code $reason")
                // A close started by disconnect() stops here, because disconnect() already
                // advanced connection.
                if (id != connection) return
                isConnected = false
                isConnecting = false
                // Code 1000 is a normal closure and gets no reconnect. Any other code reconnects
                // with the same backoff as onFailure, but this path does not check
                // maxReconnectAttempts.
                if (code != 1000) {
                    val capped = maxOf(1, reconnectAttempts)
                    val delay = minOf(1L shl capped, 32L) * 1000L
                    reconnectAttempts++
                    Log.d(TAG, "⏱️ Reconnecting in ${delay / 1000}s...")
                    Thread { Thread.sleep(delay); if (id == connection) connect() }.start()
                }
            }
        })
    }

    /**
     * Expects an object like {"type": ..., "data": {...}}. A missing type, data or required field
     * throws a JSONException, which the catch below logs, and the event is dropped. Types not
     * listed in the when are ignored without a log.
     */
    private fun handleIncomingMessage(text: String) {
        try {
            val json = JSONObject(text)
            val type = json.getString("type")
            val data = json.getJSONObject("data")

            when (type) {

                "new_message" -> {
                    // A message counts as encrypted only when encrypted_data is present and not
                    // JSON null. Then encrypted_key is also required. For example,
                    // {"encrypted_data": null, "text": "hi"} takes the plain branch and yields a
                    // NewMessage.
                    val isEncrypted = data.has("encrypted_data") && !data.isNull("encrypted_data")

                    if (isEncrypted) {
                        val msg = WsMessage.NewMessageV2(
                            messageId = data.getString("message_id"),
                            senderId = data.getString("sender_id"),
                            receiverId = data.getString("receiver_id"),
                            encryptedData = data.getString("encrypted_data"),
                            encryptedKey = data.getString("encrypted_key"),
                            timestamp = data.getString("timestamp")
                        )
                        // The listener thread never waits for subscribers. A new coroutine on the
                        // main dispatcher does the suspending emit. The scope is not kept
                        // anywhere, so disconnect() cannot cancel emissions still pending.
                        CoroutineScope(Dispatchers.Main).launch {
                            _messages.emit(msg)
                        }
                    } else {
                        val msg = WsMessage.NewMessage(
                            messageId = data.getString("message_id"),
                            senderId = data.getString("sender_id"),
                            receiverId = data.getString("receiver_id"),
                            text = data.getString("text"),
                            timestamp = data.getString("timestamp")
                        )
                        CoroutineScope(Dispatchers.Main).launch {
                            _messages.emit(msg)
                        }
                    }
                }

                "user_online", "user_offline" -> {
                    // Both event types map to one class, with online derived from the type string.
                    val msg = WsMessage.UserOnline(
                        userId = data.getString("user_id"),
                        online = type == "user_online"
                    )
                    CoroutineScope(Dispatchers.Main).launch { _messages.emit(msg) }
                }

                "typing" -> {
                    // org.json getBoolean also accepts the strings "true" and "false"; any other
                    // value throws and drops the event.
                    val msg = WsMessage.Typing(
                        userId = data.getString("user_id"),
                        chatWith = data.getString("chat_with"),
                        typing = data.getBoolean("typing")
                    )
                    CoroutineScope(Dispatchers.Main).launch { _messages.emit(msg) }
                }

                "message_read" -> {
                    val msg = WsMessage.MessageRead(
                        messageId = data.getString("message_id"),
                        readerId = data.getString("reader_id"),
                        senderId = data.getString("sender_id")
                    )
                    CoroutineScope(Dispatchers.Main).launch { _messages.emit(msg) }
                }

                "avatar_updated" -> {
                    val msg = WsMessage.AvatarUpdated(
                        userId = data.getString("user_id"),
                        avatarUrl = data.getString("avatar_url")
                    )
                    CoroutineScope(Dispatchers.Main).launch { _messages.emit(msg) }
                }

                "error" -> {
                    // The only branch that tolerates a missing field: an absent message becomes
                    // "Unknown error".
                    val msg = WsMessage.Error(
                        message = data.optString("message", "Unknown error")
                    )
                    CoroutineScope(Dispatchers.Main).launch { _messages.emit(msg) }
                }

                "call_incoming" -> {
                    // All three fields are read before anything is delivered. If any is missing,
                    // neither the callback nor the flow receives the call.
                    val callId = data.getString("call_id")
                    val from = data.getString("from")
                    val fromName = data.getString("from_name")
                    // The direct callback runs on the socket thread, before the flow emission
                    onIncomingCall?.invoke(callId, from, fromName)
                    val msg = WsMessage.CallIncoming(
                        callId = callId,
                        from = from,
                        fromName = fromName
                    )
                    CoroutineScope(Dispatchers.Main).launch { _messages.emit(msg) }
                }

                "call_accept" -> {
                    val msg = WsMessage.CallAccept(
                        callId = data.getString("call_id"),
                        from = data.getString("from"),
                        to = data.getString("to")
                    )
                    CoroutineScope(Dispatchers.Main).launch { _messages.emit(msg) }
                }

                "call_answer" -> {
                    val msg = WsMessage.CallAnswer(
                        callId = data.getString("call_id"),
                        from = data.getString("from"),
                        to = data.getString("to"),
                        sdp = data.getString("sdp")
                    )
                    CoroutineScope(Dispatchers.Main).launch { _messages.emit(msg) }
                }

                "call_hangup" -> {
                    val msg = WsMessage.CallHangup(
                        callId = data.getString("call_id"),
                        from = data.getString("from"),
                        to = data.getString("to")
                    )
                    CoroutineScope(Dispatchers.Main).launch { _messages.emit(msg) }
                }

                "call_reject" -> {
                    val msg = WsMessage.CallReject(
                        callId = data.getString("call_id"),
                        from = data.getString("from"),
                        to = data.getString("to")
                    )
                    CoroutineScope(Dispatchers.Main).launch { _messages.emit(msg) }
                }

                "ice_candidate" -> {
                    // sdp_mid must be present as a string, and sdp_mline_index must be numeric.
                    // These match the fields sendIceCandidate writes.
                    val msg = WsMessage.IceCandidate(
                        callId = data.getString("call_id"),
                        from = data.getString("from"),
                        to = data.getString("to"),
                        candidate = data.getString("candidate"),
                        sdpMid = data.getString("sdp_mid"),
                        sdpMlineIndex = data.getInt("sdp_mline_index")
                    )
                    CoroutineScope(Dispatchers.Main).launch { _messages.emit(msg) }
                }

                "message_deleted" -> {
                    // The array is looked up again for each element. An empty array gives an empty
                    // list, and ["a","b"] gives listOf("a", "b").
                    val list = (0 until data.getJSONArray("message_ids").length()).map { i ->
                        data.getJSONArray("message_ids").getString(i)
                    }
                    val msg = WsMessage.MessageDeleted(
                        messageIds = list,
                        chatId = data.getString("chat_id"),
                        deletedBy = data.getString("deleted_by")
                    )
                    CoroutineScope(Dispatchers.Main).launch { _messages.emit(msg) }
                }

                "chat_deleted" -> {
                    val msg = WsMessage.ChatDeleted(
                        chatId = data.getString("chat_id"),
                        deletedBy = data.getString("deleted_by")
                    )
                    CoroutineScope(Dispatchers.Main).launch { _messages.emit(msg) }
                }

                "call_offer" -> {
                    val msg = WsMessage.CallOffer(
                        callId = data.getString("call_id"),
                        from = data.getString("from"),
                        to = data.getString("to"),
                        sdp = data.getString("sdp")
                    )
                    CoroutineScope(Dispatchers.Main).launch { _messages.emit(msg) }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Parse error", e)
        }
    }

    /**
     * Like the other send methods, it builds nested maps that Gson serializes to {"type": ...,
     * "data": {...}}. When no current user id is available, "from" is sent as an empty string.
     */
    fun sendCallOffer(callId:String, toUserId: String, sdp: String) {
        if (!isConnected) return
        val msg = mapOf(
            "type" to "call_offer",
            "data" to mapOf(
                "call_id" to callId,
                "from" to (ApiService.getCurrentUserId() ?: ""),
                "to" to toUserId,
                "sdp" to sdp
            )
        )
        webSocket?.send(gson.toJson(msg))
        Log.d(TAG, "📞 Call offer sent")
    }

    /**
     * The fields match what handleIncomingMessage reads for an incoming call_answer, so both sides
     * of the signaling use one shape.
     */
    fun sendCallAnswer(callId:String, toUserId: String, sdp: String) {
        if (!isConnected) return
        val msg = mapOf(
            "type" to "call_answer",
            "data" to mapOf(
                "call_id" to callId,
                "from" to (ApiService.getCurrentUserId() ?: ""),
                "to" to toUserId,
                "sdp" to sdp
            )
        )
        webSocket?.send(gson.toJson(msg))
        Log.d(TAG, "📞 Call answer sent")
    }

    /**
     * sdpMlineIndex goes out as a JSON number, the form getInt expects on the receiving side.
     */
    fun sendIceCandidate(callId:String, toUserId: String, candidate: String, sdpMid: String, sdpMlineIndex: Int) {
        if (!isConnected) return
        val msg = mapOf(
            "type" to "ice_candidate",
            "data" to mapOf(
                "call_id" to callId,
                "from" to (ApiService.getCurrentUserId() ?: ""),
                "to" to toUserId,
                "candidate" to candidate,
                "sdp_mid" to sdpMid,
                "sdp_mline_index" to sdpMlineIndex
            )
        )
        webSocket?.send(gson.toJson(msg))
        Log.d(TAG, "🧊 ICE candidate sent")
    }

    /**
     * Hangup, accept and reject all carry only call_id, from and to.
     */
    fun sendCallHangup(callId:String, toUserId: String) {
        if (!isConnected) return
        val msg = mapOf(
            "type" to "call_hangup",
            "data" to mapOf(
                "call_id" to callId,
                "from" to (ApiService.getCurrentUserId() ?: ""),
                "to" to toUserId
            )
        )
        webSocket?.send(gson.toJson(msg))
        Log.d(TAG, "📞 Hangup sent")
    }
    /**
     * Unlike hangup, nothing is logged after sending.
     */
    fun sendCallAccept(callId:String, toUserId: String) {
        if (!isConnected) return
        val msg = mapOf(
            "type" to "call_accept",
            "data" to mapOf(
                "call_id" to callId,
                "from" to (ApiService.getCurrentUserId() ?: ""),
                "to" to toUserId
            )
        )
        webSocket?.send(gson.toJson(msg))
    }
    fun sendCallReject(callId:String, toUserId: String) {
        if (!isConnected) return
        val msg = mapOf(
            "type" to "call_reject",
            "data" to mapOf(
                "call_id" to callId,
                "from" to (ApiService.getCurrentUserId() ?: ""),
                "to" to toUserId
            )
        )
        webSocket?.send(gson.toJson(msg))
    }

    /**
     * The current user is sent as the reader. The sender id lets the server route the receipt
     * back, matching the message_read event parsed above.
     */
    fun markAsRead(messageId: String, senderId: String) {
        if (!isConnected) return
        val msg = mapOf(
            "type" to "message_read",
            "data" to mapOf(
                "message_id" to messageId,
                "reader_id" to (ApiService.getCurrentUserId() ?: ""),
                "sender_id" to senderId
            )
        )
        webSocket?.send(gson.toJson(msg))
    }

    /**
     * Synchronized with connect(), so a retry thread that wakes during this call either runs
     * before the counter changes or sees the new value and stops.
     */
    @Synchronized
    fun disconnect() {
        Log.d(TAG, "🛑 Disconnecting...")
        // The closed socket's later callbacks and any pending retry are ignored from here on. The
        // socket field is cleared at once.
        connection++
        webSocket?.close(1000, "Normal closure")
        // The field is cleared right after close() starts the closing handshake. Sends made after
        // this point find no socket, and isConnected is false anyway.
        webSocket = null
        isConnected = false
        isConnecting = false
        // The next connect() starts its backoff from the shortest delay again.
        reconnectAttempts = 0
    }

    /**
     * The user id comes from the caller, not from the current session, and the event has the same
     * shape that handleIncomingMessage reads for avatar_updated.
     */
    fun notifyAvatarUpdated(userId: String, avatarUrl: String) {
        if (!isConnected) return
        val msg = mapOf(
            "type" to "avatar_updated",
            "data" to mapOf(
                "user_id" to userId,
                "avatar_url" to avatarUrl
            )
        )
        webSocket?.send(gson.toJson(msg))
    }
    /**
     * Gson writes messageIds as a JSON array, matching the getJSONArray read on receipt.
     * deleted_by is the current user, or an empty string when none is available.
     */
    fun notifyMessageDeleted(
        messageIds: List<String>,
        chatId: String
    ) {
        if (!isConnected) return

        val msg = mapOf(
            "type" to "message_deleted",
            "data" to mapOf(
                "message_ids" to messageIds,
                "chat_id" to chatId,
                "deleted_by" to (ApiService.getCurrentUserId() ?: "")
            )
        )

        webSocket?.send(gson.toJson(msg))
    }
}
