/*
 * Presents the state of a pending outgoing connection and collects a password when one is needed.
 * It derives two flags from the UI state. waiting holds while there is neither an error nor an
 * authentication failure. showPasswordForm holds once authentication has failed or the user has
 * asked for the form. The typed password, its visibility and the remember choice are local state,
 * reset for each target. The connect, forget-and-retry and cancel actions receive the engine, plus
 * the raw target, the UI state and those holders where they take them.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.beltatia.teleion.crypto.TeleionDeviceIdentity
import it.beltatia.teleion.protocol.AndroidUiState
import it.beltatia.teleion.protocol.TeleionClientEngine

/**
 * Shown while an outgoing request is pending: waiting indicator, engine error, and the password
 * form once authentication fails (or the user opens it). Only its buttons close it.
 */
@Composable
internal fun OutgoingConnectionAuthDialog(state: AndroidUiState, engine: TeleionClientEngine) {
    // With no pending target nothing is composed, so the dialog goes away as soon as
    // outgoingPendingTarget becomes null.
    val target = state.outgoingPendingTarget ?: return
    // The raw target is what the user typed; the pending target is only the fallback.
    val rawTarget = state.outgoingRawTarget ?: target
    // Keyed on the target, so a draft typed for one device is not offered to the next.
    val pwdDraft = remember(target) { mutableStateOf("") }
    // The visibility, remember and form-request flags share the same key as the draft, so all four
    // reset together when the target changes.
    val showChars = remember(target) { mutableStateOf(false) }
    val rememberAutomatically = remember(target) { mutableStateOf(false) }
    val wantsPassword = remember(target) { mutableStateOf(false) }
    // Example: with no error and no failure, only the spinner shows. A failure without an error
    // shows the form and no spinner. Any error hides the spinner, even if authentication never
    // failed.
    val waiting = state.outgoingError == null && !state.outgoingAuthFailed
    // Once the user opens the form it stays open for this target even if outgoingAuthFailed
    // clears, because wantsPassword is only ever set to true here.
    val showPasswordForm = state.outgoingAuthFailed || wantsPassword.value

    AlertDialog(
        onDismissRequest = OutgoingConnectionEmptyAction,
        containerColor = SurfaceCard,
        title = {
            Text(
                "Connessione a ${TeleionDeviceIdentity.formatId(target)}",
                color = TextPrimary,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (waiting) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = JitOrange,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text("In attesa di autorizzazione…", color = TextMuted, fontSize = 13.sp)
                    }
                }
                // The error box does not depend on the form, so an error and the password form can
                // be shown at the same time.
                if (state.outgoingError != null) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = DangerRed.copy(alpha = 0.15f),
                    ) {
                        // OutgoingConnectionErrorText returns a composable lambda, which is
                        // invoked here inside the tinted Surface.
                        OutgoingConnectionErrorText(state)()
                    }
                }
                if (showPasswordForm) {
                    // Single-line field whose masking follows showChars, which the trailing
                    // visibility toggle changes.
                    OutlinedTextField(
                        value = pwdDraft.value,
                        onValueChange = OutgoingConnectionPasswordChangeAction(pwdDraft),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Password PC remoto") },
                        trailingIcon = { OutgoingConnectionVisibilityToggle(showChars)() },
                        visualTransformation = if (showChars.value) VisualTransformation.None else PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox and the label text are both wired to the
                        // rememberAutomatically holder, so either one changes the choice.
                        Checkbox(
                            checked = rememberAutomatically.value,
                            onCheckedChange = OutgoingConnectionRememberChangeAction(rememberAutomatically),
                        )
                        Text(
                            "Ricorda password e accedi automaticamente",
                            modifier = Modifier.clickable(onClick = OutgoingConnectionRememberToggleAction(rememberAutomatically)),
                            color = TextPrimary,
                            fontSize = 13.sp,
                        )
                    }
                } else {
                    // This button appears only while the form is hidden. Setting wantsPassword
                    // makes showPasswordForm true on the next recomposition, which replaces the
                    // button with the form.
                    TextButton(onClick = { wantsPassword.value = true }) {
                        Text("Inserisci password", color = JitOrange)
                    }
                }
            }
        },
        confirmButton = {
            // A saved password that was just rejected can be dropped and the request retried
            // without one.
            if (state.outgoingUsedSavedPassword && state.outgoingAuthFailed) {
                // Receives rawTarget, the text the user typed when the state has it, instead of
                // the pending target used in the title.
                TextButton(onClick = OutgoingConnectionForgetAndRetryAction(engine, rawTarget, state)) {
                    Text("Dimentica e riprova", color = JitOrange)
                }
            }
            if (showPasswordForm) {
                // Receives the draft and remember holders themselves, so the action can read their
                // values at the moment Connetti is pressed.
                Button(onClick = OutgoingConnectionAuthConnectAction(engine, rawTarget, state, pwdDraft, rememberAutomatically)) {
                    // ConnettiButtonLabel returns a RowScope lambda, called here with the Button's
                    // own scope as receiver.
                    ConnettiButtonLabel()(this)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = OutgoingConnectionCancelAction(engine)) {
                // Annulla is the only button shown in every state. The confirm slot can be empty
                // when there is neither a form nor a rejected saved password.
                AnnullaTextButtonLabel()(this)
            }
        },
    )
}
