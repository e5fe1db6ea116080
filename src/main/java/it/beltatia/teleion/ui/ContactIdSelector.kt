package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.SavedDeskEntry

/**
 * Extracts only the id and ignores the other contact fields.
 */
private val ContactIdSelector: (SavedDeskEntry) -> String = { it.id }
