/*
 * Immutable chat message record: sender identity, text and Unix-millisecond timestamp.
 */
package it.beltatia.teleion.protocol

data class ChatItem(
    val messageId: String,
    val senderId: String,
    val senderName: String,
    val text: String,
    val timestampUnixMs: Long
)
