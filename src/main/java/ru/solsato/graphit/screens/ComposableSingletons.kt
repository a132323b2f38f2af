/*
 * Keeps ready-made Compose content for screen text and buttons: two field labels, plus three
 * RowScope lambdas that fill Row-style slots such as a button's content. Each lambda is built once
 * when the object first loads, so every use gets the same instance.
 */
package ru.solsato.graphit.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.solsato.graphit.ui.theme.graphBlue

object ComposableSingletons {

    //region Common Lambdas
    internal val nicknameLabel = @Composable {
        // The ARGB value 0x99 alpha gives 153/255, about 60% opacity, over a light grey.
        Text(text = "Никнейм", color = Color(0x99EBEBF5))
    }
    
    internal val cloudPasswordLabel = @Composable {
        Text(text = "Облачный пароль", color = Color(0x99EBEBF5))
    }
    
    /**
     * The icon's description is null, so accessibility services read only the label; the 8dp
     * spacer separates icon and text.
     */
    internal val fingerprintLoginButtonContent: @Composable RowScope.() -> Unit = { 
        Icon(
            imageVector = Icons.Default.Fingerprint,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = graphBlue
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Войти по биометрии",
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 22.sp
        )
    }
    
    /**
     * White at 0.7 alpha matches the exit text.
     */
    internal val registerPromptText: @Composable RowScope.() -> Unit = { 
        Text(
            text = "Нет аккаунта? Зарегистрироваться",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 14.sp
        )
    }
    
    /**
     * With no font size set, it takes the size from the surrounding text style.
     */
    internal val exitButtonText: @Composable RowScope.() -> Unit = { 
        Text(
            text = "Выйти",
            color = Color.White.copy(alpha = 0.7f)
        )
    }
    //endregion
}
