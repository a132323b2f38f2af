/*
 * Renders one conversation from ChatViewModel's state flow and sends user actions back to the view
 * model: copy or delete of the selection, file attach through the system picker, and text send. A
 * single swipeOffset float is written by one pointer handler on the whole list and read by every
 * row, so all bubbles slide together and their time labels move in from the right. When
 * isSelectionMode is set, the selection bar takes the title bar's place. A launched effect keyed
 * on the message count scrolls the list.
 */
package ru.solsato.graphit.screens

import android.content.ClipData
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.toClipEntry
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import ru.solsato.graphit.ChatViewModel
import ru.solsato.graphit.FileInfo
import ru.solsato.graphit.R
import ru.solsato.graphit.ui.theme.graphAvatar
import ru.solsato.graphit.ui.theme.graphBackChats
import ru.solsato.graphit.ui.theme.graphBlue
import ru.solsato.graphit.ui.theme.graphGrayHeader
import ru.solsato.graphit.ui.theme.graphGrayMessageItem
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The conversation: top bar (or the selection bar while messages are selected), the message list
 * that swipes left to show times, and the input with send and attach. Screenshots are blocked
 * while the screen is shown.
 */
@Composable
fun ChatScreen(
    userId: String,
    userName: String,
    chatDisplayName: String?,
    onBack: () -> Unit,
    onNavigateToProfile: () -> Unit,
    viewModel: ChatViewModel
) {
    val context = LocalContext.current
    // Null when the context is not a ComponentActivity. The secure-flag effect then changes no
    // window.
    val activity = context as? ComponentActivity
    // The State object itself, not just its value, goes to scrollToLatest and MessageListItem.
    // They can therefore read values newer than this composition's snapshot.
    val uiState = viewModel.uiState.collectAsState()
    val state = uiState.value
    val listState = rememberLazyListState()
    // Remembered across recompositions and handed to scrollToLatest as a mutable flag.
    val isFirstLoad = remember { mutableStateOf(true) }
    // One offset in pixels for the whole list. HorizontalSwipeHandler writes it and every row
    // reads it.
    val swipeOffset = remember { mutableFloatStateOf(0f) }
    // 60 dp in pixels, for example 157.5 at density 2.625. At rest, each row's time label sits
    // this far past the row's end.
    val maxSwipeDistancePx = with(LocalDensity.current) { 60.dp.toPx() }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val input = remember { mutableStateOf("") }
    // GetContent returns null when the user backs out of the picker, and then nothing is sent.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.sendFile(it) }
    }

    // Keyed on the activity, so the flag is added again if the activity instance changes. The
    // object returned by ClearSecureFlagOnDispose is what runs when the effect leaves composition.
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        ClearSecureFlagOnDispose(activity)
    }
    // Keyed on the view model. Its disposal result comes from ScreenClosedEffect.
    DisposableEffect(viewModel) { ScreenClosedEffect(viewModel) }
    // Re-runs only when the number of messages changes: new, loaded or deleted messages. Edits to
    // a message's content do not trigger it.
    LaunchedEffect(state.messages.size) { scrollToLatest(listState, uiState, isFirstLoad) }

    Scaffold(
        containerColor = graphBackChats,
        topBar = {
            if (state.isSelectionMode) {
                // The copy action reads selectedText before calling exitSelectionMode. The
                // clipboard write is launched in a coroutine because setClipEntry suspends.
                TopAppBar(
                    title = { Text("Выбрано: ${state.selectedMessages.size}", color = Color.White) },
                    navigationIcon = { IconButton(onClick = { viewModel.exitSelectionMode() }) { ChatScreenSingletons.cancelSelectionIcon() } },
                    actions = {
                        IconButton(onClick = {
                            val text = viewModel.selectedText()
                            scope.launch { clipboard.setClipEntry(ClipData.newPlainText("Сообщения", text).toClipEntry()) }
                            viewModel.exitSelectionMode()
                        }) { ChatScreenSingletons.copyIcon() }
                        IconButton(onClick = { viewModel.deleteSelectedMessages() }) { ChatScreenSingletons.deleteIcon() }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = graphGrayHeader)
                )
            } else {
                TopAppBar(
                    title = {
                        Row(
                            modifier = Modifier.clickable(onClick = onNavigateToProfile),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // chatDisplayName wins when it is non-null. For example, null with
                            // userName "test" gives the title "test" and the letter "T".
                            val title = chatDisplayName ?: userName
                            Box(
                                modifier = Modifier.size(36.dp).clip(CircleShape).background(graphAvatar),
                                contentAlignment = Alignment.Center
                            ) {
                                // A URL that fails to load falls back to the avatar drawable. With
                                // no URL, the title's first letter is shown instead, and an empty
                                // title shows no letter.
                                if (state.interlocutorAvatarUrl != null) {
                                    AsyncImage(
                                        model = state.interlocutorAvatarUrl,
                                        contentDescription = "Аватар",
                                        modifier = Modifier.fillMaxSize(),
                                        error = painterResource(id = R.drawable.avatar)
                                    )
                                } else {
                                    Text(title.take(1).uppercase(), color = Color.White, fontSize = 16.sp)
                                }
                            }
                            Spacer(modifier = Modifier.width(10.dp))
                            Text(title, color = Color.White, fontSize = 17.sp, maxLines = 1)
                        }
                    },
                    navigationIcon = { IconButton(onClick = onBack) { ChatScreenSingletons.backIcon() } },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = graphGrayHeader)
                )
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            if (state.isUploading) {
                ProgressLine("Отправка файла: ${state.uploadProgress}%", state.uploadProgress)
            }
            // Only values from 1 to 99 show the bar. 0, 100 and anything outside that range hide
            // it.
            if (state.downloadProgress in 1..99) {
                ProgressLine("Загрузка файла: ${state.downloadProgress}%", state.downloadProgress)
            }
            val messages = state.messages
            // Falls back to an empty string when myUserId is null.
            val myId = viewModel.myUserId ?: ""
            // The swipe handler sits on the list rather than on each row, so a horizontal drag
            // anywhere moves every row's offset at once. weight(1f) gives the list all the height
            // left between the progress lines and the input row.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp)
                    .pointerInput(Unit, HorizontalSwipeHandler(scope, swipeOffset, maxSwipeDistancePx))
            ) {
                // Message ids are the item keys, so they must be unique within the list; a
                // duplicate key makes LazyColumn throw. MessageListItem returns an item-content
                // function, which is called straight away with this scope and index.
                items(count = messages.size, key = { messages[it].id }) { index ->
                    MessageListItem(
                        items = messages,
                        currentUserId = myId,
                        isSelectionMode = state.isSelectionMode,
                        viewModel = viewModel,
                        interlocutorId = userId,
                        maxSwipeDistancePx = maxSwipeDistancePx,
                        uiState = uiState,
                        swipeOffset = swipeOffset
                    )(this, index)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().background(graphGrayHeader).padding(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { filePicker.launch("*/*") }, enabled = !state.isUploading) {
                    Icon(Icons.Default.AttachFile, contentDescription = "Прикрепить файл", tint = graphBlue)
                }
                TextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Сообщение") },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = graphGrayMessageItem,
                        unfocusedContainerColor = graphGrayMessageItem,
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White
                    )
                )
                // The input is cleared right after sendMessage, whatever the view model does with
                // the text, blank or not.
                IconButton(onClick = {
                    viewModel.sendMessage(input.value)
                    input.value = ""
                }) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = graphBlue)
                }
            }
        }
    }
}

