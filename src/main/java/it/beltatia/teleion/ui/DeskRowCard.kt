/*
 * Lays out one saved desk as a card with two rows. The first row holds the identity details and
 * ends in four icon buttons; the second holds two equal-width buttons. The card holds no state and
 * reads desk and the three flags. The favourite, password and Wake-on-LAN icons come from
 * FavoriteIcon, PasswordIcon and WolIcon, built from those values. Each click goes straight to a
 * callback passed in, so what a button does depends entirely on the caller.
 */
package it.beltatia.teleion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.beltatia.teleion.protocol.SavedDeskEntry

/**
 * One saved desk: online dot, name and formatted ID, the favourite / password / Wake-on-LAN /
 * delete icon buttons, then the Connetti and File buttons. Every action is a callback the caller
 * binds to this desk.
 */
@Composable
internal fun DeskRowCard(
    desk: SavedDeskEntry,
    online: Boolean,
    favorite: Boolean,
    hasSavedPassword: Boolean,
    onConnect: () -> Unit,
    onOpen: () -> Unit,
    onPasswordClick: () -> Unit,
    onWolClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    onDelete: () -> Unit,
) {
    BorderedSurfaceCard {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This 9dp circle is OnlineGreen when online is true and TextMuted otherwise.
                Box(
                    Modifier
                        .size(9.dp)
                        .background(if (online) OnlineGreen else TextMuted, CircleShape),
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) lets a long name shrink and truncate, so the icon buttons keep their
                // width.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = desk.displayName,
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // formattedId is limited to one line but sets no ellipsis, so an overlong ID
                    // is clipped at the edge.
                    Text(
                        text = desk.formattedId,
                        color = TextMuted,
                        fontSize = 12.sp,
                        style = TabularMonoStyle,
                        maxLines = 1,
                    )
                }
                // The four 36dp icon buttons take 144dp of the row, and the name column gets
                // whatever width remains.
                IconButton(onClick = onToggleFavorite, modifier = Modifier.size(36.dp)) {
                    // favorite changes only the icon; a click always calls onToggleFavorite,
                    // whatever the current value.
                    FavoriteIcon(favorite)()
                }
                IconButton(onClick = onPasswordClick, modifier = Modifier.size(36.dp)) {
                    // hasSavedPassword only selects the icon; the click goes to onPasswordClick
                    // either way.
                    PasswordIcon(hasSavedPassword)()
                }
                IconButton(onClick = onWolClick, modifier = Modifier.size(36.dp)) {
                    // WolIcon is built from the whole desk, while the click still goes to
                    // onWolClick.
                    WolIcon(desk)()
                }
                // A click calls onDelete directly; the card asks for no confirmation of its own.
                IconButton(onClick = onDelete, modifier = Modifier.size(36.dp)) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = "Elimina",
                        modifier = Modifier.size(18.dp),
                        tint = DangerRed,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both buttons use weight(1f) with 8dp between them, so they split the row evenly;
                // a 300dp row gives 146dp each.
                Button(
                    onClick = onConnect,
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    // The label composables are invoked with the button's RowScope as their
                    // receiver, which their RowScope type requires.
                    ConnettiButtonLabel()(this)
                }
                OutlinedButton(
                    onClick = onOpen,
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    FileOutlinedButtonContent()(this)
                }
            }
        }
    }
}
