package ru.solsato.graphit

import android.content.Context

/**
 * The one server address setting (R.string.server_url); every host the app talks to derives from
 * it.
 */
object ServerConfig {
    lateinit var baseUrl: String

    /** Loads the address from resources unless it was already set (tests set it first). */
    fun init(context: Context) {
        if (!::baseUrl.isInitialized) baseUrl = context.getString(R.string.server_url).trimEnd('/')
    }

    val wsUrl: String get() = baseUrl.replaceFirst("http", "ws") + "/ws"
}
