package ru.solsato.graphit

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.work.Configuration
import androidx.work.WorkManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import ru.solsato.graphit.components.BottomNavigationBar
import ru.solsato.graphit.navigation.Route
import ru.solsato.graphit.screens.ChatScreen
import ru.solsato.graphit.screens.ChatsScreen
import ru.solsato.graphit.screens.ContactsScreen
import ru.solsato.graphit.screens.PasswordLoginScreen
import ru.solsato.graphit.screens.ProfileScreen
import ru.solsato.graphit.screens.RegistrationScreen
import ru.solsato.graphit.screens.SettingsScreen
import ru.solsato.graphit.webrtc.CallManager

var currentCallManager: CallManager? = null

/**
 * Pushes slide the new screen in from the right and the old one out to the left, and pops reverse
 * this. All transitions take 300 ms, easing out on enter and in on exit.
 */
fun AnimatedContentTransitionScope<NavBackStackEntry>.slideInFromRight(): EnterTransition {
    return slideIntoContainer(
        towards = AnimatedContentTransitionScope.SlideDirection.Left,
        animationSpec = tween(durationMillis = 300, easing = EaseOutCubic)
    )
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.slideOutToLeft(): ExitTransition {
    return slideOutOfContainer(
        towards = AnimatedContentTransitionScope.SlideDirection.Left,
        animationSpec = tween(durationMillis = 300, easing = EaseInCubic)
    )
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.slideInFromLeft(): EnterTransition {
    return slideIntoContainer(
        towards = AnimatedContentTransitionScope.SlideDirection.Right,
        animationSpec = tween(durationMillis = 300, easing = EaseOutCubic)
    )
}

fun AnimatedContentTransitionScope<NavBackStackEntry>.slideOutToRight(): ExitTransition {
    return slideOutOfContainer(
        towards = AnimatedContentTransitionScope.SlideDirection.Right,
        animationSpec = tween(durationMillis = 300, easing = EaseInCubic)
    )
}

@Composable
fun GraphitApp(
    onLoginSuccess: () -> Unit = {},
    initialChatId: String? = null,
    initialChatName: String? = null
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val navController = rememberNavController()

    // Read from ApiService only on first composition; later changes come solely from the callbacks
    // below.
    var hasSavedUser by remember { mutableStateOf(ApiService.hasSavedUser()) }
    var hasActiveSession by remember { mutableStateOf(ApiService.hasActiveSession()) }
    var showNicknameField by remember { mutableStateOf(false) }
    var selectedChatId by remember { mutableStateOf<String?>(initialChatId) }
    var selectedChatName by remember { mutableStateOf<String?>(initialChatName) }
    // Starts empty until the first destination is reported, so the bottom bar stays hidden and
    // Back falls through to the generic branch.
    val currentRouteState = remember { mutableStateOf("") }
    var currentRoute by currentRouteState
    val incomingCallState = remember { mutableStateOf<IncomingCall?>(null) }
    var incomingCall by incomingCallState

    val contactsViewModel: ContactsViewModel = viewModel(
        factory = ContactsViewModelFactory(context)
    )

    val chatsViewModel: ChatsViewModel = viewModel(
        factory = ChatsViewModelFactory(context)
    )

    val isInitializedState = contactsViewModel.isInitialized.collectAsState()
    val isInitialized by isInitializedState
    val contacts = contactsViewModel.uiState.collectAsState().value.contacts

    // Runs at start if a session already exists, and again on each change to true. Login callbacks
    // also refresh contacts directly.
    LaunchedEffect(hasActiveSession) {
        if (hasActiveSession) {
            Log.d("MainActivity", "🔄 Loading contacts after login")
            contactsViewModel.refreshContacts()
        }
    }

    // An active session wins over a saved user, and registration is used only when neither exists.
    val startDestination = remember(hasActiveSession, hasSavedUser, selectedChatId) {
        when {
            hasActiveSession -> Route.Chats.route
            hasSavedUser -> Route.PasswordLogin.route
            else -> Route.Registration.route
        }
    }

    // Открытие выбранного чата при активной сессии
    LaunchedEffect(hasActiveSession, selectedChatId, selectedChatName) {
        if (hasActiveSession && selectedChatId != null && selectedChatName != null) {
            // The NavHost sits in the Scaffold's content, composed after this effect starts: wait
            // until its graph reports a destination.
            snapshotFlow { currentRoute }.first { it.isNotEmpty() }
            // Проверяем, нужно ли перейти в чат
            if (currentRoute != Route.Chat.route) {
                // popUpTo Chats (not inclusive) keeps the list directly under the chat, and
                // launchSingleTop avoids stacking a second copy of the chat route.
                navController.navigate(Route.Chat.withArgs(selectedChatId!!, selectedChatName!!)) {
                    launchSingleTop = true
                    popUpTo(Route.Chats.route) { inclusive = false }
                }
            }
        }
    }

    // Keyed on Unit, so the collection starts once and lasts as long as GraphitApp stays composed.
    // A new call_offer replaces any dialog already shown, and call_hangup or call_reject clears it
    // whatever the call id (CallSignalCollector).
    LaunchedEffect(Unit) {
        WebSocketManager.messages.collect(CallSignalCollector(incomingCallState))
    }

    val destinationChangedListener = remember {
        NavController.OnDestinationChangedListener { _, destination, _ ->
            currentRoute = destination.route ?: ""
            Log.d("Navigation", "Current route: $currentRoute")
        }
    }

    // The listener is added once per controller and removed when the app composable leaves. It is
    // the only writer of currentRoute, which drives the bottom bar, the Back handling and the chat
    // refresh on the Chats screen.
    DisposableEffect(navController) {
        navController.addOnDestinationChangedListener(destinationChangedListener)
        onDispose { navController.removeOnDestinationChangedListener(destinationChangedListener) }
    }

    // Обработчик системной кнопки "Назад"
    BackHandler(enabled = true) {
        Log.d("Navigation", "Back pressed, current route: $currentRoute")
        when {
            currentRoute.startsWith("chat/") -> {
                // Из чата возвращаемся в список чатов
                navController.popBackStack(Route.Chats.route, inclusive = false)
            }
            currentRoute.startsWith("profile/") -> {
                // Из профиля возвращаемся назад
                navController.popBackStack()
            }
            // On a main tab, Back ends the whole process immediately instead of finishing the
            // activity.
            currentRoute in listOf(Route.Chats.route, Route.Contacts.route, Route.Settings.route) -> {
                // Из основных вкладок закрываем приложение
                android.os.Process.killProcess(android.os.Process.myPid())
            }
            else -> {
                // Для остальных маршрутов стандартное поведение
                if (navController.previousBackStackEntry != null) {
                    navController.popBackStack()
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
            }
        }
    }

    // The bar shows only on the three tabs, and only while a session is active.
    Scaffold(
        bottomBar = {
            if (currentRoute == Route.Chats.route ||
                currentRoute == Route.Contacts.route ||
                currentRoute == Route.Settings.route
            ) {
                if (hasActiveSession) {
                    BottomNavigationBar(
                        currentRoute = currentRoute,
                        navController = navController
                    )
                }
            }
        }
    ) { paddingValues ->
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = Modifier.padding(paddingValues)
        ) {
            composable(
                route = Route.Registration.route,
                enterTransition = { slideInFromRight() },
                exitTransition = { slideOutToLeft() },
                popEnterTransition = { slideInFromLeft() },
                popExitTransition = { slideOutToRight() }
            ) {
                RegistrationScreen(
                    onRegistrationSuccess = { user, token, privateKey ->
                        SessionManager.setPrivateKey(privateKey)
                        hasSavedUser = true
                        hasActiveSession = true
                        onLoginSuccess()
                        contactsViewModel.refreshContacts()
                        navController.navigate(Route.Chats.route) {
                            // Registration is removed from the stack, so Back from Chats cannot
                            // reach it.
                            popUpTo(Route.Registration.route) { inclusive = true }
                        }
                    },
                    onNavigateToLogin = {
                        showNicknameField = true
                        navController.navigate(Route.PasswordLogin.route)
                    }
                )
            }

            composable(
                route = Route.PasswordLogin.route,
                enterTransition = { slideInFromRight() },
                exitTransition = { slideOutToLeft() },
                popEnterTransition = { slideInFromLeft() },
                popExitTransition = { slideOutToRight() }
            ) {
                // The private key is stored before hasActiveSession flips, because that flip
                // restarts the LaunchedEffect that loads contacts.
                PasswordLoginScreen(
                    onLoginSuccess = { privateKey ->
                        SessionManager.setPrivateKey(privateKey)
                        hasSavedUser = true
                        hasActiveSession = true
                        onLoginSuccess()
                        lifecycleOwner.lifecycleScope.launch {
                            // Runs in lifecycleOwner's scope rather than this destination's, so it
                            // keeps running after PasswordLogin is popped by the navigate call
                            // below.
                            syncUnreadCountsWithServer(context)
                        }
                        showNicknameField = false
                        contactsViewModel.refreshContacts()
                        navController.navigate(Route.Chats.route) {
                            popUpTo(Route.PasswordLogin.route) { inclusive = true }
                        }
                    },
                    onLogout = {
                        ApiService.logout(context)
                        SessionManager.clearSession()
                        hasActiveSession = false
                        hasSavedUser = false
                        selectedChatId = null
                        selectedChatName = null
                        showNicknameField = false
                        navController.navigate(Route.Registration.route) {
                            // popUpTo(0) inclusive empties the whole back stack, so Back cannot
                            // return to a signed-in screen after the session is cleared.
                            popUpTo(0) { inclusive = true }
                        }
                    },
                    onNavigateToRegister = {
                        showNicknameField = false
                        navController.navigate(Route.Registration.route)
                    },
                    showNicknameField = showNicknameField
                )
            }

            composable(
                route = Route.Chats.route,
                enterTransition = { slideInFromRight() },
                exitTransition = { slideOutToLeft() },
                popEnterTransition = { slideInFromLeft() },
                popExitTransition = { slideOutToRight() }
            ) {
                // Re-runs whenever the contacts list or the initialized flag changes, so chat
                // titles follow contact names.
                LaunchedEffect(isInitialized, contacts) {
                    initCustomNamesWhenReady(contacts, chatsViewModel, isInitializedState)
                }

                LaunchedEffect(currentRoute) {
                    refreshChatsOnChatsRoute(chatsViewModel, currentRouteState)
                }

                // Reassigned on every recomposition of Chats, so the contacts view model always
                // holds the latest lambda. Contact renames reach the chat list through it.
                contactsViewModel.setOnContactUpdatedCallback { contactId, newName ->
                    Log.d("MainActivity", "📢 Callback: $contactId -> $newName")
                    chatsViewModel.updateCustomName(contactId, newName)
                }

                ChatsScreen(
                    onChatClick = { chatId, chatName ->
                        selectedChatId = chatId
                        selectedChatName = chatName
                        navController.navigate(Route.Chat.withArgs(chatId, chatName)) {
                            launchSingleTop = true
                            popUpTo(Route.Chats.route) { inclusive = false }
                        }
                    },
                    onSearchUser = { },
                    viewModel = chatsViewModel,
                    contactsViewModel = contactsViewModel
                )
            }

            composable(
                route = Route.Contacts.route,
                enterTransition = { slideInFromRight() },
                exitTransition = { slideOutToLeft() },
                popEnterTransition = { slideInFromLeft() },
                popExitTransition = { slideOutToRight() }
            ) {
                ContactsScreen(
                    onNavigateToChat = { userId, userName ->
                        selectedChatId = userId
                        selectedChatName = userName
                        navController.navigate(Route.Chat.withArgs(userId, userName)) {
                            launchSingleTop = true
                            popUpTo(Route.Chats.route) { inclusive = false }
                        }
                    },
                    onLogout = {
                        ApiService.clearSession()
                        SessionManager.clearSession()
                        hasActiveSession = false
                        selectedChatId = null
                        selectedChatName = null
                        showNicknameField = false
                        navController.navigate(Route.PasswordLogin.route) {
                            popUpTo(0) { inclusive = true }
                        }
                    },
                    contactsViewModel = contactsViewModel
                )
            }

            composable(
                route = Route.Settings.route,
                enterTransition = { slideInFromRight() },
                exitTransition = { slideOutToLeft() },
                popEnterTransition = { slideInFromLeft() },
                popExitTransition = { slideOutToRight() }
            ) {
                // Created inside the destination, so this view model belongs to the Settings back
                // stack entry and is dropped when that entry leaves the stack. The contacts and
                // chats view models above outlive it.
                val settingsViewModel: SettingsViewModel = viewModel(
                    factory = SettingsViewModelFactory(context)
                )
                SettingsScreen(
                    navController = navController,
                    onLogout = {
                        ApiService.logout(context)
                        SessionManager.clearSession()
                        hasActiveSession = false
                        hasSavedUser = false
                        selectedChatId = null
                        selectedChatName = null
                        showNicknameField = false
                        navController.navigate(Route.PasswordLogin.route) {
                            popUpTo(0) { inclusive = true }
                        }
                    },
                    onBack = { navController.popBackStack() },
                    onNavigateToSupportChat = { userId, userName ->
                        // Чат поддержки открывается по фиксированному идентификатору
                        navController.navigate(Route.Chat.withArgs("24bacbfc-1793-41ca-b5da-a9aa76a7573f", userName))
                    },
                    settingsViewModel = settingsViewModel
                )
            }

            composable(
                route = Route.Profile.route,
                arguments = listOf(
                    navArgument("userId") { type = NavType.StringType },
                    navArgument("userName") { type = NavType.StringType }
                ),
                enterTransition = { slideInFromRight() },
                exitTransition = { slideOutToLeft() },
                popEnterTransition = { slideInFromLeft() },
                popExitTransition = { slideOutToRight() }
            ) { backStackEntry ->
                val userId = backStackEntry.arguments?.getString("userId") ?: ""
                val userName = backStackEntry.arguments?.getString("userName") ?: ""

                Log.d("Profile", "🔍 Opening profile for userId: $userId, userName: $userName")

                // Held per back stack entry, so reopening a profile starts from empty values until
                // loadProfile fills them.
                var avatarUrl by remember { mutableStateOf("") }
                var customName by remember { mutableStateOf<String?>(null) }
                var isContact by remember { mutableStateOf(false) }

                // Compared with ApiService.currentUserId on every recomposition. loadProfile gets
                // it as a flag.
                val isMe = userId == ApiService.currentUserId

                LaunchedEffect(userId) {
                    loadProfile(isMe, contactsViewModel, userId, context, { isContact = it }, { customName = it }, { avatarUrl = it }, userName)
                }

                // onStartChat pops the profile before opening the chat, so Back from that chat
                // does not land on the profile. The local fields change only when the contact call
                // reports success, followed by a contact refresh so other screens see it.
                ProfileScreen(
                    userId = userId,
                    userName = userName,
                    avatarUrl = avatarUrl,
                    isContact = isContact,
                    customName = customName,
                    onBack = { navController.popBackStack() },
                    onCreateContact = { newName ->
                        contactsViewModel.addContactDirectly(userId, newName) { success ->
                            if (success) {
                                isContact = true
                                customName = newName
                                contactsViewModel.refreshContacts()
                            }
                        }
                    },
                    onDeleteContact = {
                        contactsViewModel.removeContact(userId) { success ->
                            if (success) {
                                isContact = false
                                customName = null
                                contactsViewModel.refreshContacts()
                            }
                        }
                    },
                    onRenameContact = { newName ->
                        contactsViewModel.updateContactName(userId, newName) { success ->
                            if (success) {
                                customName = newName
                                contactsViewModel.refreshContacts()
                            }
                        }
                    },
                    onStartChat = {
                        navController.popBackStack()
                        navController.navigate(Route.Chat.withArgs(userId, profileDisplayName(customName, userName))) {
                            launchSingleTop = true
                            popUpTo(Route.Chats.route) { inclusive = false }
                        }
                    },
                    null,
                    onAvatarChange = { uri ->
                        val apiService = ApiService(context)
                        apiService.uploadAvatar(uri, onSuccess = { newUrl ->
                            Log.d("Profile", "✅ Avatar uploaded: $newUrl")
                            avatarUrl = newUrl
                        }, onError = { error ->
                            Log.e("Profile", "❌ Avatar upload failed: $error")
                        })
                    }
                )
            }

            composable(
                route = Route.Chat.route,
                arguments = listOf(
                    navArgument("userId") { type = NavType.StringType },
                    navArgument("userName") { type = NavType.StringType }
                ),
                enterTransition = { slideInFromRight() },
                exitTransition = { slideOutToLeft() },
                popEnterTransition = { slideInFromLeft() },
                popExitTransition = { slideOutToRight() }
            ) { backStackEntry ->
                val userId = backStackEntry.arguments?.getString("userId") ?: ""
                val userName = backStackEntry.arguments?.getString("userName") ?: ""

                val chatDisplayNameState = remember { mutableStateOf<String?>(null) }
                val chatDisplayName by chatDisplayNameState

                // Two loaders write chatDisplayName. This one waits for contacts to be initialized
                // and re-runs when that flag changes, while the one below runs once on entry.
                // Whichever finishes last wins.
                LaunchedEffect(isInitialized, userId) {
                    loadCustomName(contactsViewModel, userId, isInitializedState, chatDisplayNameState)
                }

                LaunchedEffect(Unit) { observeContactUpdates(contactsViewModel, userId, chatDisplayNameState) }

                // Scoped to this chat's back stack entry, so each opened chat gets its own view
                // model. The factory's companionId and callbacks are used only when the entry
                // first creates it.
                val chatViewModel: ChatViewModel = viewModel(
                    factory = ChatViewModelFactory(
                        context = context,
                        interlocutorId = userId,
                        interlocutorName = userName,
                        onChatDeleted = {
                            selectedChatId = null
                            selectedChatName = null
                            navController.popBackStack(Route.Chats.route, inclusive = false)
                        },
                        onMessageDeleted = {
                            val remainingMessages = MessageStorage.getMessagesWithUser(context, userId)
                            if (remainingMessages.isEmpty()) {
                                // When no stored messages remain for this user, the chat is
                                // dropped from pending storage and from the list. Otherwise the
                                // list is only refreshed.
                                PendingChatsStorage.removePendingChat(context, userId)
                                chatsViewModel.removeEmptyChat(userId)
                            } else {
                                chatsViewModel.refreshChats()
                            }
                        }
                    )
                )

                // Closing, marking read and refreshing happen before the pop, so the list shown
                // after it already reflects the read state.
                ChatScreen(
                    userId = userId,
                    userName = userName,
                    chatDisplayName = chatDisplayName,
                    onBack = {
                        chatViewModel.onScreenClosed()
                        chatsViewModel.markChatAsRead(userId)
                        chatsViewModel.refreshChats()
                        navController.popBackStack(Route.Chats.route, inclusive = false)
                    },
                    onNavigateToProfile = {
                        navController.navigate(Route.Profile.withArgs(userId, userName))
                    },
                    viewModel = chatViewModel
                )
            }
        }
    }

    // The dialog stays while incomingCall is non-null. Dismissing by tapping outside only hides it
    // and sends nothing, unlike the reject button.
    incomingCall?.let { call ->
        AlertDialog(
            onDismissRequest = { incomingCall = null },
            title = { Text("Входящий звонок", color = Color.White) },
            text = { Text("${call.fromName} хочет с вами связаться", color = Color.White.copy(alpha=0.8f)) },
            confirmButton = {
                Button(
                    onClick = {
                        val intent = Intent(context, CallActivity::class.java).apply {
                            putExtra("peerId", call.fromUserId)
                            putExtra("peerName", call.fromName)
                            putExtra("isIncoming", true)
                            putExtra("callId", call.callId)
                            putExtra("sdp", call.sdp)
                        }
                        context.startActivity(intent)
                        incomingCall = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Green)
                ) {
                    Text("Принять")
                }
            },
            dismissButton = {
                Button(
                    onClick = {
                        WebSocketManager.sendCallReject(call.callId, call.fromUserId)
                        incomingCall = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) {
                    Text("Отклонить")
                }
            },
            containerColor = Color(0xFF1C1C1E)
        )
    }
}

/**
 * Turns the callback-style getChats into a suspend call through a CompletableDeferred. An error
 * completes it with an empty list, so the loop is skipped rather than the coroutine waiting.
 */
internal suspend fun syncUnreadCountsWithServer(context: Context) {
    try {
        val api = ApiService(context)
        Log.d("AppNavigator", "🔄 Альтернативная синхронизация счетчиков...")

        val chatsDeferred = CompletableDeferred<List<Chat>>()
        api.getChats(
            onSuccess = { chats -> chatsDeferred.complete(chats) },
            onError = { error ->
                Log.e("AppNavigator", "Ошибка загрузки чатов: $error")
                chatsDeferred.complete(emptyList())
            }
        )
        val chats = chatsDeferred.await()

        for (chat in chats) {
            val localUnread = MessageStorage.getUnreadCount(context, chat.user_id)

            // Only chats where the local unread count is positive while the server reports zero
            // are marked read on the server. For example, local 3 with server 0 triggers
            // markMessagesAsRead, and local 3 with server 2 is skipped.
            if (localUnread > 0 && chat.unread_count == 0) {
                Log.d("AppNavigator", "⚠️ Синхронизация: $localUnread непрочитанных от ${chat.user_name}")

                // The loop does not wait for these calls. Each result is only logged, and a
                // failure in one chat does not stop the others.
                api.markMessagesAsRead(chat.user_id,
                    onSuccess = {
                        Log.d("AppNavigator", "✅ Синхронизирован счетчик для ${chat.user_name}")
                    },
                    onError = { error ->
                        Log.e("AppNavigator", "❌ Ошибка синхронизации: $error")
                    }
                )
            }
        }
    } catch (e: Exception) {
        Log.e("AppNavigator", "❌ Ошибка синхронизации", e)
    }
}

/**
 * The host: loads the saved session before the first composition (GraphitApp reads it then) and
 * opens the chat a notification names.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiService.init(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        // The manifest merge that would register WorkManager's start-up initializer doesn't run here.
        if (!WorkManager.isInitialized()) WorkManager.initialize(this, Configuration.Builder().build())
        UpdateManager.init(this)
        // The key lives only in memory: a saved session without it opens on the password login.
        if (ApiService.hasActiveSession() && SessionManager.getPrivateKey() == null) ApiService.clearSession()
        if (ApiService.hasActiveSession()) startSession()
        val openChat = intent.getBooleanExtra("open_chat", false)
        setContent {
            GraphitApp(
                onLoginSuccess = { startSession() },
                initialChatId = if (openChat) intent.getStringExtra("chat_id") else null,
                initialChatName = if (openChat) intent.getStringExtra("chat_name") else null
            )
        }
    }

    /** What runs while a session exists: the live connection, the push service and the polling worker. */
    private fun startSession() {
        WebSocketManager.connect()
        UnifiedPushManager.registerDevice(this) { }
        UnifiedPushManager.startBackupWorker(this)
        // A token issued before sign-in could not be sent then.
        getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE).getString("fcm_token", null)?.let { token ->
            ApiService(this).registerFCMToken(token, onSuccess = {}, onError = { Log.e("MainActivity", "FCM token error: $it") })
        }
    }

    suspend fun syncUnreadCountsAfterLogin(context: Context) = syncUnreadCountsWithServer(context)
}
