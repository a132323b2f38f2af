/*
 * Holds reusable composable lambdas with the labels and headings of an app-update dialog, covering
 * a mandatory-update warning, update, skip, later, cancel and install actions, and the downloading
 * and download-complete states. The RowScope-receiver lambdas match row-scoped content slots such
 * as Material3 button content, while the plain ones suit title or text slots. Each is a top-level
 * val, so its lambda is created once and reused on every recomposition.
 */
package ru.solsato.graphit.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only this lambda adds padding (8dp horizontal, 4dp vertical).
 */
val warningText: @Composable () -> Unit = {
    Text(
        text = "⚠️ Это обязательное обновление",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.Red,
        fontSize = 13.sp
    )
}

val updateNowButton: @Composable RowScope.() -> Unit = {
    Text("Обновить сейчас")
}

val skipButton: @Composable RowScope.() -> Unit = {
    Text("Пропустить")
}

val laterButton: @Composable RowScope.() -> Unit = {
    Text("Позже")
}

val mandatoryUpdateText: @Composable RowScope.() -> Unit = {
    Text("Обязательное обновление")
}

val downloadingTitle: @Composable () -> Unit = {
    Text(
        text = "Скачивание обновления",
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium
    )
}

val cancelDownloadButton: @Composable RowScope.() -> Unit = {
    Text("Отменить скачивание")
}

val downloadCompleteText: @Composable () -> Unit = {
    Text(
        text = "Скачивание завершено",
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * At 0.9 alpha, this body text sits slightly dimmer than the full-white titles.
 */
val readyToInstallText: @Composable () -> Unit = {
    Text(
        text = "Обновление готово к установке. Установить сейчас?",
        color = Color.White.copy(alpha = 0.9f),
        fontSize = 14.sp
    )
}

val installButton: @Composable RowScope.() -> Unit = {
    Text("Установить")
}

/**
 * Unlike laterButton, this lowers white to 0.7 alpha.
 */
val laterDimmedButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "Позже",
        color = Color.White.copy(alpha = 0.7f)
    )
}
