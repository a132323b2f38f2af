/*
 * Bundles a destination route with the icon and text label shown for it.
 */
package ru.solsato.graphit.components

import androidx.compose.ui.graphics.vector.ImageVector

data class NavigationItem(
    val route: String,
    val icon: ImageVector,
    val label: String
)
