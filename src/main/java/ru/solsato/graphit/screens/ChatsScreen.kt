/*
 * Builds the main chats screen: a search field over either a list of found users or a list of
 * chats, plus a delete-confirmation dialog and app-update dialogs. ChatsScreen reads one uiState
 * snapshot from ChatsViewModel and renders one branch from it. User input goes back through
 * view-model calls: query changes, chat deletion, and user selection in ContactsViewModel. Each
 * ON_RESUME triggers a chat refresh and an update check. Rows are drawn by SearchResultItem and
 * ChatItem, and formatMessageTime turns a server timestamp into a short label using
 * parseServerTimestamp.
 */
package ru.solsato.graphit.screens

import android.util.Log
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import ru.solsato.graphit.ApiService
import ru.solsato.graphit.Chat
import ru.solsato.graphit.ChatsViewModel
import ru.solsato.graphit.ContactsViewModel
import ru.solsato.graphit.R
import ru.solsato.graphit.UpdateManager
import ru.solsato.graphit.UpdateState
import ru.solsato.graphit.User
import ru.solsato.graphit.ui.theme.graphAvatar
import ru.solsato.graphit.ui.theme.graphBackChats
import ru.solsato.graphit.ui.theme.graphBlue
import ru.solsato.graphit.ui.theme.graphGrayHeader

