package ru.solsato.graphit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Заголовок экрана входящего звонка
internal val incomingCallTitle: @Composable () -> Unit = {
    Text("Входящий звонок", color = Color.White)
}

// Содержимое кнопки «Ответить»
internal val answerButtonContent: @Composable RowScope.() -> Unit = {
    Text("Ответить", color = Color.White)
}

// Содержимое кнопки «Отклонить»
internal val declineButtonContent: @Composable RowScope.() -> Unit = {
    Text("Отклонить", color = Color.White)
}