@Composable
private fun ProgressLine(label: String, percent: Int) {
    // percent is read as 0 to 100 and mapped to 0 to 1 for the bar. For example, 42 gives 0.42.
    Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        Text(label, color = Color.White, fontSize = 13.sp)
        LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth(), color = graphBlue)
    }
}

/**
 * The offset is shared by all rows and kept by HorizontalSwipeHandler in the screen; the view model
 * keeps no swipe state, so a swipe asks nothing of it.
 */
internal class MessageSwipeAction(private val viewModel: ChatViewModel) : (Float) -> Unit {
    override fun invoke(offset: Float) {}
}

/** "HH:mm" of a server timestamp, or "" if it does not parse. */
private fun messageClock(timestamp: String): String = try {
    val date = parseServerTimestamp(timestamp)
    // Formatted in the device's default time zone and locale, so the same timestamp can show
    // different clocks on different devices.
    if (date == null) "" else SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
} catch (e: Exception) {
    ""
}

/**
 * One bubble: mine on the right in blue with read ticks, theirs on the left. A tap opens a file
 * (or toggles selection), a long press starts selection; the time shows as the list is swiped.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageItem(
    message: DisplayMessage,
    isMine: Boolean,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onLongPress: () -> Unit,
    onTap: () -> Unit,
    onSwipe: (Float) -> Unit,
    interlocutorId: String,
    currentUserId: String,
    swipeOffsetX: Float,
    maxSwipeDistancePx: Float,
    onFileClick: (FileInfo) -> Unit
) {
    // A local val lets the null check smart-cast fileInfo inside the click lambda.
    val fileInfo = message.fileInfo
    // In selection mode, or for a message without a file, a tap goes to onTap. Only outside
    // selection mode does a tap on a file message call onFileClick. A long press always calls
    // onLongPress.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) graphBlue.copy(alpha = 0.25f) else Color.Transparent)
            .combinedClickable(
                onClick = { if (isSelectionMode || fileInfo == null) onTap() else onFileClick(fileInfo) },
                onLongClick = onLongPress
            )
            .padding(vertical = 2.dp)
    ) {
        // The label is placed at CenterEnd and shifted right by offset plus maxSwipeDistancePx. At
        // offset 0 it sits one full swipe distance past the end, and at offset -max it lands
        // exactly at the end. For example, max 157.5 with offset -80 gives 77.5, which toInt
        // truncates to 77 px.
        Text(
            messageClock(message.timestamp),
            color = Color.Gray,
            fontSize = 11.sp,
            modifier = Modifier.align(Alignment.CenterEnd).offset { IntOffset((swipeOffsetX + maxSwipeDistancePx).toInt(), 0) }
        )
        // The bubble row shifts by the same offset as the label, so the two move together.
        Row(
            modifier = Modifier.fillMaxWidth().offset { IntOffset(swipeOffsetX.toInt(), 0) },
            horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (isMine) graphBlue else graphGrayMessageItem)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // A file message shows an icon and the file name in place of the text.
                if (fileInfo != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = "Файл", tint = Color.White)
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(fileInfo.file_name, color = Color.White, fontSize = 15.sp)
                    }
                } else {
                    Text(message.text, color = Color.White, fontSize = 15.sp)
                }
                // Only my own messages get a tick: two ticks once is_read is set, otherwise one.
                if (isMine) {
                    Icon(
                        imageVector = if (message.is_read) Icons.Default.DoneAll else Icons.Default.Done,
                        contentDescription = if (message.is_read) "Прочитано" else "Отправлено",
                        modifier = Modifier.size(14.dp).align(Alignment.End),
                        tint = Color.White
                    )
                }
            }
        }
    }
}
