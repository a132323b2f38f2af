/*
 * Captures MutableMap<String, String> for Gson, keeping its generic types at runtime.
 */
package ru.solsato.graphit

import com.google.gson.reflect.TypeToken

class CustomNamesTypeToken : TypeToken<MutableMap<String, String>>()
