/*
 * Renders an active viewer session and turns touches and control taps into engine calls.
 * RemoteSessionScreen owns the state its children share: toolbar flags, the touch stage mode, the
 * finished preview strokes, and the live IME field value with its focus requester. The toolbar
 * changes that state. RemoteStage reads the mode and strokes, draws the frame and routes gestures
 * into remoteDesktopPointerLoop. The key strip reaches the IME field through the shared focus
 * requester. session.mode chooses between the stage and the file browser. The session's
 * permissions enable or disable each control.
 */
package it.beltatia.teleion.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.LayersClear
import androidx.compose.material.icons.filled.Monitor
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.beltatia.teleion.protocol.ActiveSessionState
import it.beltatia.teleion.protocol.AndroidUiState
import it.beltatia.teleion.protocol.AnnotationPointModel
import it.beltatia.teleion.protocol.RemoteFileEntry
import it.beltatia.teleion.protocol.TeleionClientEngine
import java.util.Locale
import kotlin.math.roundToInt

// Quality keys cycled by SetSessionQualityAction, with the labels shown on the toolbar.
private val sessionQualityLabels = mapOf(
    "fast" to "Veloce",
    "balanced" to "Bilanciata",
    "best" to "Alta",
    "ultra" to "Ultra",
)

/**
 * An exhaustive when with no else branch, so a new TouchStageMode value will not compile until it
 * gets a label here.
 */
private fun stageModeLabel(mode: TouchStageMode): String = when (mode) {
    TouchStageMode.MOUSE -> "Mouse"
    TouchStageMode.RIGHT_CLICK -> "Clic destro"
    TouchStageMode.LASER -> "Laser"
    TouchStageMode.PEN -> "Penna"
}

/**
 * Uses 1024-based units, with Locale.ROOT so the decimal mark is always a dot. Examples: 1023
 * gives "1023 B", 1536 gives "1.5 KB", 1048576 gives "1.0 MB" and 3221225472 gives "3.00 GB". A
 * negative size falls into the first branch and prints as bytes.
 */
private fun formatRemoteFileSize(bytes: Long): String = when {
    bytes < 1024L -> "$bytes B"
    bytes < 1024L * 1024L -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
    bytes < 1024L * 1024L * 1024L -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
    else -> String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0))
}

/**
 * Full-screen remote session, shown by the root while activeViewerSession is set: toolbar, remote
 * clipboard bar, the stage (desktop mode) or the file browser (files mode), the key strip with the
 * live IME field, and the exit, chat and new-folder dialogs.
 */
