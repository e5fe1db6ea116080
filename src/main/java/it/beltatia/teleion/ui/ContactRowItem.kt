/*
 * Renders one saved desk as a card, taking its status flags from shared UI state and wiring each
 * card action to the engine or to dialog state.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import it.beltatia.teleion.protocol.AndroidUiState
import it.beltatia.teleion.protocol.SavedDeskEntry
import it.beltatia.teleion.protocol.TeleionClientEngine
import java.util.Locale

internal class ContactRowItem(
    private val items: List<SavedDeskEntry>,
    private val state: it.beltatia.teleion.protocol.AndroidUiState,
    private val engine: TeleionClientEngine,
    private val passwordDialogContact: MutableState<SavedDeskEntry?>,
    private val wolContact: MutableState<SavedDeskEntry?>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws, so callers must index this same list.
        val desk = items[index]
        // The online and saved-password lookups lowercase with Locale.ROOT, so an id "AbC" matches
        // the key "abc", while favorites compare the id unchanged, so its casing must match
        // exactly. A blank alias is skipped, so it never matches a saved-password target.
        DeskRowCard(
            desk = desk,
            online = state.peerOnlineMap[desk.id.lowercase(Locale.ROOT)] == true,
            favorite = desk.id in state.favorites,
            hasSavedPassword = desk.id.lowercase(Locale.ROOT) in state.savedPasswordTargets ||
                (desk.alias.isNotBlank() && desk.alias.lowercase(Locale.ROOT) in state.savedPasswordTargets),
            onConnect = ContactConnectDesktopAction(engine, desk),
            onOpen = ContactConnectFilesAction(engine, desk),
            onPasswordClick = ContactPasswordDialogAction(desk, passwordDialogContact),
            onWolClick = ContactWakeOnLanAction(desk, engine, wolContact),
            onToggleFavorite = ContactToggleFavoriteAction(engine, desk),
            onDelete = DeleteContactAction(engine, desk),
        )
    }
}