/**
 * Composable entry point for the chats tab. The layout is a header, a search box, and one content
 * branch chosen in this order: loading, search mode, empty chats, or the chat list. The delete
 * dialog and the update dialogs are drawn after the Column, outside its layout, so they show above
 * it. onChatClick receives the other user's id and a display name.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ChatsScreen(
    onChatClick: (userId: String, userName: String) -> Unit,
    onSearchUser: (String) -> Unit,
    viewModel: ChatsViewModel,
    contactsViewModel: ContactsViewModel
    ) {

    // collectAsState recomposes the screen on every new uiState value, and each branch below reads
    // from that same snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // This scope belongs to the composition. Coroutines launched from it, such as the update
    // check, are cancelled when ChatsScreen leaves the composition.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember keeps one FocusRequester across recompositions. The same instance is attached to
    // the text field and called by the outer search box's clickable.
    val focusRequester = remember { FocusRequester() }
    // Updated only by onFocusChanged on the text field. Together with the query, it decides the
    // placeholder, the row arrangement and the offset.
    var isFocused by remember { mutableStateOf(false) }

    // Animates toward -25dp while the field is focused or has text, and back to 0dp otherwise,
    // over 300 ms. The Row at 211 only applies this value when unfocused and empty. So on focus
    // the row jumps to 0dp, and on losing focus with an empty query it starts near -25dp and
    // slides 25dp right to rest.
    val offset by animateDpAsState(
        targetValue = if (isFocused || uiState.searchQuery.isNotEmpty()) -25.dp else 0.dp,
        animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
        label = "search_offset"
    )

    // Keyed on lifecycleOwner: if the owner changes, the old observer is removed and a new one is
    // added. A Lifecycle replays events up to its current state to a new observer, so a screen
    // composed while already resumed also refreshes once at once.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Runs on every ON_RESUME, including each return from another screen or app. This
                // keeps the list current without a manual reload.
                viewModel.refreshChats()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Without removal, the observer would keep calling refreshChats after the screen leaves,
        // and each re-entry would add another observer, causing duplicate refreshes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The update state lives in the UpdateManager object rather than this view model. The when
    // block at the end of ChatsScreen maps each state to a dialog.
    val updateState by UpdateManager.updateState.collectAsState()

    // Проверка обновлений при возврате в приложение
    DisposableEffect(lifecycleOwner) {
        // A second observer on the same owner and event. The check runs inside the composition
        // scope, so its coroutine ends with the screen.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch {
                    // Passes the Activity-level context from LocalContext. The result arrives
                    // through UpdateManager.updateState, not as a return value.
                    UpdateManager.checkForUpdates(context)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }


    // Основной контент
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(graphBackChats)
            .navigationBarsPadding()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Заголовок
        CenterAlignedTopAppBar(
            title = { ChatsTitle() },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = graphGrayHeader
            )
        )

        // Поле поиска
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = graphGrayHeader,
                    shape = RoundedCornerShape(
                        bottomStart = 25.dp,
                        bottomEnd = 25.dp
                    )
                )
                .height(48.dp)
                .padding(
                    start = 5.dp,
                    end = 5.dp,
                    bottom = 5.dp)
                .clickable { focusRequester.requestFocus() }
        ) {
            // Поле ввода
            BasicTextField(
                value = uiState.searchQuery,
                onValueChange = { viewModel.onSearchQueryChanged(it) },
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        color = Color(0x73000000),
                        shape = RoundedCornerShape(25.dp)
                    )
                    .padding(horizontal = 12.dp)
                    .focusRequester(focusRequester)
                    .onFocusChanged { focusState ->
                        isFocused = focusState.isFocused
                    },
                textStyle = TextStyle(
                    color = Color.White,
                    fontSize = 18.sp,
                    letterSpacing = (-0.4).sp,
                    lineHeight = 22.sp,
                    textAlign = TextAlign.Start
                ),
                singleLine = true,
                cursorBrush = SolidColor(Color.White),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .wrapContentSize(Alignment.CenterStart)
                    ) {
                        // Unfocused and empty, the icon and placeholder are centred and shifted by
                        // the animated offset. Focused or non-empty, they sit at the start with no
                        // shift, leaving room for typed text.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .offset(x = if (isFocused || uiState.searchQuery.isNotEmpty()) 0.dp else offset),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = if (isFocused || uiState.searchQuery.isNotEmpty()) {
                                // Start alignment while editing, so the caret and text begin right
                                // after the icon.
                                Arrangement.Start
                            } else {
                                // Centred placeholder state, used only when the query is empty and
                                // the field is unfocused.
                                Arrangement.Center
                            }
                        ) {
                            // Иконка поиска
                            Icon(
                                imageVector = Icons.Default.Search,
                                contentDescription = "Поиск",
                                modifier = Modifier.size(20.dp),
                                tint = Color.White.copy(alpha = 0.5f)
                            )
                            // Fixed 8dp gap between the icon and the placeholder or the editable
                            // text.
                            Spacer(modifier = Modifier.width(8.dp))

                            // Текст или плейсхолдер
                            if (uiState.searchQuery.isEmpty() && !isFocused) {
                                // Drawn in place of innerTextField, not over it. The editable
                                // field only appears after focus, which a tap on the outer box
                                // requests through focusRequester.
                                Text(
                                    text = "Поиск",
                                    color = Color.White.copy(alpha = 0.5f),
                                    fontSize = 17.sp,
                                    letterSpacing = (-0.4).sp,
                                    lineHeight = 22.sp
                                )
                            } else {
                                // The actual editable text and caret from BasicTextField. It is
                                // composed only while focused or holding a query.
                                innerTextField()
                            }
                        }
                    }
                }
            )
        }

        // The spinner only replaces content when nothing is listed yet. A refresh with chats
        // already present, such as on ON_RESUME, keeps the current list visible.
        if (uiState.isLoading && uiState.chats.isEmpty()) {
            // Takes the remaining height so the spinner centres in the area below the search box.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // White tint to match the dark chat background.
                CircularProgressIndicator(color = Color.White)
            }
        } else {
            // Показываем либо результаты поиска, либо список чатов
            if (uiState.isSearching) {
                // Результаты поиска
                if (uiState.searchResults.isEmpty()) {
                    // Search mode comes from uiState.isSearching, not from the query text. This
                    // message shows whenever that mode has an empty result list.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Grey, centred notice inside 32dp padding.
                        Text(
                            text = "Пользователи не найдены",
                            color = Color(0xFF8E8E93)
                        )
                    }
                } else {
                    // Список найденных пользователей
                    LazyColumn {
                        // Keys rows by user.id so item state follows the user when results
                        // reorder. LazyColumn throws if two results share an id. On click,
                        // selectUser runs first, then the lambda returned by SearchResultClick is
                        // invoked.
                        items(
                            items = uiState.searchResults,
                            key = { it.id }
                        ) { user ->
                            SearchResultItem(
                                user = user,
                                displayName = user.first_name,
                                onClick = {
                                    contactsViewModel.selectUser(user)
                                    SearchResultClick(onChatClick, user, user.first_name, viewModel)()
                                }
                            )
                        }
                    }
                }
            } else {
                // Обычный список чатов
                if (uiState.chats.isEmpty()) {
                    // Пустой список
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        // Two centred hint lines for a user with no chats yet.
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // First hint line, lighter grey and larger.
                            Text(
                                text = "Здесь пока ничего нет",
                                color = Color(0xFF8E8E93),
                                fontSize = 16.sp
                            )
                            // 8dp gap between the two hint lines.
                            Spacer(modifier = Modifier.height(8.dp))
                            // Second hint line, darker grey and smaller, pointing to the search
                            // field above.
                            Text(
                                text = "Найдите собеседника через поиск",
                                color = Color(0xFF636366),
                                fontSize = 14.sp
                            )
                        }
                    }
                } else {
                    // Список чатов
                    LazyColumn {
                        // One row per chat partner, keyed by chat.user_id. A duplicate user_id in
                        // uiState.chats makes LazyColumn throw.
                        items(
                            items = uiState.chats,
                            key = { it.chat.user_id }
                        ) { chatWithPreview ->
                            ChatWithPreviewRow(
                                chatWithPreview = chatWithPreview,
                                viewModel = viewModel,
                                onChatClick = onChatClick
                            )
                        }
                    }
                }
            }
        }
    }

    // Диалог подтверждения
    if (uiState.showDeleteDialog && uiState.selectedChat != null) {
        // The if condition already confirmed selectedChat is non-null in this same uiState value,
        // and the text's !! relies on that. Dismissing by back press or an outside tap goes to
        // onDismissDeleteDialog and is not gated by isDeleting.
        AlertDialog(
            onDismissRequest = { viewModel.onDismissDeleteDialog() },
            title = { DeleteDialogTitle() },
            text = {
                Text(
                    text = "Вы уверены? Переписка с ${uiState.selectedChat!!.user_name} будет удалена.",
                    color = Color.White.copy(alpha = 0.8f)
                )
            },
            confirmButton = {
                Button(
                    onClick = { viewModel.deleteChat() },
                    enabled = !uiState.isDeleting,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) {
                    // While a delete is in progress, both buttons are disabled and the label
                    // becomes a 24dp spinner. This blocks a second deleteChat call from the
                    // buttons.
                    if (uiState.isDeleting) {
                        // White spinner sized to fit inside the red button.
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color.White
                        )
                    } else {
                        // Label shown when no delete is in progress.
                        Text("Удалить")
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.onDismissDeleteDialog() },
                    enabled = !uiState.isDeleting
                ) {
                    // Cancel label. Its button is disabled during deletion, like the confirm
                    // button.
                    DeleteDialogDismissText()
                }
            },
            containerColor = Color(0xFF1A1A1A)
        )
    }

    // Диалоги обновления
    when (val state = updateState) {
        is UpdateState.Available -> {
            // state is a local val copy of updateState. A delegated property cannot be smart-cast,
            // so this copy lets each branch read its subtype's fields. Skip records
            // state.info.latestVersion, download starts from state.info, and dismiss resets the
            // state.
            UpdateAvailableDialog(
                info = state.info,
                onDownload = {
                    UpdateManager.startDownload(
                        context,
                        state.info
                    )
                },
                onSkip = {
                    UpdateManager.skipVersion(
                        context,
                        state.info.latestVersion
                    )
                },
                onDismiss = { UpdateManager.resetState() }
            )
        }
        is UpdateState.DownloadProgress -> {
            // Shows state.percent as reported by UpdateManager. Cancel goes to cancelDownload, and
            // the dialog goes away once updateState leaves DownloadProgress.
            DownloadProgressDialog(
                percent = state.percent,
                onCancel = { UpdateManager.cancelDownload() }
            )
        }
        is UpdateState.Downloaded -> {
            // Install hands state.file to UpdateManager.installApk with the current context. Any
            // state not matched by a branch draws no dialog.
            UpdateCompleteDialog(
                onInstall = {
                    UpdateManager.installApk(
                        context,
                        state.file
                    )
                },
                onDismiss = { UpdateManager.resetState() }
            )
        }
        else -> {}
    }
}

/**
 * One row in the user search results: avatar, display name and nickname. The whole row runs
 * onClick.
 */
