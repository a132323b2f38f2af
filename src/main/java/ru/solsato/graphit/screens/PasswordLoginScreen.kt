/*
 * Renders the password sign-in screen and runs the login flow behind it, in two modes chosen by
 * showNicknameField: nickname plus password for an account not yet on this device, or password
 * alone for the account whose nickname is already saved. The fields, loading flag, error text and
 * biometric request flag live in the composable and reach the helpers as setter lambdas.
 * performLogin validates input, resolves the nickname and calls the matching ApiService login.
 * handleLoginSuccess then stores the session and user data, finds or restores the private key and
 * passes it to onLoginSuccess, and a passed biometric check replays a stored password through that
 * same path.
 */
package ru.solsato.graphit.screens

import android.content.Context
import android.content.ContextWrapper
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import java.security.PrivateKey
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.solsato.graphit.ApiService
import ru.solsato.graphit.BiometricHelper
import ru.solsato.graphit.CryptoManager
import ru.solsato.graphit.LoginResponse
import ru.solsato.graphit.MessageStorage
import ru.solsato.graphit.R
import ru.solsato.graphit.ui.theme.GraphBackPasswordLogin
import ru.solsato.graphit.ui.theme.graphBlue

/**
 * Walks the ContextWrapper chain through baseContext until it reaches a FragmentActivity, which
 * BiometricHelper.authenticate needs, and returns null when the chain ends at a context that is
 * neither; with null, the prompt effect below never calls authenticate, so no biometric prompt
 * appears.
 */
private fun findFragmentActivity(context: Context): FragmentActivity? {
    return when (context) {
        is FragmentActivity -> context
        is ContextWrapper -> findFragmentActivity(context.baseContext)
        else -> null
    }
}

/**
 * onLogout and onNavigateToRegister are wired straight to buttons, while onLoginSuccess receives
 * the unlocked private key and runs only after handleLoginSuccess has stored the session token and
 * user data.
 */
