/*
 * Renders a single-line text field whose text is read from and written back to remoteTarget, with
 * trailing controls tied to the caller's showPwd flag. When typedHasSaved is true and the password
 * is hidden, a green "SALVATA" chip appears, and tapping it sets showPwd to true. The key or lock
 * button beside it toggles showPwd either way. typedHasSaved is only read here, so the chip and
 * icon change only when the caller recomposes with a new value.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RemoteTargetField(
    remoteTarget: MutableState<String>,
    typedHasSaved: Boolean,
    showPwd: MutableState<Boolean>,
) {
    // Every keystroke is written straight into remoteTarget, so the field keeps no text of its own
    // and the caller's state is the only source of what it shows.
    OutlinedTextField(
        value = remoteTarget.value,
        onValueChange = { remoteTarget.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = {
            Text(
                "IP remoto o P-ID 7 cifre",
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp,
            )
        },
        trailingIcon = {
            Row(
                modifier = Modifier.padding(end = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chip shows only while the password is hidden; as soon as showPwd becomes
                // true it leaves the composition.
                if (typedHasSaved && !showPwd.value) {
                    // RoundedCornerShape(50) is a percentage, which gives pill-shaped ends. The
                    // chip's click can only set showPwd to true, never back to false.
                    Surface(
                        modifier = Modifier
                            .border(1.dp, OnlineGreen.copy(alpha = 0.45f), RoundedCornerShape(50))
                            .clickable { showPwd.value = true },
                        shape = RoundedCornerShape(50),
                        color = Color(0xFF143824),
                    ) {
                        Text(
                            "SALVATA",
                            color = OnlineGreen,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            letterSpacing = 0.5.sp,
                            modifier = Modifier.padding(horizontal = 5.dp, vertical = 3.dp),
                        )
                    }
                }
                // Example: if showPwd is false and a saved password exists, a tap sets it to true,
                // which hides the chip and tints the icon orange.
                IconButton(
                    onClick = { showPwd.value = !showPwd.value },
                ) {
                    Icon(
                        imageVector = if (typedHasSaved) Icons.Default.VpnKey else Icons.Default.Lock,
                        contentDescription = "Password PC remoto",
                        tint = when {
                            // Branch order matters: showPwd is checked first, so an open password
                            // panel tints orange even when typedHasSaved is also true.
                            showPwd.value   -> JitOrange
                            typedHasSaved   -> OnlineGreen
                            else            -> TextMuted
                        },
                    )
                }
            }
        },
        singleLine = true,
    )
}
