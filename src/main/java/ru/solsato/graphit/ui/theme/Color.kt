package ru.solsato.graphit.ui.theme

import androidx.compose.ui.graphics.Color

// Dark palette the screens are drawn in (white text on near-black surfaces).
val graphBlue = Color(0xFF0F92EC)
val graphBackNav = Color(0xFF1C1C1E)
val graphGrayMessageItem = Color(0xFF2C2C2E)
val graphGrayHeader = Color(0xFF1A1A1A)
val graphBackChats = Color(0xFF121212)
val graphAvatar = Color(0xFF3A3A3C)
val GraphBackPasswordLogin = Color(0xFF121212)
