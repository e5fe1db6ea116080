/*
 * A function that returns the id of a saved contact entry.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.SavedDeskEntry

internal val ContactIdSelector: (SavedDeskEntry) -> String = { it.id }
