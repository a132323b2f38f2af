package ru.solsato.graphit.screens

// Default content type for the search result items
private val UsersDefaultContentType: (Any?) -> Any? = { null }
