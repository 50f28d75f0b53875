// Stand-in for datatransport cct's BatchedLogRequest and LogResponse.
package model

import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.io.Reader
import json.JsonEncoderConfig
import json.JsonValueWriter

class LogBatch(val logRequest: List<Any?>) {
    companion object {
        @JvmField
        val CONFIG = JsonEncoderConfig(
            objectEncoders = mapOf(LogBatch::class.java to { b: Any, w: JsonValueWriter -> w.add("logRequest", (b as LogBatch).logRequest); Unit }),
            ignoreNullValues = true
        )
    }
}

class LogResponse(val nextRequestWaitMillis: Long) {
    companion object {
        @JvmStatic
        fun fromJson(reader: Reader): LogResponse {
            val json = JsonReader(reader)
            json.use {
                it.beginObject()
                while (it.hasNext()) {
                    if (it.nextName() == "nextRequestWaitMillis") {
                        val wait = if (it.peek() == JsonToken.STRING) it.nextString().toLong() else it.nextLong()
                        return LogResponse(wait)
                    }
                    it.skipValue()
                }
            }
            throw IOException("Response is missing nextRequestWaitMillis field.")
        }
    }
}
