// Stand-in for firebase-encoders-json's JsonDataEncoderBuilder config and JsonValueObjectEncoderContext.
package json

import android.util.Base64
import android.util.JsonWriter
import encoders.EncodingException
import java.io.Writer

class JsonEncoderConfig(
    val objectEncoders: Map<Class<*>, (Any, JsonValueWriter) -> Unit> = emptyMap(),
    val valueEncoders: Map<Class<*>, (Any, JsonValueWriter) -> Unit> = emptyMap(),
    val fallbackEncoder: (Any, JsonValueWriter) -> Unit = { o, _ -> throw EncodingException("Couldn't find encoder for type " + o.javaClass.canonicalName) },
    val ignoreNullValues: Boolean = false
)

class JsonValueWriter(
    writer: Writer,
    private val objectEncoders: Map<Class<*>, (Any, JsonValueWriter) -> Unit>,
    private val valueEncoders: Map<Class<*>, (Any, JsonValueWriter) -> Unit>,
    private val fallbackEncoder: (Any, JsonValueWriter) -> Unit,
    private val ignoreNullValues: Boolean
) {
    val jsonWriter = JsonWriter(writer)

    fun add(name: String, value: Any?): JsonValueWriter {
        if (value == null && ignoreNullValues) return this
        jsonWriter.name(name)
        return add(value)
    }

    fun add(value: Any?): JsonValueWriter {
        val objectEncoder = value?.let { objectEncoders[it.javaClass] }
        val valueEncoder = value?.let { valueEncoders[it.javaClass] }
        when {
            value == null -> jsonWriter.nullValue()
            value is Number -> jsonWriter.value(value)
            value is Boolean -> jsonWriter.value(value)
            value is String -> jsonWriter.value(value)
            value is ByteArray -> jsonWriter.value(Base64.encodeToString(value, Base64.NO_WRAP))
            // Only object arrays reach this branch. Primitive arrays other than ByteArray, such as
            // IntArray, go to the fallback here, while firebase-encoders-json writes int, long,
            // double and boolean arrays as JSON arrays.
            value is Array<*> -> addAll(value.asList())
            value is Collection<*> -> addAll(value)
            value is Map<*, *> -> {
                jsonWriter.beginObject()
                for ((k, v) in value) add(k as? String ?: throw EncodingException("Only String keys are supported in maps, got $k"), v)
                jsonWriter.endObject()
            }
            objectEncoder != null -> {
                jsonWriter.beginObject()
                objectEncoder(value, this)
                jsonWriter.endObject()
            }
            valueEncoder != null -> valueEncoder(value, this)
            value is Enum<*> -> jsonWriter.value(value.name)
            else -> fallbackEncoder(value, this)
        }
        return this
    }

    private fun addAll(values: Collection<*>) {
        jsonWriter.beginArray()
        for (v in values) add(v)
        jsonWriter.endArray()
    }

    fun finish() {
        jsonWriter.flush()
    }
}
