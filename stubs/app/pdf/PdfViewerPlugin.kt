// Stand-in for the PDF viewer plugin: its context, open documents and password opening.
package app.pdf

import android.content.Context
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

class OpenDocument {
    var renderer: PdfRenderer? = null
    var descriptor: ParcelFileDescriptor? = null
}

class PdfViewerPlugin(val context: Context) {
    val documents: MutableMap<String?, OpenDocument> = HashMap()

    companion object {
        fun openWithPassword(descriptor: ParcelFileDescriptor, password: String) =
            PdfRenderer(descriptor, LoadParams.Builder().setPassword(password).build())
    }
}
