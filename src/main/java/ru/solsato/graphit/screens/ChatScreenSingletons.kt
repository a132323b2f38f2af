/*
 * Keeps the chat screen's icon slots as composable lambdas stored once in an object. Callers then
 * pass one shared instance instead of building a new lambda on each composition. Each icon has a
 * content description for accessibility.
 */
package ru.solsato.graphit.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import ru.solsato.graphit.R
import ru.solsato.graphit.ui.theme.graphBlue

object ChatScreenSingletons {
    // Empty content slot
    val emptyContent = @Composable { }
    /**
     * The auto-mirrored arrow flips in right-to-left layouts. No size modifier is given, so Icon's
     * default size applies.
     */
    val cancelSelectionIcon = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Отмена",
            tint = Color.White
        )
    }
    val copyIcon = @Composable {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Копировать",
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    }
    /**
     * vectorResource is a composable call, so it can only run inside this lambda body and not when
     * the object is initialized. The red tint marks the action as destructive.
     */
    val deleteIcon = @Composable {
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.delete),
            contentDescription = "Удалить",
            modifier = Modifier.size(24.dp),
            tint = Color.Red
        )
    }
    /**
     * Unlike cancelSelectionIcon, this uses an app drawable tinted with the theme's graphBlue.
     */
    val backIcon = @Composable {
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.back_nav),
            contentDescription = "Назад",
            tint = graphBlue
        )
    }
}