@Composable
fun SearchResultItem(
    user: User,
    displayName: String,
    onClick: () -> Unit
) {
    // Surface with onClick makes the full row tappable and clips the ripple to the rounded shape.
    // drawBehind draws a 1dp, 20%-black line along the bottom edge, under the content.
    Surface(
        modifier = Modifier
            .drawBehind {
                // Рисуем нижнюю границу
                drawLine(
                    color = Color.Black.copy(alpha = 0.2f),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 1.dp.toPx()
                )
            },
        shape = RoundedCornerShape(60.dp),
        color = Color.Transparent,
        onClick = onClick
    ) {
        // 16dp inner padding around the avatar and text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Аватар
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(CircleShape)
                    .background(generateAvatarColor(user.id)),
                contentAlignment = Alignment.Center
            ) {
                // A non-null URL is loaded by Coil. If loading fails, the bundled
                // R.drawable.avatar is shown, and a null URL falls through to the initial letter.
                if (user.avatar_url != null) {
                    // Fills the 60dp clipped circle, so the image takes the circular shape.
                    AsyncImage(
                        model = user.avatar_url,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        error = painterResource(id = R.drawable.avatar)
                    )
                } else {
                    // First character of first_name, uppercased. An empty first_name gives "" and
                    // leaves a blank coloured circle.
                    Text(
                        text = user.first_name.take(1).uppercase(),
                        color = Color.White,
                        fontSize = 29.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // 12dp gap between the avatar and the text column.
            Spacer(modifier = Modifier.width(12.dp))

            // Информация
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start

            ) {
                // The caller decides this text. The search list passes user.first_name.
                Text(
                    text = displayName,
                    color = Color.White,
                    fontSize = 16.sp
                )
                // Nickname in a dimmer, smaller line under the name.
                Text(
                    text = user.nickname,
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 14.sp
                )
            }
        }
    }
}