@Composable
internal fun RemoteSessionScreen(
    session: ActiveSessionState,
    state: AndroidUiState,
    engine: TeleionClientEngine,
    onCopyText: (String, String) -> Unit,
    readLocalClipboard: () -> String,
    onPickUploadFile: (String) -> Unit,
) {
    // Plain remember: these flags, the stage mode and the preview strokes reset whenever the
    // screen leaves composition or the activity is recreated.
    val showKeyStrip = remember { mutableStateOf(false) }
    val showDisconnectConfirm = remember { mutableStateOf(false) }
    val showChatDialog = remember { mutableStateOf(false) }
    val showNewFolderDialog = remember { mutableStateOf(false) }
    val stageMode = remember { mutableStateOf(TouchStageMode.MOUSE) }
    // Finished strokes kept for local drawing. Each inner list is one stroke, in coordinates
    // normalized to the stage.
    val localPreviewStrokes = remember { mutableStateListOf<List<AnnotationPointModel>>() }
    // Attached to the live IME field and also given to the key strip's IME button, so both must
    // use this single instance.
    val liveImeFocusRequester = remember { FocusRequester() }
    // The IME field starts at its two-space sentinel with the cursor at the end.
    val liveImeValue = remember { mutableStateOf(TextFieldValue(RemoteStageCoordinateMapper.LIVE_IME_SENTINEL, TextRange(RemoteStageCoordinateMapper.LIVE_IME_SENTINEL.length))) }
    // May be null when no software keyboard controller is available; it is passed on to the key
    // strip as is.
    val keyboardController = LocalSoftwareKeyboardController.current
    val perms = session.permissions
    // Back asks first, like the toolbar's exit.
    BackHandler { showDisconnectConfirm.value = true }

    // Files mode opens on the remote desktop folder the first time nothing has been listed yet.
    LaunchedEffect(session.sessionId, session.mode) {
        // Both effect keys restart the effect, so switching an existing session into files mode
        // also triggers the first listing. A non-empty path means a listing already exists, and
        // nothing is requested.
        if (session.mode == "files" && session.remoteDirectory.currentPath.isEmpty()) {
            engine.requestRemoteDirectory("@desktop")
        }
    }

    // imePadding shrinks the column when the soft keyboard opens, so the key strip and IME field
    // stay above it. The tag lets UI tests find the screen.
    Column(
        modifier = Modifier.fillMaxSize().background(TopBarDark).imePadding().testTag("remoteSessionScreen"),
    ) {
        RemoteSessionToolbar(
            session = session,
            engine = engine,
            readLocalClipboard = readLocalClipboard,
            showKeyStrip = showKeyStrip,
            showChatDialog = showChatDialog,
            showDisconnectConfirm = showDisconnectConfirm,
            stageMode = stageMode,
            localPreviewStrokes = localPreviewStrokes,
        )
        HorizontalDivider(color = BorderSubtle)

        // The clipboard value is read into a local so that the null check smart-casts it to String
        // for the copy callback below.
        val remoteClip = state.latestRemoteClipboard
        if (remoteClip != null) {
            Row(
                modifier = Modifier.fillMaxWidth().background(SurfaceCard).padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Appunti remoti: $remoteClip",
                    modifier = Modifier.weight(1f),
                    color = TextPrimary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                TextButton(onClick = { onCopyText("Appunti remoti", remoteClip) }) {
                    Text("Copia", color = JitOrange, fontSize = 12.sp)
                }
            }
        }

        // weight(1f) gives the stage or the file browser all the height left between the toolbar,
        // the clipboard bar and the key strip.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (session.mode == "files") {
                RemoteFileBrowser(session, engine, showNewFolderDialog, onPickUploadFile)
            } else {
                RemoteStage(session, engine, stageMode, localPreviewStrokes)
            }
        }

        // In files mode the strip is hidden but showKeyStrip keeps its value, so the strip comes
        // back after switching back to the desktop.
        if (showKeyStrip.value && session.mode != "files") {
            HorizontalDivider(color = BorderSubtle)
            RemoteKeyStrip(engine, perms.allowInput, liveImeFocusRequester, keyboardController)
            // The IME field exists only with input permission. The strip's IME button is disabled
            // in the same case, so that button cannot use the focus requester while the field is
            // absent.
            if (perms.allowInput) {
                Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                    LiveImeTextFieldContent(liveImeFocusRequester, liveImeValue, engine)
                }
            }
        }
    }

    // Dismissing by tapping outside and pressing the stay-connected button use the same action;
    // only the red button disconnects.
    if (showDisconnectConfirm.value) {
        AlertDialog(
            onDismissRequest = DismissDisconnectConfirmAction(showDisconnectConfirm),
            containerColor = SurfaceCard,
            title = DisconnectConfirmTitle,
            confirmButton = {
                Button(
                    onClick = DisconnectSessionAction(engine, session, showDisconnectConfirm),
                    colors = ButtonDefaults.buttonColors(containerColor = DangerRed, contentColor = Color.White),
                    content = ConfirmDisconnectButtonContent,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = DismissDisconnectConfirmAction(showDisconnectConfirm),
                    content = StayConnectedButtonContent,
                )
            },
        )
    }

    // Each dialog is composed only while its flag is set, so any text remembered inside it is
    // dropped when it closes.
    if (showChatDialog.value) {
        RemoteChatDialog(session, engine, showChatDialog)
    }

    if (showNewFolderDialog.value) {
        RemoteNewFolderDialog(engine, showNewFolderDialog)
    }
}

/**
 * Top bar: peer, id and link status on the first row with the exit button; the session controls on
 * a second, horizontally scrollable row.
 */
