/*
 * Holds reusable composable lambdas for a profile screen: the back and share icons, the
 * icon-plus-text contents of the message, rename, remove and add-contact buttons, the label and
 * placeholder of a contact-name field, and the cancel and save button texts. Because each is a
 * `val` in an `object`, each lambda is created once and the same reference is passed on every
 * call.
 */
package ru.solsato.graphit.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.solsato.graphit.R
import ru.solsato.graphit.ui.theme.graphBlue

/**
 * Kotlin creates this object lazily on first access, so all of these lambdas are built together at
 * that point and then shared.
 */
internal object ProfileScreenSingletons {

    /**
     * Draws nothing. It is meant for slots that require a title composable when no title should be
     * shown.
     */
    val emptyTitle: @Composable () -> Unit = {}

    /**
     * The content descriptions are Russian strings that accessibility services read aloud, so they
     * must stay in step with the app's UI language.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(id = R.drawable.back_nav),
            contentDescription = "Назад",
            tint = graphBlue,
        )
    }

    val shareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = "Поделиться",
            tint = graphBlue,
        )
    }

    /**
     * The `RowScope` receiver means this can only be passed to row-based slots, such as a Material
     * 3 button's content. The icon has no content description because the `Text` beside it already
     * carries the label. It uses larger sizes than the other button contents: a 22dp icon, a 10dp
     * gap and 16sp text, against 20dp, 8dp and 14–15sp elsewhere.
     */
    val writeMessageContent: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = ImageVector.vectorResource(id = R.drawable.message),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color.White,
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "Написать сообщение",
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
    }

    val renameContactContent: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.White,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Изменить имя",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
    }

    /**
     * Only the icon is red (ARGB 0xFFEF5350, fully opaque). The text sets no colour, so it takes
     * the content colour of the enclosing composable.
     */
    val removeContactContent: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Default.PersonRemove,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFFEF5350),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Удалить",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
    }

    /**
     * Unlike the other button contents, the icon uses `graphBlue` while the text is explicitly
     * white.
     */
    val addContactContent: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Default.PersonAdd,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = graphBlue,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Добавить в контакты",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
    }

    /**
     * The label and the placeholder share the same grey (0xFF8E8E93).
     */
    val contactNameLabel: @Composable () -> Unit = {
        Text(
            text = "Имя контакта",
            color = Color(0xFF8E8E93),
        )
    }

    val contactNamePlaceholder: @Composable () -> Unit = {
        Text(
            text = "Введите имя",
            color = Color(0xFF8E8E93),
        )
    }

    /**
     * This text sets no colour, so it inherits the button's content colour. By contrast,
     * `saveText` forces white.
     */
    val cancelText: @Composable RowScope.() -> Unit = {
            Text(text = "Отмена")
    }

    val saveText: @Composable RowScope.() -> Unit = {
            Text(text = "Сохранить", color = Color.White)
    }
}
