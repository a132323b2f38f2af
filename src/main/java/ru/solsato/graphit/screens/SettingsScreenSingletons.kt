/*
 * Keeps reusable Compose content lambdas for the settings screen as fields of a singleton object.
 * Each lambda is created once, when the object is first accessed, and captures no state, so every
 * caller gets the same instance. The RowScope-receiver lambdas match the content-slot shape of
 * Material 3 buttons. The plain lambdas suit title, text or icon slots.
 */
package ru.solsato.graphit.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.solsato.graphit.ui.theme.graphBlue

/**
 * Composable content slots used by the settings screen: button rows, icons and alert texts.
 */
object SettingsScreenSingletons {

    /**
     * Sets no colour on the text, so the label takes whatever content colour the enclosing
     * composable provides. Only the icon is forced to graphBlue.
     */
    val changePhotoContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.CameraAlt, null, modifier = Modifier.size(16.dp), tint = graphBlue)
        Spacer(Modifier.width(6.dp))
        Text("Изменить фото", fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }

    /**
     * Uses the same red for the icon and the text, so the whole row reads as destructive. The gap
     * here is 4dp, not the 6dp used above.
     */
    val deletePhotoContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Delete, null, modifier = Modifier.size(16.dp), tint = Color(0xFFEF5350))
        Spacer(Modifier.width(4.dp))
        Text("Удалить фото", color = Color(0xFFEF5350), fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }

    /**
     * Uses a larger icon (20dp) and text (17sp) than the photo rows. The AutoMirrored icon flips
     * in right-to-left layouts.
     */
    val logoutContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFFEF5350))
        Spacer(Modifier.width(8.dp))
        Text("Выйти из аккаунта", color = Color(0xFFEF5350), fontSize = 17.sp, fontWeight = FontWeight.Medium)
    }

    val deleteAvatarTitle: @Composable (() -> Unit) = { Text("Удалить аватарку?", color = Color.White) }
    /**
     * Dims the message to 70% alpha so it ranks below the white title.
     */
    val deleteAvatarMessage: @Composable (() -> Unit) = { Text("Вы уверены, что хотите удалить фото профиля?", color = Color.White.copy(alpha = 0.7f)) }

    val deleteConfirmContent: @Composable (RowScope.() -> Unit) = { Text("Удалить", color = Color.White) }
    val cancelContent: @Composable (RowScope.() -> Unit) = { Text("Отмена", color = Color(0xFF8E8E93)) }

    /**
     * Unlike the labelled rows above, this icon has no text beside it. Its contentDescription is
     * therefore the only label accessibility services can read.
     */
    val editIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.Edit, contentDescription = "Редактировать", modifier = Modifier.size(20.dp), tint = graphBlue)
    }

    val copyIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.ContentCopy, contentDescription = "Копировать", modifier = Modifier.size(20.dp), tint = graphBlue)
    }

    val closeContent: @Composable (RowScope.() -> Unit) = { Text("Закрыть", color = Color.White, fontWeight = FontWeight.Medium) }
}
