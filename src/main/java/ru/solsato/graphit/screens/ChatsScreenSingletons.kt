/*
 * Holds shared white text slots for the chats screen's top bar as composable lambdas stored once.
 */
package ru.solsato.graphit.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ChatsScreenSingletons {
    val chatsTitle = @Composable { 
        Text(
            text = "Чаты",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        )
    }
    val deleteChatTitle = @Composable { Text("Удалить чат", color = Color.White) }
    /**
     * The RowScope receiver lets this lambda fill slots typed as row content, such as a button's
     * content.
     */
    val cancelText: @Composable RowScope.() -> Unit = { Text("Отмена", color = Color.White) }
}
