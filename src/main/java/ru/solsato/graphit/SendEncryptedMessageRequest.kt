package ru.solsato.graphit

// Сообщение

data class SendEncryptedMessageRequest(
    val receiver_id: String,
    val encrypted_data: String,
    val encrypted_key: String
)
