// Stand-in for the external embedder's stream-copy lambda.
package org.apache.tika.embedder

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class ExternalEmbedder {
    companion object {
        @JvmStatic
        fun a(input: InputStream?, output: OutputStream?) {
            try {
                input!!.copyTo(output!!)
            } catch (e: IOException) {
                System.err.println("ERROR: " + e.message)
            }
        }
    }
}