@Composable
private fun RemoteSessionToolbar(
    session: ActiveSessionState,
    engine: TeleionClientEngine,
    readLocalClipboard: () -> String,
    showKeyStrip: MutableState<Boolean>,
    showChatDialog: MutableState<Boolean>,
    showDisconnectConfirm: MutableState<Boolean>,
    stageMode: MutableState<TouchStageMode>,
    localPreviewStrokes: SnapshotStateList<List<AnnotationPointModel>>,
) {
    // The menu open flags are local to the toolbar. The other flags come from the screen because
    // the stage, the key strip and the dialogs use them too.
    val perms = session.permissions
    val showMonitorMenu = remember { mutableStateOf(false) }
    val showMoreMenu = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth().background(TopBarDark)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to peerAlias when the display name is blank.
                Text(
                    text = "${session.peerDisplayName.ifBlank { session.peerAlias }} · ${session.peerFormattedId}",
                    color = TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // fps is rounded to a whole number, so 29.6 shows as 30. The tag lets UI tests
                // read the status line.
                Text(
                    text = "${session.transportMode} · ${session.fps.roundToInt()} fps · ${session.latencyMs} ms",
                    color = TextMuted,
                    fontSize = 11.5.sp,
                    style = TabularMonoStyle,
                    maxLines = 1,
                    modifier = Modifier.testTag("sessionStatus"),
                )
            }
            Spacer(Modifier.width(8.dp))
            // The exit button only opens the confirmation dialog; nothing disconnects until the
            // user confirms there.
            Button(
                onClick = { showDisconnectConfirm.value = true },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DangerRed, contentColor = Color.White),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                modifier = Modifier.testTag("sessionExit"),
                content = ExitSessionButtonContent,
            )
        }

        // The controls row scrolls sideways, so adding buttons does not squeeze the existing ones.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each control is enabled by its own permission flag. Disabled controls stay visible
            // but are faded by SessionIconButton.
            SessionIconButton(
                onClick = ToggleKeyStripAction(session, engine, showKeyStrip),
                enabled = perms.allowInput,
                tag = "toolbarKeyboard",
                content = KeyStripIconContent(showKeyStrip),
            )
            SessionIconButton(
                onClick = TogglePrivacyShieldAction(engine, session),
                enabled = perms.allowPrivacyScreen,
                tag = "toolbarPrivacy",
                content = PrivacyIconContent(session),
            )
            SessionIconButton(
                onClick = ToggleSessionAudioAction(engine, session),
                enabled = perms.allowAudio,
                tag = "toolbarAudio",
                content = AudioIconContent(session),
            )
            TextButton(
                onClick = SetSessionQualityAction(session, engine),
                modifier = Modifier.testTag("toolbarQuality"),
            ) {
                // A quality key with no entry in sessionQualityLabels is shown as the raw key.
                Text(
                    sessionQualityLabels[session.qualityProfile] ?: session.qualityProfile,
                    color = TextPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Box {
                // Disabled while the session reports no monitors, so the menu cannot be opened
                // empty.
                SessionIconButton(
                    onClick = { showMonitorMenu.value = true },
                    enabled = session.monitors.isNotEmpty(),
                    tag = "toolbarMonitors",
                ) {
                    Icon(Icons.Default.Monitor, contentDescription = "Monitor", tint = TextPrimary)
                }
                DropdownMenu(
                    expanded = showMonitorMenu.value,
                    onDismissRequest = { showMonitorMenu.value = false },
                ) {
                    // The selected monitor is found by comparing mon.index with selectedMonitor,
                    // and it is drawn in orange and bold.
                    session.monitors.forEach { mon ->
                        val select = SelectRemoteMonitorAction(engine, mon)
                        // The menu closes before the selection action runs. The action is built
                        // for each monitor inside the loop.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    "${mon.name} (${mon.width}×${mon.height})",
                                    color = if (mon.index == session.selectedMonitor) JitOrange else TextPrimary,
                                    fontWeight = if (mon.index == session.selectedMonitor) FontWeight.Bold else FontWeight.Normal,
                                )
                            },
                            onClick = {
                                showMonitorMenu.value = false
                                select()
                            },
                        )
                    }
                }
            }
            Box {
                SessionIconButton(
                    onClick = { showMoreMenu.value = true },
                    enabled = true,
                    tag = "toolbarMore",
                ) {
                    Icon(Icons.Default.MoreVert, contentDescription = "Altro", tint = TextPrimary)
                }
                DropdownMenu(
                    expanded = showMoreMenu.value,
                    onDismissRequest = { showMoreMenu.value = false },
                ) {
                    // The only item in the overflow menu. It is disabled without input permission
                    // even though the menu itself always opens.
                    val sendSas = SendRemoteSasMenuAction(engine)
                    DropdownMenuItem(
                        text = { Text("Ctrl+Alt+Canc", color = TextPrimary) },
                        enabled = perms.allowInput,
                        onClick = {
                            showMoreMenu.value = false
                            sendSas()
                        },
                    )
                }
            }
            SessionIconButton(
                onClick = SendLocalClipboard(readLocalClipboard, engine),
                enabled = perms.allowClipboard,
                tag = "toolbarClipboard",
            ) {
                Icon(Icons.Default.ContentPaste, contentDescription = "Invia appunti", tint = TextPrimary)
            }
            SessionIconButton(
                onClick = OpenChatDialogAction(showChatDialog),
                enabled = perms.allowChat,
                tag = "toolbarChat",
            ) {
                Icon(Icons.Default.Chat, contentDescription = "Chat", tint = TextPrimary)
            }
            TextButton(
                onClick = {
                    CycleTouchStageModeAction(stageMode)()
                    // Laser and pen are annotations: without that permission the cycle skips them.
                    if (!perms.allowAnnotations &&
                        (stageMode.value == TouchStageMode.LASER || stageMode.value == TouchStageMode.PEN)
                    ) {
                        // The fallback is always mouse, never the mode that follows laser or pen
                        // in the cycle.
                        setMouseStageMode(stageMode)
                    }
                },
                enabled = session.mode != "files",
                modifier = Modifier.testTag("toolbarStageMode"),
            ) {
                // The label names the current mode. The button is disabled in files mode, where no
                // stage is shown.
                Text(stageModeLabel(stageMode.value), color = JitOrange, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            SessionIconButton(
                onClick = ClearAnnotationsAction(localPreviewStrokes, engine),
                enabled = perms.allowAnnotations,
                tag = "toolbarClearAnnotations",
            ) {
                Icon(Icons.Default.LayersClear, contentDescription = "Cancella annotazioni", tint = TextPrimary)
            }
            SessionIconButton(
                onClick = ToggleViewerModeAction(engine, session),
                // Going back to the desktop is always possible; opening the files needs the permission.
                enabled = session.mode == "files" || perms.allowFileTransfer,
                tag = "toolbarViewerMode",
            ) {
                // The icon shows the mode the button switches to: a desktop icon while browsing
                // files, a folder icon while on the desktop.
                if (session.mode == "files") {
                    Icon(Icons.Default.DesktopWindows, contentDescription = "Desktop remoto", tint = TextPrimary)
                } else {
                    Icon(Icons.Default.Folder, contentDescription = "File remoti", tint = TextPrimary)
                }
            }
        }
    }
}