/**
 * One chat row: avatar, name, read ticks, time, last-message preview and unread badge. Tap and
 * long press go to the two callbacks. With enabled false, neither gesture responds.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatItem(
    chat: Chat,
    previewText: String,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    enabled: Boolean = true
    ) {
    // generateAvatarColor returns graphAvatar for any id, so every fallback circle has the same
    // colour.
    val avatarColor = generateAvatarColor(chat.user_id)
    // The last message counts as the user's own only when its sender id equals
    // ApiService.currentUserId. Only then are the read ticks drawn.
    val isMyMessage = chat.last_message_sender_id == ApiService.currentUserId
    // Used only for the tick icon on the user's own messages. It picks both the icon shape and its
    // tint.
    val isRead = chat.last_message_is_read
    // ?: falls back only on null, so a non-null custom_name wins over user_name even when it is
    // empty.
    val displayName = chat.custom_name ?: chat.user_name

    // Runs on every recomposition of the row, not just once per chat.
    Log.d("ChatsScreen", "🖼️ Displaying avatar for ${chat.user_name}: ${chat.avatar_url}")

    // combinedClickable handles both tap and long press on the whole card. A transparent
    // container, zero elevation and square corners make the card look like a plain list row with a
    // 0.3dp separator.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongPress,
                enabled = enabled
            )
            .drawBehind {
                // Рисуем нижнюю границу
                drawLine(
                    color = Color(0xFF3C3C43),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 0.3.dp.toPx()
                )
            },
        shape = RoundedCornerShape(0.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.Transparent
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 0.dp
        )
    ) {
        // SpaceBetween with a weighted middle column pushes the avatar to the start and lets the
        // text fill the rest.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Аватар (загружаем из URL если есть)
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(CircleShape)
                    .background(avatarColor),
                contentAlignment = Alignment.Center
            ) {
                // Same avatar rule as in search results: a URL is shown via Coil with a drawable
                // fallback on error.
                if (chat.avatar_url != null) {
                    // Fills the 60dp clipped circle, so the loaded image appears round.
                    AsyncImage(
                        model = chat.avatar_url,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        error = painterResource(id = R.drawable.avatar) // запасной аватар
                    )
                } else {
                    // Uses displayName, so a custom name also sets the initial letter.
                    Text(
                        text = displayName.take(1).uppercase(),
                        color = Color.White,
                        fontSize = 29.sp
                    )
                }
            }

            // 10dp gap before the text column.
            Spacer(modifier = Modifier.width(10.dp))

            // Информация о чате
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start

            ) {
                // Top line: the name on the left and the status with time on the right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically

                ) {
                    // weight(1f) gives the name only the width left after the status row, and
                    // longer names end in an ellipsis on one line.
                    Text(
                        text = displayName,
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 16.sp,
                        letterSpacing = (-0.3).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        lineHeight = 21.sp
                    )

                    // Ticks and time grouped so they stay together at the end of the top line.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.End
                    ) {
                        // A when with one branch, acting as an if. Nothing is drawn for messages
                        // from the other user.
                        when {
                            isMyMessage -> {
                                // Two ticks in graphBlue when read, one grey tick when only sent.
                                val icon = if (isRead) Icons.Default.DoneAll else Icons.Default.Done
                                // 14dp icon whose content description changes with the read state.
                                Icon(
                                    imageVector = icon,
                                    contentDescription = if (isRead) "Прочитано" else "Отправлено",
                                    modifier = Modifier.size(14.dp),
                                    tint = if (isRead) graphBlue else Color(0xFF8E8E93)
                                )
                                // 4dp gap only when a tick is drawn before the time.
                                Spacer(modifier = Modifier.width(4.dp))
                            }
                        }
                        // formatMessageTime returns "" for an empty or unparseable timestamp,
                        // which leaves this spot blank.
                        Text(
                            text = formatMessageTime(chat.last_message_time),
                            color = Color(0xFF8E8E93),
                            fontSize = 12.sp
                        )
                    }
                }

                // Second line: the message preview, followed by the unread badge when there is
                // one.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Takes all width not used by the badge and ends in an ellipsis after one
                    // line.
                    Text(
                        text = previewText,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF8E8E93),
                        fontSize = 15.sp,
                        letterSpacing = (-0.25).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        lineHeight = 20.sp
                    )

                    // Бейдж с количеством непрочитанных
                    if (chat.unread_count > 0) {
                        // Spacer and badge only appear when unread_count is above 0, so zero or
                        // negative counts draw nothing.
                        Spacer(modifier = Modifier.width(8.dp))
                        // The circle is fixed at 20dp whatever the number of digits in the count.
                        Box(
                            modifier = Modifier
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(graphBlue),
                            contentAlignment = Alignment.Center
                        ) {
                            // lineHeight equals fontSize so the digits sit centred in the small
                            // circle.
                            Text(
                                text = chat.unread_count.toString(),
                                color = Color.White,
                                fontSize = 12.sp,
                                lineHeight = 12.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Ignores userId and returns graphAvatar for any input.
 */
