/*
 * Collects a first name, nickname and password, registers a new account, and hands the new user,
 * session token and private key to the caller. register() validates the fields, builds the key
 * pair and request off the main thread, and sends them through ApiService. On success it stores
 * the token, the user data and the encrypted private key in that order before calling
 * onRegistrationSuccess. isLoading disables every field and the button for the whole request, and
 * errorMessage holds either the local validation message or the error text from the register call.
 * RegistrationField gives all three inputs the same look and switches to masked input for the
 * password.
 */
package ru.solsato.graphit.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.security.PrivateKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.solsato.graphit.ApiService
import ru.solsato.graphit.CryptoManager
import ru.solsato.graphit.R
import ru.solsato.graphit.RegisterRequest
import ru.solsato.graphit.User
import ru.solsato.graphit.ui.theme.GraphBackPasswordLogin
import ru.solsato.graphit.ui.theme.graphBlue

/**
 * Creates the account: a new key pair is made on the device, the public key and the private key
 * encrypted with the password go to the server, and the private key is also saved locally under
 * the same password.
 */
@Composable
fun RegistrationScreen(
    onRegistrationSuccess: (user: User, token: String, privateKey: PrivateKey) -> Unit,
    onNavigateToLogin: () -> Unit
) {
    // Captured for ApiService, saveUserData and the local key store used after a successful
    // response.
    val context = LocalContext.current
    // Tied to this screen's composition, so leaving the screen cancels a registration coroutine
    // that is still running.
    val scope = rememberCoroutineScope()

    // Field texts and request state are remembered, so they survive recomposition but are lost
    // when the screen leaves composition.
    var firstName by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // A local helper, so it reads and writes the remembered state directly; only the register
    // button calls it.
    fun register() {
        // Blank counts as empty, so a nickname of only spaces fails here and no request is sent.
        if (firstName.isBlank() || nickname.isBlank() || password.isBlank()) {
            errorMessage = "Заполните все поля"
            return
        }
        // Set before the coroutine starts, so the button is disabled at once and a second tap
        // cannot start a second registration.
        isLoading = true
        // Clears any earlier error, so a message from a previous attempt is not shown during the
        // new one.
        errorMessage = null
        scope.launch {
            // Key generation and the password-based encryption are slow, so they run off the main thread.
            val (keyPair, request) = withContext(Dispatchers.Default) {
                // A new key pair is made for each attempt, and a failed attempt's pair is simply
                // dropped.
                val keyPair = CryptoManager.generateKeyPair()
                // Name and nickname are trimmed, but the password is sent as typed. The same
                // untrimmed string also encrypts the private key here and later in
                // saveEncryptedPrivateKey. Example: nickname "  neo " is sent as "neo", while a
                // password ending in a space keeps that space.
                keyPair to RegisterRequest(
                    first_name = firstName.trim(),
                    nickname = nickname.trim(),
                    password = password,
                    public_key = CryptoManager.encodePublicKey(keyPair.public),
                    encrypted_private_key = CryptoManager.encryptPrivateKeyWithPassword(keyPair.private, password)
                )
            }
            // Success and error come back through callbacks, and both paths clear isLoading, so
            // the button becomes active again either way.
            ApiService(context).register(
                request = request,
                onSuccess = { response ->
                    Log.d("API_DEBUG", "✅ register success: ${response.user.nickname}")
                    ApiService.setSessionToken(response.token)
                    ApiService.saveUserData(response.user.id, response.user.first_name, response.user.nickname, context)
                    // After saveUserData, because the local key is stored for the current user.
                    CryptoManager.saveEncryptedPrivateKey(context, keyPair.private, password)
                    isLoading = false
                    onRegistrationSuccess(response.user, response.token, keyPair.private)
                },
                onError = { error ->
                    Log.e("API_DEBUG", "❌ register error: $error")
                    isLoading = false
                    errorMessage = error
                }
            )
        }
    }

    // imePadding shrinks the box by the keyboard's height, so the centred form moves above the
    // keyboard instead of under it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(GraphBackPasswordLogin)
            .imePadding(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An Unspecified tint draws the logo in its own colours instead of tinting it.
            Icon(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = "Граф",
                modifier = Modifier.size(108.dp),
                tint = Color.Unspecified
            )

            Spacer(Modifier.height(48.dp))

            // Only the form scrolls, and the logo above it stays fixed when the keyboard leaves
            // too little room.
            Column(
                modifier = Modifier
                    .padding(32.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Регистрация",
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .padding(bottom = 12.dp)
                        .align(Alignment.CenterHorizontally)
                )

                // Each field is disabled while isLoading is true, so the values being sent cannot
                // be edited during the request.
                RegistrationField(firstName, { firstName = it }, { Text(text = "Имя", color = Color(0x99EBEBF5)) }, !isLoading)
                RegistrationField(nickname, { nickname = it }, ComposableSingletons.nicknameLabel, !isLoading)
                // isPassword masks the text and asks for a password keyboard.
                RegistrationField(password, { password = it }, ComposableSingletons.cloudPasswordLabel, !isLoading, isPassword = true)

                // Shown only while an error is set, and register() clears it at the start of each
                // attempt.
                errorMessage?.let {
                    Text(
                        text = it,
                        color = Color(0xFFFF6B6B),
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }

                Spacer(Modifier.height(16.dp))

                // Disabled during loading, which is the only thing stopping a repeated register()
                // call while one is running.
                Button(
                    onClick = { register() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = Color.Black,
                        disabledContainerColor = Color.White.copy(alpha = 0.3f)
                    ),
                    shape = RoundedCornerShape(40.dp)
                ) {
                    // The spinner replaces the label while the request runs, and the disabled
                    // container colour keeps the button visible at reduced opacity.
                    if (isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.Black)
                    } else {
                        Text(
                            "Зарегистрироваться",
                            fontWeight = FontWeight.Medium,
                            fontSize = 17.sp,
                            modifier = Modifier.padding(vertical = 8.dp)
                        )
                    }
                }

                // Stays enabled during loading, so the user can navigate to login while a request
                // is still running.
                TextButton(
                    onClick = onNavigateToLogin,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                ) {
                    Text("Уже есть аккаунт? Войти", color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Shared styling for the three inputs: full width, single line and rounded, with a transparent
 * fill and a graphBlue border only when focused. isPassword defaults to false, which leaves the
 * text visible and the keyboard at its defaults.
 */
@Composable
private fun RegistrationField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    enabled: Boolean,
    isPassword: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        label = label,
        enabled = enabled,
        textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = graphBlue,
            unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            cursorColor = Color.White
        ),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (isPassword) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
        shape = RoundedCornerShape(40.dp)
    )
}
