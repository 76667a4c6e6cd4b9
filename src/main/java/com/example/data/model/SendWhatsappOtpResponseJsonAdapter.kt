/*
 * Reads and writes SendWhatsappOtpResponse with Moshi in the same way as the request adapter,
 * except that all five properties are optional. As a result, no key is required and no JSON null
 * is rejected. fromJson clears one bit of mask0 per key it sees and calls the plain constructor
 * only when all five keys were present. Otherwise it calls the defaults constructor, which is
 * found by reflection and cached. toJson writes the five properties in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SendWhatsappOtpResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SendWhatsappOtpResponse>() {
    /**
     * The index order here is what selectName returns, and it must line up with the branches and
     * bits below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mobile", "otp_id", "expires_in",
            "cooldown", "channel")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "mobile")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
        "otpId")

    @Volatile
    private var constructorRef: Constructor<SendWhatsappOtpResponse>? = null

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("SendWhatsappOtpResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): SendWhatsappOtpResponse {
        var mobile: String? = null
        var otpId: Int? = null
        var expiresIn: Int? = null
        var cooldown: Int? = null
        var channel: String? = null
        // Bit i marks parameter i as still defaulted; the five keys map to bits 0 to 4.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    mobile = nullableStringAdapter.fromJson(reader)
                    // A key that is present with JSON null still clears the bit, so the property
                    // is set to null explicitly rather than to its default; both happen to be null
                    // here.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    otpId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    expiresIn = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    cooldown = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    channel = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffffe0 has bits 0 to 4 cleared, which happens only when every key appeared. Example:
        // a body with only mobile and otp_id leaves 0xfffffffc, so the defaults constructor runs.
        if (mask0 == 0xffffffe0.toInt()) {
            // All parameters with defaults are set, call the constructor directly.
            @Suppress("UNCHECKED_CAST")
            return SendWhatsappOtpResponse(
                mobile = mobile,
                otpId = otpId,
                expiresIn = expiresIn,
                cooldown = cooldown,
                channel = channel
            )
        }
        // Some parameters with defaults are missing, use the synthetic defaults constructor.
        @Suppress("DEPRECATION")
        var localConstructor: Constructor<SendWhatsappOtpResponse>? = this.constructorRef
        if (localConstructor == null) {
            // Takes the five property types followed by the int mask and the marker; the result is
            // stored in constructorRef after the first lookup.
            localConstructor = SendWhatsappOtpResponse::class.java.getDeclaredConstructor(
                String::class.java, Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = localConstructor
        }
        return localConstructor.newInstance(
            mobile,
            otpId,
            expiresIn,
            cooldown,
            channel,
            mask0,
            null
        )
    }

    /**
     * Rejects a null value outright; callers that need to write nulls must wrap the adapter with
     * nullSafe(), as the message says.
     */
    override fun toJson(writer: JsonWriter, value_: SendWhatsappOtpResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("mobile")
        nullableStringAdapter.toJson(writer, value_.mobile)
        writer.name("otp_id")
        nullableIntAdapter.toJson(writer, value_.otpId)
        writer.name("expires_in")
        nullableIntAdapter.toJson(writer, value_.expiresIn)
        writer.name("cooldown")
        nullableIntAdapter.toJson(writer, value_.cooldown)
        writer.name("channel")
        nullableStringAdapter.toJson(writer, value_.channel)
        writer.endObject()
    }
}
