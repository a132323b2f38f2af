package ru.solsato.graphit.screens

// Default content type for the chat items
private val ChatsDefaultContentType: (Any?) -> Any? = { null }