private fun generateAvatarColor(userId: String): Color {
    // Можно использовать любой градиент или фиксированный цвет
    return graphAvatar
}

/**
 * The input must match this shape exactly: fractional seconds and an offset with a colon (XXX);
 * any other shape throws. S counts milliseconds, so six digits (microseconds) are cut to three
 * first. Locale.US keeps digit and separator parsing independent of the device locale.
 */
internal fun parseServerTimestamp(timestamp: String): Date? {
    // A new formatter per call, so no parser state is shared between calls or threads. 'T' is a
    // literal separator, not a pattern letter.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX", Locale.US)
    // The group keeps the dot and first three fraction digits and drops the rest, so
    // ".123456+03:00" becomes ".123+03:00". A fraction shorter than three digits is left
    // unchanged. "\$1" escapes the dollar so Kotlin does not treat it as a string template.
    return dateFormat.parse(timestamp.replace(Regex("(\\.\\d{3})\\d+"), "\$1"))
}

/**
 * Turns a server timestamp into a list label: the time for today, "Вчера" for yesterday, the
 * Russian weekday within a week, day and month in the same year, or the full numeric date
 * otherwise. It returns "" on empty input or any failure.
 */
fun formatMessageTime(timestamp: String): String {
    // Returns before parsing, so an empty timestamp yields "" without an error log.
    if (timestamp.isEmpty()) return ""

    // The catch below covers parsing and formatting, so this function never throws to the
    // composable.
    try {
        // A timestamp of another shape throws and ends in the catch, which returns "".
        val date = parseServerTimestamp(timestamp)

        // A null Date yields "", the same result as a failed parse.
        if (date == null) return ""

        // Used only for the year comparison. Day counting uses startOfToday.
        val now = Calendar.getInstance()
        // Holds the message instant in the device time zone so its year can be compared with now.
        val messageTime = Calendar.getInstance()
        // Assigns the parsed instant. The year is then read in local time.
        messageTime.time = date

        // Local midnight at the start of the current day, taken from the device clock and time
        // zone.
        val startOfToday = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // A separate calendar so messageTime keeps its full time of day.
        val messageDay = Calendar.getInstance().apply {
            // Starts from the message instant, then truncates to that day's local midnight.
            timeInMillis = date.time
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Both calendars are cut to local midnight, so the difference counts calendar days rather
        // than 24-hour spans. For example, a message at 23:50 yesterday viewed at 00:10 gives
        // 86,400,000 / 86,400,000 = 1, which shows "Вчера". Rounding keeps a day of 23 or 25 hours
        // (a clock change) one day. If the message day is after today, diffDays is negative and
        // falls into the weekday branch.
        val diffDays = Math.round((startOfToday.timeInMillis - messageDay.timeInMillis) / (24.0 * 60 * 60 * 1000))

        // Branches are checked top to bottom, so 0 and 1 are caught before the "< 7" weekday case.
        return when {
            // Same calendar day. It shows hours and minutes in 24-hour form.
            diffDays == 0L -> {
                // The device locale applies here, but the HH:mm pattern fixes the layout.
                val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                timeFormat.format(date)
            }
            // Exactly one calendar day back.
            diffDays == 1L -> {
                "Вчера"
            }
            // From 2 to 6 days back, plus any negative value, the label is the full weekday name
            // in Russian.
            diffDays < 7 -> {
                // Locale("ru") forces Russian day names whatever the device language.
                val weekFormat = SimpleDateFormat("EEEE", Locale("ru"))
                weekFormat.format(date)
            }
            // Seven or more days back in the current year, shown as day and short Russian month
            // name.
            now.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR) -> {
                // "d MMM" prints the day without a leading zero, then the abbreviated month.
                val monthFormat = SimpleDateFormat("d MMM", Locale("ru"))
                monthFormat.format(date)
            }
            else -> {
                // Earlier years show two-digit day, two-digit month and four-digit year, separated
                // by dots.
                val yearFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                yearFormat.format(date)
            }
        }
    } catch (e: Exception) {
        // Logs the raw timestamp with the exception under tag "ChatItem" and returns "".
        Log.e("ChatItem", "Error parsing time: $timestamp", e)
        return ""
    }
}
