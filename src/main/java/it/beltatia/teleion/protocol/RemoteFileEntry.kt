/*
 * Plain holder for one listed remote file, directory or drive entry.
 */
package it.beltatia.teleion.protocol

data class RemoteFileEntry(
    val name: String,
    val fullPath: String,
    val isDirectory: Boolean,
    val isDrive: Boolean,
    val sizeBytes: Long,
)
