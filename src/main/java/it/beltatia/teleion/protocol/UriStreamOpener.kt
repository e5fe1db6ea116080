/*
 * Each call opens a new stream for the URI through the content resolver; the result may be null.
 */
package it.beltatia.teleion.protocol

import android.content.Context
import android.net.Uri

import java.io.InputStream

internal class UriStreamOpener(private val context: Context, private val uri: Uri) : () -> InputStream? {
    override fun invoke(): InputStream? {
        return context.contentResolver.openInputStream(uri)
    }
}