/**
 * IconButton whose content fades when disabled; the pieces' icons carry their own tint.
 */
@Composable
private fun SessionIconButton(
    onClick: () -> Unit,
    enabled: Boolean,
    tag: String,
    content: @Composable () -> Unit,
) {
    // The alpha modifier wraps the whole button and fades it to 0.38 when disabled, leaving the
    // content's own tints as they are.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.testTag(tag).alpha(if (enabled) 1f else 0.38f),
        content = content,
    )
}

/**
 * Black stage: the latest frame letterboxed and zoomed/panned like RemoteStageCoordinateMapper
 * maps touches, with the local stroke preview, the laser dot and the remote cursor on top.
 */
@Composable
private fun RemoteStage(
    session: ActiveSessionState,
    engine: TeleionClientEngine,
    stageMode: MutableState<TouchStageMode>,
    localPreviewStrokes: SnapshotStateList<List<AnnotationPointModel>>,
) {
    // activeDragPoints is the stroke currently being drawn and laserPoint is the laser position.
    // Both are handed to the pointer loop and drawn by the Canvas.
    val activeDragPoints = remember { mutableStateListOf<AnnotationPointModel>() }
    val laserPoint = remember { mutableStateOf<AnnotationPointModel?>(null) }
    // zoom and panOffset are shared by the pointer loop and the Canvas, so touch mapping and
    // drawing use the same transform.
    val zoom = remember { mutableFloatStateOf(1f) }
    val panOffset = remember { mutableStateOf(Offset.Zero) }
    // The measured size of the stage box, written by onSizeChanged and read by the pointer loop.
    val containerSize = remember { mutableStateOf(IntSize.Zero) }

    val bitmap = session.latestFrameBitmap
    // The compositor hands out a fresh snapshot per frame, so the wrapper follows the bitmap.
    val image = remember(bitmap) { bitmap?.asImageBitmap() }
    // The session-reported size wins; otherwise the bitmap's size is used, otherwise 0. Example:
    // frameWidth 0 with a 1920-pixel-wide bitmap gives 1920. No bitmap and no reported size give
    // 0, which is then left to the bounds check in the Canvas.
    val frameW = if (session.frameWidth > 0) session.frameWidth else bitmap?.width ?: 0
    val frameH = if (session.frameHeight > 0) session.frameHeight else bitmap?.height ?: 0

    // pointerInput(Unit) starts its coroutine once and never restarts. These rememberUpdatedState
    // holders let the running loop see the current mode, frame size and callbacks instead of those
    // from the first composition.
    val liveStageMode = rememberUpdatedState(stageMode.value)
    val liveFrameW = rememberUpdatedState(frameW)
    val liveFrameH = rememberUpdatedState(frameH)
    val liveOnResetRightClick = rememberUpdatedState<() -> Unit> { setMouseStageMode(stageMode) }
    // Finished strokes reach the screen's preview list through appendPreviewStroke, called from
    // this callback.
    val liveOnAddStroke = rememberUpdatedState<(List<AnnotationPointModel>) -> Unit> {
        appendPreviewStroke(localPreviewStrokes, it)
    }

    // clipToBounds keeps a zoomed or panned frame from drawing outside the stage box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            .background(Color.Black)
            .testTag("remoteStage")
            .onSizeChanged { containerSize.value = it }
            .pointerInput(Unit) {
                // awaitEachGesture runs the loop once per gesture and waits for every pointer to
                // lift before the next gesture starts.
                awaitEachGesture {
                    remoteDesktopPointerLoop(
                        engine,
                        activeDragPoints,
                        liveStageMode,
                        containerSize,
                        liveFrameW,
                        liveFrameH,
                        zoom,
                        panOffset,
                        liveOnResetRightClick,
                        laserPoint,
                        liveOnAddStroke,
                    )
                }
            },
    ) {
        // A placeholder shown until the first bitmap arrives; the Canvas below is still composed
        // over it.
        if (image == null) {
            Text(
                "In attesa del primo fotogramma…",
                modifier = Modifier.align(Alignment.Center),
                color = TextMuted,
                fontSize = 13.sp,
            )
        }
        // The cursor fields are read during composition, outside the draw lambda, and passed into
        // the Canvas as locals.
        val cursorVisible = session.cursorVisible
        val cursorX = session.cursorX
        val cursorY = session.cursorY
        Canvas(modifier = Modifier.fillMaxSize()) {
            val bounds = RemoteStageCoordinateMapper.computeLetterboxStageBounds(size.width, size.height, frameW, frameH)
            // An empty stage skips every drawing step, including strokes, the laser and the
            // cursor.
            if (bounds.width <= 0f || bounds.height <= 0f) return@Canvas
            // The letterboxed stage is centred, so zoom scales it about the container centre and
            // the pan shifts it: the inverse of RemoteStageCoordinateMapper.screenToNormalized.
            val z = zoom.floatValue.coerceIn(RemoteStageCoordinateMapper.MIN_ZOOM, RemoteStageCoordinateMapper.MAX_ZOOM)
            val stageW = bounds.width * z
            val stageH = bounds.height * z
            // Example: a 1000×800 container with 1000×500 bounds, zoom 2 and no pan gives a
            // 2000×1000 stage at left -500, top -100. The normalized point (0.5, 0.5) then lands
            // on (500, 400), the container centre.
            val left = size.width * 0.5f + panOffset.value.x - stageW * 0.5f
            val top = size.height * 0.5f + panOffset.value.y - stageH * 0.5f
            // Maps a normalized point, 0 to 1 across the stage, to container pixels under the
            // current zoom and pan.
            fun toScreen(p: AnnotationPointModel) = Offset(left + p.x.toFloat() * stageW, top + p.y.toFloat() * stageH)

            if (image != null) {
                // The offset and size are rounded to whole pixels, and Low filtering is used when
                // the frame is scaled.
                drawImage(
                    image = image,
                    dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                    dstSize = IntSize(stageW.roundToInt(), stageH.roundToInt()),
                    filterQuality = FilterQuality.Low,
                )
            }

            val strokeStyle = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
            // The in-progress drag is added as the last stroke, so it is drawn before it is
            // finished.
            val strokes = localPreviewStrokes.toList() + listOf(activeDragPoints.toList())
            // Strokes with fewer than two points are not drawn.
            strokes.forEach { stroke ->
                if (stroke.size >= 2) {
                    val path = Path()
                    stroke.forEachIndexed { i, p ->
                        val o = toScreen(p)
                        if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
                    }
                    drawPath(path, color = JitOrange, style = strokeStyle)
                }
            }

            // The laser is drawn as a translucent 12dp halo under a solid 5dp dot at the same
            // centre.
            laserPoint.value?.let { p ->
                val o = toScreen(p)
                drawCircle(color = DangerRed.copy(alpha = 0.35f), radius = 12.dp.toPx(), center = o)
                drawCircle(color = DangerRed, radius = 5.dp.toPx(), center = o)
            }

            // The cursor is drawn only over a frame, and its coordinates are treated in the same
            // normalized space as annotation points.
            if (cursorVisible && image != null) {
                val o = toScreen(AnnotationPointModel(cursorX.toDouble(), cursorY.toDouble()))
                // The arrow outline is measured in dp from its tip, which sits at the cursor
                // position.
                val arrow = Path().apply {
                    moveTo(o.x, o.y)
                    lineTo(o.x, o.y + 16.dp.toPx())
                    lineTo(o.x + 4.5.dp.toPx(), o.y + 12.dp.toPx())
                    lineTo(o.x + 11.dp.toPx(), o.y + 11.dp.toPx())
                    close()
                }
                // The arrow is filled in white first, then outlined with a 1dp black stroke on
                // top.
                drawPath(arrow, color = Color.White)
                drawPath(arrow, color = Color.Black, style = Stroke(width = 1.dp.toPx()))
            }
        }
    }
}

