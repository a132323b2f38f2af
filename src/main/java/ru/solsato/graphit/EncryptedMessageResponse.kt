package ru.solsato.graphit

import org.json.JSONException
import org.json.JSONObject

/**
 * Data class for encrypted message responses from the server
 */
data class EncryptedMessageResponse(
    val id: String,
    val sender_id: String,
    val receiver_id: String,
    val encrypted_data: String,
    val encrypted_key: String,
    val timestamp: String,
    val is_read: Boolean
) {
    companion object {
        /**
         * Creates an EncryptedMessageResponse object from a JSON object
         *
         * @param json JSON object containing encrypted message data
         * @return EncryptedMessageResponse object
         */
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): EncryptedMessageResponse {
            // Every key is required: a missing key or a non-boolean "is_read" throws
            // JSONException, so a partial server object fails as a whole instead of getting
            // default values. Property names mirror the JSON keys exactly.
            return EncryptedMessageResponse(
                id = json.getString("id"),
                sender_id = json.getString("sender_id"),
                receiver_id = json.getString("receiver_id"),
                encrypted_data = json.getString("encrypted_data"),
                encrypted_key = json.getString("encrypted_key"),
                timestamp = json.getString("timestamp"),
                is_read = json.getBoolean("is_read")
            )
        }
    }
}