@Composable
fun PasswordLoginScreen(
    onLoginSuccess: (PrivateKey) -> Unit,
    onLogout: () -> Unit,
    onNavigateToRegister: () -> Unit,
    showNicknameField: Boolean = false
) {
    val context = LocalContext.current
    val fragmentActivity = findFragmentActivity(context)
    // The biometric success callback runs its work on this screen-lifetime scope, because the
    // prompt effect that starts the prompt is restarted, and so cancelled, as soon as it clears
    // its flag.
    val scope = rememberCoroutineScope()

    // States
    var nickname by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // null hides the error line; performLogin sets it back to null at the start of every attempt
    // that passes validation.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Works as an edge trigger: writing true starts the prompt effect, which writes false right
    // away, so the next request is again a real change of the effect key.
    var showBiometricPrompt by remember { mutableStateOf(false) }

    val scrollState = rememberScrollState()

    // Check biometric availability
    val biometricAvailable = BiometricHelper.isBiometricAvailable(context)
    val biometricEnabled = CryptoManager.isBiometricEnabled(context)
    val hasBiometrics = BiometricHelper.hasEnrolledBiometrics(context)

    // Computed on every recomposition rather than remembered, so a change to the CryptoManager
    // enabled flag or to enrolled biometrics shows up the next time the screen recomposes; all
    // three checks must pass for either biometric path to be offered.
    val canUseBiometric = biometricAvailable && biometricEnabled && hasBiometrics

    // Runs on every recomposition, so it repeats each time a keystroke changes the field state.
    Log.d("BiometricDebug", "PasswordLoginScreen: fragmentActivity = ${fragmentActivity != null}, canUseBiometric = $canUseBiometric, showNicknameField = $showNicknameField")

    // Auto-trigger biometric on first show
    LaunchedEffect(canUseBiometric, fragmentActivity, showNicknameField) {
        // Auto-prompting happens only in saved-account mode; isLoading is read once when the
        // effect starts and is not a key, so the effect reruns only when capability, activity or
        // mode changes.
        if (!showNicknameField && canUseBiometric && fragmentActivity != null && !isLoading) {
            Log.d("BiometricDebug", "Auto-triggering biometric")
            // The pause is cancellable: if any key changes during these 500 ms, this coroutine is
            // cancelled and no prompt is requested.
            delay(500)
            showBiometricPrompt = true
        }
    }

    // Handle biometric authentication
    LaunchedEffect(showBiometricPrompt, fragmentActivity) {
        if (showBiometricPrompt && fragmentActivity != null) {
            Log.d("BiometricDebug", "Calling authenticate()")
            // Clearing the flag before authenticate means a later button press flips it from false
            // to true and relaunches this effect; left at true, a second press would not change
            // the key and would do nothing.
            showBiometricPrompt = false

            BiometricHelper.authenticate(
                activity = fragmentActivity,
                title = "Граф",
                subtitle = "Подтвердите личность",
                onSuccess = {
                    scope.launch {
                        Log.d("BiometricDebug", "Biometric SUCCESS - attempting auto-login")
                        // handleLoginSuccess stores this password only when biometrics are
                        // enrolled at login time; when nothing can be loaded, the user is told to
                        // type it instead.
                        val savedPassword = CryptoManager.loadBiometricPassword(context)
                        if (savedPassword != null) {
                            Log.d("TOKEN_DEBUG", "🔑 Biometric password loaded")
                            val savedNickname = ApiService.getSavedNickname()
                            // Both places that raise the prompt flag require showNicknameField to
                            // be false, so performLogin takes the saved-account branch and
                            // re-reads the saved nickname itself, leaving savedNickname (with ""
                            // as its null fallback) unused there.
                            performLogin(showNicknameField, context, { errorMessage = it }, { isLoading = it }, onLoginSuccess, savedNickname ?: "", savedPassword)
                        } else {
                            Log.w("TOKEN_DEBUG", "⚠️ No biometric password saved")
                            errorMessage = "Введите пароль вручную"
                        }
                    }
                },
                onError = { errorMsg ->
                    Log.e("BiometricDebug", "Biometric ERROR: $errorMsg")
                    errorMessage = "Ошибка биометрии: $errorMsg"
                },
                onCancel = {
                    Log.d("BiometricDebug", "Biometric CANCELLED by user")
                }
            )
        }
    }

    // imePadding shrinks the box by the keyboard insets and the inner column scrolls, so the
    // fields and buttons stay reachable while the keyboard is open.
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
            // Логотип из ресурсов
            Icon(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = "Граф",
                modifier = Modifier.size(108.dp),
                tint = Color.Unspecified
            )

            Spacer(Modifier.height(48.dp))

            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.Transparent
            ) {
                Column(
                    modifier = Modifier
                        .padding(32.dp)
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Заголовок
                    Text(
                        "Вход",
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .padding(bottom = 12.dp)
                            .align(Alignment.CenterHorizontally)
                    )

                    // Only new-device mode shows this field; in saved-account mode the nickname
                    // state stays empty and performLogin takes the nickname from
                    // ApiService.getSavedNickname instead.
                    if (showNicknameField) {
                        OutlinedTextField(
                            value = nickname,
                            onValueChange = { nickname = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 12.dp),
                            label = { Text("Никнейм") },
                            placeholder = {
                                Text(
                                    if (nickname.isEmpty()) "@username" else "@${nickname}",
                                    color = Color(0x99EBEBF5)

                                )
                            },
                            enabled = !isLoading,
                            textStyle = TextStyle(
                                color = Color.White,
                                fontSize = 16.sp
                            ),
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedBorderColor = graphBlue,
                                unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                cursorColor = Color.White,
                                focusedLabelColor = Color.White,
                                unfocusedLabelColor = Color.White.copy(alpha = 0.6f)
                            ),
                            shape = RoundedCornerShape(40.dp)
                        )
                    }


                    // Disabled while a request runs, so the password cannot change between the
                    // click and the callbacks that still use the value captured at click time.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Пароль") },
                        enabled = !isLoading,
                        textStyle = TextStyle(
                            color = Color.White,
                            fontSize = 16.sp
                        ),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = graphBlue,
                            unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            cursorColor = Color.White,
                            focusedLabelColor = Color.White,
                            unfocusedLabelColor = Color.White.copy(alpha = 0.6f)
                        ),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        shape = RoundedCornerShape(40.dp)
                    )

                    // One line serves validation, server, key-restore and biometric errors alike;
                    // each is a string set through errorMessage by performLogin,
                    // handleLoginSuccess or the biometric callbacks.
                    errorMessage?.let {
                        Text(
                            text = it,
                            color = Color(0xFFFF6B6B),
                            fontSize = 14.sp,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }

                    Spacer(Modifier.height(8.dp))

                    // Quick biometric login button
                    if (!showNicknameField && canUseBiometric && !isLoading) {
                        // This button only raises showBiometricPrompt; the prompt effect does the
                        // work and ignores the request when no FragmentActivity was found, even
                        // though the button is still shown then.
                        Button(
                            onClick = {
                                Log.d("BiometricDebug", "Biometric button clicked")
                                showBiometricPrompt = true
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF1A1A1A),
                                contentColor = Color.White
                            ),
                            shape = RoundedCornerShape(40.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Lock,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("Войти с Face ID")
                        }
                    }

                    Spacer(Modifier.height(8.dp))

                    // Enabled only when input is complete and nothing is loading: in new-device
                    // mode, password "x" with nickname "" stays disabled, while saved-account mode
                    // needs only a non-blank password. performLogin repeats these checks because
                    // the biometric path never goes through this button.
                    Button(
                        onClick = {
                            performLogin(
                                showNicknameField = showNicknameField,
                                context = context,
                                onError = { errorMessage = it },
                                onLoading = { isLoading = it },
                                onLoginSuccess = onLoginSuccess,
                                nickname = nickname,
                                password = password
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = password.isNotBlank() && (!showNicknameField || nickname.isNotBlank()) && !isLoading,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = Color.Black,
                            disabledContainerColor = Color.White.copy(alpha = 0.3f)
                        ),
                        shape = RoundedCornerShape(40.dp)
                    ) {
                        // The spinner replaces the label for as long as isLoading is true, which
                        // is also when the button is disabled.
                        if (isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = Color.Black
                            )
                        } else {
                            Text(
                                "Войти",
                                fontWeight = FontWeight.Medium,
                                fontSize = 17.sp,
                                lineHeight = 22.sp,
                                modifier = Modifier.padding(vertical = 8.dp)
                            )

                        }
                    }

                    Spacer(Modifier.height(8.dp))

                    TextButton(
                        onClick = onNavigateToRegister,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    ) {
                        ComposableSingletons.registerPromptText(this)
                    }

                    // Logout is offered only in saved-account mode, where a stored account exists;
                    // the register link above is shown in both modes.
                    if (!showNicknameField) {
                        TextButton(
                            onClick = onLogout,
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                        ) {
                            ComposableSingletons.exitButtonText(this)
                        }
                    }

                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

/**
 * Input is validated before loading is switched on, so a rejected input never leaves the spinner
 * running; after that, each exit seen here or in handleLoginSuccess calls onLoading(false) once
 * the outcome is known.
 */
private fun performLogin(
    showNicknameField: Boolean,
    context: Context,
    onError: (String?) -> Unit,
    onLoading: (Boolean) -> Unit,
    onLoginSuccess: (PrivateKey) -> Unit,
    nickname: String,
    password: String
) {
    if (password.isBlank()) {
        onError("Введите пароль")
        return
    }

    if (showNicknameField && nickname.isBlank()) {
        onError("Введите никнейм")
        return
    }

    onLoading(true)
    // Clears the previous attempt's error so a stale message does not stay visible during the new
    // request.
    onError(null)

    // One ApiService is created per attempt and handed to handleLoginSuccess, which reuses it for
    // the key restore request.
    val apiService = ApiService(context)

    // New-device input is normalized to start with "@": "alice" becomes "@alice" and "@bob" stays
    // "@bob"; saved-account mode ignores the nickname argument and uses the stored one.
    val nick = if (showNicknameField) {
        if (nickname.startsWith("@")) nickname else "@$nickname"
    } else {
        ApiService.getSavedNickname()
    }

    // Catches both a missing saved nickname in saved-account mode and any blank result; the
    // spinner is turned off again because it was switched on above.
    if (nick.isNullOrBlank()) {
        Log.e("TOKEN_DEBUG", "❌ Nickname not found!")
        onLoading(false)
        onError("Ошибка: пользователь не найден. Перерегистрируйтесь.")
        return
    }

    Log.d("TOKEN_DEBUG", "🔑 Login attempt for user: $nick")
    Log.d("TOKEN_DEBUG", "🔐 Login mode: ${if (showNicknameField) "new device" else "existing device"}")

    // ⬇️ KEY FORK: new device vs existing device
    if (showNicknameField) {

        // ── NEW DEVICE ────────────────────────────────────────────────
        Log.d("API_DEBUG", "📤 Calling loginWithNicknameAndPassword for user: $nick")
        // The new-device login sends the normalized nickname together with the password, and on
        // success both modes continue in handleLoginSuccess.
        apiService.loginWithNicknameAndPassword(
            nickname = nick,
            password = password,
            onSuccess = { response ->
                Log.d("API_DEBUG", "✅ loginWithNicknameAndPassword success")
                handleLoginSuccess(
                    context, showNicknameField, onLoginSuccess,
                    onLoading, onError,
                    response, password, apiService
                )
            },
            onError = { error ->
                Log.e("API_DEBUG", "❌ loginWithNicknameAndPassword error: $error")
                onLoading(false)
                val msg = when {
                    // Server error text is matched by substring: text containing "не авторизовано"
                    // or "новое устройство" becomes the device-not-authorized message, and any
                    // other text becomes the generic "Ошибка входа".
                    error.contains("не авторизовано") ||
                            error.contains("новое устройство") ->
                        "Это устройство не авторизовано. Войдите с основного устройства."
                    else -> "Ошибка входа"
                }
                onError(msg)
            }
        )

    } else {
        // ── EXISTING DEVICE ──────────────────────────────────────────
        Log.d("API_DEBUG", "📤 Calling loginWithPassword")
        // loginWithPassword takes no nickname; in this branch nick served only to stop early when
        // no account is saved and for logging.
        apiService.loginWithPassword(
            password = password,
            onSuccess = { response ->
                Log.d("API_DEBUG", "✅ loginWithPassword success")
                handleLoginSuccess(
                    context, showNicknameField, onLoginSuccess,
                    onLoading, onError,
                    response, password, apiService
                )
            },
            onError = { error ->
                Log.e("API_DEBUG", "❌ loginWithPassword error: $error")
                onLoading(false)
                val msg = when {
                    // The same substring mapping as the new-device branch, kept as a separate
                    // copy.
                    error.contains("не авторизовано") ||
                            error.contains("новое устройство") ->
                        "Это устройство не авторизовано. Войдите с основного устройства."
                    else -> "Ошибка входа"
                }
                onError(msg)
            }
        )
    }

}

/**
 * Runs after either login call succeeds; its password is the one the server just accepted, and
 * apiService is the instance created for this attempt.
 */
private fun handleLoginSuccess(
    context: Context,
    showNicknameField: Boolean,
    onLoginSuccess: (PrivateKey) -> Unit,
    onLoading: (Boolean) -> Unit,
    onError: (String) -> Unit,
    response: LoginResponse,
    password: String,
    apiService: ApiService
) {
    Log.d("TOKEN_DEBUG", "👤 User ID: ${response.user.id}")
    Log.d("TOKEN_DEBUG", "👤 User nickname: ${response.user.nickname}")

    // ✅ Сохраняем session token
    ApiService.setSessionToken(response.token)

    // ✅ Сохраняем данные пользователя
    ApiService.saveUserData(response.user.id, response.user.first_name, response.user.nickname, context)

    // The server has accepted the password: keep it for the biometric login (stored per user, so
    // after saveUserData).
    if (BiometricHelper.hasEnrolledBiometrics(context)) CryptoManager.saveBiometricPassword(context, password)

    // The stored private key is loaded with the accepted password; what happens when this returns
    // null depends on the mode checked next.
    val privateKey = CryptoManager.loadPrivateKey(context, password)
    // Outcomes: a key is found, so login finishes; no key in new-device mode, so the key is
    // fetched from the server; no key in existing-device mode, so an error tells the user to log
    // in as a new device.
    if (privateKey == null && showNicknameField) {
        Log.d("KEY_DEBUG", "🔄 No local key found, attempting to restore from server")

        // The server returns the key still encrypted, and it is decrypted locally with the same
        // password the login used.
        apiService.restorePrivateKey(
            password = password,
            onSuccess = { encryptedPrivateKey ->
                Log.d("RESTORE_DEBUG", "📥 Received encrypted key from server")
                Log.d("KEY_DEBUG", "🔓 Attempting to decrypt restored key...")

                val decryptedKey = CryptoManager.decryptPrivateKeyWithPassword(
                    encryptedPrivateKey,
                    password
                )

                if (decryptedKey != null) {
                    Log.d("KEY_DEBUG", "🎉 Key restored from server successfully!")
                    Log.d("KEY_DEBUG", "💾 Saving restored key locally...")

                    // Сохраняем восстановленный ключ локально
                    CryptoManager.saveEncryptedPrivateKey(context, decryptedKey, password)

                    // Очищаем локальное хранилище сообщений
                    Log.d("KEY_DEBUG", "🧹 Clearing local message storage...")
                    // Messages stored for this user are cleared after the restored key is saved
                    // locally and before onLoginSuccess is called.
                    MessageStorage.clearAllMessagesForUser(context)

                    Log.d("KEY_DEBUG", "✅ Restore process completed successfully")
                    onLoading(false)
                    // Loading is switched off before handing over the key, so the spinner is
                    // already cleared when the caller navigates away.
                    onLoginSuccess(decryptedKey)
                } else {
                    Log.e("KEY_DEBUG", "❌ Failed to decrypt restored key")
                    // Only a fixed masked marker is logged here, never the password value.
                    Log.e("KEY_DEBUG", "🔐 Password used: ***")
                    onLoading(false)
                    onError("Ошибка восстановления ключа")
                }
            },
            onError = { error ->
                Log.e("KEY_DEBUG", "❌ Failed to restore key from server: $error")
                onLoading(false)
                onError("Не удалось восстановить ключ. Возможно, неверный пароль?")
            }
        )
        // Returns while the restore request is still pending, so the local-key branch below does
        // not run; the restore callbacks report success or failure themselves.
        return
    }

    // Ключ найден локально, обычный логин
    if (privateKey != null) {
        Log.d("KEY_DEBUG", "🎉 Login SUCCESS! Key found locally.")
        onLoading(false)
        onLoginSuccess(privateKey)
    } else {
        // Ключ не найден локально, и это не вход с нового устройства
        Log.e("KEY_DEBUG", "❌ Key not found locally and not a new device login")
        // Reached only in existing-device mode with no usable local key; the message points the
        // user to the new-device login, which can restore the key from the server.
        onLoading(false)
        onError("Ключ не найден на устройстве. Используйте вход с нового устройства.")
    }
}