/**
 * Horizontally scrollable strip: IME, Ctrl+Alt+Canc and one button per key action.
 */
@Composable
private fun RemoteKeyStrip(
    engine: TeleionClientEngine,
    enabled: Boolean,
    liveImeFocusRequester: FocusRequester,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
) {
    // The list is built once per engine, so recompositions reuse the same action objects. Its
    // order is the order of the buttons.
    val keys: List<Pair<String, () -> Unit>> = remember(engine) {
        listOf(
            "Esc" to ActiveRemoteSessionEscapeAction(engine),
            "Tab" to ActiveRemoteSessionTabAction(engine),
            "Win" to ActiveRemoteSessionWindowsKeyAction(engine),
            "Invio" to ActiveRemoteSessionEnterAction(engine),
            "⌫" to ActiveRemoteSessionBackspaceAction(engine),
            "Canc" to ActiveRemoteSessionDeleteAction(engine),
            "←" to ActiveRemoteSessionLeftArrowAction(engine),
            "↑" to ActiveRemoteSessionUpArrowAction(engine),
            "→" to ActiveRemoteSessionRightArrowAction(engine),
            "↓" to ActiveRemoteSessionDownArrowAction(engine),
            "Ctrl+C" to ActiveRemoteSessionCtrlCAction(engine),
            "Ctrl+V" to ActiveRemoteSessionCtrlVAction(engine),
            "Alt+Tab" to ActiveRemoteSessionAltTabAction(engine),
            "Alt+F4" to ActiveRemoteSessionAltF4Action(engine),
            "Rotella ↑" to ActiveRemoteSessionWheelUpAction(engine),
            "Rotella ↓" to ActiveRemoteSessionWheelDownAction(engine),
            "@" to ActiveRemoteSessionAtSignAction(engine),
            "#" to ActiveRemoteSessionHashAction(engine),
            "€" to ActiveRemoteSessionEuroAction(engine),
            "[" to ActiveRemoteSessionOpenBracketAction(engine),
            "]" to ActiveRemoteSessionCloseBracketAction(engine),
            "{" to ActiveRemoteSessionOpenBraceAction(engine),
            "}" to ActiveRemoteSessionCloseBraceAction(engine),
            "\\" to ActiveRemoteSessionBackslashAction(engine),
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TopBarDark)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .testTag("keyStrip"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The IME button and Ctrl+Alt+Canc come ahead of the listed keys. Every button on the
        // strip shares the same enabled flag, which the screen passes as allowInput.
        Button(
            onClick = ActiveRemoteSessionImeFocusAction(liveImeFocusRequester, keyboardController),
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
            modifier = Modifier.testTag("keyStripIme"),
            content = LiveImeButtonContent,
        )
        KeyStripButton("Ctrl+Alt+Canc", enabled, SendRemoteSasAction(engine))
        keys.forEach { (label, action) -> KeyStripButton(label, enabled, action) }
    }
}

@Composable
private fun KeyStripButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    // The clickable Surface acts as the button. When disabled it ignores taps and the label
    // switches to TextMuted.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        color = SurfaceCard,
        border = BorderStroke(1.dp, BorderSubtle),
    ) {
        Box(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), contentAlignment = Alignment.Center) {
            Text(
                label,
                color = if (enabled) TextPrimary else TextMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

/**
 * Files mode: Indietro, current path, Aggiorna, Nuova cartella and Carica file su PC, then the
 * entries of the remote folder and the last transfer notice.
 */
@Composable
private fun RemoteFileBrowser(
    session: ActiveSessionState,
    engine: TeleionClientEngine,
    showNewFolderDialog: MutableState<Boolean>,
    onPickUploadFile: (String) -> Unit,
) {
    val dir = session.remoteDirectory
    // Back and refresh need no permission; new folder and upload need allowFileTransfer.
    val allowFiles = session.permissions.allowFileTransfer
    Column(modifier = Modifier.fillMaxSize().testTag("remoteFileBrowser")) {
        Row(
            modifier = Modifier.fillMaxWidth().background(SurfaceCard).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null parentPath disables the back button and fades it to 0.38.
            val parent = dir.parentPath
            IconButton(
                onClick = { if (parent != null) engine.requestRemoteDirectory(parent) },
                enabled = parent != null,
                modifier = Modifier.alpha(if (parent != null) 1f else 0.38f),
                content = FileBrowserBackIcon,
            )
            Text(
                dir.currentPath,
                modifier = Modifier.weight(1f).testTag("remoteCurrentPath"),
                color = TextPrimary,
                fontSize = 12.sp,
                style = TabularMonoStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Reloads the current folder, or the desktop folder if nothing has been listed yet.
            IconButton(
                onClick = { engine.requestRemoteDirectory(dir.currentPath.ifEmpty { "@desktop" }) },
                content = FileBrowserRefreshIcon,
            )
            IconButton(
                onClick = { showNewFolderDialog.value = true },
                enabled = allowFiles,
                content = FileBrowserNewFolderIcon,
            )
            IconButton(
                onClick = PickDesktopUploadAction(onPickUploadFile),
                enabled = allowFiles,
                content = FileBrowserUploadIcon,
            )
        }
        // The progress bar shows above the current entries while a listing is loading.
        if (dir.loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = JitOrange)
        }
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Items are keyed by position. Tapping a drive or folder requests its listing; tapping
            // anything else downloads it.
            items(dir.entries) { entry ->
                RemoteFileRow(entry) {
                    if (entry.isDirectory || entry.isDrive) {
                        engine.requestRemoteDirectory(entry.fullPath)
                    } else {
                        engine.downloadRemoteFile(entry)
                    }
                }
                HorizontalDivider(color = BorderSubtle)
            }
        }
        // The transfer notice is shown under the list while lastTransferNotice is non-null.
        val notice = session.lastTransferNotice
        if (notice != null) {
            Text(
                notice,
                modifier = Modifier.fillMaxWidth().background(SurfaceCard).padding(horizontal = 12.dp, vertical = 8.dp)
                    .testTag("transferNotice"),
                color = TextPrimary,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun RemoteFileRow(entry: RemoteFileEntry, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Drive is checked before directory, so an entry flagged as both gets the drive icon. The
        // icon has no description because the name beside it labels the row.
        Icon(
            imageVector = when {
                entry.isDrive -> Icons.Default.Storage
                entry.isDirectory -> Icons.Default.Folder
                else -> Icons.Default.InsertDriveFile
            },
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (entry.isDirectory || entry.isDrive) JitOrange else TextMuted,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            entry.name,
            modifier = Modifier.weight(1f),
            color = TextPrimary,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Only files show a size; folders and drives show none.
        if (!entry.isDirectory && !entry.isDrive) {
            Spacer(Modifier.width(8.dp))
            Text(formatRemoteFileSize(entry.sizeBytes), color = TextMuted, fontSize = 11.5.sp, style = TabularMonoStyle)
        }
    }
}

/** The session's chat, for the viewer's toolbar and the host's banner alike. */
@Composable
internal fun RemoteChatDialog(
    session: ActiveSessionState,
    engine: TeleionClientEngine,
    showChatDialog: MutableState<Boolean>,
) {
    // The draft lives inside the dialog, so closing the dialog drops any unsent text.
    val draft = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { showChatDialog.value = false },
        containerColor = SurfaceCard,
        title = { Text("Chat", color = TextPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (session.chatMessages.isEmpty()) {
                    Text("Nessun messaggio", color = TextMuted, fontSize = 13.sp)
                } else {
                    // Messages scroll within at most 280dp, which keeps the input field and
                    // buttons in view.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp).testTag("chatMessages"),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        items(session.chatMessages) { msg ->
                            Text("${msg.senderName}: ${msg.text}", color = TextPrimary, fontSize = 13.sp)
                        }
                    }
                }
                // Invia is enabled only for a non-blank draft, so the trimmed message sent is
                // never empty. The draft is cleared right after sending.
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    modifier = Modifier.fillMaxWidth().testTag("chatInput"),
                    label = { Text("Messaggio") },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    engine.sendChatMessage(draft.value.trim())
                    draft.value = ""
                },
                enabled = draft.value.isNotBlank(),
            ) { Text("Invia") }
        },
        dismissButton = {
            TextButton(onClick = { showChatDialog.value = false }) {
                Text("Chiudi", color = TextPrimary)
            }
        },
    )
}

@Composable
private fun RemoteNewFolderDialog(engine: TeleionClientEngine, showNewFolderDialog: MutableState<Boolean>) {
    val name = remember { mutableStateOf("") }
    // Crea is enabled only for a non-blank name, which is trimmed before sending. The dialog
    // closes before createRemoteFolder is called.
    AlertDialog(
        onDismissRequest = { showNewFolderDialog.value = false },
        containerColor = SurfaceCard,
        title = { Text("Nuova cartella", color = TextPrimary, fontWeight = FontWeight.Bold) },
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth().testTag("newFolderName"),
                label = { Text("Nome cartella") },
                singleLine = true,
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    showNewFolderDialog.value = false
                    engine.createRemoteFolder(name.value.trim())
                },
                enabled = name.value.isNotBlank(),
            ) { Text("Crea") }
        },
        dismissButton = {
            TextButton(onClick = { showNewFolderDialog.value = false }) {
                AnnullaTextButtonLabel()(this)
            }
        },
    )
}
