/*
 * Supplies a ViewModelProvider with ChatsViewModel instances built from the held Context.
 */
package ru.solsato.graphit

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ChatsViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ChatsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ChatsViewModel(context) as T
        }
        // Other requested classes fail here rather than receiving a wrongly typed instance.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
