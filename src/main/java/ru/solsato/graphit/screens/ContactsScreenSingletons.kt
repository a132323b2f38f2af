package ru.solsato.graphit.screens

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.solsato.graphit.ui.theme.graphGrayHeader

object ContactsScreenSingletons {
    val contactsTitle = @Composable { 
        Text(
            text = "Контакты",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        )
    }
    /**
     * Takes contactsTitle as its title, so the header text and style are changed in one place;
     * the bar has no navigation icon or actions.
     */
    val contactsTopBar = @Composable {
        CenterAlignedTopAppBar(
            title = contactsTitle,
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = graphGrayHeader
            )
        )
    }
}
