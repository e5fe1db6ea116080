package it.beltatia.teleion.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.beltatia.teleion.protocol.AndroidUiState

internal class OutgoingConnectionErrorText(
    private val state: AndroidUiState
) {
    @Composable
    operator fun invoke() {
        // Shows state.outgoingError verbatim at 12.5sp with 10dp padding. Text needs a non-null
        // String, so a null error shows as empty text.
        Text(
            text = state.outgoingError ?: "",
            modifier = Modifier.padding(10.dp),
            color = TextPrimary,
            fontSize = 12.5.sp
        )
    }
}
