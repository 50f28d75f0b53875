// Stand-in for Tika's ExternalParser: metadata from a tool's output lines, and the tool's input.
package org.apache.tika.parser.external

import java.io.IOException
import java.io.InputStream
import java.util.regex.Pattern
import org.apache.tika.metadata.Metadata

class ExternalParser(var metadataPatterns: Map<Pattern, String> = emptyMap()) {
    companion object {
        @JvmStatic
        fun c(parser: ExternalParser, stream: InputStream?, metadata: Metadata?) {
            try {
                stream!!.bufferedReader(Charsets.UTF_8).use { reader ->
                    reader.forEachLine { line ->
                        for ((pattern, key) in parser.metadataPatterns) {
                            val m = pattern.matcher(line)
                            if (!m.find()) continue
                            if (key.isNotEmpty()) metadata?.add(key, m.group(1)) else metadata?.add(m.group(1), m.group(2))
                        }
                    }
                }
            } catch (_: IOException) {
            }
        }

        @JvmStatic
        fun b(process: Process?, stream: InputStream?) {
            try {
                val input = process!!.outputStream
                stream!!.copyTo(input)
                input.flush()
            } catch (_: IOException) {
            }
        }
    }
}
