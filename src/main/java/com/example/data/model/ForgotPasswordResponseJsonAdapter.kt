/*
 * Converts ForgotPasswordResponse to and from JSON with three optional keys, "email", "expires_in"
 * and "reset_token". fromJson tracks in a bitmask which keys appeared. It builds directly when all
 * three did, and otherwise uses the reflective default-arguments constructor cached in
 * constructorRef. The string adapter is shared by both string fields, and the nullable Int adapter
 * handles the expiry.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ForgotPasswordResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ForgotPasswordResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of("email", "expires_in", "reset_token")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "email")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
        "expiresIn")

    @Volatile
    private var constructorRef: Constructor<ForgotPasswordResponse>? = null

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("ForgotPasswordResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): ForgotPasswordResponse {
        var email: String? = null
        var expiresIn: Int? = null
        var resetToken: String? = null
        // Bit 0 stands for email, bit 1 for expires_in and bit 2 for reset_token. Each read clears
        // its bit, even for a JSON null. With all three read, -1 with its low three bits cleared
        // is 0xfffffff8.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    expiresIn = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    resetToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        if (mask0 == 0xfffffff8.toInt()) {
            return ForgotPasswordResponse(
                email = email,
                expiresIn = expiresIn,
                resetToken = resetToken,
            )
        }
        // The nullable Int parameter appears as a boxed Integer, while the mask is a primitive
        // int. For example, a body with only "reset_token" leaves 0xfffffffb, so email and
        // expiresIn take their defaults.
        val localConstructor: Constructor<ForgotPasswordResponse> = this.constructorRef ?:
                ForgotPasswordResponse::class.java.getDeclaredConstructor(String::class.java,
                Int::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            email,
            expiresIn,
            resetToken,
            mask0,
            null
        )
    }

    /**
     * Writes all three keys in a fixed order. Whether a null value keeps its key depends on the
     * writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: ForgotPasswordResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("expires_in")
        nullableIntAdapter.toJson(writer, value_.expiresIn)
        writer.name("reset_token")
        nullableStringAdapter.toJson(writer, value_.resetToken)
        writer.endObject()
    }
}
