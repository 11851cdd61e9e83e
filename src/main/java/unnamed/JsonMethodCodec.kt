package unnamed

import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The channel codec, as UTF-8 JSON: a method call is {"method": .., "args": ..}, a success
 * envelope [value] and an error envelope [code, message, details].
 */
class JsonMethodCodec {

    fun decodeMethodCall(buffer: ByteBuffer): MethodCall {
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        val call = JSONObject(String(bytes, Charsets.UTF_8))
        return MethodCall(call.getString("method"), call.opt("args").takeUnless { it == JSONObject.NULL })
    }

    fun encodeSuccessEnvelope(value: Any?): ByteBuffer = encode(JSONArray().put(JSONObject.wrap(value)))

    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer =
        encode(JSONArray().put(code).put(JSONObject.wrap(message)).put(JSONObject.wrap(details)))

    private fun encode(envelope: JSONArray): ByteBuffer = ByteBuffer.wrap(envelope.toString().toByteArray(Charsets.UTF_8))
}
