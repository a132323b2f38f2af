/*
 * Draws a three-item bottom navigation bar for contacts, chats and settings, and highlights the
 * item whose route equals currentRoute. Tapping an unselected item rebuilds the back stack so that
 * the route appears once, as a fresh entry on top. The settings slot shows the avatar from
 * ApiService.avatarUrl instead of its icon whenever that flow holds a non-null value, and it
 * recomposes when the value changes.
 */
package ru.solsato.graphit.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import ru.solsato.graphit.ApiService
import ru.solsato.graphit.R
import ru.solsato.graphit.navigation.Route
import ru.solsato.graphit.ui.theme.graphBackNav
import ru.solsato.graphit.ui.theme.graphBlue
import ru.solsato.graphit.ui.theme.graphGrayMessageItem

/**
 * The caller supplies currentRoute, so selection follows whatever route the caller observes rather
 * than reading the NavController itself.
 */
@Composable
fun BottomNavigationBar(
    currentRoute: String,
    navController: NavController,
    modifier: Modifier = Modifier
) {
    // Получаем аватар из сервиса
    val avatarUrl = ApiService.avatarUrl.collectAsState()

    NavigationBar(
        modifier = modifier.fillMaxWidth(),
        containerColor = graphBackNav,
        tonalElevation = 0.dp
    ) {
        // The list is rebuilt on every composition because ImageVector.vectorResource must be
        // called inside a composable scope; its order sets the left-to-right order of the buttons.
        val items = listOf(
            NavigationItem(
                route = Route.Contacts.route,
                icon = ImageVector.vectorResource(R.drawable.contacts),
                label = "Контакты"
            ),
            NavigationItem(
                route = Route.Chats.route,
                icon = ImageVector.vectorResource(R.drawable.message),
                label = "Чаты"
            ),
            NavigationItem(
                route = Route.Settings.route,
                icon = ImageVector.vectorResource(R.drawable.ic_settings),
                label = "Настройки"
            )
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            items.forEach { item ->
                val selected = currentRoute == item.route
                // Only the settings item can swap its icon for the avatar.
                val isSettings = item.route == Route.Settings.route

                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(100.dp))
                        .background(
                            color = if (selected) graphGrayMessageItem else Color.Transparent,
                            shape = RoundedCornerShape(100.dp)
                        )
                        .clickable(
                            onClick = {
                                if (!selected) {
                                    // When the route is already on the stack, entries above it are
                                    // popped first; if it is absent, popBackStack returns false
                                    // and changes nothing.
                                    navController.popBackStack(
                                        route = item.route,
                                        inclusive = false
                                    )
                                    // Example: with the stack Chats, Settings and Settings
                                    // current, tapping Chats pops back to Chats, then popUpTo
                                    // removes that Chats entry and a new one is pushed, leaving a
                                    // single Chats entry.
                                    navController.navigate(item.route) {
                                        launchSingleTop = true
                                        // Inclusive removal stops an older copy of the same route
                                        // from staying below the new one, so repeated tabs never
                                        // stack duplicates.
                                        popUpTo(item.route) { inclusive = true }
                                    }
                                }
                            }
                        )
                        .padding(horizontal = 32.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // A null avatar URL, or any non-settings item, falls through to the plain
                    // icon.
                    when {
                        isSettings && avatarUrl.value != null -> {
                            // Keying on the URL discards the image subtree when the address
                            // changes, so the new avatar gets its own AsyncImage.
                            key(avatarUrl.value) {
                                // The 24 dp frame with a 1 dp border around a 20 dp image leaves 2
                                // dp per side, which is the border plus a 1 dp gap.
                                Box(
                                    modifier = Modifier
                                        .size(24.dp)
                                        .clip(CircleShape)
                                        .border(1.dp, Color(0xFF8E8E93), CircleShape),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The avatar is never tinted, so the selected state shows only
                                    // through the rounded background.
                                    AsyncImage(
                                        model = avatarUrl.value,
                                        contentDescription = item.label,
                                        modifier = Modifier
                                            .size(20.dp)
                                            .clip(CircleShape),
                                        contentScale = ContentScale.Crop
                                    )
                                }
                            }
                        }
                        else -> {
                            // The icon is tinted blue only when selected and grey otherwise.
                            Icon(
                                imageVector = item.icon,
                                contentDescription = item.label,
                                modifier = Modifier.size(24.dp),
                                tint = if (selected) graphBlue else Color(0xFF8E8E93)
                            )
                        }
                    }
                }
            }
        }
    }
}
