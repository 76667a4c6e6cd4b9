/*
 * Converts VerifyEmailOtpRequest to and from a JSON object through Moshi. Each value goes through
 * a String, nullable String or nullable Int adapter, all obtained from the Moshi instance at
 * construction. fromJson gathers values by key and records in a bit mask which defaulted keys
 * appeared. It then calls either the plain constructor or a cached reflective one that applies
 * Kotlin defaults.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "DEPRECATION")
class VerifyEmailOtpRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<VerifyEmailOtpRequest>() {
    /**
     * The order of this list sets the selectName results: 0 email, 1 mobile, 2 otp_id, 3 otp, and
     * -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("email", "mobile", "otp_id",
        "otp")

    private val stringAdapter: JsonAdapter<String> = 
        moshi.adapter(String::class.java, emptySet(), "email")

    private val nullableStringAdapter: JsonAdapter<String?> = 
        moshi.adapter(String::class.java, emptySet(), "mobile")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(), "otpId")

    /**
     * Looked up on the first read that lacks a defaulted key, then reused; concurrent first reads
     * may each look it up, and the last write wins.
     */
    @Volatile
    private var constructorRef: Constructor<VerifyEmailOtpRequest>? = null

    /**
     * Capacity 43 is the length of GeneratedJsonAdapter(VerifyEmailOtpRequest): 21 + 21 + 1
     * characters.
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("VerifyEmailOtpRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): VerifyEmailOtpRequest {
        var email: String? = null
        var mobile: String? = null
        var otpId: Int? = null
        var otp: String? = null
        // Starts with all bits set. Reading mobile clears bit 1 and reading otp_id clears bit 2;
        // the bits for email and otp stay set because those parameters have no defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped, so extra fields never fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email",
                            "email", reader)
                }
                1 -> {
                    mobile = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    otpId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    otp = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("otp", "otp",
                            reader)
                }
            }
        }
        reader.endObject()
        // 0xfffffff9 means bits 1 and 2 were both cleared, so every parameter was supplied. A body
        // with only email and otp leaves mask0 at -1 and takes the else branch.
        if (mask0 == 0xfffffff9.toInt()) {
            return VerifyEmailOtpRequest(
                email = email ?: throw Util.missingProperty("email", "email", reader),
                mobile = mobile,
                otpId = otpId,
                otp = otp ?: throw Util.missingProperty("otp", "otp", reader)
            )
        } else {
            // The synthetic default-argument constructor takes the four values, the mask and a
            // marker; each bit still set makes it use the declared null default.
            val localConstructor: Constructor<VerifyEmailOtpRequest> = this.constructorRef ?:
        VerifyEmailOtpRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                Int::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
                email ?: throw Util.missingProperty("email", "email", reader),
                mobile,
                otpId,
                otp ?: throw Util.missingProperty("otp", "otp", reader),
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: VerifyEmailOtpRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("mobile")
        nullableStringAdapter.toJson(writer, value_.mobile)
        writer.name("otp_id")
        nullableIntAdapter.toJson(writer, value_.otpId)
        writer.name("otp")
        stringAdapter.toJson(writer, value_.otp)
        writer.endObject()
    }
}
