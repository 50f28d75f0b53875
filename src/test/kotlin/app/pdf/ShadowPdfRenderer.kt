// Stand-in for the device's PDF renderer (Robolectric shadow on pdfbox).
package app.pdf

import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric routes PdfRenderer's constructors and the methods below here, backed by a PDFBox
 * document.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    /**
     * Set by the constructor; page count and close need it loaded first.
     */
    private lateinit var doc: PDDocument

    /**
     * The one-argument form uses default load params, whose password is null.
     */
    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) = __constructor__(input, LoadParams.Builder().build())

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor, params: LoadParams) {
        doc = try {
            // The whole descriptor is read into memory, and a null password is passed to PDFBox as
            // an empty string.
            Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes(), params.password ?: "")
        } catch (e: InvalidPasswordException) {
            // A wrong or missing password surfaces as SecurityException carrying PDFBox's message.
            throw SecurityException(e.message)
        }
    }

    /**
     * Page count comes straight from the loaded document.
     */
    @Implementation
    fun getPageCount() = doc.numberOfPages

    /**
     * Releases the PDFBox document; later calls would use a closed document.
     */
    @Implementation
    fun close() = doc.close()
}
