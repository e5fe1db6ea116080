package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import it.beltatia.teleion.protocol.TeleionClientEngine

/**
 * Live-mode IME capture: a hint text plus a hidden [BasicTextField] that forwards
 * typed text and special keys to the remote device.
 */
internal val LiveImeTextFieldContent: @Composable (FocusRequester, MutableState<TextFieldValue>, TeleionClientEngine) -> Unit = { liveImeFocusRequester, liveImeValue, engine ->
    Box(modifier = Modifier, contentAlignment = Alignment.CenterStart) {
        Text("⌨ Tastiera Live attiva — digita direttamente sul dispositivo remoto…", color = TextMuted, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
        // The field is kept at two spaces with the cursor at the end. Each edit is diffed against
        // that value: every deleted character becomes a tap of key 8 and any inserted text is sent
        // as keystrokes. The field is then reset, so a backspace on an apparently empty field
        // still produces an edit. The text and cursor are transparent, so the hint underneath
        // stays visible.
        BasicTextField(
            value = liveImeValue.value,
            onValueChange = { newTf ->
                val (deleteCount, insertText) = RemoteStageCoordinateMapper.computeLiveImeDiff(
                    RemoteStageCoordinateMapper.LIVE_IME_SENTINEL,
                    newTf.text,
                )
                repeat(deleteCount) { engine.sendVirtualKeyTap(8) }
                if (insertText.isNotEmpty()) engine.sendTextKeystrokes(insertText)
                // Reset sentinel
                liveImeValue.value = TextFieldValue(RemoteStageCoordinateMapper.LIVE_IME_SENTINEL, TextRange(RemoteStageCoordinateMapper.LIVE_IME_SENTINEL.length))
            },
            modifier = Modifier.fillMaxWidth().focusRequester(liveImeFocusRequester)
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only KeyDown is handled, so each press sends exactly one tap. Unlisted keys
                    // return false and reach the field, where typed characters pass through the
                    // diff above.
                    val vk = when (keyEvent.key) {
                        Key.Backspace         -> 8
                        Key.Delete            -> 46
                        Key.Enter, Key.NumPadEnter -> 13
                        Key.Tab               -> 9
                        Key.Escape            -> 27
                        Key.DirectionLeft     -> 37
                        Key.DirectionRight    -> 39
                        Key.DirectionUp       -> 38
                        Key.DirectionDown     -> 40
                        else                  -> return@onPreviewKeyEvent false
                    }
                    // Returning true consumes the key, so the field never sees it and the
                    // two-space value stays unchanged.
                    engine.sendVirtualKeyTap(vk)
                    true
                },
            textStyle = TextStyle(color = Color.Transparent, fontSize = 12.sp),
            cursorBrush = SolidColor(Color.Transparent),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrect = false,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.None,
            ),
            keyboardActions = KeyboardActions(
                onAny = { engine.sendVirtualKeyTap(13) },
            ),
            singleLine = false,
        )
    }
}
