package ru.solsato.graphit.screens

import androidx.compose.runtime.Composable
import ru.solsato.graphit.User
import java.security.PrivateKey

// Placeholder declaration: the sign-in issue writes the screen.
@Composable
fun RegistrationScreen(
    onRegistrationSuccess: (user: User, token: String, privateKey: PrivateKey) -> Unit,
    onLoginSuccess: () -> Unit
) {
}
