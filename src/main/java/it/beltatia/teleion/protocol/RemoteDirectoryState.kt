package it.beltatia.teleion.protocol

/** Stato della navigazione nelle cartelle remote. */
data class RemoteDirectoryState(
    val currentPath: String = "",
    val parentPath: String? = null,
    val entries: List<RemoteFileEntry> = emptyList(),
    val loading: Boolean = false
)
